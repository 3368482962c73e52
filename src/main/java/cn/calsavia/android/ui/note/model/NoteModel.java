/*
 * Wraps the app's note-related HTTP endpoints (note publishing and detail, categories, comments,
 * likes, favourites, follows and file uploads) behind the NoteContract.Model methods. Every method
 * takes the network product from HttpFactory, creates an Api proxy from its Retrofit instance,
 * runs the request on the RxJava io scheduler and delivers results on the Android main thread.
 * Most methods subscribe the caller's CallObserver directly. Others insert a wrapping observer
 * that reshapes the payload first: an upload bean becomes its path, a flat category list becomes a
 * tree, NoteType becomes NoteType2, and NoteListBean becomes FollowListBean. The class keeps no
 * per-request state, so calls are independent and return before any result arrives.
 */
package cn.calsavia.android.ui.note.model;

import android.text.TextUtils;
import android.util.Log;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.bean.UploadImageBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.note.contract.NoteContract;
import cn.calsavia.android.util.LogUtil;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Stateless apart from the log tag, so one instance can serve any number of concurrent requests.
 */
public class NoteModel extends BaseMode implements NoteContract.Model {

    /**
     * Tag for android.util.Log output; the comment-list methods log through LogUtil instead.
     */
    private static final String TAG = "NoteModel";

    /**
     * Sends one image as a multipart part named "file"; the caller's observer receives the server
     * response untouched. The checked exception comes from URLEncoder.encode, but UTF-8 is a
     * charset every Java platform must support, so it is not thrown in practice.
     */
    @Override
    public void uploadPhoto(File file, CallObserver observer) throws UnsupportedEncodingException {
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The file name is URL-encoded before it goes into the part header, so "my note.jpg" is
        // sent as "my+note.jpg" and non-ASCII characters become %XX sequences.
        MultipartBody.Part formData = MultipartBody.Part.createFormData("file", URLEncoder.encode(file.getName(), "UTF-8"), requestBody);
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .uploadNoteImages(formData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Uploads an attachment and reports only its stored path to the caller, through the adapter
     * subscribed below.
     */
    @Override
    public void uploadFile(File file, String userid, String noteId, CallObserver<String> observer) throws UnsupportedEncodingException {
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part formData = MultipartBody.Part.createFormData("file", URLEncoder.encode(file.getName(), "UTF-8"), requestBody);
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .addNoteFileSec(formData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<UploadImageBean>() {
                    @Override
                    public void success(UploadImageBean data) {
                        // When the server returns no bean, the caller's success is never called,
                        // so the caller gets no success callback at all for that response.
                        if (data != null) {
                            observer.success(data.getPath());
                        }
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }

                    @Override
                    public void onNext(DataBean<UploadImageBean> data) {
                        DataBean<String> response = new DataBean<>();
                        response.code = data.code;
                        response.msg = data.msg;
                        // A missing bean leaves response.data null rather than failing, so the
                        // code and message still reach the caller.
                        if (data.getData() != null) {
                            response.data = data.getData().getPath();
                        }
                        observer.onNext(response);
                    }
                });
    }

    /**
     * Same upload-and-extract-path flow as uploadFile, but sent to the audio upload endpoint.
     */
    @Override
    public void uploadAudio(File file, String userid, CallObserver<String> observer) throws UnsupportedEncodingException {
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        MultipartBody.Part formData = MultipartBody.Part.createFormData("file", URLEncoder.encode(file.getName(), "UTF-8"), requestBody);
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .uploadAudioFile(formData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<UploadImageBean>() {
                    @Override
                    public void success(UploadImageBean data) {
                        if (data != null) {
                            observer.success(data.getPath());
                        }
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }

                    @Override
                    public void onNext(DataBean<UploadImageBean> data) {
                        DataBean<String> response = new DataBean<>();
                        response.code = data.code;
                        response.msg = data.msg;
                        if (data.getData() != null) {
                            response.data = data.getData().getPath();
                        }
                        observer.onNext(response);
                    }
                });
    }

    /**
     * Builds the note as a JSON object and posts it with the user id passed as a separate API
     * argument.
     */
    @Override
    public void publishNote(String userid, String title, String noteFile, List<ImageInfo> notePicture, NoteType noteType, String content, CallObserver observer) {
        JSONObject body = new JSONObject();
        body.put("title", title);
        // TextUtils.isEmpty treats both null and "" as empty, so fileId is only sent when a real
        // file reference exists.
        if (!TextUtils.isEmpty(noteFile)) {
            body.put("fileId", noteFile);
        }
        // Pictures are put unconditionally; fastjson serialises the ImageInfo list as a JSON array
        // when the body is rendered.
        body.put("pictures", notePicture);
        if (noteType != null) {
            body.put("noteType", noteType);
        }
        body.put("content", content);
        // The JSON text becomes the raw request body with content type application/json.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .publishNote(userid, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Creates or updates the second note type; a non-null id is what sends the id field.
     */
    @Override
    public void publishLNote(String userid, String id, String title, List<ImageInfo> imageList, List<String> mediaList, NoteType noteType, String content, CallObserver observer) {
        JSONObject body = new JSONObject();
        if (id != null) {
            // The id is sent as a JSON number, so a non-numeric id throws NumberFormatException on
            // the calling thread before any request is made.
            body.put("id", Integer.parseInt(id));
        }
        body.put("title", title);
        body.put("pictures", imageList);
        if (noteType != null) {
            body.put("noteType", noteType);
        }
        body.put("content", content);

        // Only the first media entry is used, and it travels as its own API argument rather than
        // inside the JSON body. For example, ["a.mp3", "b.mp3"] sends "a.mp3", and an empty list
        // sends null.
        String noteFile = mediaList.size() > 0 ? mediaList.get(0) : null;

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
        // Logs the full request body, including title and content, at info level.
        Log.i(TAG, "publishLNote: userid=" + userid + " body=" + body.toString());
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .noteSec(userid, noteFile, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Fetches the category tree for type "1" starting from parent 0 and forwards the list
     * unchanged.
     */
    @Override
    public void findNoteCate(String userid, CallObserver<List<NoteType>> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getNoteTypeTree("1", 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<List<NoteType>>() {
                    @Override
                    public void success(List<NoteType> data) {
                        observer.success(data);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    /**
     * Fetches the category list for type "2" and runs it through buildHierarchy before the caller
     * sees it.
     */
    @Override
    public void findLNoteCate(String userid, CallObserver<List<NoteType>> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getNoteTypeList("2")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<List<NoteType>>() {
                    @Override
                    public void success(List<NoteType> data) {
                        List<NoteType> hierarchical = buildHierarchy(data);
                        observer.success(hierarchical);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    /**
     * 将扁平列表构建为树形结构。
     * 如果数据已经包含嵌套，直接返回；
     * 如果是扁平数据（有 id/parentId），则构建嵌套。
     */
    private List<NoteType> buildHierarchy(List<NoteType> flatList) {
        // A null or empty list is returned as-is, so findLNoteCate can pass null to the caller's
        // success.
        if (flatList == null || flatList.isEmpty()) {
            return flatList;
        }
        // 检查是否已经是嵌套结构
        boolean alreadyNested = false;
        for (NoteType nt : flatList) {
            // A single element with a non-empty subTypes list is enough to treat the whole
            // response as already nested.
            if (nt.getSubTypes() != null && !nt.getSubTypes().isEmpty()) {
                alreadyNested = true;
                break;
            }
        }
        if (alreadyNested) {
            Log.i(TAG, "buildHierarchy: already nested, skip. size=" + flatList.size());
            return flatList;
        }
        // 构建 parentId -> children 映射
        List<NoteType> parents = new ArrayList<>();
        // Groups children by parentId. Each sibling list keeps the order in which the items
        // appeared in the response.
        Map<Integer, List<NoteType>> childrenMap = new LinkedHashMap<>();
        for (NoteType nt : flatList) {
            // A parentId of 0 marks a top-level category; everything else is bucketed under its
            // parent's id.
            if (nt.getParentId() == 0) {
                parents.add(nt);
            } else {
                List<NoteType> siblings = childrenMap.get(nt.getParentId());
                if (siblings == null) {
                    siblings = new ArrayList<>();
                    childrenMap.put(nt.getParentId(), siblings);
                }
                siblings.add(nt);
            }
        }
        // If no item has a parent, the original list instance is returned instead of the
        // equivalent parents copy.
        if (childrenMap.isEmpty()) {
            Log.i(TAG, "buildHierarchy: no children found, returning flat list. size=" + flatList.size());
            return flatList;
        }
        // 将 children 填入 subTypes
        for (NoteType parent : parents) {
            // Parents with no children keep whatever subTypes they already had; setSubTypes is
            // only called when a bucket exists.
            List<NoteType> children = childrenMap.get(parent.getId());
            if (children != null) {
                parent.setSubTypes(children);
                Log.i(TAG, "buildHierarchy: parent=" + parent.getName() + " children=" + children.size());
            }
        }
        // totalChildren counts every non-top-level item, including orphans that were never
        // attached, so in the example above it reports 4 even though only 2 are linked.
        Log.i(TAG, "buildHierarchy: parentTypes=" + parents.size() + " totalChildren=" + (flatList.size() - parents.size()));
        // Only top-level categories are returned. Children are reachable solely through their
        // parent's subTypes.
        return parents;
    }

    /**
     * Loads nested categories of type "1" under the given id and converts each into a NoteType2.
     */
    @Override
    public void findNoteCate2(int id, CallObserver<List<NoteType2>> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getNoteTypeNestedList("1", id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<List<NoteType>>() {
                    @Override
                    public void success(List<NoteType> data) {
                        List<NoteType2> list = new ArrayList<>();
                        for (NoteType item : data) {
                            NoteType2 type2 = new NoteType2();
                            type2.setId(item.getId());
                            type2.setName(item.getName());
                            // The subTypes list is handed over by reference, so NoteType2 and the
                            // NoteType share the same child list.
                            type2.setSubTypes(item.getSubTypes());
                            list.add(type2);
                        }
                        observer.success(list);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    /**
     * Type "2" counterpart of findNoteCate2. The string id is parsed first, so a non-numeric id
     * throws before the request is built.
     */
    @Override
    public void findNoteSecCate2(String id, CallObserver<List<NoteType2>> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getNoteTypeNestedList("2", Integer.parseInt(id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<List<NoteType>>() {
                    @Override
                    public void success(List<NoteType> data) {
                        List<NoteType2> list = new ArrayList<>();
                        for (NoteType item : data) {
                            NoteType2 type2 = new NoteType2();
                            type2.setId(item.getId());
                            type2.setName(item.getName());
                            type2.setSubTypes(item.getSubTypes());
                            list.add(type2);
                        }
                        observer.success(list);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    @Override
    public void findNoteListByCate(String userid, String title, String uid, String noteTypeId, int page, int limit, CallObserver<NoteListBean> observer) {
        // page 从 0 开始，接口从 1 开始，+1 修正
        int springPage = page + 1;
        Log.i(TAG, "findNoteListByCate: title=" + title + " uid=" + uid + " typeId=" + noteTypeId + " page=" + springPage + " limit=" + limit + " noteType=1");
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .noteList(title, uid, noteTypeId, springPage, limit, 1, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Loads a single note by id; userid is not part of the request.
     */
    @Override
    public void getNoteDetail(String noteid, String userid, CallObserver<Note> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getNoteInfo2(noteid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Loads the detail of the second note type through the noteSec endpoint and passes the
     * LNoteSecBean straight to the caller.
     */
    @Override
    public void getLNoteDetail(String noteid, String userid, CallObserver<LNoteSecBean> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .noteSecGet(noteid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Requests the first-level comments of a note, with both optional query arguments left null.
     */
    @Override
    public void getNoteCommentList(String noteid, CallObserver<NoteCommentListBean> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getNoteCommentList(noteid, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteCommentListBean>() {
                    @Override
                    public void success(NoteCommentListBean bean) {
                        // Logs the number of comments, or "null" when the bean or its list is
                        // missing, before forwarding the bean unchanged.
                        LogUtil.d("getNoteCommentList success, data size: " + (bean != null && bean.getData() != null ? bean.getData().size() : "null"));
                        observer.success(bean);
                    }

                    @Override
                    public void fail(String msg) {
                        LogUtil.e("getNoteCommentList fail: " + msg);
                        observer.fail(msg);
                    }
                });

    }

    /**
     * Loads replies under the top-level comment identified by primarys. pageNo goes to the server
     * as given, without the +1 shift used by the note list.
     */
    @Override
    public void getCommentSubList(int primarys, int pageNo, int pageSize, CallObserver<NoteCommentListBean> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getCommentSubList(primarys, pageNo, pageSize)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteCommentListBean>() {
                    @Override
                    public void success(NoteCommentListBean data) {
                        observer.success(data);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }


    /**
     * Recommended users to follow; page and limit are forwarded without any offset.
     */
    @Override
    public void getFollowRecommendUser(int page, int limit, CallObserver<RecommendListBean> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .recommendList(page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void getFollowNote(String uid, int pageSize, int currentPage, CallObserver<FollowListBean> observer) {
        // currentPage 从 0 开始，接口从 1 开始；NoteListBean 映射成 FollowListBean
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getFollowNoteList(currentPage + 1, pageSize, null, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteListBean>() {
                    @Override
                    public void success(NoteListBean bean) {
                        // Copies the paging fields one by one so the follow screen can keep using
                        // FollowListBean.
                        FollowListBean follow = new FollowListBean();
                        follow.setTotal(bean.getTotal());
                        follow.setPer_page(bean.getPer_page());
                        follow.setCurrent_page(bean.getCurrent_page());
                        follow.setLast_page(bean.getLast_page());
                        follow.setHas_more(bean.isHas_more());
                        List<FollowListBean.FollowItem> items = new ArrayList<>();
                        // A null note list becomes an empty item list, so the caller never
                        // receives null data from this path.
                        if (bean.getData() != null) {
                            for (Note note : bean.getData()) {
                                // Each note is wrapped in its own FollowItem carrying only the
                                // note. A page of 3 notes therefore yields 3 items.
                                FollowListBean.FollowItem item = new FollowListBean.FollowItem();
                                item.setNote(note);
                                items.add(item);
                            }
                        }
                        follow.setData(items);
                        observer.success(follow);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }


    /**
     * Posts a top-level comment on a note and forwards the raw result.
     */
    @Override
    public void addComment(String commentText, String commentType, String noteId, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .addComment(commentText, commentType, noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Posts a reply. parentId, replyCommentId, primarys and replyUserId tell the server where in
     * the thread the reply belongs.
     */
    @Override
    public void addSubComment(String commentText, String commentType, String noteId, int parentId, int replyCommentId, int primarys, int replyUserId, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .addSubComment(commentText, commentType, noteId, parentId, replyCommentId, primarys, replyUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<Object>() {
                    // The wrapper relays only success and fail to the caller.
                    @Override
                    public void success(Object data) {
                        observer.success(data);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    @Override
    public void delComment(int commentId, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .delComment(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * concern=true follows the user and false unfollows. uid is not sent; the server identifies
     * the current user on its side.
     */
    @Override
    public void attention(String uid, String follow_id, boolean concern, CallObserver<Object> observer) {
        if (concern) {
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit().create(Api.class)
                    .addFriendships(Integer.parseInt(follow_id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit().create(Api.class)
                    .unAttention(Integer.parseInt(follow_id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    @Override
    public void likeComment(int commentId, String praise, CallObserver<Object> observer) {
        // Only the exact string "1" adds a like. Any other value, including null or "0", removes
        // it.
        if ("1".equals(praise)) {
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit().create(Api.class)
                    .likeCommentAdd(commentId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit().create(Api.class)
                    .likeCommentDel(commentId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    @Override
    public void collectNote(String uid, String noteid, String admire, CallObserver<String> callObserver) {
        // Same rule as likeComment: "1" adds the note to favourites and every other value removes
        // it.
        if ("1".equals(admire)) {
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit().create(Api.class)
                    .collectAdd(noteid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        } else {
            HttpFactory.getInstance()
                    .create(ProductType.NETWORK)
                    .getRetrofit().create(Api.class)
                    .collectDel(noteid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        }
    }

    /**
     * Deletes the note with this numeric id and forwards the raw response.
     */
    @Override
    public void delNote(int noteid, CallObserver observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .delNote(noteid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Sends every note field as a separate API argument rather than a JSON body. noteFile and
     * notePicture are passed as plain strings.
     */
    @Override
    public void addNote(String keywords, String title, int noteType, String titleWeb, int noteTypeId, String content, String noteFile, String notePicture, CallObserver observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .addNote(keywords, title, noteType, titleWeb, noteTypeId, content, noteFile, notePicture)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Loads a note in the form used to fill the edit screen.
     */
    @Override
    public void getEditNoteInfo(int noteId, CallObserver<Note> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getEditNoteInfo(noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Saves an edited note with the same argument layout as addNote, plus the note id first.
     */
    @Override
    public void saveEditNote(int noteid, String keywords, String title, String titleWeb, int noteTypeId, String content, String noteFile, String notePicture, CallObserver observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .saveEditNote(noteid, keywords, title, titleWeb, noteTypeId, content, noteFile, notePicture)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Uses the same addFriendships endpoint as attention with concern=true; only friends_uid is
     * sent, parsed as an int.
     */
    @Override
    public void addFriendships(String uid, String friends_uid, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .addFriendships(Integer.parseInt(friends_uid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    /**
     * Fetches the current user's profile as a LoginBean.
     */
    @Override
    public void getUserInfo(CallObserver<LoginBean> callObserver) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * Unfollows through delFriendships, a different endpoint from the unAttention call that
     * attention makes when concern is false.
     */
    @Override
    public void delFriendships(String uid, String friends_uid, CallObserver<Object> observer) {
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit().create(Api.class)
                .delFriendships(Integer.parseInt(friends_uid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
