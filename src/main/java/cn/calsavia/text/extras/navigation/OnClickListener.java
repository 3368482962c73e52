package cn.calsavia.text.extras.navigation;

import java.util.List;

/**
 * Callbacks from the reader menu to its host. Only the label, directory, notes, setting,
 * bookmark-state, night-mode and exit methods must be implemented. Every other hook has a default
 * that does nothing, returns false or null, returns a fixed accent, or routes to onOpenSetting.
 */
public interface OnClickListener {
    /**
     * click label, center
     */
    void onClickLabel();

    /**
     * open the table of content
     */
    void onOpenDir();

    /**
     * open the notes and bookmarks screen
     */
    void onOpenNotes();

    /**
     * open the setting
     */
    void onOpenSetting();

    /**
     * open the font setting.
     * Falls back to {@link #onOpenSetting()} when not implemented.
     */
    default void onOpenFontSetting() { onOpenSetting(); }

    /**
     * open the brightness setting.
     * Falls back to {@link #onOpenSetting()} when not implemented.
     */
    default void onOpenBrightnessSetting() { onOpenSetting(); }

    /**
     * open the TTS controller
     */
    default void onOpenTts() { }

    /**
     * add a note
     */
    default void onAddNote() { }

    /** Accent colour used by the menu. */
    default int accentColor() { return 0xFF3D6EF7; }

    /**
     * Paper background pick: use the image at {@code path} as background.
     */
    default void onPickBackground(String path) { }

    /**
     * whether the current reading position is already bookmarked
     */
    boolean isCurrentPageBookmarked();

    /**
     * existing bookmarks for the note panel.
     * Return null when the host has no notes surface.
     */
    default List<String[]> bookmarks() { return null; }

    /** jump to the bookmarked book position. */
    default boolean onOpenBookmark(String bookmarkId) { return false; }

    /**
     * change day and night mode to others
     */
    void changeNightMode();

    /**
     * Called after the menu changes the day/night profile.
     */
    default void onMenuThemeChanged() { }

    /** Called after navigating within the menu. */
    default void onMenuNavigated() { }

    // ---- TTS mini-player (bottom strip) while the sheet is closed ----

    /** True while TTS is active. */
    default boolean isTtsActive() { return false; }

    /** Show the persistent TTS mini-bar. */
    default void onShowTtsMini() { }

    /** Hide the TTS mini-bar. */
    default void onHideTtsMini() { }

    /** exit the reader. */
    void onExitReader();
}
