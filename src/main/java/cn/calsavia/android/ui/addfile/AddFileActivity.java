/*
 * Lets the user pick e-book files, or audio files when the `isAudio` extra is "1", from shared
 * storage. The picked files are either handed to the list adapter to be added, or, when the `type`
 * extra is "disk", returned to the caller as paths. `onCreate` binds two adapters: `adapter` holds
 * files found by a background scan, and `adapter_files` browses folders. `select_type` decides
 * which adapter the select-all, delete, add and back actions work on. The scan thread walks
 * storage with `SearchAddFile` and posts `_ADD` and `_INFO` messages to a main-looper handler,
 * which fills `adapter` and updates the empty view. `onDestroy` sets the volatile `scanStopped`
 * flag, which halts the recursion and makes any later message or posted runnable do nothing.
 */
package cn.calsavia.android.ui.addfile;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.util.StatueBarUtils;
import cn.calsavia.android.widgets.EmptyView;

import com.blankj.utilcode.util.ToastUtils;
import com.drake.statusbar.StatusBarKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddFileActivity extends AppCompatActivity {

    TextView text_selectnum;
    TextView text_selectall;
    TextView text_delete;
    Button btn_addbook;
    Button btn_search;
    Button btn_search_cancel;
    LinearLayout layout_addtype;
    LinearLayout layout_search;
    ImageView img_back;
    ImageView img_search;
    ImageView img_filter;
    ImageView img_search_back;
    EditText edit_search;
    RecyclerView recyclerView;
    TextView title;
    /**
     * 0 means the scan list (`adapter`) is shown and 1 means the folder browser (`adapter_files`);
     * every button handler below branches on this value.
     */
    int select_type = 0;
    Handler handler_main;
    EmptyView empty_view;
    /**
     * Set only when the scan finished with no match, so switching back to the scan list keeps
     * showing the empty view.
     */
    boolean isEmpty = false;
    /**
     * Volatile because `onDestroy` writes it on the main thread while the scan thread reads it at
     * each step of `SearchAddFile`.
     */
    volatile boolean scanStopped = false;
    /**
     * "disk" puts the screen into upload mode, where the add button returns the selected paths
     * instead of calling `addBookBtn`.
     */
    String type = "";
    /**
     * "1" makes the scan match audio extensions; any other value, including null, makes it match
     * e-book extensions.
     */
    String isAudio = "";

    AddFileAdapter adapter;
    AddFileListAdapter adapter_files;
    private static final String TAG = "AddFileActivity";
    /**
     * Message codes for `handler_main`: `_ADD` carries the absolute path of a matched file, and
     * `_INFO` carries the folder now being scanned.
     */
    public static int _ADD = 1;
    public static int _INFO = 2;

    /**
     * Wires every view and listener and starts the storage scan at once, so matches start arriving
     * while the scan list is visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfile);

        StatueBarUtils.setStatusBarTextColorBlack(this);
        StatusBarKt.immersive(this, Color.TRANSPARENT, true);

        img_back = findViewById(R.id.img_back);
        layout_addtype = findViewById(R.id.layout_addtype);
        title = findViewById(R.id.title);
        img_search = findViewById(R.id.img_search);
        img_filter = findViewById(R.id.img_filter);
        recyclerView = findViewById(R.id.recyclerView);
        empty_view = findViewById(R.id.empty_view);
        text_selectnum = findViewById(R.id.text_selectnum);
        text_selectall = findViewById(R.id.text_selectall);
        text_delete = findViewById(R.id.text_delete);
        btn_addbook = findViewById(R.id.btn_addbook);
        layout_search = findViewById(R.id.layout_search);
        img_search_back = findViewById(R.id.img_search_back);
        edit_search = findViewById(R.id.edit_search);
        btn_search = findViewById(R.id.btn_search);
        btn_search_cancel = findViewById(R.id.btn_search_cancel);

        adapter = new AddFileAdapter(this);
        adapter_files = new AddFileListAdapter(this);
        adapter_files.checkBook("");
        // A missing extra gives null, which is replaced by "" so the `equals` calls here and in
        // the add button never throw.
        type = getIntent().getStringExtra("type");
        isAudio = getIntent().getStringExtra("isAudio");
        if (type == null) {
            type = "";
        }
        // In upload mode both adapters get the type, and the button label changes, so either list
        // can feed the returned result.
        if (type.equals("disk")) {
            adapter.setType(type);
            adapter_files.setType(type);
            btn_addbook.setText("上传");
        }

        // Bound to the main looper, so adapter and empty-view updates from the worker thread run
        // on the UI thread; it checks `scanStopped` first, so messages still queued after
        // destruction are dropped.
        handler_main = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                if (scanStopped) return;
                if (msg.what == _ADD) {
                    String str_path = (String) msg.obj;
                    Log.i(TAG, "添加文件：" + str_path);
                    adapter.addFileX(new File(str_path));
                } else if (msg.what == _INFO) {
                    String str_path = (String) msg.obj;
                    Log.i(TAG, "扫描文件夹：" + str_path);
                    // Shows the folder being scanned as progress text in the empty view.
                    empty_view.setStateText(str_path);
                }
            }
        };

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        select_type = 0;

        // The browser is set up now even though the scan list is shown first, and `initDir` is
        // called again each time the user switches to it.
        adapter_files.initDir();

        // The worker posts the "scanning" state, walks storage, then posts the result. The result
        // runnable is queued after every `_ADD` message sent during the walk, so the handler has
        // added all files before `updateSort` runs.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler_main.post(new Runnable() {//主线程
                        @Override
                        public void run() {
                            if (scanStopped) return;
                            empty_view.setText("正在扫描");
                            empty_view.show();

                        }
                    });
                    // Filled on the worker thread by `SearchAddFile` and read only in the result
                    // runnable; the matched files reach the adapter through the `_ADD` messages,
                    // so this list serves only to tell whether anything was found.
                    final ArrayList<String> list = new ArrayList<String>();
                    Log.i(TAG, "run: 开始搜索");
                    // A depth of 6 reaches files up to six levels below the root. For
                    // root/a/b/c/d/e/book.epub the depths run root 6, a 5, b 4, c 3, d 2, e 1, and
                    // the file is checked at 0. One folder deeper, the file is never visited.
                    SearchAddFile(list, Environment.getExternalStorageDirectory().toString()+File.separator, 6);
                    Log.i(TAG, "run: 搜索完成");
                    handler_main.post(new Runnable() {//主线程
                        @Override
                        public void run() {
                            if (scanStopped) return;
                            // No match at all flags the screen as empty for later source switches;
                            // otherwise the empty view is cleared and the collected items are
                            // sorted.
                            if (list.size() == 0) {
                                isEmpty = true;
                                empty_view.setText("没有搜索到文件");
                                empty_view.show();
                            } else {
                                //sort
                                ToastUtils.showShort("扫描完成");
                                empty_view.setText("");
                                empty_view.hide();
                                adapter.updateSort();
                            }
                        }
                    });
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        });
        thread.start();

        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes through `onBackPressed`, so in browse mode the arrow first moves up a
                // folder instead of closing the screen.
                onBackPressed();
            }
        });

        img_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_search.setVisibility(View.VISIBLE);
            }
        });

        img_search_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                layout_search.setVisibility(View.GONE);
            }
        });

        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search always applies to the scan list, so it switches back to `adapter` and
                // refreshes the counter before passing the query.
                select_type = 0;
                recyclerView.setAdapter(adapter);
                updateText();
                adapter.setSearchText(edit_search.getText().toString());
            }
        });

        btn_search_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_search.setVisibility(View.GONE);
            }
        });

        // Opens a full-screen dialog; each option applies the same ordering to both adapters, so
        // switching lists keeps the chosen order.
        img_filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.dlg_filter_type, null);
                TextView item_filter_name = (TextView) v.findViewById(R.id.item_filter_name);
                TextView item_filter_type = (TextView) v.findViewById(R.id.item_filter_type);
                TextView item_filter_time = (TextView) v.findViewById(R.id.item_filter_time);

                Dialog dialog = new Dialog(view.getContext());

                item_filter_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        adapter.setFilterType(AddFileAdapter.FILTER_NAME);
                        adapter_files.setFilterType(AddFileListAdapter.FILTER_NAME);
                    }
                });

                item_filter_type.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        adapter.setFilterType(AddFileAdapter.FILTER_TYPE);
                        adapter_files.setFilterType(AddFileListAdapter.FILTER_TYPE);
                    }
                });

                item_filter_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        adapter.setFilterType(AddFileAdapter.FILTER_TIME);
                        adapter_files.setFilterType(AddFileListAdapter.FILTER_TIME);
                    }
                });

                // Tapping anywhere on the dialog's root view outside the three options dismisses
                // it without changing the order.
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(v);
                // Transparent background and full-screen size let the inflated layout cover the
                // whole window and draw its own backdrop.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        // Opens the source chooser, which switches between the scan list and the folder browser
        // and keeps `select_type` in step with the adapter shown.
        layout_addtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.dlg_addfile_type, null);
                TextView item_text_1 = (TextView) v.findViewById(R.id.item_text_1);
                TextView item_text_2 = (TextView) v.findViewById(R.id.item_text_2);

                Dialog dialog = new Dialog(view.getContext());

                item_text_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        title.setText("智能导入");
                        select_type = 0;
                        recyclerView.setAdapter(adapter);
                        updateText();
                        // The scan list may be empty either because the scan found nothing or
                        // because it is still running, so both cases show the empty view.
                        if (isEmpty || adapter.getItemCount() == 0) {
                            empty_view.show();
                        } else {
                            empty_view.hide();
                        }
                    }
                });

                item_text_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        title.setText("文件浏览");
                        select_type = 1;
                        recyclerView.setAdapter(adapter_files);
                        // The browser is re-initialised on each switch, and the empty view is
                        // hidden because it only describes the scan.
                        adapter_files.initDir();
                        updateText();
                        empty_view.hide();
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(v);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        text_selectnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Both adapters report selection changes to the same counter label, so it shows whichever
        // list last changed.
        adapter.setOnSelectListener(new AddFileAdapter.OnSelectListener() {
            @Override
            public void onSelectFile(List<AddFileModel> list) {
                text_selectnum.setText("已选" + list.size() + "项");
            }
        });

        adapter_files.setOnSelectListener(new AddFileListAdapter.OnSelectListener() {
            @Override
            public void onSelectFile(List<AddFileModel> list) {
                text_selectnum.setText("已选" + list.size() + "项");
            }
        });

        // Select-all acts on the adapter shown and reads the count back from `getSelect`, as the
        // select listener is not relied on here.
        text_selectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (select_type == 0) {
                    adapter.selectAll();
                    text_selectnum.setText("已选" + adapter.getSelect().size() + "项");
                } else {
                    adapter_files.selectAll();
                    text_selectnum.setText("已选" + adapter_files.getSelect().size() + "项");
                }
            }
        });

        // Delete is passed to the adapter shown; what it removes is decided inside that adapter.
        text_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (select_type == 0) {
                    adapter.deleteBtn();
                } else {
                    adapter_files.deleteBtn();
                }
            }
        });

        btn_addbook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In upload mode the selected models of the active adapter are turned into their
                // paths and returned as a String array under "list_file" with `RESULT_OK`. An
                // empty selection still returns an empty array and closes the screen.
                if (type.equals("disk")) {//上传到网盘
                    if (select_type == 0) {
                        List<AddFileModel> selects = adapter.getSelect();
                        List<String> list_file = new ArrayList<>();
                        for (int i = 0; i < selects.size(); i++) {
                            list_file.add(selects.get(i).path);
                        }
                        Intent intent = new Intent();
                        intent.putExtra("list_file", list_file.toArray(new String[]{}));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        List<AddFileModel> selects = adapter_files.getSelect();
                        List<String> list_file = new ArrayList<>();
                        for (int i = 0; i < selects.size(); i++) {
                            list_file.add(selects.get(i).path);
                        }
                        Intent intent = new Intent();
                        intent.putExtra("list_file", list_file.toArray(new String[]{}));
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    // Outside upload mode, adding is handled entirely by the active adapter.
                    if (select_type == 0) {
                        adapter.addBookBtn();
                    } else {
                        adapter_files.addBookBtn();
                    }
                }
            }
        });
    }

    /**
     * Called after each adapter switch, because the select listeners fire only when a selection
     * changes and the label would otherwise show the other list's count.
     */
    private void updateText() {
        if (select_type == 0) {
            text_selectnum.setText("已选" + adapter.getSelect().size() + "项");
        } else {
            text_selectnum.setText("已选" + adapter_files.getSelect().size() + "项");
        }
    }

    /**
     * The flag is set before the queue is cleared, so the worker stops at its next recursion step.
     * Anything it posts after the clear is ignored when it runs.
     */
    @Override
    protected void onDestroy() {
        scanStopped = true;
        handler_main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * In browse mode `adapter_files.back()` is tried first, and the activity closes only when it
     * returns false; in scan mode back always closes.
     */
    @Override
    public void onBackPressed() {
        if (select_type == 1) {
            if (!adapter_files.back()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Depth-first walk from `str_dir`, with `leve` as the remaining depth. Matches go into
     * `list_file` and are also sent to the UI as `_ADD` messages. Runs on the worker thread and
     * returns at once once `scanStopped` is set.
     */
    private void SearchAddFile(ArrayList<String> list_file, String str_dir, int leve) {
        if (scanStopped) return;
        File file = new File(str_dir);
        if (file.isDirectory()) {
            try {
                // Folders whose names start with "." are skipped along with everything inside
                // them.
                if (file.getName().startsWith(".")) {
                    //不搜索隐藏文件夹
                } else {
                    Message mes_info = new Message();
                    mes_info.what = _INFO;
                    mes_info.obj = file.getAbsolutePath();
                    // Progress is sent only when no `_INFO` is already pending, so a fast walk
                    // does not flood the main queue; some folder names are simply never shown.
                    if (!handler_main.hasMessages(_INFO)) {
                        handler_main.sendMessage(mes_info);
                    }

                    File[] sub = file.listFiles();
                    // `listFiles` gives null when a folder cannot be read, and the walk then
                    // leaves that branch.
                    if (sub == null) return;
                    for (int i = 0; i < sub.length; i++) {
                        // At depth 0 a folder is still listed and reported as progress, but none
                        // of its entries is visited.
                        if (leve > 0) {
                            SearchAddFile(list_file, sub[i].getAbsolutePath(), leve - 1);
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        } else {
            try {
                // `index > 0` rejects names without a dot and names whose only dot is the first
                // character. For "Book.EPUB" the index is 4, and the lowercased extension is
                // ".epub".
                int index = file.getName().lastIndexOf('.');
                if (index > 0) {
                    String ext = file.getName().substring(index);
                    ext = ext.toLowerCase();
                    // Audio mode matches .m4a, .wma, .mov and .mp3, whatever their case.
                    if ("1".equals(isAudio)) {
                        if (ext.equalsIgnoreCase(".m4a") || ext.equalsIgnoreCase(".wma") || ext.equalsIgnoreCase(".mov") || ext.equalsIgnoreCase(".mp3")) {
                            // Files of 10000 bytes or less are ignored, so tiny files with a
                            // matching extension are not listed.
                            if (file.length() > 10000) {
                                list_file.add(file.getAbsolutePath());
                                Message mes_info = new Message();
                                mes_info.what = _ADD;
                                mes_info.obj = file.getAbsolutePath();
                                // Each match is sent as its own `_ADD` message, so the list grows
                                // on screen while the walk goes on.
                                handler_main.sendMessage(mes_info);
                            }
                        }
                    } else {
                        // The extension is already lowercase, so plain `equals` matches .mobi,
                        // .epub, .azw and .azw3 in any case.
                        if (ext.equals(".mobi") || ext.equals(".epub") || ext.equals(".azw") || ext.equals(".azw3")) {
                            if (file.length() > 10000) {
                                list_file.add(file.getAbsolutePath());
                                Message mes_info = new Message();
                                mes_info.what = _ADD;
                                mes_info.obj = file.getAbsolutePath();
                                handler_main.sendMessage(mes_info);
                            }
                        }
                    }
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }
}
