/*
 * Shows a bottom sheet of actions for one disk item, with an icon chosen from its file extension,
 * its name and its creation time. Copy and move are handled here by starting MoveActivity with the
 * item id, its type and an isMove flag. Book, rename, delete, select and share are passed to the
 * OnItemClickListener, and every row, including cancel, dismisses the sheet. Items whose type is
 * not "file" have the book and share rows hidden.
 */
package cn.calsavia.android.ui.disk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavia.android.R;
import cn.calsavia.android.ui.move.MoveActivity;
import cn.calsavia.android.util.AdaptiveUtils;

public class RadioDialog extends Dialog {
    private TextView cancel;
    private LinearLayout llBook;
    private LinearLayout llMove;
    private LinearLayout llRename;
    private LinearLayout llCopy;
    private LinearLayout llDelete;
    private LinearLayout llShare;
    private LinearLayout llSelect;
    private final Context context;
    private final String fileName;
    private final String createTime;
    private final String type;
      private TextView tv_filename;
    private TextView tv_createtime;
    /**
     * Id of the item the sheet acts on, sent to MoveActivity and to the listener callbacks.
     */
    private String folderId;
    private ImageView iv_file;
    /**
     * Passed on unchanged as fullPath in onBookClick.
     */
    private final String url;

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Used without a null check by the book, rename, delete, select and share rows, so it must be
     * set before any of them can be tapped.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * All values except the listener are fixed at construction; fileName and type must be non-null
     * because initData and initView call methods on them.
     */
    public RadioDialog(Context context, String folderId, String fileName, String createTime, String type, String url) {
        super(context);
        this.context = context;
        Log.d("ssp", "RadioDialog: "+fileName+" url="+url);

        this.folderId = folderId;
        this.fileName = fileName;
        this.createTime = createTime;
        this.type =  type;
        this.url = url;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        // Bottom gravity, slide animation, full width and content height, then
        // AdaptiveUtils.applyBottomSheetWindow is applied to the window.
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawableResource(R.drawable.dialog_bg);
        window.setWindowAnimations(R.style.BottomDialog_Animation);
        // 清除默认装饰的padding，让背景填满整宽+底部无空隙
        window.getDecorView().setPadding(0, 0, 0, 0);
        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        AdaptiveUtils.applyBottomSheetWindow(getContext(), window);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_radio);
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        llCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转到选择目标文件夹的页面
                context.startActivity(new Intent(context, MoveActivity.class)
                        .putExtra("title","选择粘贴位置")
                        .putExtra("folderId",folderId)
                        .putExtra("type",type)
                        .putExtra("isMove",false));
                dismiss();
            }
        });
        llBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only files are handed to onBookClick; for any other type a toast is shown
                // instead, and the sheet still closes.
                if (type.equals("file")){
                    onItemClickListener.onBookClick(folderId, fileName, url);
                }else {
                    Toast.makeText(context, "文件夹不支持下载", Toast.LENGTH_SHORT).show();
                }
                dismiss();
            }
        });
        llMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转到选择目标文件夹的页面
                context.startActivity(new Intent(context, MoveActivity.class)
                        .putExtra("title","选择移动位置")
                        .putExtra("folderId",folderId)
                        .putExtra("type",type)
                        .putExtra("isMove",true));
                dismiss();
            }
        });

        llRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arguments go in the order fileName, folderId, type, which differs from the other
                // callbacks.
                onItemClickListener.onRenameClick(fileName, folderId, type);
                dismiss();
            }
        });

        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onDeleteClick(folderId, type);
                dismiss();
            }
        });
        llSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onSelectClick();
                dismiss();
            }
        });

        llShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClickListener.onShareClick(folderId);
                dismiss();
            }
        });
    }

    private void initData() {

        // Takes the text after the last dot and compares it case-sensitively. a.b.epub gives epub
        // and the epub icon, while report.PDF gives PDF and falls back to the disk icon. A name
        // ending in a dot has an empty suffix and also gets the disk icon.
        if (fileName.contains(".")) {
            String name = fileName.substring(0,fileName.lastIndexOf("."));
            // Starts one past the stem, just after the last dot.
            String suffix = fileName.substring(name.length()+1,fileName.length());
            if (suffix.equals("epub")) {
                iv_file.setImageResource(R.mipmap.epub);
            } else if (suffix.equals("mobi")) {
                iv_file.setImageResource(R.mipmap.mobi);
            } else if (suffix.equals("azw3")) {
                iv_file.setImageResource(R.mipmap.azm);
            } else if (suffix.equals("pdf")) {
                iv_file.setImageResource(R.mipmap.pdf);
            } else if (suffix.equals("txt")) {
                iv_file.setImageResource(R.mipmap.txt);
            }else{
                iv_file.setImageResource(R.mipmap.disk);
            }
        } else {
            iv_file.setImageResource(R.mipmap.disk);
        }

        tv_filename.setText(fileName);
        tv_createtime.setText(createTime);
    }

    private void initView() {
        iv_file = findViewById(R.id.iv_file);
        tv_filename = findViewById(R.id.tv_filename);
        tv_createtime = findViewById(R.id.tv_createtime);
        cancel = findViewById(R.id.cancel);
        llCopy = findViewById(R.id.ll_copy);
        llBook = findViewById(R.id.ll_book);
        llMove = findViewById(R.id.ll_move);
        llRename = findViewById(R.id.ll_rename);
        llDelete = findViewById(R.id.ll_delete);
        llSelect = findViewById(R.id.ll_select);
        llShare = findViewById(R.id.ll_share);

        // 不是文件，去掉分享和下载
        if (!type.equals("file")){
            llBook.setVisibility(View.GONE);
            llShare.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks for the actions this dialog does not perform itself; copy and move never reach it.
     */
    public interface OnItemClickListener {
        void onBookClick(String folderId, String fileName,String fullPath);

        void onRenameClick(String fileName, String folderId,String type);

        void onDeleteClick(String folderId,String type);

        void onSelectClick();

        void onShareClick(String folderId);
    }

}
