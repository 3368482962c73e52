/*
 * Implements the note screens' model by sending each request through a Retrofit Api that every
 * method builds fresh from HttpFactory's NETWORK product. Each request subscribes on the RxJava io
 * scheduler and delivers on the Android main thread, so every CallObserver callback runs on the UI
 * thread. Most methods hand the caller's observer straight to the Api observable. findNoteCate2
 * and getFollowNote put a wrapping observer in between that reshapes the response before
 * forwarding it, and a few others wrap only to forward. The class declares no fields of its own,
 * so its methods can be called in any order.
 */
package cn.calsavia.android.ui.note.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.note.contract.LNoteContract;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class LNoteModel extends BaseMode implements LNoteContract.Model {


    @Override
    public void uploadPhoto(File file, CallObserver observer) throws UnsupportedEncodingException {
        // Sends the file as the form field "file". Its name is URL-encoded as UTF-8 first, so
        // non-ASCII names fit in the part header; for example "my note.jpg" becomes "my+note.jpg",
        // because URLEncoder turns spaces into plus signs. The declared
        // UnsupportedEncodingException can come only from that encode call.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // 生成 MultipartBody.Part
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", URLEncoder.encode(file.getName(), "UTF-8"), requestBody);

        // A new Api proxy is created on every call; the same pattern repeats in each method below.
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // subscribeOn(io) runs the upload off the UI thread and observeOn(mainThread) brings the
        // result back, so the observer may update views directly.
        api.uploadNoteImages(
                        body
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void publishNote(String uid, String title, List<ImageInfo> pictures, NoteType noteType, String content, CallObserver observer) {
        // The body is built with fastjson; the pictures list and the noteType object are nested as
        // JSON when toString runs.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("title", title);
        jsonObject.put("pictures", pictures);
        // When noteType is null the key is left out entirely, so the server receives no noteType
        // entry.
        if (noteType != null) {
            jsonObject.put("noteType", noteType);
        }
        jsonObject.put("content", content);
        // The body is sent as application/json; uid travels as its own argument to publishNote,
        // not inside the body.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());

        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.publishNote(
                        uid,
                        body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void findNoteCate(String userid, CallObserver<List<NoteType>> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // Requests the type list with the fixed argument "2"; findNoteCate2 passes the same
        // literal.
        api.getNoteTypeList("2")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void findNoteCate2(int id, CallObserver<List<NoteType2>> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // Fetches the nested types under id, again with the fixed "2", and converts them before
        // the caller sees them.
        api.getNoteTypeNestedList("2", id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<List<NoteType>>() {
                    // Builds one NoteType2 per NoteType, copying id, name and subTypes and keeping
                    // the order; for example, three types in give three NoteType2 out in the same
                    // order, and an empty response gives an empty list.
                    @Override
                    public void success(List<NoteType> bean) {
                        List<NoteType2> noteType2s = new ArrayList<>();
                        for (NoteType noteType : bean) {
                            NoteType2 noteType2 = new NoteType2();
                            noteType2.setId(noteType.getId());
                            noteType2.setName(noteType.getName());
                            noteType2.setSubTypes(noteType.getSubTypes());
                            noteType2s.add(noteType2);
                        }
                        observer.success(noteType2s);
                    }

                    // Failures pass through unchanged, so the caller's observer gets the same
                    // message.
                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    @Override
    public void findNoteListByCate(String userid, String title, String uid, String noteTypeId, int pageNum, int pageSize, CallObserver<NoteListBean> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // Callers count pages from zero and the request shifts the page by one, so pageNum 0 asks
        // for page 1; the trailing 2 and 1 are sent as fixed arguments on every call.
        api.noteList(title, uid, noteTypeId, pageNum + 1, pageSize, 2, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void getNoteDetail(String noteId, String userid, CallObserver<LNoteSecBean> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // The response reaches the observer as LNoteSecBean, whose getters reduce the like,
        // collect and bookshelf flags to fixed forms.
        api.noteSecGet(noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void getNoteCommentList(String noteid, CallObserver<NoteCommentListBean> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // The two trailing arguments are sent as null; the wrapper only forwards success and
        // failure unchanged.
        api.getNoteCommentList(noteid, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteCommentListBean>() {
                    @Override
                    public void success(NoteCommentListBean bean) {
                        observer.success(bean);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    @Override
    public void getCommentSubList(int primarys, int page, int limit, CallObserver<NoteCommentListBean> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // primarys, page and limit are sent in that order, and page is passed as given, without
        // the +1 shift that findNoteListByCate applies.
        api.getCommentSubList(primarys, page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteCommentListBean>() {
                    @Override
                    public void success(NoteCommentListBean bean) {
                        observer.success(bean);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    @Override
    public void getFollowRecommendUser(int page, int limit, CallObserver<RecommendListBean> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // page and limit are passed to the request exactly as given.
        api.recommendList(page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void getFollowNote(String userid, int pageSize, int pageNum, CallObserver<FollowListBean> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // The parameters arrive in the order pageSize, pageNum, the reverse of findNoteListByCate.
        // pageNum is shifted by one here too, so 0 asks for page 1. The NoteListBean reply is
        // reshaped into a FollowListBean below.
        api.getFollowNoteList(pageNum + 1, pageSize, null, null, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteListBean>() {
                    @Override
                    public void success(NoteListBean noteListBean) {
                        // Copies the paging fields one to one, so total, per_page, current_page,
                        // last_page and has_more match the server's reply.
                        FollowListBean bean = new FollowListBean();
                        bean.setTotal(noteListBean.getTotal());
                        bean.setPer_page(noteListBean.getPer_page());
                        bean.setCurrent_page(noteListBean.getCurrent_page());
                        bean.setLast_page(noteListBean.getLast_page());
                        bean.setHas_more(noteListBean.isHas_more());
                        List<FollowListBean.FollowItem> data = new ArrayList<>();
                        // A null data list becomes an empty list, so the observer always receives
                        // non-null data. Each Note is wrapped in its own FollowItem; for example,
                        // 5 notes give 5 items in the same order.
                        if (noteListBean.getData() != null) {
                            for (Note note : noteListBean.getData()) {
                                FollowListBean.FollowItem fl = new FollowListBean.FollowItem();
                                fl.setNote(note);
                                data.add(fl);
                            }
                        }
                        bean.setData(data);
                        observer.success(bean);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    @Override
    public void addComment(String commentText, String commentType, String noteId, CallObserver<Object> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // The three values go to the request in the order they arrive, and the result is forwarded
        // without change.
        api.addComment(commentText, commentType, noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void addSubComment(String commentText, String commentType, String noteId, int parentId, int replyCommentId, int primarys, int replyUserId, CallObserver<Object> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // parentId, replyCommentId, primarys and replyUserId are sent exactly as given; the
        // wrapper forwards the result and any failure as is.
        api.addSubComment(commentText, commentType, noteId, parentId, replyCommentId, primarys, replyUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<Object>() {
                    @Override
                    public void success(Object s) {
                        observer.success(s);
                    }

                    @Override
                    public void fail(String msg) {
                        observer.fail(msg);
                    }
                });
    }

    @Override
    public void delComment(int commentId, CallObserver<Object> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.delComment(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void attention(String userid, String friendId, boolean isAttention, CallObserver<Object> observer) {
        // true follows through addFriendships and false unfollows through unAttention. friendId is
        // parsed with Integer.parseInt before any request starts, so a null or non-numeric id
        // throws NumberFormatException on the calling thread and the observer is never called.
        if (isAttention) {
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            api.addFriendships(Integer.parseInt(friendId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            api.unAttention(Integer.parseInt(friendId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }

    }

    @Override
    public void likeComment(int commentId, String status, CallObserver<Object> observer) {
        // Only the exact string "1" adds a like; any other value, null included, removes it.
        // Writing "1".equals(status) keeps a null status from throwing.
        if ("1".equals(status)) {
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            api.likeCommentAdd(commentId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            api.likeCommentDel(commentId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    @Override
    public void collectNote(String userid, String noteid, String status, CallObserver<String> observer) {
        // Same rule as likeComment: "1" collects and anything else uncollects. noteid is sent as a
        // string without parsing.
        if ("1".equals(status)) {
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            api.collectAdd(noteid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
            api.collectDel(noteid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }

    }

    @Override
    public void delNote(int noteId, CallObserver observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // Takes a raw CallObserver, so the response type is not checked against what the caller
        // expects.
        api.delNote(noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void addFriendships(String userid, String friendid, CallObserver<Object> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // Hits the same endpoint as attention with isAttention true; parseInt throws on a null or
        // non-numeric friendid before the request starts.
        api.addFriendships(Integer.parseInt(friendid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void getUserInfo(CallObserver<LoginBean> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        api.getUserInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void likeSec(String userId, String commentsId, String state, CallObserver<String> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // All three strings are sent unchanged. Unlike likeComment, this method does not choose
        // between like and unlike; that choice is carried in state.
        api.likeSec(userId, commentsId, state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    @Override
    public void delFriendships(String userid, String friendid, CallObserver<Object> observer) {
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        // Calls delFriendships, which is a different endpoint from the unAttention call that
        // attention uses when isAttention is false; parseInt throws on a null or non-numeric
        // friendid.
        api.delFriendships(Integer.parseInt(friendid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }
}
