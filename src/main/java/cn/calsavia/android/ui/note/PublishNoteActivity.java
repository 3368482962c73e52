/*
 * Lets a user create or edit a post of one of two kinds: tab 0 is a note with optional audio, and
 * tab 1 is a literature entry that needs an attached file. The user fills in a title, content,
 * category, images and a file, and each change goes through the presenter (upload, category lists,
 * edit details, publish). The results come back through the NoteContract.View callbacks below. The
 * image list always ends with an empty ImageInfo that acts as the "add" tile, so real images sit
 * in front of it. A non-null noteId switches the screen into edit mode, which locks the tab and
 * loads the existing post in initData.
 */
package cn.calsavia.android.ui.note;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.bean.UploadImageBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.faq.FaqActivity;
import cn.calsavia.android.ui.note.adapter.ImageAdapter;
import cn.calsavia.android.ui.note.contract.NoteContract;
import cn.calsavia.android.ui.note.engine.GlideEngine;
import cn.calsavia.android.ui.note.helper.TestItemTouchHelperCallback;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.ui.note.presenter.NotePresenter;
import cn.calsavia.android.util.AdaptiveUtils;
import cn.calsavia.android.util.FilePickerUtils;
import cn.calsavia.android.util.SPUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 原創發佈
 */
public class PublishNoteActivity extends BaseActivity<NotePresenter> implements View.OnClickListener, NoteContract.View {
    private static final String TAG = "PublishNoteActivity";
    /**
     * Request code for the image picker; its result is handled in the switch of onActivityResult.
     */
    private static final int PICK_FROM_ALBUM = 1;
    private static final int REQUEST_STORAGE_PERMISSION_CODE = 4;
    private static final String PERMISSION_WRITE_STORAGE =
            Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * OPEN_FILE and OPEN_AUDIO are request codes for the system document picker. They tell
     * handleFileSelection whether to upload the copy as a generic file or as audio.
     */
    private static final int OPEN_FILE = 1000;
    private static final int OPEN_AUDIO = 1001;
    private static final int REQUEST_SELECT_CATE = 1002;

    TextView tvPublish;
    Note editNote;
    LNoteSecBean editLNote;

    private TextView tvCate;
    private TextView tab_text_note, tab_text_lnote;
    private List<NoteType> noteTypes;
    private List<NoteType> noteLTypes;
    private NoteType noteType;
    private NoteType noteLType;
    private View rlCate;
    private EditText etTitle, etContent;
    private RecyclerView imgRecyclerView;
    private View rlFile;
    private TextView tvFile;
    /**
     * Current tab: 0 is a note and 1 is a literature entry. It selects which category list,
     * category field, file MIME type and publish type code are used.
     */
    private int tab_index = 0;
    private String userid;
    private ImageAdapter imageAdapter;
    /**
     * Backing list shared with imageAdapter, so changes to it show after a notify call. Its last
     * element is the placeholder "add" tile.
     */
    private List<ImageInfo> imageInfos;
    private String noteId;
    boolean isRequestPermission = false;
    /**
     * Paths from the latest album pick. Their count tells initData(DataBean, int) when every
     * upload callback has arrived.
     */
    private List<String> mImages;
    /**
     * Local paths or names of the chosen attachment; updateUI shows only the first entry.
     */
    public ArrayList<String> selectFiles = new ArrayList<>();

    /**
     * Upload results keyed by their index in mImages. A failed upload stores null so that it still
     * counts towards completion.
     */
    private Map<Integer, ImageInfo> maps = new HashMap<>();

    @Override
    public int bandLayout() {
        return R.layout.activity_publish_note;
    }

    @Override
    public void initView() {
        // The presenter is created here, before any listener below can call it, and initData uses
        // it as well.
        mPresenter = new NotePresenter(this);
        // A noteId extra means edit mode: it locks the tab switch and is sent with saveEditNote
        // and uploadFile.
        if (getIntent().hasExtra("noteId")) noteId = getIntent().getStringExtra("noteId");
        tab_index = getIntent().getIntExtra("tab_index", 0);
        findViewById(R.id.iv_back).setOnClickListener(this);
        View viewTop = findViewById(R.id.view_top);
        TextView title = findViewById(R.id.title);
        ImageView ivRight = findViewById(R.id.ivRight);
        rlCate = findViewById(R.id.rlCate);
        tvCate = findViewById(R.id.tvCate);
        tvPublish = findViewById(R.id.tvPublish);
        rlFile = findViewById(R.id.rlFile);
        tvFile = findViewById(R.id.tvFile);
        etTitle = findViewById(R.id.etTitle);
        etContent = findViewById(R.id.etContent);
        imgRecyclerView = findViewById(R.id.imgRecyclerView);
        tab_text_note = findViewById(R.id.tab_text_note);
        tab_text_lnote = findViewById(R.id.tab_text_lnote);
        // Only the tab the screen was opened with stays visible. Any index other than 0 or 1
        // leaves both tabs shown.
        if (tab_index == 0) {
            tab_text_lnote.setVisibility(View.GONE);
        } else if (tab_index == 1) {
            tab_text_note.setVisibility(View.GONE);
        }

        setTransparentForWindow(viewTop);
        ivRight.setVisibility(View.VISIBLE);
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PublishNoteActivity.this, FaqActivity.class));
            }
        });
        title.setText("发布作品");
        imgRecyclerView.setLayoutManager(new GridLayoutManager(this, AdaptiveUtils.imagePickerSpanCount(this)));
        imageInfos = new ArrayList<>();
        // Seeds the trailing placeholder, so even an empty image grid shows one "add" tile.
        imageInfos.add(new ImageInfo());
        imageAdapter = new ImageAdapter(imageInfos);
        imgRecyclerView.setAdapter(imageAdapter);
        // Attaches a touch helper to the grid. Its callback decides which drag or swipe gestures
        // reorder or affect the image tiles.
        ItemTouchHelper.Callback Callback = new TestItemTouchHelperCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(Callback);
        itemTouchHelper.attachToRecyclerView(imgRecyclerView);

        tab_text_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching tabs is ignored while editing, so an existing post cannot change kind.
                if (noteId != null) return;
                tab_index = 0;
                updateUI();
            }
        });
        tab_text_lnote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noteId != null) return;
                tab_index = 1;
                updateUI();
            }
        });

        rlFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFile();
            }
        });

        imageAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // A tap on the last position is the placeholder and opens the album. Any other tap
                // previews that image by its path.
                if (position == imageAdapter.getData().size() - 1) {
                    pickFromAlbum();
                } else {
                    ImageInfo imageInfo = imageAdapter.getItem(position);
                    Intent intent = new Intent(PublishNoteActivity.this, ImagePreviewActivity.class);
                    intent.putExtra("img", imageInfo.getPath());
                    startActivity(intent);
                }
            }
        });
        imageAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(@NonNull BaseQuickAdapter adapter, @NonNull View view, int position) {
                ImageInfo item = imageAdapter.getItem(position);
                // Only the close icon removes an image, and it removes the exact item at the
                // tapped position from the shared list.
                if (view.getId() == R.id.ivClose) {
                    imageAdapter.getData().remove(item);
                    imageAdapter.notifyItemRemoved(position);
                }
            }
        });

        rlCate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PublishNoteActivity.this, SelectCateActivity.class);
                if (tab_index == 0) {
                    // Passes the category list cached by showNoteCate or showLNoteCate for the
                    // current tab, if it has loaded. Otherwise SelectCateActivity gets no list.
                    if (noteTypes != null) intent.putParcelableArrayListExtra("noteTypes", (ArrayList) noteTypes);
                } else {
                    if (noteLTypes != null) intent.putParcelableArrayListExtra("noteTypes", (ArrayList) noteLTypes);
                }
                intent.putExtra("tab_index", tab_index);
                // The chosen category comes back under REQUEST_SELECT_CATE in onActivityResult.
                startActivityForResult(intent, REQUEST_SELECT_CATE);
            }
        });

        tvPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title1 = etTitle.getText().toString().trim();
                String content = etContent.getText().toString().trim();

                // Checks run in order: title, content, at least one real image, a category for the
                // current tab, then a file for tab 1 only. The first failure shows a toast and
                // stops. For example, a filled title with empty content reports only the missing
                // content.
                if (TextUtils.isEmpty(title1)) {
                    Toast.makeText(PublishNoteActivity.this, "请填写标题", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(PublishNoteActivity.this, "请填写内容", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A size of 1 means only the placeholder is left, so no image was added.
                if (imageAdapter.getData().size() <= 1) {
                    Toast.makeText(PublishNoteActivity.this, "请添加图片", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (tab_index == 0) {
                    if (noteType == null) {
                        Toast.makeText(PublishNoteActivity.this, "请选择分类", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    if (noteLType == null) {
                        Toast.makeText(PublishNoteActivity.this, "请选择分类", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                if (tab_index == 1 && selectFiles.size() == 0) {
                    Toast.makeText(PublishNoteActivity.this, "请选择文件", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Works on a copy so that dropping the placeholder does not touch the adapter's
                // list.
                List<ImageInfo> data = new ArrayList<>(imageAdapter.getData());
                data.remove(data.size() - 1);
                // 创建一个新的列表来存储去除最后一个元素（空的ImageInfo）后的结果
                List<ImageInfo> imageInfos = new ArrayList<>();
                // 遍历原始数据，将路径复制到新的列表中
                for (int i = 0; i < data.size(); i++) {
                    ImageInfo sourceInfo = data.get(i);
                    ImageInfo newInfo = new ImageInfo();
                    newInfo.setPath(sourceInfo.getPath());
                    // The sort value is the tile's current grid position. An image dragged to the
                    // front gets sort 0.
                    newInfo.setSort(i);
                    imageInfos.add(newInfo);
                }
                showLoading();
                // The tag holds whatever onFileUpload, shoNoteDetail or shoLNoteDetail stored
                // last. It is null if no file was uploaded or loaded.
                String tag = (String) tvFile.getTag();
                String imageInfoJson = new Gson().toJson(imageInfos);
                // The type code sent to addNote is 1 for a note and 2 for literature. The note ID
                // is parsed to int for saveEditNote, which throws NumberFormatException on
                // non-numeric text.
                if (tab_index == 0) {
                    if (TextUtils.isEmpty(noteId)) {
                        //发布笔记
                        mPresenter.addNote(null, title1, 1, null, noteType.getId(), content, tag, imageInfoJson);
                    } else {
                        //编辑笔记
                        mPresenter.saveEditNote(Integer.parseInt(noteId), null, title1, null, noteType.getId(), content, tag, imageInfoJson);
                    }
                } else {
                    if (TextUtils.isEmpty(noteId)) {
                        //发布笔记
                        mPresenter.addNote(null, title1, 2, null, noteLType.getId(), content, tag, imageInfoJson);
                    } else {
                        //编辑笔记
                        mPresenter.saveEditNote(Integer.parseInt(noteId), null, title1, null, noteLType.getId(), content, tag, imageInfoJson);
                    }
                }

            }
        });
        // Applies the initial tab styling and labels once all views and listeners are set up.
        updateUI();
    }

    /**
     * Redraws the tab chips, publish button text, file label and category label from tab_index,
     * the selected file and the stored category for that tab. It is called after any of these
     * change.
     */
    public void updateUI() {
        if (tab_index == 0) {
            applyTabChip(tab_text_note, tab_text_lnote);
            tvPublish.setText("发布笔记");
            // Resets the label to the "select audio" prompt and then replaces it with the first
            // selected file name if one exists.
            tvFile.setText("选择音频");
            if (selectFiles.size() > 0) {
                tvFile.setText(new File(selectFiles.get(0)).getName());
            }
            if (noteType != null) {
                tvCate.setText(noteType.getName());
            } else {
                tvCate.setText("分类");
            }
        } else {
            tvPublish.setText("发布文献");
            applyTabChip(tab_text_lnote, tab_text_note);
            // Only the literature branch makes the file row visible; the note branch leaves its
            // visibility unchanged.
            rlFile.setVisibility(View.VISIBLE);
            if (selectFiles.size() > 0) {
                tvFile.setText(new File(selectFiles.get(0)).getName());
            }
            if (noteLType != null) {
                tvCate.setText(noteLType.getName());
            } else {
                tvCate.setText("分类");
            }
        }
    }

    /**
     * 设置发布类型 tab 的选中与未选中样式。
     */
    private void applyTabChip(TextView active, TextView inactive) {
        // Does nothing if either view is missing, so callers need no null checks.
        if (active == null || inactive == null) return;
        int themeRed = ContextCompat.getColor(this, R.color.ui_sub_accent);
        int text2 = ContextCompat.getColor(this, R.color.ui_sub_ink2);
        active.setBackgroundResource(R.drawable.ui_sub_chip_on);
        active.setTextColor(themeRed);
        active.setTypeface(null, android.graphics.Typeface.BOLD);

        inactive.setBackgroundResource(R.drawable.ui_sub_seg_off);
        inactive.setTextColor(text2);
        inactive.setTypeface(null, android.graphics.Typeface.NORMAL);
    }


    private void pickFromAlbum() {

        Matisse.from(PublishNoteActivity.this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(1000)
                .showSingleMediaType(true)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .captureStrategy(new CaptureStrategy(true, "cn.calsavia.android.provider"))
                .showPreview(false)
                .forResult(PICK_FROM_ALBUM);
    }

    @Override
    public void onFileUpload(String url) {
        // Keeps the uploaded file URL on the label's tag, where the publish handler reads it.
        tvFile.setTag(url);
    }

    private void openFile() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The note tab limits the picker to audio, while the literature tab accepts any MIME type.
        // Each kind has its own request code.
        if (tab_index == 0) {
            intent.setType("audio/*");
            startActivityForResult(intent, OPEN_AUDIO);
        } else {
            intent.setType("*/*");
            startActivityForResult(intent, OPEN_FILE);
        }
    }

    /**
     * SAF 选中后把内容拷到应用私有缓存，再上传。
     */
    private void handleFileSelection(Intent data, boolean isAudio) {
        // Returns quietly on a cancelled pick with no intent or URI.
        if (data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;

        try {
            String name = FilePickerUtils.getFileNameFromUri(this, uri);
            // The millisecond prefix keeps repeated picks of the same name from overwriting each
            // other, for example temp_1700000000000_a.pdf.
            File cacheFile = new File(getCacheDir(), "temp_" + System.currentTimeMillis() + "_" + name);
            if (FilePickerUtils.copyUriToFile(this, uri, cacheFile)) {
                // A successful copy replaces any earlier selection, so the list holds just this
                // file. The upload then starts and the label is refreshed. A failed copy leaves
                // the previous selection in place.
                selectFiles.clear();
                selectFiles.add(cacheFile.getAbsolutePath());
                if (isAudio) {
                    mPresenter.uploadAudio(cacheFile, userid);
                } else {
                    mPresenter.uploadFile(cacheFile, userid, noteId);
                }
                updateUI();
            } else {
                showToast("文件复制失败");
            }
        } catch (Exception e) {
            Log.e(TAG, "handleFileSelection error", e);
            showToast("文件处理失败：" + e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Document picks are handled before the switch. Their request codes match no switch case,
        // so they are not processed twice.
        if (requestCode == OPEN_FILE && resultCode == RESULT_OK) {
            handleFileSelection(data, false);
        } else if (requestCode == OPEN_AUDIO && resultCode == RESULT_OK) {
            handleFileSelection(data, true);
        }

        switch (requestCode) {
            case PICK_FROM_ALBUM:
                if (resultCode == RESULT_OK && data != null) {

                    mImages = Matisse.obtainPathResult(data);
                    // Clears leftovers from an earlier batch so that the completion count starts
                    // from zero for this pick.
                    maps.clear();
                    for (int i = 0; i < mImages.size(); i++) {
                        String path = mImages.get(i);
                        File file = new File(path);
                        // Loading is shown once per image and hidden once per upload callback.
                        showLoading();
                        // The index i travels with the upload and comes back as the index argument
                        // of initData(DataBean, int), which keeps each result tied to its pick
                        // position.
                        mPresenter.uploadPhoto(file, i);
                    }
                }
                break;
            case REQUEST_SELECT_CATE:
                if (resultCode == RESULT_OK && data != null) {
                    // The returned category is stored in the field for the current tab only. The
                    // other tab keeps its own selection.
                    if (tab_index == 0) {
                        // The returned intent has to carry a "noteType" extra, because its name is
                        // read straight away.
                        noteType = data.getParcelableExtra("noteType");
                        tvCate.setText(noteType.getName());
                    } else {
                        noteLType = data.getParcelableExtra("noteType");
                        tvCate.setText(noteLType.getName());
                    }
                }
                break;
        }
    }

    @Override
    public void initData() {
        userid = SPUtils.getInstance().getString("userid");
        // Both category lists are requested here so that the picker has data whichever tab is
        // active.
        mPresenter.getNoteCate(userid);
        mPresenter.getLNoteCate(userid);
        // The existing post is loaded only in edit mode. Its details come back through
        // shoNoteDetail or shoLNoteDetail.
        if (!TextUtils.isEmpty(noteId)) {
            mPresenter.getEditNoteInfo(Integer.parseInt(noteId));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    public void refreshAdapter() {

    }

    @Override
    public void shoNoteDetail(Note note) {
        this.editNote = note;
        String title1 = note.getTitle();
        String content = note.getContent();
        etTitle.setText(title1);
        // Puts the cursor at the end of the loaded title. It is skipped when the title is null.
        if (title1 != null) etTitle.setSelection(title1.length());
        etContent.setText(content);
        // A type ID of 0 means no category, and then the tab and category labels are left as they
        // were.
        if (note.getNoteTypeId() != 0) {
            NoteType noteType = new NoteType();
            noteType.setId(note.getNoteTypeId());
            // 优先使用 noteTypeName（分类名称），如果没有则使用 noteType.getName()
            String cateName = note.getNoteTypeName();
            if (TextUtils.isEmpty(cateName) && note.getNoteType() != null) {
                cateName = note.getNoteType().getName();
            }
            noteType.setName(cateName);
            // A type code of 1 maps back to the note tab (0). Any other code maps to the
            // literature tab (1), which mirrors the codes sent by addNote.
            if (note.getNoteTypeInt() == 1) {
                this.noteType = noteType;
                tab_index = 0;
            } else {
                this.noteLType = noteType;
                tab_index = 1;
            }
            tvCate.setText(noteType.getName());
            updateUI();
        }

        // The loaded pictures replace the whole list. If the JSON fails to parse, the list is left
        // with only the placeholder.
        imageInfos.clear();
        String imgJson = note.getNotePicture();
        if (!TextUtils.isEmpty(imgJson)) {
            try {
                Gson gson = new Gson();
                List<ImageInfo> imageList = gson.fromJson(imgJson, new TypeToken<List<ImageInfo>>() {
                }.getType());
                if (imageList != null) {
                    imageInfos.addAll(imageList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The placeholder is appended after the loaded images so that it stays last.
        imageInfos.add(new ImageInfo());
        imageAdapter.notifyDataSetChanged();

        if (!TextUtils.isEmpty(note.getNoteFile())) {
            tvFile.setText(note.getNoteFile());
            // The stored file value serves as both the label text and the tag, so re-saving
            // without a new upload sends the same value back.
            tvFile.setTag(note.getNoteFile());
            selectFiles.clear();
            selectFiles.add(note.getNoteFile());
        }
    }

    @Override
    public void shoLNoteDetail(LNoteSecBean noteSecBean) {
        List<ImageInfo> medias = noteSecBean.pictures;
        this.editLNote = noteSecBean;
        String title1 = noteSecBean.title;
        String content = noteSecBean.content;
        NoteType cateTypeInfo = noteSecBean.noteType;
        etTitle.setText(title1);
        // The title, noteType and pictures of the bean have to be non-null, because each is
        // dereferenced without a check.
        etTitle.setSelection(title1.length());
        etContent.setText(content);
        tvCate.setText(cateTypeInfo.getName());
        for (int i = 0; i < medias.size(); i++) {
            // Inserting at i puts the loaded pictures ahead of the existing entries, which keeps
            // the placeholder at the end.
            imageInfos.add(i, medias.get(i));
        }
        if (noteSecBean.fileSec != null) {
            LNoteSecBean.FileSec fileSec = noteSecBean.fileSec;
            tvFile.setText(fileSec.getName());
            // For literature, the tag holds the file's ID as a string rather than a URL.
            tvFile.setTag(fileSec.getId() + "");
            selectFiles.add(fileSec.getName());
        }
        // Storing the category lets the publish check for tab 1 pass without picking it again.
        this.noteLType = noteSecBean.noteType;
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAddSuccess(String msg) {
        hideLoading();
        Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void publishFail(String error) {
        hideLoading();
        Toast.makeText(this, "操作失败：" + error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNetFail() {
        hideLoading();
        Toast.makeText(this, "网络请求异常", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGetUserInfo(LoginBean user) {
        hideLoading();
    }

    @Override
    public void initData(DataBean data, int index) {
        hideLoading();
        // Marks this index as done even before the response is checked, so a failed upload still
        // counts. For example, with 3 picks where index 1 fails, the map ends with 3 keys, 2
        // images are added and the batch completes.
        maps.put(index, null);
        if (data != null) {
            String path = null;
            Integer width = null;
            Integer height = null;
            // The response data may be an UploadImageBean, which prefers the URL and falls back to
            // the path, or a plain String path. Any other type leaves the path null.
            if (data.data instanceof UploadImageBean) {
                UploadImageBean uploadImageBean = (UploadImageBean) data.data;
                path = uploadImageBean.getUrl();
                if (TextUtils.isEmpty(path)) path = uploadImageBean.getPath();
                width = uploadImageBean.getWidth();
                height = uploadImageBean.getHeight();
            } else if (data.data instanceof String) {
                path = (String) data.data;
            }
            if (!TextUtils.isEmpty(path)) {
                Log.e("TAG", "initData: " + path);
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setPath(path);
                if (width != null) imageInfo.setWidth(width);
                if (height != null) imageInfo.setHeight(height);
                maps.put(index, imageInfo);
            } else {
                Toast.makeText(this, "" + data.msg, Toast.LENGTH_SHORT).show();
            }
        }
        // The merge runs only once results for every picked path have arrived.
        if (mImages != null && maps.size() == mImages.size()) {
            Arrays.sort(maps.keySet().toArray());
            int pos = 0;
            for (Map.Entry<Integer, ImageInfo> integerStringEntry : maps.entrySet()) {
                Integer key = integerStringEntry.getKey();
                ImageInfo value = integerStringEntry.getValue();
                // Non-null results are inserted from position 0 in the map's iteration order,
                // ahead of any images already in the grid and ahead of the placeholder.
                if (value != null) imageInfos.add(pos++, value);
            }
            imageAdapter.notifyDataSetChanged();
            // Clearing the map keeps stray late callbacks from re-adding the same images.
            maps.clear();
        }
    }

    @Override
    public void publishSuccess(DataBean resultBean) {
        hideLoading();
        Log.e("TAG", "publishSuccess: " + resultBean.data);
        Toast.makeText(this, "发布成功", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void showNoteListInfo(NoteListBean bean, String cateId) {

    }


    @Override
    public void showFollowNote(FollowListBean dataBean) {

    }

    @Override
    public void showFollowRecommendUser(RecommendListBean dataBean) {

    }

    @Override
    public void showNoteCate(List<NoteType> dataBean) {
        // A null result keeps the previously loaded list instead of wiping it.
        if (dataBean != null) noteTypes = dataBean;
        Log.e("TAG", "showNoteCate: " + dataBean);
    }

    @Override
    public void showLNoteCate(List<NoteType> dataBean) {
        // Stores the literature categories for the tab-1 picker, again ignoring a null result.
        if (dataBean != null) noteLTypes = dataBean;
        Log.e("TAG", "showNoteCate: " + dataBean);
    }

    @Override
    public void showNoteCate2(List<NoteType2> dataBean) {

    }
}
