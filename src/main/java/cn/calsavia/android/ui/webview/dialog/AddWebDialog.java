/*
 * A form dialog for adding or editing a website: name, URL and sort value. The four-argument
 * constructor pre-fills the fields, and setEditMode changes the title and the sort default, but
 * both take effect only if applied before the first show, because initData reads them in onCreate.
 * Save trims and checks the input, then hands the name, URL and sort to the listener. Import only
 * forwards the tap to the listener.
 */
package cn.calsavia.android.ui.webview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import cn.calsavia.android.R;
import cn.calsavia.android.util.SubDialogs;
import cn.calsavia.android.util.SubTheme;

public class AddWebDialog extends Dialog {

    private final Context context;
    private AppCompatButton cancel_tv, save_tv;
    private EditText name_et, url_et, sort_et;
    private TextView tvTitle;
    private TextView tvImport;
    /**
     * Read only in initData, so changing it after the dialog has been created has no visible
     * effect.
     */
    private boolean editMode;
    /**
     * Pre-fill values from the four-argument constructor. They stay null with the one-argument
     * constructor, and then the fields start empty.
     */
    private String weburl, title, sort;
    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener{
        void onItemImportClick();
        void onItemSaveClick(String title, String url);
        void onItemSaveClick(String title, String url, String sort);
    }

    public AddWebDialog(Context context) {
        super(context);
        this.context = context;
    }

    public AddWebDialog(Context context, String title, String weburl, String sort) {
        super(context);
        this.context = context;
        this.title = title;
        this.weburl = weburl;
        this.sort = sort;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first, because initData and initListener use the view fields it
        // assigns.
        setContentView(R.layout.dialog_addweb);
        initView();
        initData();
        initListener();
        SubTheme.apply(findViewById(android.R.id.content), context);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every show, so the window setup is reapplied each time the dialog
        // reappears.
        SubDialogs.cardWindow(this);
    }

    private void initView() {
        tvTitle = findViewById(R.id.tv_dialog_title);
        cancel_tv = (AppCompatButton) findViewById(R.id.cancel_tv);
        save_tv = (AppCompatButton) findViewById(R.id.save_tv);
        name_et = findViewById(R.id.name_et);
        url_et = findViewById(R.id.url_et);
        sort_et = findViewById(R.id.sort_et);
        tvImport = findViewById(R.id.tv_import);
    }

    private void initData() {
        if (tvTitle != null) {
            tvTitle.setText(editMode ? "编辑网站" : "添加网站");
        }
        if (!TextUtils.isEmpty(title)) {
            name_et.setText(title);
            // Moves the cursor to the end of the pre-filled name, ready for appending.
            name_et.setSelection(name_et.getText().length());
        }
        if (!TextUtils.isEmpty(weburl)) {
            url_et.setText(weburl);
        }
        // In edit mode, an empty sort is shown as "0". In add mode, a sort equal to the text
        // "null" is left out, so the field stays blank.
        if (editMode) {
            sort_et.setText(TextUtils.isEmpty(sort) ? "0" : sort);
            return;
        }
        if (!TextUtils.isEmpty(sort) && !"null".equals(sort)) {
            sort_et.setText(sort);
        }
    }

    private void initListener() {
        cancel_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        save_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, Save just closes the dialog and skips validation.
                if (onItemClickListener == null) {
                    dismiss();
                    return;
                }
                String titles = name_et.getText().toString().trim();
                String urls = url_et.getText().toString().trim();

                // Both name and URL must be non-blank after trimming. On failure a toast appears
                // and the dialog stays open for correction.
                if (TextUtils.isEmpty(titles) || TextUtils.isEmpty(urls)) {
                    Toast.makeText(context,"网址名称或URL为空", Toast.LENGTH_SHORT).show();
                } else {
                    // A blank sort field is sent as "10", so for example "Site", "a.com" and an
                    // empty sort deliver ("Site", "a.com", "10").
                    if (TextUtils.isEmpty(sort_et.getText().toString().trim())) {
                        onItemClickListener.onItemSaveClick(titles, urls, "10");
                    } else {
                        onItemClickListener.onItemSaveClick(titles, urls, sort_et.getText().toString().trim());
                    }
                    // The dialog closes only after a successful save callback.
                    dismiss();
                }
            }
        });

        tvImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemImportClick();
                dismiss();
            }
        });
    }
}
