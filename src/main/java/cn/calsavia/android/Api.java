/*
 * Declares the app's HTTP endpoints as a Retrofit service interface: each abstract method
 * describes one request through its annotations, and Retrofit generates the implementation at
 * runtime. Every call returns an RxJava Observable that decodes the body into the declared type,
 * usually a DataBean envelope around a payload; downloadFile instead emits the raw ResponseBody.
 * The methods hold no state and do not depend on one another. Several of them hit the same path
 * and differ only in which parameters they send, so the Java signature chooses the request shape.
 * Nullable boxed or String parameters let callers omit a query or form field by passing null.
 */
package cn.calsavia.android;

import cn.calsavia.android.bean.ArticleNoteItemBean;
import cn.calsavia.android.bean.ArticleReadItemBean;
import cn.calsavia.android.bean.AudioReadItemBean;
import cn.calsavia.android.bean.BookListItemBean;
import cn.calsavia.android.bean.BookNoteItemBean;
import cn.calsavia.android.bean.BookReadItemBean;
import cn.calsavia.android.bean.BookUploadChunkBean;
import cn.calsavia.android.bean.BookUploadSessionBean;
import cn.calsavia.android.bean.BookshelfItemBean;
import cn.calsavia.android.bean.CollectListBean;
import cn.calsavia.android.bean.DiskBean;
import cn.calsavia.android.bean.DiskDupBean;
import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.bean.DiskShareAddBean;
import cn.calsavia.android.bean.DiskShareInfoBean;
import cn.calsavia.android.bean.DiskShareListBean;
import cn.calsavia.android.bean.DiskSizeBean;
import cn.calsavia.android.bean.FansListBean;
import cn.calsavia.android.bean.FaqCategoryBean;
import cn.calsavia.android.bean.FaqDetailBean;
import cn.calsavia.android.bean.FaqListBean;
import cn.calsavia.android.bean.FeedbackDetailBean;
import cn.calsavia.android.bean.FeedbackListBean;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.FriendsBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NavigationListBean;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.bean.RecommendSearchListBean;
import cn.calsavia.android.bean.ShareBean;
import cn.calsavia.android.bean.TtsSynthesizeBean;
import cn.calsavia.android.bean.TtsVoicesBean;
import cn.calsavia.android.bean.UnreadCountBean;
import cn.calsavia.android.bean.UploadBean;
import cn.calsavia.android.bean.UploadImageBean;
import cn.calsavia.android.bean.UserNoteAggregateBean;
import cn.calsavia.android.bean.UserReadListBean;
import cn.calsavia.android.bean.WebBean;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.ui.note.model.FollowNoteBean;
import cn.calsavia.android.ui.note.model.LListSecBean;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.LNoteTypeSecBean;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;

import com.google.gson.JsonElement;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface Api {

    /* ------------------------------------------------------------------ */
    /*  登录相关接口                   */
    /* ------------------------------------------------------------------ */

    // account login
    @FormUrlEncoded
    @POST("/api/login/login")
    Observable<DataBean<LoginBean>> loginPassworld(@Field("account") String account,
                                                 @Field("password") String password,
                                                 @Field("scene") String scene);

    // phone code login
    @FormUrlEncoded
    @POST("/api/login/login")
    Observable<DataBean<LoginBean>> loginByCode(@Field("mobile") String mobile,
                                                @Field("code") String code,
                                                @Field("scene") String scene);

    // one-click login
    @FormUrlEncoded
    @POST("/api/login/login")
    Observable<DataBean<LoginBean>> loginOneClick(@Field("verify_token") String verifyToken,
                                                  @Field("scene") String scene);

    /**
     * 注册
     */
    @FormUrlEncoded
    @POST("/api/login/register")
    Observable<DataBean<LoginBean>> register(@Field("mobile") String mobile,
                                             @Field("password") String password,
                                             @Field("code") String code);

    /* ------------------------------------------------------------------ */
    /*  用户相关接口                   */
    /* ------------------------------------------------------------------ */

    /**
     * 获取用户信息
     */
    @GET("/api/user/info")
    @Headers("Content-Type: application/json")
    Observable<DataBean<LoginBean>> getOtherUserInfo(
            @Query("userId") String userId);

    /**
     * 获取当前用户信息
     */
    @GET("/api/user/myInfo")
    @Headers("Content-Type: application/json")
    Observable<DataBean<LoginBean>> getUserInfo();

    /**
     * 获取修改个人信息列表
     */
    @GET("/api/user/edit")
    @Headers("Content-Type: application/json")
    Observable<DataBean<LoginBean>> editUserInfo();

    /**
     * 修改用户信息
     */
    @FormUrlEncoded
    @POST("/api/user/edit")
    Observable<DataBean<Object>> saveUserInfo(@Field("scene") String scene,
                                              @Field("value") String value);

    /**
     * 退出
     */
    @POST("/api/login/logout")
    Observable<DataBean> logout();

    /**
     * 注销用户
     */
    @POST("/api/login/close")
    Observable<DataBean> deleteUser();

    /**
     * Sends four form fields: the current mobile and its code, plus the new mobile and its code.
     * Its parameter list matches changeMobile exactly and only the path differs. Because all four
     * values are Strings, mixing up argument order still compiles. A null String is left out of
     * the form body entirely rather than sent as an empty value.
     */
    @FormUrlEncoded
    @POST("/api/user/bindMobile")
    Observable<DataBean> bindMobile(@Field("mobile") String mobile,
                                    @Field("code") String code,
                                    @Field("new_mobile") String newMobile,
                                    @Field("new_code") String newCode);


    /**
     * Has the same four-field form as bindMobile and posts it to a different path, so choosing the
     * wrong one of the two still compiles. The envelope is the raw DataBean with no type argument,
     * which means callers get the payload as an untyped value and have to cast or ignore it.
     */
    @FormUrlEncoded
    @POST("/api/user/changeMobile")
    Observable<DataBean> changeMobile(@Field("mobile") String mobile,
                                      @Field("code") String code,
                                      @Field("new_mobile") String newMobile,
                                      @Field("new_code") String newCode);

    /**
     * 验证手机号
     */
    @FormUrlEncoded
    @POST("/api/user/verifyMobile")
    Observable<DataBean> verifyMobile(@Field("mobile") String mobile,
                                      @Field("code") String code);

    /**
     * 设置密码
     */
    @FormUrlEncoded
    @POST("/api/user/setPassword")
    Observable<DataBean> setPassword(@Field("mobile") String mobile,
                                     @Field("code") String code,
                                     @Field("newPassword") String newPassword);

    /**
     * 获取验证码
     */
    @FormUrlEncoded
    @POST("/api/index/sendSms")
    Observable<DataBean> getCode(@Field("mobile") String mobile,
                                 @Field("scene") int scene);

    /**
     * The Java parameter order here is mobile, newPassword, code. setPassword takes mobile, code,
     * newPassword, which is a different order for similar values. All three are Strings, so
     * passing arguments in the other method's order compiles and silently sends the code as the
     * password. Field names on the wire come from the annotations, not from the argument order.
     */
    @FormUrlEncoded
    @POST("/api/user/forgetPwd")
    Observable<DataBean> forgetPwd(@Field("mobile") String mobile,
                                   @Field("newPassword") String newPassword,
                                   @Field("code") String code);

    /**
     * 上传图片
     */
    @Multipart
    @POST("/upload/head_pic")
    Observable<DataBean> uploadheadpic(@Query("userId") String userId,
                                       @Part MultipartBody.Part body);

    /**
     * 分享文件
     */
    @POST("/share/share_file1")
    Observable<DataBean> sharefile(@Query("fileId") String id,
                                   @Query("userId") String userId);


    /* ------------------------------------------------------------------ */
    /*  yehuo 相关接口                    */
    /* ------------------------------------------------------------------ */

    /**
     * 手机注册的验证码
     */
    @FormUrlEncoded
    @POST("/cpacha/getCodeForRegister")
    Observable<DataBean> getRegisterCode(@Field("phone") String phone);

    /**
     * 登录1
     */
    @POST("/system/login1")
    Observable<DataBean<LoginBean>> login1(@Query("username") String mobile,
                                           @Query("cpacha") String captcha);

    /**
     * 磁盘
     */
    @POST("/yehuo/wp/index")
    Observable<DataBean<DiskSizeBean>> index(@Query("userid") String userid);

    /**
     * folderlist
     */
    @POST("/yehuo/wp/floderlist")
    Observable<DataBean<List<DiskBean>>> floderList1(@Query("userid") String userid,
                                                     @Query("pageNum") String pageNum,
                                                     @Query("pageSize") String pageSize,
                                                     @Query("moveFolderId") String moveFolderId);

    /**
     * folderlist
     */
    @POST("/yehuo/wp/floderlist")
    Observable<DataBean<List<DiskBean>>> floderList2(@Query("userid") String userid,
                                                     @Query("pageNum") String pageNum,
                                                     @Query("pageSize") String pageSize,
                                                     @Query("folderId") String folderId,
                                                     @Query("moveFolderId") String moveFolderId);

    /**
     * 文件列表
     */
    @POST("/yehuo/wp/list")
    Observable<DataBean<List<DiskBean>>> list(@Query("userid") String userid,
                                              @Query("pageNum") String pageNum,
                                              @Query("pageSize") String pageSize);

    /**
     * 文件列表
     */
    @POST("/yehuo/wp/list")
    Observable<DataBean<List<DiskBean>>> list2(@Query("userid") String userid,
                                               @Query("pageNum") String pageNum,
                                               @Query("pageSize") String pageSize,
                                               @Query("folderId") String folderId);

    /**
     * 查找
     */
    @POST("/yehuo/wp/list")
    Observable<DataBean<List<DiskBean>>> search(@Query("userid") String userid,
                                                @Query("pageNum") String pageNum,
                                                @Query("pageSize") String pageSize,
                                                @Query("search") String search);

    /**
     * 新建文件夹
     */
    @POST("/yehuo/wp/add_folder")
    Observable<DataBean> newFileDisk1(@Query("userid") String userid,
                                      @Query("name") String name);

    /**
     * 新建文件夹
     */
    @POST("/yehuo/wp/add_folder")
    Observable<DataBean> newFileDisk2(@Query("userid") String userid,
                                      @Query("parent.id") String folderId,
                                      @Query("name") String name);

    /**
     * 文件重命名
     */
    @POST("/yehuo/wp/rename_file")
    Observable<DataBean> renameFile(@Query("name") String name,
                                    @Query("id") String id,
                                    @Query("isFile") boolean isfile);

    /**
     * 下载文件
     */
    @POST("/download/download_file")
    Observable<ResponseBody> downloadFile(@Query("fid") String id);

    /**
     * 文件移动或复制
     */
    @POST("/yehuo/wp/mc_file")
    Observable<DataBean> mcFile(@Query("userid") String userid,
                                @Query("isMove") boolean ismove,
                                @Query("fileIds") String fileid,
                                @Query("folderIds") String folderid,
                                @Query("targetFolderId") String targetFolderId);

    /**
     * 文件删除
     */
    @POST("/yehuo/wp/delete")
    Observable<DataBean> deleteFile(@Query("folderIds") String folderid,
                                    @Query("fileIds") String folderids);

    /**
     * 好友
     */
    @POST("/yehuo/friendships/friends")
    Observable<DataBean<FriendsBean>> friends(@Query("userid") String userid,
                                              @Query("type") String type,
                                              @Query("name") String name,
                                              @Query("pageNum") int pageNum,
                                              @Query("pageSize") int pageSize);

    /**
     * 上传文件
     */
    @POST("/yehuo/wp/upload_file")
    Observable<DataBean> addFile1(@Query("userid") String userId,
                                  @Query("folder.id") String folderId,
                                  @Query("name") String name,
                                  @Query("size") String size,
                                  @Query("md5") String md5,
                                  @Query("contentType") String contentType,
                                  @Query("originalName") String originalName,
                                  @Query("suffix") String suffix);

    /**
     * 上传文件
     */
    @POST("/yehuo/wp/upload_file")
    Observable<DataBean> addFile2(@Query("userid") String userId,
                                  @Query("name") String name,
                                  @Query("size") String size,
                                  @Query("md5") String md5,
                                  @Query("contentType") String contentType,
                                  @Query("originalName") String originalName,
                                  @Query("suffix") String suffix);

    /**
     * 文件详情
     */
    @GET("/yehuo/note/viewSec")
    Observable<DataBean<Note>> viewSec(@Query("userid") String userid,
                                       @Query("path") String path);

    /**
     * 发布笔记
     */
    @PUT("/yehuo/note")
    Observable<DataBean> publishNote(@Query("userid") String userid,
                                     @Body RequestBody requestBody);

    /**
     * 删除笔记
     */
    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "yehuo/note/{id}", hasBody = true)
    @Headers("Content-Type:application/x-www-form-urlencoded")
    Observable<DataBean<String>> deleteNote(@Path("id") String noteId,
                                            @Field("userid") String userid);

    /**
     * 上传文件
     */
    @Multipart
    @POST("/upload/uploadfile")
    Observable<DataBean<UploadBean>> uploadfile(@Part MultipartBody.Part body,
                                                @Query("userid") String userid);

    @Multipart
    @POST("/api/navigation/uploadTxt")
    Observable<DataBean> importfile(@Part MultipartBody.Part body);

    /**
     * The navigation entry id is a primitive int, so it is always sent. A caller cannot omit it
     * and cannot pass null. This id is the same value that getWebDetail and saveWebEdit use to
     * address an entry.
     */
    @FormUrlEncoded
    @POST("/api/navigation/del")
    Observable<DataBean> deleteweb(@Field("id") int id);

    /**
     * Creates a navigation entry. The Java parameter iconPic goes out as the form field ico_pic.
     * sort is a boxed Integer, so passing null drops that field from the body, and null name, url
     * or iconPic values are dropped the same way. An entry with no sort is therefore sent with no
     * sort field at all.
     */
    @FormUrlEncoded
    @POST("/api/navigation/add")
    Observable<DataBean> addweb(@Field("name") String name,
                                @Field("url") String url,
                                @Field("ico_pic") String iconPic,
                                @Field("sort") Integer sort);

    /**
     * Sends the same fields as addweb plus a primitive int id that selects the entry to update. It
     * posts to /api/navigation/edit, the same path getWebDetail reads with GET. The HTTP method
     * alone determines whether the server reads or writes. A null sort, name, url or iconPic is
     * left out of the form.
     */
    @FormUrlEncoded
    @POST("/api/navigation/edit")
    Observable<DataBean> saveWebEdit(@Field("id") int id,
                                     @Field("name") String name,
                                     @Field("url") String url,
                                     @Field("ico_pic") String iconPic,
                                     @Field("sort") Integer sort);

    /**
     * Uses GET on the same path that saveWebEdit posts to, and returns the entry as a WebBean. The
     * int id is always present in the query string. That same id value identifies the entry in
     * saveWebEdit and deleteweb.
     */
    @GET("/api/navigation/edit")
    Observable<DataBean<WebBean>> getWebDetail(@Query("id") int id);

    /* ------------------------------------------------------------------ */
    /*  文笔相关接口                   */
    /* ------------------------------------------------------------------ */

    /**
     * 笔记分类列表
     */
    @POST("/yehuo/noteType/list")
    Observable<DataBean<List<NoteType>>> findNoteCate();

    /**
     * 笔记分类列表
     */
    @FormUrlEncoded
    @POST("/yehuo/noteType/list")
    Observable<DataBean<List<NoteType>>> findNoteCate(@Field("userid") String userid);

    /**
     * 笔记分类列表
     */
    @FormUrlEncoded
    @POST("/yehuo/noteType/listByUserSec")
    Observable<DataBean<List<NoteType>>> listByUserSec(@Field("userid") String userid);

    /**
     * 笔记分类列表
     */
    @FormUrlEncoded
    @POST("/yehuo/noteType/listByUserSec")
    Observable<DataBean<List<NoteType2>>> listByUserSec(@Field("parentNoteTypeId") String parentNoteTypeId,
                                                        @Field("withoutAll") boolean withoutAll);

    /**
     * 文笔分类
     */
    @FormUrlEncoded
    @POST("/yehuo/noteTypeSec/listByUserSec")
    Observable<DataBean<List<LNoteTypeSecBean>>> listByUserSec(@Field("userid") String userid,
                                                               @Field("parentNoteTypeId") String parentNoteTypeId);

    /**
     * 文笔列表
     */
    @FormUrlEncoded
    @POST("/yehuo/note/listSec")
    Observable<DataBean<LListSecBean>> listSec(@Field("userid") String userid,
                                               @Field("title") String title,
                                               @Field("pageNum") int pageNum,
                                               @Field("pageSize") int pageSize,
                                               @Field("noteTypeId") String noteTypeId);

    /**
     * 文笔删除
     */
    @FormUrlEncoded
    @HTTP(method = "DELETE", path = "/yehuo/noteSec/{id}", hasBody = true)
    @Headers("Content-Type:application/x-www-form-urlencoded")
    Observable<DataBean<String>> noteDelete(@Path("id") String noteId,
                                            @Field("userid") String userid);

    /**
     * 文笔评论获取
     */
    @FormUrlEncoded
    @POST("/yehuo/note/comments/listSec")
    Observable<DataBean<List<NoteComment>>> listSec(@Field("noteid") String id);

    /**
     * 获取文笔详情
     */
    @GET("/api/note/info2")
    Observable<DataBean<LNoteSecBean>> noteSecGet(@Query("noteId") String id);

    /**
     * 修改
     */
    @PUT("/yehuo/noteSec")
    Observable<DataBean<Object>> noteSec(@Query("userid") String userid,
                                         @Query("fileId") String fileId,
                                         @Body RequestBody requestBody);

    /**
     * 文笔评论
     */
    @FormUrlEncoded
    @PUT("/yehuo/note/commentsSec")
    Observable<DataBean<String>> commentsSec(@Field("noteid") String noteid,
                                             @Field("fromCommentsId") String fromCommentsid,
                                             @Field("userid") String userid,
                                             @Field("content") String content);

    /**
     * 文笔评论删除
     */
    @FormUrlEncoded
    @POST("/yehuo/note/commentsSec/{commentsId}")
    Observable<DataBean<String>> commentsSecDelete(@Path("commentsId") String noteComentId,
                                                   @Field("userid") String userid,
                                                   @Field("commentsId") String noteComentId2);

    /**
     * 文笔喜欢添加
     */
    @FormUrlEncoded
    @POST("/yehuo/note/comments/likeSec")
    Observable<DataBean<String>> likeSec(@Field("userid") String userid,
                                         @Field("commentsId") String commentId,
                                         @Field("status") String status);

    /* ------------------------------------------------------------------ */
    /*  其他用户接口                    */
    /* ------------------------------------------------------------------ */

    /**
     * 检查版本
     */
    @GET("/api/index/version")
    Observable<DataBean<JsonElement>> checkVersion(@Query("appType") String appType);

    /**
     * 文笔评论
     */
    @GET("/api/comment/list")
    Observable<DataBean<NoteCommentListBean>> getNoteCommentList(@Query("noteId") String noteId,
                                                                 @Query("page") Integer page,
                                                                 @Query("limit") Integer limit);

    /**
     * 分享笔记
     */
    @GET
    Observable<DataBean<Note>> getNoteDetail(@Url String url,
                                             @Query("userid") String userid);

    /**
     * 通过分享码获取分享信息
     */
    @POST("/share/getByCode")
    Observable<DataBean<ShareBean>> getByCode1(@Query("code") String code);

    /**
     * 获取笔记类型列表
     */
    @GET("/api/note/type")
    Observable<DataBean<List<NoteType>>> getNoteTypeList(@Query("category") String category);
    /**
     * Like getNoteTypeList, except it adds an optional parentId. Because parentId is an Integer,
     * null removes it from the query. For example, ("note", null) sends only category=note, while
     * ("note", 5) sends category=note&parentId=5. The result is decoded as a flat List of
     * NoteType, the same type the other type endpoints return.
     */
    @GET("/api/note/type2")
    Observable<DataBean<List<NoteType>>> getNoteTypeNestedList(
            @Query("category") String category,
            @Query("parentId")Integer parentId);
    /**
     * Its Java signature matches getNoteTypeNestedList exactly and it targets /api/note/type3
     * instead. Choosing the wrong method therefore compiles and quietly queries the other
     * endpoint. Whatever nesting the server returns, the response still decodes into List of
     * NoteType, so any child entries must fit fields that NoteType already declares.
     */
    @GET("/api/note/type3")
    Observable<DataBean<List<NoteType>>> getNoteTypeTree(
            @Query("category") String category,
            @Query("parentId") Integer parentId);

    /**
     * 笔记列表
     */
    @GET("/api/note/list")
    Observable<DataBean<NoteListBean>> noteList(@Query("title") String title,
                                                @Query("userId") String userId,
                                                @Query("typeId") String typeId,
                                                @Query("page") int page,
                                                @Query("limit") int limit,
                                                @Query("noteType") int noteType,
                                                @Query("recommend") Integer recommend);

    /**
     * 笔记详情
     */
    @GET("/api/note/info")
    Observable<DataBean<Note>> getNoteInfo(@Query("noteId") String id);

    /**
     * 获取编辑笔记信息
     */
    @GET("/api/note/edit")
    Observable<DataBean<Note>> getEditNoteInfo(@Query("noteId") int noteId);

    /**
     * 获取收藏列表
     */
    @GET("/api/note/likeList")
    Observable<DataBean<CollectListBean>> getLikeList(@Query("page") int page,
                                                      @Query("limit") int limit);

    /**
     * 获取关注笔记信息
     */
    @GET()
    Observable<DataBean<FollowNoteBean>> getFollowNote(
            @Url String url,
            @QueryMap Map<String, Object> data);

    /**
     * 获取笔记详情
     */
    @GET("/api/note/info2")
    Observable<DataBean<Note>> getNoteInfo2(@Query("noteId") String id);

    /**
     * 创建笔记保存
     */
    @FormUrlEncoded
    @POST("/api/note/add")
    Observable<DataBean<Object>> addNote(@Field("keywords") String keywords,
                                         @Field("title") String title,
                                         @Field("note_type") int noteType,
                                         @Field("title_web") String titleWeb,
                                         @Field("note_type_id") int noteTypeId,
                                         @Field("content") String content,
                                         @Field("note_file") String noteFile,
                                         @Field("note_picture") String notePicture);

    /**
     * 编辑笔记保存
     */
    @FormUrlEncoded
    @POST("/api/note/edit")
    Observable<DataBean<Object>> saveEditNote(@Field("noteId") int noteId,
                                              @Field("keywords") String keywords,
                                              @Field("title") String title,
                                              @Field("title_web") String titleWeb,
                                              @Field("note_type_id") int noteTypeId,
                                              @Field("content") String content,
                                              @Field("note_file") String noteFile,
                                              @Field("note_picture") String notePicture);

    /**
     * 上传图片
     */
    @Multipart
    @POST("/api/note/uploadImages")
    Observable<DataBean<UploadImageBean>> uploadNoteImages(@Part MultipartBody.Part body);

    /**
     * Multipart audio upload with one unnamed part, which must carry its own Content-Disposition
     * name. The response reuses UploadImageBean, so the result of an audio upload is read through
     * the same fields as an image upload.
     */
    @Multipart
    @POST("/api/note/uploadAudioFile")
    Observable<DataBean<UploadImageBean>> uploadAudioFile(@Part MultipartBody.Part body);

    /**
     * Posts an unnamed multipart part to /api/note/uploadFileSec, and the response decodes into
     * UploadImageBean just like the image and audio uploads. The name and filename come from the
     * part the caller builds, not from this declaration.
     */
    @Multipart
    @POST("/api/note/uploadFileSec")
    Observable<DataBean<UploadImageBean>> addNoteFileSec(@Part MultipartBody.Part body);

    /* ------------------------------------------------------------------ */
    /*  通用上传接口                    */
    /* ------------------------------------------------------------------ */

    /**
     * 通用图片上传
     *
     * @param type 上传类型标识
     * @param file 图片文件
     */
    @Multipart
    @POST("/api/upload/image")
    Observable<DataBean<UploadImageBean>> uploadImage(@Query("type") String type,
                                                      @Part MultipartBody.Part file);

    /**
     * Has the same path, annotations and signature as uploadNoteImages, so the two methods produce
     * identical requests and either one can be called. A change to one of them does not carry over
     * to the other.
     */
    @Multipart
    @POST("/api/note/uploadImages")
    Observable<DataBean<UploadImageBean>> uploadImages(@Part MultipartBody.Part body);

    /**
     * Uses the same unnamed-part multipart shape as the note image uploads and targets
     * /api/user/uploadImages. It decodes into the same UploadImageBean, so callers read the
     * uploaded result the same way whichever path they use.
     */
    @Multipart
    @POST("/api/user/uploadImages")
    Observable<DataBean<UploadImageBean>> uploadUserImages(@Part MultipartBody.Part body);

    /**
     * 收藏笔记
     */
    @FormUrlEncoded
    @POST("/api/note/likeAdd")
    Observable<DataBean<String>> likeAdd(@Field("noteId") String id);

    /**
     * 取消收藏
     */
    @FormUrlEncoded
    @POST("/api/note/likeDel")
    Observable<DataBean<String>> likeDel(@Field("noteId") String id);

    /**
     * 添加收藏
     */
    @FormUrlEncoded
    @POST("/api/note/collectAdd")
    Observable<DataBean<String>> collectAdd(@Field("noteId") String id);

    /**
     * Counterpart of collectAdd. It posts noteId as a String form field to /api/note/collectDel.
     * These collect endpoints are separate paths from likeAdd and likeDel, even though getLikeList
     * and getUserNoteCollectList both decode into CollectListBean. A null id leaves the form
     * without a noteId field.
     */
    @FormUrlEncoded
    @POST("/api/note/collectDel")
    Observable<DataBean<String>> collectDel(@Field("noteId") String id);

    /**
     * 关注好友
     */
    @FormUrlEncoded
    @POST("/api/friendships/add")
    Observable<DataBean<Object>> addFriendships(@Field("friendId") int friendId);

    /**
     * 取消关注
     */
    @FormUrlEncoded
    @POST("/api/friendships/del")
    Observable<DataBean<Object>> delFriendships(@Field("friendId") int friendId);

    /**
     * Sends exactly the same request as addFriendships: same path and a single int friendId field.
     * In the same way, unAttention below is identical to delFriendships. Either name can be used,
     * and any change to the request has to be made to both methods to keep them in step.
     */
    @FormUrlEncoded
    @POST("/api/friendships/add")
    Observable<DataBean<Object>> attention(@Field("friendId") int friendId);

    /**
     * 取消关注
     */
    @FormUrlEncoded
    @POST("/api/friendships/del")
    Observable<DataBean<Object>> unAttention(@Field("friendId") int friendId);

    /**
     * 评论点赞添加
     */
    @FormUrlEncoded
    @POST("/api/comment/likeAdd")
    Observable<DataBean<Object>> likeCommentAdd(@Field("commentId") int commentId);

    /**
     * 评论点赞删除
     */
    @FormUrlEncoded
    @POST("/api/comment/likeDel")
    Observable<DataBean<Object>> likeCommentDel(@Field("commentId") int commentId);

    /**
     * 删除评论
     */
    @FormUrlEncoded
    @POST("/api/comment/del")
    Observable<DataBean<Object>> delComment(@Field("commentId") int commentId);

    /**
     * 评论子列表
     */
    @GET("/api/comment/subList")
    Observable<DataBean<NoteCommentListBean>> getCommentSubList(@Query("primarys") int primarys,
                                                                @Query("page") int page,
                                                                @Query("limit") int limit);

    /**
     * 评论添加
     */
    @FormUrlEncoded
    @POST("/api/comment/add")
    Observable<DataBean<Object>> addComment(@Field("comment_text") String commentText,
                                            @Field("comment_type") String commentType,
                                            @Field("notes_literature_id") String notesLiteratureId);

    /**
     * 评论回复
     */
    @FormUrlEncoded
    @POST("/api/comment/subAdd")
    Observable<DataBean<Object>> addSubComment(@Field("comment_text") String commentText,
                                               @Field("comment_type") String commentType,
                                               @Field("notes_literature_id") String notesLiteratureId,
                                               @Field("parent_id") int parentId,
                                               @Field("reply_comment_id") int replyCommentId,
                                               @Field("primarys") int primarys,
                                               @Field("reply_user_id") int replyUserId);

    /**
     * 评论被回复列表
     */
    @GET("/api/comment/beiList")
    Observable<DataBean<NoteCommentListBean>> getBeiCommentList(@Query("page") int page,
                                                                @Query("limit") int limit);

    /**
     * 评论回复详情查看
     */
    @GET("/api/comment/beiRead")
    Observable<DataBean<UnreadCountBean>> getBeiRead();

    /**
     * 删除笔记
     */
    @FormUrlEncoded
    @POST("/api/note/del")
    Observable<DataBean<Object>> delNote(@Field("noteId") int noteId);

    /**
     * page and limit are primitive ints and are always sent. title, typeId and the boxed noteType
     * are left out when null. Retrofit appends query parameters in declaration order. For example,
     * ("12", 1, 20, null, null, null) yields userId=12&page=1&limit=20, and passing noteType 2
     * appends &noteType=2.
     */
    @GET("/api/note/userList")
    Observable<DataBean<NoteListBean>> getUserNoteList(
            @Query("userId") String userId,
            @Query("page") int page,
            @Query("limit") int limit,
            @Query("title") String title,
            @Query("typeId") String typeId,
            @Query("noteType") Integer noteType);

    /**
     * Takes the same filters as getUserNoteList minus userId. The request does not name whose
     * notes to return, so the server has to identify the user from the request itself. As before,
     * null title, typeId or noteType drop those parameters, while page and limit are always
     * present.
     */
    @GET("/api/note/myList")
    Observable<DataBean<NoteListBean>> getMyNoteList(
            @Query("page") int page,
            @Query("limit") int limit,
            @Query("title") String title,
            @Query("typeId") String typeId,
            @Query("noteType") Integer noteType);

    /**
     * Only paging parameters, both primitive ints, so both are always sent. It decodes into
     * CollectListBean, the same type getLikeList returns, even though the two use different server
     * paths.
     */
    @GET("/api/note/collectList")
    Observable<DataBean<CollectListBean>> getUserNoteCollectList(
            @Query("page") int page,
            @Query("limit") int limit);

    /**
     * Uses the same optional filters as getMyNoteList and targets /api/note/followList. Null
     * title, typeId or noteType leave those parameters out, while the int page and limit always
     * appear. The response is the same NoteListBean shape as the other note list calls.
     */
    @GET("/api/note/followList")
    Observable<DataBean<NoteListBean>> getFollowNoteList(
            @Query("page") int page,
            @Query("limit") int limit,
            @Query("title") String title,
            @Query("typeId") String typeId,
            @Query("noteType") Integer noteType);

    /**
     * Unlike followList, page and limit here are boxed Integers, so passing null drops paging from
     * the query entirely and leaves the server to choose its own defaults. A null nickname sends
     * no name filter.
     */
    @GET("/api/friendships/fenList")
    Observable<DataBean<FansListBean>> fenList(
            @Query("page") Integer page,
            @Query("limit") Integer limit,
            @Query("nickname") String nickname);

    /**
     * Here page and limit are primitive ints and are always in the query, unlike fenList where
     * they can be omitted. The nickname filter is left out when null.
     */
    @GET("/api/friendships/list")
    Observable<DataBean<FollowListBean>> followList(
            @Query("page") int page,
            @Query("limit") int limit,
            @Query("nickname") String nickname);

    /**
     * Paged call with primitive int page and limit, both always sent. The result decodes into
     * RecommendListBean.
     */
    @GET("/api/friendships/recommend")
    Observable<DataBean<RecommendListBean>> recommendList(
            @Query("page") int page,
            @Query("limit") int limit);

    /**
     * Lists the navigation entries that addweb, saveWebEdit and deleteweb manage, paged by
     * primitive int page and limit that are always sent. Each entry's id is the value those other
     * calls expect.
     */
    @GET("/api/navigation/list")
    Observable<DataBean<NavigationListBean>> navigationWebsite(
            @Query("page") int page,
            @Query("limit") int limit);

    /**
     * Paged GET to /api/index/recommend with int page and limit, both always present. The response
     * decodes into RecommendSearchListBean.
     */
    @GET("/api/index/recommend")
    Observable<DataBean<RecommendSearchListBean>> getRecommendationSearch(
            @Query("page") int page,
            @Query("limit") int limit);

    /**
     * Hits the same /api/note/list path as noteList but sends a smaller set of parameters. The
     * Java parameter keyword goes out as title, and noteType is a boxed Integer that is omitted
     * when null. noteList, by contrast, always sends noteType as an int and also accepts userId,
     * typeId and recommend. For example, (1, 20, "abc", null) yields page=1&limit=20&title=abc.
     */
    @GET("/api/note/list")
    Observable<DataBean<NoteListBean>> searchNotes(
            @Query("page") int page,
            @Query("limit") int limit,
            @Query("title") String keyword,
            @Query("noteType") Integer noteType);

    /**
     * FAQ分类
     */
    @GET("/api/faq/category")
    Observable<DataBean<List<FaqCategoryBean>>> faqCategory();

    /**
     * FAQ列表
     */
    @GET("/api/faq/list")
    Observable<DataBean<FaqListBean>> faqList(
            @Query("cid") int cid,
            @Query("page") int page,
            @Query("limit") int limit);

    /**
     * FAQ详情
     */
    @GET("/api/faq/detail")
    Observable<DataBean<FaqDetailBean>> faqDetail(@Query("id") int id);

    /**
     * 提交反馈
     */
    @FormUrlEncoded
    @POST("/api/feedback/submit")
    Observable<DataBean<Object>> feedbackSubmit(
            @Field("type") int type,
            @Field("content") String content,
            @Field("contact") String contact);

    /**
     * 我的反馈列表
     */
    @GET("/api/feedback/myList")
    Observable<DataBean<FeedbackListBean>> feedbackMyList(
            @Query("page") int page,
            @Query("limit") int limit);

    /**
     * 反馈详情
     */
    @GET("/api/feedback/detail")
    Observable<DataBean<FeedbackDetailBean>> feedbackDetail(@Query("id") int id);

    /**
     * 追加回复
     */
    @FormUrlEncoded
    @POST("/api/feedback/reply")
    Observable<DataBean<Object>> feedbackReply(
            @Field("id") int id,
            @Field("content") String content);

    /**
     * 标记已读
     */
    @POST("/api/feedback/read")
    Observable<DataBean<Object>> feedbackReadAll();

    /**
     * 未读数量
     */
    @GET("/api/feedback/unreadCount")
    Observable<DataBean<UnreadCountBean>> feedbackUnreadCount();

    /**
     * 用户笔记聚合功能
     */
    @GET("/api/usernote/mylist-all")
    Observable<DataBean<UserNoteAggregateBean>> getMyReaderNoteAggregateList(
            @Query("page") Integer page, @Query("limit") Integer limit);

    /**
     * 用户阅读记录列表
     */
    @GET("/api/userread/mylist")
    Observable<DataBean<UserReadListBean>> getMyReadList(
            @Query("page") Integer page, @Query("limit") Integer limit, @Query("type") Integer type);

    /**
     * 删除阅读记录
     */
    @FormUrlEncoded
    @POST("/api/userread/del")
    Observable<DataBean<Object>> deleteUserRead(@Field("readKey") String readKey);

    /**
     * 批量删除阅读记录
     */
    @FormUrlEncoded
    @POST("/api/userread/dels")
    Observable<DataBean<Object>> deleteUserReads(@Field("readKeys") String readKeys);

    /**
     * 将文章加入书架
     */
    @FormUrlEncoded
    @POST("/api/article/add-bs")
    Observable<DataBean<Object>> addArticleToBookshelf(@Field("noteId") int noteId);

    /**
     * 将音频加入播客
     */
    @FormUrlEncoded
    @POST("/api/audio/add-bs")
    Observable<DataBean<Object>> addAudioToBookshelf(@Field("noteId") int noteId);

    /**
     * 添加音频到随心听
     */
    @FormUrlEncoded
    @POST("/api/audio/add")
    Observable<DataBean<JsonElement>> addAudio(@Field("noteId") int noteId);

    /**
     * 从书架中删除文章
     */
    @FormUrlEncoded
    @POST("/api/article/del-bs")
    Observable<DataBean<Object>> deleteArticleFromBookshelf(@Field("noteId") int noteId);

    /**
     * 从播客中删除音频
     */
    @FormUrlEncoded
    @POST("/api/audio/del-bs")
    Observable<DataBean<Object>> deleteAudioFromBookshelf(@Field("noteId") int noteId);

    /**
     * 将电子书加入书架
     */
    @FormUrlEncoded
    @POST("/api/book/add-bs")
    Observable<DataBean<Object>> addBookToBookshelf(
            @Field("fileHash") String fileHash,
            @Field("fileName") String fileName,
            @Field("fileSize") long fileSize
    );

    /**
     * 从书架中删除电子书
     */
    @FormUrlEncoded
    @POST("/api/book/del-bs")
    Observable<DataBean<Object>> deleteBookFromBookshelf(@Field("bookKey") String bookKey);

    /**
     * 删除用户书架数据
     */
    @POST("/api/bookshelf/del")
    @FormUrlEncoded
    Observable<DataBean<Object>> deleteBookshelfItem(@Field("bookshelfKey") String bookshelfKey);

    /**
     * 批量删除用户书架数据
     */
    @POST("/api/bookshelf/dels")
    @FormUrlEncoded
    Observable<DataBean<Object>> deleteBookshelfItems(@Field("bookshelfKeys") String bookshelfKeys);

    /* ------------------------------------------------------------------ */
    /*  云书架增量同步相关接口                   */
    /* ------------------------------------------------------------------ */

    /**
     * 同步书架数据
     *
     * @param deviceId     设备唯一标识
     * @param syncTime     上次同步的服务器时间戳
     * @param localChanges 本地变更数据 JSON 字符串
     */
    @POST("/api/bookshelf/sync")
    @FormUrlEncoded
    Observable<DataBean<JsonElement>> syncBookshelf(
            @Field("deviceId") String deviceId,
            @Field("syncTime") long syncTime,
            @Field("localChanges") String localChanges
    );

    /**
     * 获取用户的书籍阅读历史列表
     */
    @GET("/api/bookread/list")
    Observable<DataBean<List<BookReadItemBean>>> getBookReadList(
            @Query("bookKey") String bookKey
    );

    /**
     * 获取用户的文章阅读历史列表
     */
    @GET("/api/articleread/list")
    Observable<DataBean<List<ArticleReadItemBean>>> getArticleReadList(
            @Query("articleKey") String articleKey
    );

    /**
     * 获取用户的音频阅读历史列表
     */
    @GET("/api/audioread/list")
    Observable<DataBean<List<AudioReadItemBean>>> getAudioReadList(
            @Query("audioKey") String audioKey
    );

    /**
     * 上传书籍阅读历史
     */
    @POST("/api/bookread/report")
    @FormUrlEncoded
    Observable<DataBean<Object>> reportBookRead(
            @Field("reportData") String reportData
    );

    /**
     * 上传文章阅读历史
     */
    @POST("/api/articleread/report")
    @FormUrlEncoded
    Observable<DataBean<Object>> reportArticleRead(
            @Field("reportData") String reportData
    );

    /**
     * 上传音频阅读历史
     */
    @POST("/api/audioread/report")
    @FormUrlEncoded
    Observable<DataBean<Object>> reportAudioRead(
            @Field("reportData") String reportData
    );

    /**
     * Takes no parameters and returns the whole bookshelf as a plain List inside DataBean, with no
     * paging wrapper. Callers receive every item in a single emission.
     */
    @GET("/api/bookshelf/list")
    Observable<DataBean<List<BookshelfItemBean>>> getBookshelfList(
    );

    /**
     * The only query parameter is articleKey. If it is null, Retrofit sends the GET with no query
     * string at all, so the request has no key to filter by. Results decode directly into a List
     * of ArticleNoteItemBean.
     */
    @GET("/api/articlenote/list")
    Observable<DataBean<List<ArticleNoteItemBean>>> getArticleNoteList(
            @Query("articleKey") String articleKey
    );

    /**
     * Mirrors getArticleNoteList but is keyed by bookKey and targets /api/booknote/list. A null
     * bookKey sends no filter. Items decode into BookNoteItemBean.
     */
    @GET("/api/booknote/list")
    Observable<DataBean<List<BookNoteItemBean>>> getBookNoteList(
            @Query("bookKey") String bookKey
    );

    /**
     * Takes no parameters and returns the user's book list as a plain, unpaged List of
     * BookListItemBean inside DataBean, delivered in one emission.
     */
    @GET("/api/book/list")
    Observable<DataBean<List<BookListItemBean>>> getBookList(
    );

    /**
     * 同步书籍数据
     */
    @POST("/api/book/sync")
    @FormUrlEncoded
    Observable<DataBean<JsonElement>> syncBooks(
            @Field("deviceId") String deviceId,
            @Field("syncTime") long syncTime,
            @Field("localChanges") String localChanges
    );

    /**
     * 同步文章阅读历史
     */
    @POST("/api/articleread/sync")
    @FormUrlEncoded
    Observable<DataBean<JsonElement>> syncArticleRead(
            @Field("deviceId") String deviceId,
            @Field("syncTime") long syncTime,
            @Field("localChanges") String localChanges
    );

    /**
     * 同步文章笔记
     */
    @POST("/api/articlenote/sync")
    @FormUrlEncoded
    Observable<DataBean<JsonElement>> syncArticleNote(
            @Field("deviceId") String deviceId,
            @Field("syncTime") long syncTime,
            @Field("localChanges") String localChanges
    );

    /**
     * 同步书籍笔记
     */
    @POST("/api/booknote/sync")
    @FormUrlEncoded
    Observable<DataBean<JsonElement>> syncBookNote(
            @Field("deviceId") String deviceId,
            @Field("syncTime") long syncTime,
            @Field("localChanges") String localChanges
    );

    /**
     * 同步音频阅读历史
     */
    @POST("/api/audioread/sync")
    @FormUrlEncoded
    Observable<DataBean<JsonElement>> syncAudioRead(
            @Field("deviceId") String deviceId,
            @Field("syncTime") long syncTime,
            @Field("localChanges") String localChanges
    );

    /* ------------------------------------------------------------------ */
    /*  TTS 语音合成接口                    */
    /* ------------------------------------------------------------------ */

    /**
     * 后端 TTS 语音合成
     *
     * @param text  要合成的文本
     * @param voice 音色标识
     * @param rate  语速
     */
    @POST("/api/tts/synthesize")
    @FormUrlEncoded
    Observable<DataBean<TtsSynthesizeBean>> ttsSynthesize(
            @Field("text") String text,
            @Field("voice") String voice,
            @Field("rate") float rate);

    /**
     * 获取可用音色列表
     */
    @GET("/api/tts/voices")
    Observable<DataBean<TtsVoicesBean>> getTtsVoices();

    /* ------------------------------------------------------------------ */
    /*  书籍分片上传接口                   */
    /* ------------------------------------------------------------------ */

    // 初始化分片上传
    @POST("/api/book/upload-init")
    @FormUrlEncoded
    Observable<DataBean<BookUploadSessionBean>> uploadBookInit(
            @Field("bookKey") String bookKey,
            @Field("fileName") String fileName,
            @Field("fileSize") long fileSize,
            @Field("fileHash") String fileHash
    );

    // 分片上传
    @POST("/api/book/upload-chunk")
    @Multipart
    Observable<DataBean<BookUploadChunkBean>> uploadBookChunk(
            @Part("bookKey") RequestBody bookKey,
            @Part("chunkIndex") RequestBody chunkIndex,
            @Part("totalChunks") RequestBody totalChunks,
            @Part MultipartBody.Part file
    );

    // 合并分片
    @POST("/api/book/upload-merge")
    @FormUrlEncoded
    Observable<DataBean<BookUploadSessionBean>> uploadBookMerge(
            @Field("bookKey") String bookKey,
            @Field("fileName") String fileName,
            @Field("fileHash") String fileHash
    );

    // ==================== 网盘 wp 接口 ====================

    /** 文件列表 */
    @GET("/api/wp/list")
    Observable<DataBean<DiskListBean>> wpList(@Query("folderId") int folderId,
                                              @Query("page") Integer page,
                                              @Query("limit") Integer limit);

    /** 新建文件夹 */
    @FormUrlEncoded
    @POST("/api/wp/folderAdd")
    Observable<DataBean<Object>> wpFolderAdd(@Field("parentId") Integer parentId,
                                             @Field("name") String name);

    /** 重命名文件 */
    @FormUrlEncoded
    @POST("/api/wp/fileRename")
    Observable<DataBean<Object>> wpFileRename(@Field("fileId") int fileId,
                                              @Field("name") String name);

    /** 重命名文件夹 */
    @FormUrlEncoded
    @POST("/api/wp/folderRename")
    Observable<DataBean<Object>> wpFolderRename(@Field("folderId") int folderId,
                                                @Field("name") String name);

    /** 删除文件/文件夹 */
    @FormUrlEncoded
    @POST("/api/wp/del")
    Observable<DataBean<Object>> wpDel(@Field("folderIds") String folderIds,
                                       @Field("fileIds") String fileIds);

    /** 移动文件/文件夹 */
    @FormUrlEncoded
    @POST("/api/wp/move")
    Observable<DataBean<Object>> wpMove(@Field("folderIds") String folderIds,
                                        @Field("fileIds") String fileIds,
                                        @Field("targetFolderId") Integer targetFolderId);

    /** 复制文件/文件夹 */
    @FormUrlEncoded
    @POST("/api/wp/copy")
    Observable<DataBean<Object>> wpCopy(@Field("folderIds") String folderIds,
                                        @Field("fileIds") String fileIds,
                                        @Field("targetFolderId") Integer targetFolderId);

    /** 上传文件（Multipart） */
    @Multipart
    @POST("/api/wp/fileAdd")
    Observable<DataBean<Object>> wpFileAdd(@Part("folderId") RequestBody folderId,
                                           @Part MultipartBody.Part file);

    /** 文件上传前检测 */
    @FormUrlEncoded
    @POST("/api/wp/fileAdd")
    Observable<DataBean<Object>> wpFileAddPrecheck(@Field("folderId") String folderId,
                                                    @Field("md5") String md5);

    /** 搜索网盘文件/文件夹 */
    @GET("/api/wp/searchList")
    Observable<DataBean<DiskListBean>> wpSearchList(@Query("keyword") String keyword,
                                                    @Query("page") Integer page,
                                                    @Query("limit") Integer limit);

    /** 保存文件到网盘 */
    @FormUrlEncoded
    @POST("/api/wp/fileSave")
    Observable<DataBean<Object>> wpFileSave(@Field("folderId") int folderId,
                                            @Field("fileId") int fileId);

    /** MD5 批量去重检测 */
    @FormUrlEncoded
    @POST("/api/wp/dedup")
    Observable<DataBean<Object>> wpDedup(@Field("md5s") String md5s);

    /** 网盘重复文件检测 */
    @POST("/api/wp/duplicate")
    Observable<DataBean<DiskDupBean>> wpDuplicate();

    // ---- 网盘文件分享 ----

    /** 创建网盘文件分享 */
    @FormUrlEncoded
    @POST("/api/wp/shareAdd")
    Observable<DataBean<DiskShareAddBean>> wpShareAdd(@Field("fileId") int fileId,
                                                       @Field("fileIds") String fileIds);

    /** 通过分享码获取网盘文件分享信息 */
    @GET("/api/wp/shareInfo")
    Observable<DataBean<DiskShareInfoBean>> wpShareInfo(@Query("code") String code);

    /** 我的网盘文件分享列表 */
    @GET("/api/wp/shareList")
    Observable<DataBean<DiskShareListBean>> wpShareList(@Query("page") Integer page,
                                                         @Query("limit") Integer limit);

    /** 删除网盘文件分享 */
    @FormUrlEncoded
    @POST("/api/wp/shareDel")
    Observable<DataBean<Object>> wpShareDel(@Field("shareId") int shareId);

}
