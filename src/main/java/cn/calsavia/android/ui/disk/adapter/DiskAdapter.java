/*
 * Binds a list of DiskBean entries to item_disk rows in a RecyclerView. Each row is drawn as a
 * folder or a file, with a type icon, a coloured type tag and a subtitle of size and date.
 * Selection is kept as a set of item ids rather than positions, and multi-select mode simply means
 * that set is non-empty. The first checkbox tap therefore switches every row to toggle-on-tap
 * behaviour and hides the more buttons. Every selection change redraws the whole list and reports
 * the new count through onSelectChanged, while ordinary taps open a folder by id or pass a file
 * and its suffixed name to onSaveBookshelf.
 */
package cn.calsavia.android.ui.disk.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.ui.disk.DiskSheets;
import cn.calsavia.android.util.AppThemeManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DiskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Accent and soft colours are read once here and kept in final fields, so a theme change after
     * construction is not picked up by this adapter.
     */
    private final int accentColor;
    private final int softColor;
    /**
     * The two checkbox drawables are built once and the same instances are handed to every row's
     * CheckBox through setButtonDrawable.
     */
    private final Drawable checkOn;
    private final Drawable checkOff;
    /**
     * Ids are stored as String.valueOf(bean.getId()), so every lookup must use that same text
     * form. Neither setData nor addData clears this set, so selected ids persist across data
     * changes and keep isMultiMode true until clearSelection or selectAll(false).
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();
    private OnItemClickListener onItemClickListener;
    private List<DiskBean> listBean = new ArrayList<>();

    public DiskAdapter(Context context) {
        this.context = context;
        this.accentColor = AppThemeManager.getAccentColor();
        this.softColor = DiskSheets.softAccent();
        this.checkOn = buildCheckOn(context, accentColor);
        this.checkOff = buildCheckOff(context);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setData(List<DiskBean> item) {
        // A null list becomes an empty ArrayList; any other list is kept by reference, so later
        // addData calls append into the caller's own list object.
        this.listBean = item == null ? new ArrayList<>() : item;
        notifyDataSetChanged();
    }

    public void addData(List<DiskBean> item) {
        // Null is ignored; otherwise items are appended in place, so the list given to setData
        // must be modifiable or addAll will throw.
        if (item == null) return;
        listBean.addAll(item);
        notifyDataSetChanged();
    }

    public List<DiskBean> getData() {
        // Returns the live backing list rather than a copy.
        return listBean;
    }

    public boolean isMultiMode() {
        return !selectedIds.isEmpty();
    }

    /**
     * The whole list is redrawn rather than one row, because every row hides or shows its more
     * button depending on whether any selection exists. Toggling the last selected id off leaves
     * multi-select mode.
     */
    public void toggleSelect(String id) {
        if (selectedIds.contains(id)) {
            selectedIds.remove(id);
        } else {
            selectedIds.add(id);
        }
        notifyDataSetChanged();
        if (onItemClickListener != null) onItemClickListener.onSelectChanged(selectedIds.size());
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
        if (onItemClickListener != null) onItemClickListener.onSelectChanged(0);
    }

    /**
     * Always starts from an empty set, so selectAll(false) behaves like clearSelection; for
     * example, with 3 items, selectAll(true) reports 3 to the listener.
     */
    public void selectAll(boolean selected) {
        selectedIds.clear();
        if (selected) {
            for (DiskBean bean : listBean) {
                selectedIds.add(String.valueOf(bean.getId()));
            }
        }
        notifyDataSetChanged();
        if (onItemClickListener != null) onItemClickListener.onSelectChanged(selectedIds.size());
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * Walks listBean rather than selectedIds, so the result follows display order, and selected
     * ids that no longer match any item are left out.
     */
    public List<DiskBean> getSelectedItems() {
        List<DiskBean> items = new ArrayList<>();
        for (DiskBean bean : listBean) {
            if (selectedIds.contains(String.valueOf(bean.getId()))) {
                items.add(bean);
            }
        }
        return items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_disk, parent, false);
        return new OneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof OneViewHolder)) return;
        OneViewHolder viewHolder = (OneViewHolder) holder;
        DiskBean item = listBean.get(position);
        // Any type other than exactly "file", including null, is treated as a folder.
        boolean isFolder = !"file".equals(item.getType());
        String suffix = resolveSuffix(item, isFolder);
        String displayName = item.getDisplayName();
        // fullName, which carries the suffix, goes to the more and save callbacks, while the row
        // text shows displayName unchanged.
        String fullName = buildFullName(displayName, suffix);
        bindThumb(viewHolder, isFolder, suffix);
        bindTag(viewHolder, isFolder, suffix);
        viewHolder.tv_filename.setText(displayName);
        viewHolder.tv_createtime.setText(buildSubtitle(item, isFolder));
        String id = String.valueOf(item.getId());
        boolean selected = selectedIds.contains(id);
        boolean multiMode = isMultiMode();
        // Background and tint are reset on every bind because holders are recycled; passing null
        // clears a soft tint left over from a previously selected item.
        viewHolder.ll_item.setBackgroundResource(R.drawable.ui_disk_card);
        viewHolder.ll_item.setBackgroundTintList(selected ? ColorStateList.valueOf(softColor) : null);
        // The checked or unchecked circle is swapped in as the button drawable, so the look
        // follows the selection state rather than a state-list drawable.
        viewHolder.iv_select.setButtonDrawable(selected ? checkOn : checkOff);
        viewHolder.iv_select.setChecked(selected);
        viewHolder.iv_select.setVisibility(View.VISIBLE);
        viewHolder.iv_more.setVisibility(multiMode ? View.GONE : View.VISIBLE);

        // Listeners are reassigned on each bind and capture this item's id, so a recycled holder
        // acts on its current item rather than the one it last showed.
        viewHolder.iv_select.setOnClickListener(v -> toggleSelect(id));
        viewHolder.iv_more.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemMore(item, fullName, v);
            }
        });
        viewHolder.ll_item.setOnClickListener(v -> {
            // In multi-select mode a row tap toggles selection instead of opening or saving.
            if (isMultiMode()) {
                toggleSelect(id);
                return;
            }
            if (isFolder) {
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(String.valueOf(item.getId()));
            } else {
                if (onItemClickListener != null)
                    onItemClickListener.onSaveBookshelf(item, fullName);
            }
        });
        // A long press opens the same more menu; returning false when no listener is set leaves
        // the event unconsumed.
        viewHolder.ll_item.setOnLongClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemMore(item, fullName, v);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return listBean == null ? 0 : listBean.size();
    }

    /**
     * Folders always get "". For a file, the bean's own suffix is used, or else the text after the
     * last dot of the name: "a.tar.epub" gives "epub", and "notes." gives "".
     */
    private String resolveSuffix(DiskBean item, boolean isFolder) {
        if (isFolder) return "";
        String suffix = item.getSuffix();
        if (TextUtils.isEmpty(suffix) && item.getName() != null && item.getName().contains(".")) {
            String name = item.getName();
            suffix = name.substring(name.lastIndexOf(".") + 1);
        }
        return suffix == null ? "" : suffix;
    }

    /**
     * Appends the suffix only if the name does not already end with it, compared
     * case-insensitively: "Dune" with "EPUB" gives "Dune.EPUB", while "Dune.epub" with "EPUB" is
     * returned unchanged.
     */
    private String buildFullName(String displayName, String suffix) {
        if (TextUtils.isEmpty(suffix)
                || displayName.toLowerCase(Locale.US).endsWith("." + suffix.toLowerCase(Locale.US))) {
            return displayName;
        }
        return displayName + "." + suffix;
    }

    private void bindThumb(OneViewHolder holder, boolean isFolder, String suffix) {
        int iconRes;
        int thumbColor;
        if (isFolder) {
            iconRes = R.drawable.ic_ui_disk_folder;
            thumbColor = 0xFFFFF4E6;
        } else {
            // suffix is never null here because resolveSuffix returns "" at worst; an empty suffix
            // falls through to the default icon.
            String key = suffix.toLowerCase(Locale.US);
            switch (key) {
                case "epub":
                    iconRes = R.mipmap.epub;
                    thumbColor = 0xFFFFF4E6;
                    break;
                case "mobi":
                    iconRes = R.mipmap.mobi;
                    thumbColor = 0xFFE8F4FE;
                    break;
                case "azw3":
                    iconRes = R.mipmap.azm;
                    thumbColor = 0xFFF1ECFE;
                    break;
                case "pdf":
                    iconRes = R.mipmap.pdf;
                    thumbColor = 0xFFFDEBEB;
                    break;
                case "txt":
                    iconRes = R.mipmap.txt;
                    thumbColor = 0xFFE9F7EC;
                    break;
                default:
                    iconRes = R.mipmap.disk;
                    thumbColor = 0xFFEEF3FB;
            }
        }
        holder.iv_file.setImageResource(iconRes);
        // Clearing the tint lets the mipmap icons show their own colours even if a recycled view
        // carried a tint.
        holder.iv_file.setImageTintList(null);
        holder.iv_file_bg.setBackgroundResource(R.drawable.ui_disk_thumb);
        // In dark theme the thumbnail colour is passed through DiskSheets.blend with a fixed dark
        // base instead of being used directly.
        if (DiskSheets.dark()) {
            holder.iv_file_bg.setBackgroundTintList(ColorStateList.valueOf(DiskSheets.blend(0xFF1E1E1E, thumbColor, 0.22f)));
        } else {
            holder.iv_file_bg.setBackgroundTintList(ColorStateList.valueOf(thumbColor));
        }
    }

    private void bindTag(OneViewHolder holder, boolean isFolder, String suffix) {
        String text;
        int tagBg;
        int tagFg;
        if (isFolder) {
            // Folders get a fixed label. A file with no suffix gets "文件", and any other file gets
            // its suffix in upper case, such as "pdf" becoming "PDF".
            text = "文件夹";
            tagBg = 0xFFFFF0DC;
            tagFg = 0xFFB57419;
        } else {
            text = TextUtils.isEmpty(suffix) ? "文件" : suffix.toUpperCase(Locale.US);
            // "azw3" has no case of its own here, so it takes the default tag colours even though
            // it has a dedicated thumbnail icon.
            switch (suffix.toLowerCase(Locale.US)) {
                case "epub":
                    tagBg = 0xFFFFF0DC;
                    tagFg = 0xFFB57419;
                    break;
                case "mobi":
                    tagBg = 0xFFE3F0FD;
                    tagFg = 0xFF2C6FA8;
                    break;
                case "pdf":
                    tagBg = 0xFFFDE3E3;
                    tagFg = 0xFFB73B3B;
                    break;
                case "txt":
                    tagBg = 0xFFE4F5E8;
                    tagFg = 0xFF2E7D46;
                    break;
                default:
                    tagBg = 0xFFE9EEF8;
                    tagFg = 0xFF4A6285;
                    break;
            }
        }
        holder.tv_file_tag.setText(text);
        holder.tv_file_tag.setVisibility(View.VISIBLE);
        if (DiskSheets.dark()) {
            holder.tv_file_tag.setBackgroundTintList(ColorStateList.valueOf(DiskSheets.blend(0xFF1E1E1E, tagBg, 0.30f)));
            holder.tv_file_tag.setTextColor(DiskSheets.blend(0xFFE8EAED, tagFg, 0.55f));
        } else {
            holder.tv_file_tag.setBackgroundTintList(ColorStateList.valueOf(tagBg));
            holder.tv_file_tag.setTextColor(tagFg);
        }
    }

    /**
     * Joins the size text and the short date with " · ", skipping empty parts: size S and date D
     * give "S · D", a missing size gives just "D", and a folder starts with the folder label
     * instead of a size.
     */
    private String buildSubtitle(DiskBean item, boolean isFolder) {
        String dateText = shortDate(item.getCreate_time());
        StringBuilder sb = new StringBuilder();
        if (isFolder) {
            sb.append("文件夹");
        } else if (!TextUtils.isEmpty(item.getDisplaySize())) {
            sb.append(item.getDisplaySize());
        }
        if (!TextUtils.isEmpty(dateText)) {
            if (sb.length() > 0) sb.append(" · ");
            sb.append(dateText);
        }
        return sb.toString();
    }

    // Keeps only the date part of "yyyy-MM-dd HH:mm..." or ISO "yyyy-MM-ddT..." timestamps.
    private String shortDate(String value) {
        if (TextUtils.isEmpty(value)) return "";
        String clean = value.trim();
        // The space form needs at least 16 characters, covering the date plus hours and minutes,
        // while the T form needs only more than 10. A bare date or any other shape is returned
        // trimmed but otherwise unchanged. Checking the length first keeps charAt(10) in range.
        if (clean.length() >= 16 && clean.charAt(10) == ' ') return clean.substring(0, 10);
        if (clean.length() > 10 && clean.charAt(10) == 'T') return clean.substring(0, 10);
        return clean;
    }

    /**
     * Layers the tick over a circle filled with the accent colour, centring it with an equal inset
     * on every side: a 24px circle and a 14px tick give an inset of 5. The inset is clamped to 0
     * if the tick is larger than the circle.
     */
    private static Drawable buildCheckOn(Context context, int accent) {
        int size = (int) context.getResources().getDimension(R.dimen.ui_disk_check);
        int iconSize = (int) context.getResources().getDimension(R.dimen.ui_disk_check_tick);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(accent);
        circle.setSize(size, size);
        Drawable tick = AppCompatResources.getDrawable(context, R.drawable.ic_ui_disk_tick);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{circle, tick});
        layers.setLayerSize(0, size, size);
        if (tick != null) {
            layers.setLayerSize(1, iconSize, iconSize);
        }
        int inset = Math.max(0, (size - iconSize) / 2);
        layers.setLayerInset(1, inset, inset, inset, inset);
        return layers;
    }

    /**
     * The unchecked state is a single circle filled with the card colour and outlined with the
     * check-line colour; there is no tick layer.
     */
    private static Drawable buildCheckOff(Context context) {
        int size = (int) context.getResources().getDimension(R.dimen.ui_disk_check);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, R.color.ui_disk_card));
        circle.setStroke(DiskSheets.dp(context, 1.8f), ContextCompat.getColor(context, R.color.ui_disk_check_line));
        circle.setSize(size, size);
        return circle;
    }

    /**
     * onItemMore has an empty default, so a listener may leave it out, but a long press is still
     * reported as consumed whenever any listener is set.
     */
    public interface OnItemClickListener {
        void onItemClick(String id);

        void onSaveBookshelf(DiskBean bean, String displayName);

        default void onItemMore(DiskBean bean, String displayName, View anchor) {
        }

        void onSelectChanged(int count);
    }

    /**
     * Looks up each child view once per inflated row so binding does not repeat findViewById.
     */
    static class OneViewHolder extends RecyclerView.ViewHolder {
        private final TextView tv_filename;
        private final TextView tv_createtime;
        private final TextView tv_file_tag;
        private final ImageView iv_file;
        private final ImageView iv_more;
        private final LinearLayout iv_file_bg;
        private final CheckBox iv_select;
        private final LinearLayout ll_item;

        public OneViewHolder(View itemView) {
            super(itemView);
            tv_filename = itemView.findViewById(R.id.tv_filename);
            tv_createtime = itemView.findViewById(R.id.tv_createtime);
            tv_file_tag = itemView.findViewById(R.id.tv_file_tag);
            iv_file = itemView.findViewById(R.id.iv_file);
            iv_more = itemView.findViewById(R.id.iv_more);
            iv_file_bg = itemView.findViewById(R.id.iv_file_bg);
            iv_select = itemView.findViewById(R.id.iv_select);
            ll_item = itemView.findViewById(R.id.ll_item);
        }
    }
}
