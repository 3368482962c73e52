/*
 * Handles taps on the reader's selection panel, choosing by the tapped view's id among copy,
 * share, highlight, web search and write-note actions on the widget's current selection. The
 * highlight and note actions first create a bookmark from the selection. They then open
 * ReaderNoteDialogHelper dialogs whose callbacks update, save or delete that bookmark through the
 * widget. Each dialog receives the bookmark's style id, or 5 when that id is not positive.
 */
package cn.calsavia.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.zenvovel.book.Bookmark;
import org.zenvovel.util.ViewUtil;

final class SelectionPanelListener implements View.OnClickListener {
	private final TextWidgetExt widget;

	public SelectionPanelListener(TextWidgetExt widget) {
		this.widget = widget;
	}

	@Override
	public void onClick(View panelView) {
		// Without a containing activity no dialog or intent can be started, so the tap is ignored.
		final Activity activity = ViewUtil.findContainingActivity(widget);
		if (activity == null) {
			return;
		}

		final String text = widget.getSelectedText();

		final int buttonId = panelView.getId();
		if (buttonId == R.id.selection_panel_button_copy) {
			final ClipboardManager clipboardManager =
					(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboardManager.setPrimaryClip(ClipData.newPlainText("Sample reader", text));
			widget.clearSelection();
		} else if (buttonId == R.id.selection_panel_button_share) {
			final String title = widget.controller().book.getTitle();
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			// A missing handler is swallowed; the selection is cleared afterwards either way.
			try {
				activity.startActivity(Intent.createChooser(intent, null));
			} catch (ActivityNotFoundException e) {
			}
			widget.clearSelection();
		} else if (buttonId == R.id.selection_panel_button_notebook) {
			// A null bookmark means none was created, so the selection is cleared and no picker
			// opens.
			final Bookmark bookmark = widget.addBookmarkFromSelection();
			if (bookmark == null) {
				widget.clearSelection();
				return;
			}
			ReaderNoteDialogHelper.showHighlightColorPicker(
					activity,
					bookmark.getStyleId() > 0 ? bookmark.getStyleId() : 5,
					new ReaderNoteDialogHelper.StylePickerCallback() {
						@Override
						public void onStylePicked(int styleId) {
							// Each pick stores the style, reloads the bookmarks and redraws, so
							// the highlight changes while the picker is still open.
							widget.updateBookmarkStyle(bookmark, styleId);
							widget.reloadBookmarks();
							widget.invalidate();
						}

						@Override
						public void onPickerClosed() {
							// The selection is cleared only when the picker closes, so it stays
							// visible while picking.
							widget.clearSelection();
						}
					}
			);
		} else if (buttonId == R.id.selection_panel_button_web_search) {
			final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
			intent.putExtra("query", text);
			try {
				activity.startActivity(Intent.createChooser(intent, null));
			} catch (ActivityNotFoundException e) {
			}
		} else if (buttonId == R.id.selection_panel_button_write_note) {
			Bookmark bookmark = widget.addBookmarkFromSelection();
			if (bookmark == null) {
				widget.clearSelection();
				return;
			}
			// A new note starts with no initial text.
			openBookmarkEditor(activity, bookmark, text, null);
		}
	}

	/**
	 * Opens the panel for an existing bookmark. Edit reopens the editor with the same quoted text
	 * and note text given here.
	 */
	void openBookmarkPanel(
			final Activity activity,
			final Bookmark bookmark,
			final String quotedText,
			final String noteText
	) {
		ReaderNoteDialogHelper.showPanel(
				activity,
				quotedText,
				noteText,
				bookmark.getStyleId() > 0 ? bookmark.getStyleId() : 5,
				new ReaderNoteDialogHelper.PanelCallback() {
					@Override
					public void onStyleSelected(int styleId) {
						widget.updateBookmarkStyle(bookmark, styleId);
					}

					@Override
					public void onEditRequested() {
						openBookmarkEditor(activity, bookmark, quotedText, noteText);
					}

					@Override
					public void onDelete() {
						widget.controller().deleteBookmark(bookmark);
						widget.clearSelection();
					}
				}
		);
	}

	private void openBookmarkEditor(
			final Activity activity,
			final Bookmark bookmark,
			String quotedText,
			final String initialNoteText
	) {
		ReaderNoteDialogHelper.showEditor(
				activity,
				quotedText,
				initialNoteText,
				bookmark.getStyleId() > 0 ? bookmark.getStyleId() : 5,
				new ReaderNoteDialogHelper.EditorCallback() {
					@Override
					public void onStyleSelected(int styleId) {
						widget.updateBookmarkStyle(bookmark, styleId);
					}

					@Override
					public void onSave(String noteText) {
						// Stores the note text with the bookmark, then clears the selection.
						widget.addBookmarkWithTag(bookmark, noteText);
						widget.clearSelection();
					}
				}
		);
	}
}
