/*
 * Screen for editing the signed-in user's profile, keeping the "userData" JSON cache in SPUtils
 * and the on-screen rows in step with what is sent to the presenter. initView paints the account
 * name and avatar from that cache. initData then asks the presenter for the profile, and the
 * showUserInfo callback merges the server copy into the cache and fills every row. Each row editor
 * writes its new value to its TextView, then to the cache through patchLocalUserData, then to
 * mPresenter.saveUserInfo under the same field key. Image rows go through a picker,
 * onActivityResult, uploadPhoto and the uploadFile callback, which stores the returned path as
 * head_pic or background_image according to uploadIv.
 */
package cn.calsavia.android.ui.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.UploadImageBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.Constans;
import cn.calsavia.android.core.mvp.base.BaseActivity;
import cn.calsavia.android.ui.me.contract.UserInfoContract;
import cn.calsavia.android.ui.me.popup.CustomEditView;
import cn.calsavia.android.ui.me.presenter.UserInfoPresenter;
import cn.calsavia.android.ui.note.engine.GlideEngine;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.util.PhotoSelectUtil;
import cn.calsavia.android.util.SPUtils;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.kongzue.dialogx.dialogs.TipDialog;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves as the View side of UserInfoContract, so the presenter reports results back through
 * uploadFile, showUserInfo and updateUserSuccess; the OnClickListener implementation only handles
 * the back arrow's id.
 */
public class UserInfoActivity extends BaseActivity<UserInfoPresenter> implements UserInfoContract.View, View.OnClickListener {

    private TextView tvPublish;
    private RelativeLayout rlNick, rlAccount, rlSex, rlBirthday, rlJob, rlPlace, rlSchool, rlIntro, rlPic;
    private TextView tvNick, tvAccount, tvSex, tvBirthday, tvJob, tvPlace, tvSchool, tvIntro;
    private ImageView iv_back, ivUser, ivPic;
    private FrameLayout flUser;
    private String userid;
    private static final String TAG = "UserInfoActivity";
    private static final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final int PICK_FROM_ALBUM = 1;
    private static final int PICK_FROM_ALBUM_BACKGROUND = 2;
    /**
     * Image view of the image row tapped last (avatar or background). onActivityResult uses it to
     * pick circle crop for the avatar and center crop for anything else.
     */
    private ImageView currentIv;
    /**
     * Copy of currentIv taken when an upload is sent; uploadFile reads this one, not currentIv.
     */
    private ImageView uploadIv;
    private PhotoSelectUtil photoSelectUtil;
    private static final int REQUEST_SELECT_CATE = 1002;
    /**
     * Set at the end of showUserInfo from usernameStatus and read by the account row. Because it
     * is static, a value set by one instance stays in place for later instances until the next
     * showUserInfo overwrites it; before any call it is false.
     */
    private static boolean ADMIN_USERNAME_DISABLE;

    /**
     * The id travels under the "userId" extra, which initData reads back into userid.
     */
    public static void startActivity(Context context, String userid) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("userId", userid);
        context.startActivity(intent);
    }

    @Override
    public void initView() {
        photoSelectUtil = new PhotoSelectUtil();
        // Presenter is assigned here, and every listener and initData call through mPresenter.
        mPresenter = new UserInfoPresenter(this);
        View view_top = findViewById(R.id.view_top);
        TextView tv_title = findViewById(R.id.title);
        ImageView right = findViewById(R.id.ivRight);
        iv_back = findViewById(R.id.iv_back);
        ivUser = findViewById(R.id.ivUser);
        flUser = findViewById(R.id.flUser);
        rlNick = findViewById(R.id.rlNick);
        rlAccount = findViewById(R.id.rlAccount);
        rlSex = findViewById(R.id.rlSex);
        rlBirthday = findViewById(R.id.rlBirthday);
        rlJob = findViewById(R.id.rlJob);
        rlPlace = findViewById(R.id.rlPlace);
        rlSchool = findViewById(R.id.rlSchool);
        rlIntro = findViewById(R.id.rlIntro);
        rlPic = findViewById(R.id.rlPic);
        tvNick = findViewById(R.id.tvNick);
        tvAccount = findViewById(R.id.tvAccount);
        tvSex = findViewById(R.id.tvSex);
        tvBirthday = findViewById(R.id.tvBirthday);
        tvJob = findViewById(R.id.tvJob);
        tvPlace = findViewById(R.id.tvPlace);
        tvSchool = findViewById(R.id.tvSchool);
        tvIntro = findViewById(R.id.tvIntro);
        ivPic = findViewById(R.id.ivPic);

        tv_title.setText("编辑资料");
        // With a cached profile, the account name and avatar show before any server reply; with an
        // empty cache both stay blank until showUserInfo fills them.
        String userDataJson = SPUtils.getInstance().getString("userData");
        if (!TextUtils.isEmpty(userDataJson)) {
            LoginBean userInfo = new Gson().fromJson(userDataJson, LoginBean.class);
            tvAccount.setText(userInfo.getUsername());

            // A non-empty "imageurl" entry wins over the cached head pic; whichever is chosen
            // still goes through Constans.getImageUrl.
            String head = SPUtils.getInstance().getString("imageurl");
            // Memory cache is skipped while the disk cache stays on, so a new avatar stored under
            // the same address is reloaded rather than taken from memory; my_photo covers both
            // loading and failure.
            Glide.with(this).load(TextUtils.isEmpty(head) ? Constans.getImageUrl(userInfo.getHeadPic()) : Constans.getImageUrl(head))
                    .circleCrop()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.mipmap.my_photo)
                    .error(R.mipmap.my_photo)
                    .into(ivUser);
        }


        tvPublish = findViewById(R.id.tvPublish);
        setTransparentForWindow(view_top);
        right.setVisibility(View.VISIBLE);
        initListener();
    }

    private void initListener() {
        //编辑用户名，只让修改一次
        rlAccount.setOnClickListener(v -> {
            // 只让修改一次，这里通过后台禁用标识控制；如果已禁用则提示
            if (ADMIN_USERNAME_DISABLE) {
                TipDialog.show(UserInfoActivity.this, "用户名目前不可修改");
                return;
            }
            String oldValue = tvAccount.getText().toString().trim();
            // The popup is seeded with the current text, or with a hint when the row is empty.
            // onEdit runs with the confirmed string.
            CustomEditView customEditView = new CustomEditView(UserInfoActivity.this, TextUtils.isEmpty(oldValue) ? "输入用户名(用户名只能修改一次)" : oldValue)
                    .setListener(new CustomEditView.OnEditListener() {
                        @Override
                        public void onEdit(String str) {
                            tvAccount.setText(str);
                            // The cache is patched before the server call. showUserInfo keeps
                            // non-empty cached fields over server ones, so the edit still shows on
                            // the next load whatever the request returns.
                            patchLocalUserData("username", str);
                            mPresenter.saveUserInfo("username", str);
                        }
                    });
            new XPopup.Builder(UserInfoActivity.this)
                    .asCustom(customEditView)
                    .show();
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Avatar tap. On Android 11 and later, when the app also targets 11 or later,
        // PhotoSelectUtil handles the pick; otherwise Matisse is used after the storage permission
        // check. Either way the result arrives in onActivityResult.
        flUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentIv = ivUser;
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.R && getApplicationInfo().targetSdkVersion>= Build.VERSION_CODES.R){
                    photoSelectUtil.clooosePhoto(UserInfoActivity.this);
                }else {
                    if (hasStoragePermissions()) {
                        pickFromAlbum();
                    } else {
                        requestStoragePermissions();
                    }
                }
            }
        });
        // Background tap. Unlike the avatar, it always takes the Matisse path behind the storage
        // permission check, whatever the Android version.
        rlPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("111", "onClick: rlPic");
                currentIv = ivPic;
                if (hasStoragePermissions()) {
                    pickFromAlbum();
                    Log.i("111", "onClick: rlPic1");
                } else {
                    requestStoragePermissions();
                    Log.i("111", "onClick: rlPic2");
                }
            }
        });
        rlNick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nickname, job, region, school and intro rows follow the same pattern: popup
                // seeded with the current text or a hint, then view, cache and server updated
                // under the key named in onEdit.
                String oldValue = tvNick.getText().toString().trim();
                CustomEditView customEditView = new CustomEditView(UserInfoActivity.this,
                        TextUtils.isEmpty(oldValue) ? "输入昵称" : oldValue)
                        .setListener(new CustomEditView.OnEditListener() {
                            @Override
                            public void onEdit(String str) {
                                tvNick.setText(str);
                                patchLocalUserData("nickname", str);
                                mPresenter.saveUserInfo("nickname", str);
                            }
                        });
                new XPopup.Builder(UserInfoActivity.this)
                        .asCustom(customEditView)
                        .show();
            }
        });
        rlJob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldValue = tvJob.getText().toString().trim();
                CustomEditView customEditView = new CustomEditView(UserInfoActivity.this,
                        TextUtils.isEmpty(oldValue) ? "输入职业" : oldValue)
                        .setListener(new CustomEditView.OnEditListener() {
                            @Override
                            public void onEdit(String str) {
                                tvJob.setText(str);
                                patchLocalUserData("occupation", str);
                                mPresenter.saveUserInfo("occupation", str);
                            }
                        });
                new XPopup.Builder(UserInfoActivity.this)
                        .asCustom(customEditView)
                        .show();

            }
        });
        rlPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldValue = tvPlace.getText().toString().trim();
                CustomEditView customEditView = new CustomEditView(UserInfoActivity.this,
                        TextUtils.isEmpty(oldValue) ? "输入地区" : oldValue)
                        .setListener(new CustomEditView.OnEditListener() {
                            @Override
                            public void onEdit(String str) {
                                tvPlace.setText(str);
                                patchLocalUserData("region", str);
                                mPresenter.saveUserInfo("region", str);
                            }
                        });
                new XPopup.Builder(UserInfoActivity.this)
                        .asCustom(customEditView)
                        .show();
            }
        });
        rlSchool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldValue = tvSchool.getText().toString().trim();
                CustomEditView customEditView = new CustomEditView(UserInfoActivity.this,
                        TextUtils.isEmpty(oldValue) ? "输入学校" : oldValue)
                        .setListener(new CustomEditView.OnEditListener() {
                            @Override
                            public void onEdit(String str) {
                                tvSchool.setText(str);
                                patchLocalUserData("school", str);
                                mPresenter.saveUserInfo("school", str);
                            }
                        });
                new XPopup.Builder(UserInfoActivity.this)
                        .asCustom(customEditView)
                        .show();

            }
        });
        rlIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldValue = tvIntro.getText().toString().trim();
                CustomEditView customEditView = new CustomEditView(UserInfoActivity.this,
                        TextUtils.isEmpty(oldValue) ? "输入简介" : oldValue)
                        .setListener(new CustomEditView.OnEditListener() {
                            @Override
                            public void onEdit(String str) {
                                tvIntro.setText(str);
                                patchLocalUserData("profile", str);
                                mPresenter.saveUserInfo("profile", str);
                            }
                        });
                new XPopup.Builder(UserInfoActivity.this)
                        .asCustom(customEditView)
                        .show();
            }
        });
        // Sex is chosen from a two-item list rather than typed.
        rlSex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出性别列表
                new XPopup.Builder(UserInfoActivity.this)
                        .asCenterList("请选择性别", new String[]{"男", "女"},
                                new OnSelectListener() {
                                    @Override
                                    public void onSelect(int position, String text) {
                                        tvSex.setText(text);
                                        // The first option maps to "1" and the second to "2".
                                        // showUserInfo reverses this: sex 1 shows the first label
                                        // and any other non-zero value shows the second, so
                                        // picking the second option saves "2" and shows the same
                                        // label again on reload.
                                        String sexValue = text.equals("男") ? "1" : "2"; // 根据文本转换为值
                                        patchLocalUserData("sex", sexValue);
                                        mPresenter.saveUserInfo("sex", sexValue);
                                    }
                                })
                        .show();

            }
        });
        // Birthday picker limited to dates from 1900-01-01 up to the current moment, opening on
        // today.
        rlBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 自定义弹出时间选择器 选择生日
                Calendar calendar = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                // Calendar months are zero-based, so month 0 here is January.
                startDate.set(1900, 0, 1);
                endDate.setTime(new Date());
                TimePickerBuilder timePickerBuilder = new TimePickerBuilder(UserInfoActivity.this, new OnTimeSelectListener() {
                    @Override
                    public void onTimeSelect(Date date, View v) {
                        // Picked dates are stored as yyyy-MM-dd text; for example, the 7th of
                        // March 1995 becomes "1995-03-07", the same string sent to the cache and
                        // the server.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        String dateString = sdf.format(date);
                        tvBirthday.setText(dateString);
                        patchLocalUserData("birthday", dateString);
                        mPresenter.saveUserInfo("birthday", dateString);
                    }
                });
                // The six flags select year, month and day columns and hide hour, minute and
                // second, so the last three labels are never shown.
                timePickerBuilder.setType(new boolean[]{true, true, true, false, false, false})
                        .setCancelText("取消")
                        .setSubmitText("确认")
                        .setTitleSize(20)
                        .setTitleText("请选择")
                        .setDate(endDate)
                        .setOutSideCancelable(false)
                        .isCyclic(false)
                        .setLabel("年", "月", "日", "时", "分", "秒")
                        .isCenterLabel(false)
                        .isDialog(true) // 以对话框模式显示
                        .setTextXOffset(0, 0, 0, 0, 0, 0)
                        .setRangDate(startDate, endDate)
                        .build()
                        .show();
            }
        });
        // The publish button only starts the loading indicator; hideLoading is called only from
        // uploadFile and updateUserSuccess.
        tvPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
            }
        });
    }

    /**
     * Opens Matisse for a single image with camera capture through the app's file provider
     * authority; the result comes back to onActivityResult under PICK_FROM_ALBUM.
     */
    private void pickFromAlbum() {
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)// 显示选择的数量
                .maxSelectable(1)
                .showSingleMediaType(true) // 不允许选择图片和视频
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new GlideEngine())
                .captureStrategy(new CaptureStrategy(true, "cn.calsavia.android.provider"))
                .showPreview(false)
                .forResult(PICK_FROM_ALBUM);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 4 is handled. If storage access is held afterwards the picker opens at
        // once; if not, a toast asks the user to grant it.
        if (requestCode == 4) {
            if (hasStoragePermissions()) {
                pickFromAlbum();
            } else {
                // 权限被拒绝
                showToast("请同意权限");
            }
        }
    }

    @Override
    public void uploadHead(Object head) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to PhotoSelectUtil first. A non-null path means it produced a
        // file, and the Matisse branch is skipped.
        String uilpath = photoSelectUtil.getActivityResult(this, requestCode, resultCode, data);
        if (uilpath != null) {
            File file = new File(uilpath);
            if (currentIv != null) {
                if (currentIv == ivUser) {
                    Glide.with(this)
                            .load(file)
                            .circleCrop()
                            .into(currentIv);
                } else {
                    Glide.with(this)
                            .load(file)
                            .centerCrop()
                            .into(currentIv);
                }
            }
            // The target view is captured before the upload, so uploadFile still saves to the
            // right field if currentIv changes while the request is running.
            uploadIv = currentIv;
            // This branch sends position 0 and, unlike the Matisse branch, does not call
            // showLoading before uploading.
            mPresenter.uploadPhoto(file, 0);
        } else if (requestCode == PICK_FROM_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
            // maxSelectable(1) in pickFromAlbum means the list normally holds one path, so the
            // loop usually runs once and sends position 0.
            List<String> resultList = Matisse.obtainPathResult(data);
            for (int i = 0; i < resultList.size(); i++) {
                String path = resultList.get(i);
                File file = new File(path);
                if (currentIv != null) {
                    if (currentIv == ivUser) {
                        Glide.with(this)
                                .load(file)
                                .circleCrop()
                                .into(currentIv);
                    } else {
                        Glide.with(this)
                                .load(file)
                                .centerCrop()
                                .into(currentIv);
                    }
                }
                // Loading is shown for each upload and hidden again when uploadFile is called.
                UserInfoActivity.this.showLoading();
                uploadIv = currentIv;
                mPresenter.uploadPhoto(file, i);
            }
        }
    }

    @Override
    public void initData() {
        // userid is taken from the extra that startActivity puts in the intent.
        userid = getIntent().getStringExtra("userId");
        // Requests the profile from the presenter; showUserInfo is the View callback that fills
        // the rows and refreshes the cache.
        mPresenter.editUserInfo();
    }

    @Override
    protected boolean limitContentWidthOnLargeScreen() {
        return true;
    }

    @Override
    public int bandLayout() {
        return R.layout.activity_user_info;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent();
        if (view.getId() == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public void uploadFile(DataBean dataBean, int position) {
        hideLoading();
        if (dataBean != null) {
            String path = null;
            if (dataBean.data instanceof UploadImageBean) {
                path = ((UploadImageBean) dataBean.data).getPath();
            } else if (dataBean.data instanceof String) {
                path = (String) dataBean.data;
            } else if (dataBean.data instanceof Map) {
                Map map = (Map) dataBean.data;
                if (map.containsKey("path")) {
                    path = String.valueOf(map.get("path"));
                } else if (map.containsKey("url")) {
                    path = String.valueOf(map.get("url"));
                }
            }
            // A missing or empty path shows the reply's message instead and saves nothing.
            if (!TextUtils.isEmpty(path)) {
                Log.e("TAG", "initData: " + path);
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setPath(path);
                // uploadIv is the row recorded when the upload was sent, so a row tapped in between
                // does not change whether the path is saved as head_pic or background_image. When
                // uploadIv is null, the uploaded path is not saved at all.
                if (uploadIv != null) {
                    // 根据当前点击的图片控件，保存到对应的字段
                    if (uploadIv == ivUser) {
                        patchLocalUserData("head_pic", imageInfo.getPath());
                        mPresenter.saveUserInfo("head_pic", imageInfo.getPath());
                    } else {
                        patchLocalUserData("background_image", imageInfo.getPath());
                        mPresenter.saveUserInfo("background_image", imageInfo.getPath());
                    }
                }
            }else {
                // The empty-string concatenation turns a null msg into the text "null" rather than
                // throwing.
                Toast.makeText(this,""+dataBean.msg,Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void showUserInfo(LoginBean userInfo) {
        if (userInfo == null) {
            return;
        }
        String json = SPUtils.getInstance().getString("userData");
        LoginBean localUserInfo = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                // A malformed cache is logged and treated as absent, so the server copy replaces
                // it below.
                localUserInfo = new Gson().fromJson(json, LoginBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (localUserInfo != null) {
            // 保留本地编辑优先，但将远端返回里关键字段同步到本地（如果本地为空或远端为后端状态字段）
            // 例如用户名状态等与服务器保持一致
            localUserInfo.setFansCount(userInfo.getFansCount());
            localUserInfo.setFollowCount(userInfo.getFollowCount());
            localUserInfo.setLikeCount(userInfo.getLikeCount());
            localUserInfo.setCollectCount(userInfo.getCollectCount());
            localUserInfo.setNoteCount(userInfo.getNoteCount());

            // 同步用户名状态到本地
            localUserInfo.setUsernameStatus(userInfo.getUsernameStatus());

            if (TextUtils.isEmpty(localUserInfo.getNickname())) {
                localUserInfo.setNickname(userInfo.getNickname());
            }
            if (TextUtils.isEmpty(localUserInfo.getUsername())) {
                localUserInfo.setUsername(userInfo.getUsername());
            }
            // Sex null or 0 counts as unset, matching the "unknown" label used for display.
            if (localUserInfo.getSex() == null || localUserInfo.getSex() == 0) {
                localUserInfo.setSex(userInfo.getSex());
            }
            if (TextUtils.isEmpty(localUserInfo.getHeadPic())) {
                localUserInfo.setHeadPic(userInfo.getHeadPic());
            }
            // If the cache has no nested info, the server's whole info object is adopted;
            // otherwise only its empty fields are filled.
            if (userInfo.getInfo() != null) {
                if (localUserInfo.getInfo() == null) {
                    localUserInfo.setInfo(userInfo.getInfo());
                } else {
                    LoginBean.InfoBean remoteInfo = userInfo.getInfo();
                    LoginBean.InfoBean localInfo = localUserInfo.getInfo();
                    // 仅填空本地字段，避免覆盖
                    if (TextUtils.isEmpty(localInfo.getBirthday())) localInfo.setBirthday(remoteInfo.getBirthday());
                    if (TextUtils.isEmpty(localInfo.getOccupation())) localInfo.setOccupation(remoteInfo.getOccupation());
                    if (TextUtils.isEmpty(localInfo.getRegion())) localInfo.setRegion(remoteInfo.getRegion());
                    if (TextUtils.isEmpty(localInfo.getSchool())) localInfo.setSchool(remoteInfo.getSchool());
                    if (TextUtils.isEmpty(localInfo.getProfile())) localInfo.setProfile(remoteInfo.getProfile());
                    // The background image is written both into info and at top level, because the
                    // display code below reads it from whichever level is used.
                    if (TextUtils.isEmpty(localInfo.getBackgroundImage())) {
                        localInfo.setBackgroundImage(remoteInfo.getBackgroundImage());
                        localUserInfo.setBackgroundImage(remoteInfo.getBackgroundImage());
                    }
                }
            }
            // From here on userInfo refers to the merged cached copy, which is what gets saved and
            // displayed.
            userInfo = localUserInfo;
        }
        String userData = new Gson().toJson(userInfo);
        SPUtils.getInstance().putString("userData", userData);

        tvNick.setText(userInfo.getNickname());
        tvAccount.setText(userInfo.getUsername());
        // Display mapping: null or 0 gives the unknown label, 1 the first option, and any other
        // value the second.
        tvSex.setText(userInfo.getSex() == null || userInfo.getSex() == 0 ? "未知" : (userInfo.getSex() == 1 ? "男" : "女"));
        // Row values come from the nested info when it exists, else from the top-level fields.
        // patchLocalUserData writes most fields to both levels, so edits show on either path.
        LoginBean.InfoBean info = userInfo.getInfo();
        if (info != null) {
            tvBirthday.setText(info.getBirthday());
            tvJob.setText(info.getOccupation());
            tvPlace.setText(info.getRegion());
            tvSchool.setText(info.getSchool());
            tvIntro.setText(info.getProfile());
            // No placeholder is set, so the previous image stays until the load ends; a failed
            // load shows info_bg.
            Glide.with(this)
                    .load(Constans.getImageUrl(info.getBackgroundImage()))
                    .error(R.mipmap.info_bg)
                    .centerCrop()
                    .into(ivPic);
        } else {
            tvBirthday.setText(userInfo.getBirthday());
            tvJob.setText(userInfo.getOccupation());
            tvPlace.setText(userInfo.getRegion());
            tvSchool.setText(userInfo.getSchool());
            tvIntro.setText(userInfo.getProfile());
            Glide.with(this)
                    .load(Constans.getImageUrl(userInfo.getBackgroundImage()))
                    .error(R.mipmap.info_bg)
                    .centerCrop()
                    .into(ivPic);
        }

        Glide.with(this)
                .load(Constans.getImageUrl(userInfo.getHeadPic()))
                .error(R.mipmap.note_avator_icon)
                .circleCrop()
                .into(ivUser);
        // usernameStatus == 1 表示用户名不可修改
        ADMIN_USERNAME_DISABLE = userInfo.getUsernameStatus() == 1;
    }

    @Override
    public void updateUserSuccess(Object bean) {
        hideLoading();
        Log.i(TAG, "updateUserSuccess: " + bean);
        ToastUtils.showShort("更新成功");
    }

    /**
     * 将编辑内容同步到本地用户缓存 userData（SP）中。
     */
    private void patchLocalUserData(String scene, String value) {
        String userJson = SPUtils.getInstance().getString("userData");
        if (TextUtils.isEmpty(userJson)) {
            return;
        }
        LoginBean local = null;
        try {
            local = new Gson().fromJson(userJson, LoginBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (local == null) {
            return;
        }
        if (local.getInfo() == null) {
            local.setInfo(new LoginBean.InfoBean());
        }
        LoginBean.InfoBean info = local.getInfo();
        // Scene keys are the same strings passed to saveUserInfo, so one key names the field in
        // both the cache and the request.
        switch (scene) {
            case "nickname":
                local.setNickname(value);
                break;
            case "username":
                local.setUsername(value);
                break;
            case "sex":
                // A non-numeric sex value is logged and leaves the cached sex as it was; "2" is
                // stored as the integer 2.
                try {
                    local.setSex(Integer.parseInt(value));
                } catch (Exception e) { Log.w(TAG, "parse sex failed, value=" + value, e); }
                break;
            case "occupation":
                info.setOccupation(value);
                local.setOccupation(value);
                break;
            case "region":
                info.setRegion(value);
                local.setRegion(value);
                break;
            case "school":
                info.setSchool(value);
                local.setSchool(value);
                break;
            case "profile":
                info.setProfile(value);
                local.setProfile(value);
                break;
            case "birthday":
                info.setBirthday(value);
                local.setBirthday(value);
                break;
            // The head pic is written only at top level, which is where showUserInfo reads it.
            case "head_pic":
                local.setHeadPic(value);
                break;
            case "background_image":
                info.setBackgroundImage(value);
                local.setBackgroundImage(value);
                break;
            default:
                break;
        }
        // The full object is serialized again, so every field parsed from the cache goes back with
        // the one change.
        SPUtils.getInstance().putString("userData", new Gson().toJson(local));
        Log.i(TAG, "patchLocalUserData success: " + scene + "=" + value);
    }
}
