/*
 * Presenter for the note screens: each public method passes a view request to the note model, or
 * for likes straight to the Retrofit Api, with an anonymous CallObserver whose callbacks send the
 * reply back to mView. Each callback checks mView for null before using it, so replies that arrive
 * while the presenter has no view are dropped without error. Uploads, publishing, category and
 * list lookups, comments, likes, favourites, follows and user info all follow this one
 * request-and-callback pattern. The only state shared between requests is getDataError, which the
 * category, friendship and user-info callbacks overwrite and IsGetDataError exposes. The
 * attachment-note publish and detail calls cast mModel to NoteModel to reach publishLNote and
 * getLNoteDetail.
 */
package cn.calsavia.android.ui.note.presenter;

import android.util.Log;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.note.contract.NoteContract;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.NoteModel;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;
import cn.calsavia.android.util.LogUtil;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class NotePresenter extends BasePresenter<NoteContract.Model, NoteContract.View> {
    private static final String TAG = "NotePresenter";

    /**
     * Holds the outcome of whichever category, friendship or user-info request finished last: its
     * success callback clears it and its fail callback sets it. Other requests never touch it, and
     * with overlapping requests the last callback to run decides the value.
     */
    private boolean getDataError = false;

    /**
     * Builds a new NoteModel for each presenter and hands it to BasePresenter together with the
     * view, which is where mModel and mView used below come from.
     */
    public NotePresenter(NoteContract.View mView) {
        super(new NoteModel(), mView);
    }

    /**
     * 上传图片到服务器
     * @param file
     */
    public void uploadPhoto(File file, int idx){
        // The model's upload methods declare UnsupportedEncodingException; if one is thrown, only
        // the stack trace is printed and the view gets no initData call for this idx.
        try {
            mModel.uploadPhoto(file, new CallObserver(){

                @Override
                public void success(Object bean) {

                }

                @Override
                public void fail(String msg) {
                    // idx goes back unchanged on both paths, so the view can tell which of several
                    // concurrent uploads the reply or the null belongs to.
                    if(mView != null)
                        mView.initData(null, idx);
                }

                // The result reaches the view from onNext, which receives the whole DataBean. fail
                // runs only for a failed request, and reports it to the view as null.
                @Override
                public void onNext(DataBean dataBean) {
                    if(mView != null)
                        mView.initData(dataBean, idx);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传文件到服务器
     * @param file
     */
    public void uploadFile(File file, String userId, String noteId){
        try {
            // Typed as CallObserver<String>, so the reply's data field is a String that can be
            // passed on without a cast.
            mModel.uploadFile(file, userId, noteId, new CallObserver<String>(){

                @Override
                public void success(String bean) {

                }

                @Override
                public void fail(String msg) {
                    // A failure is shown to the user as a toast with the message from the observer
                    // and is also written to the log.
                    if(mView != null)
                        mView.showToast(msg);
                    LogUtil.e(msg);
                }

                @Override
                public void onNext(DataBean<String> dataBean) {
                    // Only the data field of the reply reaches the view, whereas uploadPhoto hands
                    // over the whole DataBean.
                    if(mView != null)
                        mView.onFileUpload(dataBean.data);
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传音频到服务器
     * @param file
     */
    public void uploadAudio(File file, String userId){
        try {
            // Uses the same onFileUpload and toast callbacks as uploadFile, so the view receives
            // audio and file upload results in the same way.
            mModel.uploadAudio(file, userId, new CallObserver<String>(){

                @Override
                public void fail(String msg) {
                    if(mView != null)
                        mView.showToast(msg);
                    LogUtil.e(msg);
                }

                @Override
                public void onNext(DataBean<String> dataBean) {
                    if(mView != null)
                        mView.onFileUpload(dataBean.data);
                }

                @Override
                public void success(String bean) {

                }
            });
        } catch (UnsupportedEncodingException e) {
            // The exception is written through LogUtil before its stack trace is printed, unlike
            // the other upload methods, which only print it.
            LogUtil.e(e.toString());
            e.printStackTrace();
        }
    }

    /**
     * 发布一条新笔记
     * @param title
     * @param pictures 图片路径集合
     * @param noteType 笔记类型
     * @param content 笔记内容
     */
    public void publishNote(String uid,String title,String fileId, List<ImageInfo> pictures, NoteType noteType, String content){
        // Raw CallObserver: the reply is untyped, and the view gets the whole DataBean from
        // onNext.
        mModel.publishNote(uid,title,fileId, pictures, noteType, content, new CallObserver(){

            @Override
            public void success(Object bean) {
                // This callback only logs; the view learns of success through onNext below.
                Log.i(TAG, "publishNote success: ");
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "publishNote fail: ");
                if(mView != null)
                    mView.publishFail(msg);
            }

            @Override
            public void onNext(DataBean dataBean) {
                Log.i(TAG, "publishNote onNext: ");
                // publishSuccess gets the raw DataBean, so any field the server returns for the
                // new note must be read from it by the view.
                if(mView != null)
                    mView.publishSuccess(dataBean);
            }
        });
    }

    /**
     * 发布一条附件笔记
     * @param title
     * @param pictures 图片路径集合
     * @param files 附件路径集合
     * @param noteType 笔记类型
     * @param content 笔记内容
     */
    public void publishLNote(String uid, String id, String title,List<ImageInfo> pictures, List<String> files, NoteType noteType, String content){
        ((NoteModel)mModel).publishLNote(uid, id, title,pictures, files, noteType, content, new CallObserver(){

            // Same wiring as publishNote, so attachment notes and plain notes both end in
            // publishSuccess or publishFail on the view.
            @Override
            public void success(Object bean) {
                Log.i(TAG, "publishLNote success: ");
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "publishLNote fail: ");
                if(mView != null)
                    mView.publishFail(msg);
            }

            @Override
            public void onNext(DataBean dataBean) {
                Log.i(TAG, "publishLNote onNext: ");
                if(mView != null)
                    mView.publishSuccess(dataBean);
            }
        });
    }

    /**
     * Returns false until one of the flag-setting requests has failed, and after that reflects
     * only the most recent of them to finish.
     */
    public boolean IsGetDataError(){
        return getDataError;
    }

    /**
     * 查找所有笔记的类型
     */
    public void getNoteCate(String userId){
        Log.i(TAG, "getNoteCate: userId="+userId);
        // Every call to the model here passes userId through unchanged. The reply arrives in
        // success as the typed list, without the DataBean wrapper.
        mModel.findNoteCate(userId, new CallObserver<List<NoteType>>(){
            @Override
            public void success(List<NoteType> bean) {
                // The log guards against a null list, and that same value, null included, is then
                // passed to the view.
                Log.i(TAG, "getNoteCate success: size="+(bean!=null? bean.size():"null"));
                if(mView != null)
                    mView.showNoteCate(bean);
                // The flag is cleared only after the view has been handed the list.
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                // On failure the view still gets an empty list, so it can redraw its categories;
                // the flag lets callers tell this empty list apart from an empty successful reply.
                getDataError = true;
                Log.e(TAG, "getNoteCate fail: "+msg);
                if(mView != null)
                    mView.showNoteCate(new ArrayList<>());
            }
        });
    }

    /**
     * 查找附件笔记的类型
     */
    public void getLNoteCate(String userId){
        // Same flow as getNoteCate, but for attachment-note categories, and reported through
        // showLNoteCate.
        mModel.findLNoteCate(userId, new CallObserver<List<NoteType>>(){
            @Override
            public void success(List<NoteType> bean) {
                if(mView != null)
                    mView.showLNoteCate(bean);
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                getDataError = true;
                Log.e("TAG", "fail: "+msg);
                if(mView != null)
                    mView.showLNoteCate(new ArrayList<>());
            }
        });
    }

    /**
     * 查找笔记的二级分类
     */
    public void getNoteCate2(int id){
        mModel.findNoteCate2(id, new CallObserver<List<NoteType2>>(){
            @Override
            public void success(List<NoteType2> bean) {
                if(mView != null)
                    mView.showNoteCate2(bean);
                getDataError = false;
            }

            // Unlike the first-level lookups, a failure here gives the view no callback; only the
            // flag and the log record it.
            @Override
            public void fail(String msg) {
                getDataError = true;
                Log.e("TAG", "fail: "+msg);
            }
        });
    }

    /**
     * 查找笔记的二级分类
     */
    public void getNoteSecCate2(String id){
        // Takes the parent id as a String, where getNoteCate2 takes an int, and reports through
        // showNoteSecCate. Failure again reaches only the flag and the log.
        mModel.findNoteSecCate2(id, new CallObserver<List<NoteType2>>(){
            @Override
            public void success(List<NoteType2> bean) {
                if(mView != null)
                    mView.showNoteSecCate(bean);
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                getDataError = true;
                Log.e("TAG", "fail: "+msg);
            }
        });
    }

    /**
     * 根据笔记类型查找该类型下所有的笔记信息
     * @param noteTypeId 一级笔记类型
     */
    public void getNoteListByCate(String userid,String title, String uid, String noteTypeId, int pageNum, int pageSize){
        // "-1" is requested without a type filter
        String typeId = noteTypeId;
        // equals is called on noteTypeId itself, so callers must pass a non-null id.
        if(noteTypeId.equals("-1")){
            typeId = null;
        }
        Log.i(TAG, "getNoteListByCate: typeId="+typeId+" page="+pageNum+" pageSize="+pageSize);
        // userid, title and uid go to the model unchanged. Only the type id can be replaced by
        // null, which happens when noteTypeId is "-1".
        mModel.findNoteListByCate(userid,title, uid, typeId, pageNum, pageSize, new CallObserver<NoteListBean>(){
            @Override
            public void success(NoteListBean bean) {
                Log.i(TAG, "getNoteListByCate success: total="+(bean!=null?bean.getTotal():"null")+" dataSize="+(bean!=null&&bean.getData()!=null?bean.getData().size():"null"));
                // The view receives the caller's noteTypeId rather than typeId. For example, with
                // "-1" the request goes out with null, and the view still gets "-1" back, so it
                // can match the page to the category it asked for.
                if(mView != null)
                    mView.showNoteListInfo(bean, noteTypeId);
            }

            @Override
            public void fail(String msg) {
                // The failure message is logged and also passed to the view through showErrorMsg,
                // so it can be shown to the user.
                Log.e(TAG, "getNoteListByCate fail: "+msg);
                if(mView != null)
                    mView.showErrorMsg(msg);
            }
        });
    }



    /**
     * 获取笔记的详细信息
     * @param noteId
     */
    public void getNoteDetail(String noteId, String userId){
        mModel.getNoteDetail(noteId, userId, new CallObserver<Note>(){
            @Override
            public void success(Note bean) {
                if(mView != null)
                    mView.shoNoteDetail(bean);
            }

            @Override
            public void fail(String msg) {
                // Detail lookups report failure only as onNetFail, without the message from the
                // observer.
                if(mView != null)
                    mView.onNetFail();
            }
        });
    }

    /**
     * 获取附件笔记详细信息
     */
    public void getLNoteDetail(String noteId, String userId){
        ((NoteModel)mModel).getLNoteDetail(noteId, userId, new CallObserver<LNoteSecBean>(){
            // The typed LNoteSecBean reply goes to shoLNoteDetail, the attachment-note counterpart
            // of shoNoteDetail.
            @Override
            public void success(LNoteSecBean bean) {
                if(mView != null)
                    mView.shoLNoteDetail(bean);
            }

            @Override
            public void fail(String msg) {
                if(mView != null)
                    mView.onNetFail();
            }
        });
    }

    /**
     * 获取笔记的评论
     * @param noteId
     */
    public void getNoteComment(String noteId){
        mModel.getNoteCommentList(noteId, new CallObserver<NoteCommentListBean>(){
            @Override
            public void success(NoteCommentListBean bean) {
                // With no view the reply is dropped. A null reply becomes an empty list with total
                // 0, so the view always gets a list and a count.
                if(mView == null)
                    return;
                if(bean != null) {
                    mView.showCommentList(bean.getData(), bean.getTotal());
                }else{
                    mView.showCommentList(new ArrayList<>(), 0);
                }
            }

            // A failed comment request produces no view callback and no log entry.
            @Override
            public void fail(String msg) {
            }
        });
    }

    /**
     * 获取二级评论
     * @param primarys
     * @param page
     * @param limit
     */
    public void getCommentSubList(int primarys, int page, int limit){
        // Second-level replies go to the same showCommentList callback as top-level comments, with
        // the same null handling, so the view handles both through one method.
        mModel.getCommentSubList(primarys, page, limit, new CallObserver<NoteCommentListBean>(){
            @Override
            public void success(NoteCommentListBean bean) {
                if(mView == null)
                    return;
                if(bean != null) {
                    mView.showCommentList(bean.getData(), bean.getTotal());
                }else{
                    mView.showCommentList(new ArrayList<>(), 0);
                }
            }

            @Override
            public void fail(String msg) {
            }
        });
    }

    /**
     * 获取关注推荐
     *
     * */
    public void getFollowRecommendUser(String userId){
        // The model is called with the fixed numbers 1 and 10. The result or onNetFail goes to the
        // view.
        mModel.getFollowRecommendUser(1,10,new CallObserver<RecommendListBean>() {
            @Override
            public void success(RecommendListBean bean) {
                if (mView != null)
                    mView.showFollowRecommendUser(bean);
            }

            @Override
            public void fail(String msg) {
                if(mView != null)
                    mView.onNetFail();
            }
        });

    }

    /**
     * 获取关注笔记
     *
     * */
    public void getFollowNote(String userId,int pageSize,int pageNum){
        // Arguments keep this method's order, page size before page number; for example,
        // getFollowNote(id, 20, 1) passes 20 as pageSize and 1 as pageNum.
        mModel.getFollowNote(userId,pageSize,pageNum,new CallObserver<FollowListBean>() {
            @Override
            public void success(FollowListBean bean) {
                if (mView != null)
                    mView.showFollowNote(bean);
            }

            @Override
            public void fail(String msg) {
                if(mView != null)
                    mView.onNetFail();
            }
        });
    }

    /**
     * 添加一级评论
     * @param commentText
     * @param commentType
     * @param noteId
     */
    public void addComment(String commentText, String commentType, String noteId){
        // Raw CallObserver: the reply body is ignored, and success tells the view through
        // onAddSuccess with an empty string.
        mModel.addComment(commentText, commentType, noteId, new CallObserver(){
            @Override
            public void success(Object bean) {
                Log.i(TAG, "addComment success");
                if(mView != null)
                    mView.onAddSuccess("");
            }

            @Override
            public void fail(String msg) {
                // A failed comment is only logged, and the view gets no callback.
                Log.e(TAG, "addComment fail: "+msg);
            }
        });
    }

    /**
     * 添加二级评论
     * @param commentText 内容
     * @param noteId 笔记id
     * @param parentId 父评论id
     * @param replyCommentId 回复的评论id
     * @param primarys 主评论id
     * @param replyUserId 回复的用户id
     */
    public void addSubComment(String commentText, String commentType, String noteId, int parentId, int replyCommentId, int primarys, int replyUserId){
        mModel.addSubComment(commentText, commentType, noteId, parentId, replyCommentId, primarys, replyUserId, new CallObserver(){
            @Override
            public void success(Object bean) {
                // Sub-comments report success through the same onAddSuccess("") as top-level
                // comments.
                if(mView != null)
                    mView.onAddSuccess("");
            }

            @Override
            public void fail(String msg) {
            }
        });
    }

    /**
     * 删除评论
     * @param commentId
     */
    public void delComment(int commentId){
        mModel.delComment(commentId, new CallObserver(){
            @Override
            public void success(Object bean) {
                // Deleting a comment also reports success through onAddSuccess(""), so the view
                // reacts to adding and deleting comments in one place.
                if(mView != null)
                    mView.onAddSuccess("");
            }

            @Override
            public void fail(String msg) {
            }
        });
    }

    /**
     * 关注
     * @param userid
     * @param friendId
     * @param isAttention 是否关注
     */
    public void attention(String userid, String friendId, boolean isAttention){
        mModel.attention(userid, friendId, isAttention, new CallObserver(){
            @Override
            public void success(Object bean) {
                if(mView != null) {
                    // The untyped reply is passed to the view as it arrives.
                    mView.showAttentionSuccess(bean);
                }
            }

            @Override
            public void fail(String msg) {
                Log.e("1",msg);
            }
        });
    }

    /**
     * 点赞、取消点赞
     * @param commentId
     * @param status
     */
    public void likeComment(int commentId, String status){
        mModel.likeComment(commentId, status, new CallObserver(){
            @Override
            public void success(Object bean) {
                if(mView != null) {
                    // The view gets an empty string, not the reply. likeNote uses this same
                    // callback too.
                    mView.showLikeCommentSuccess("");
                }
            }

            @Override
            public void fail(String msg) {
            }
        });
    }

    /**
     * 点赞，取消点赞功能
     * @param noteId
     * @param status
     */
    public void likeNote(String noteId, String status){
        // "1" means add a like; any other status, null included, removes it. The constant is on
        // the left, so a null status takes the else branch instead of throwing. For example,
        // status "0" leads to likeDel(noteId).
        if("1".equals(status)){
            // Builds the Api service directly from the NETWORK product of HttpFactory instead of
            // going through the model. The request runs on the io scheduler and the observer runs
            // on the Android main thread, so the callbacks can touch the view.
            HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                    .create(Api.class)
                    .likeAdd(noteId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((new CallObserver<String>(){
                        @Override
                        public void success(String bean) {
                            Log.i(TAG, "likeNote add success");
                            if(mView != null) {
                                mView.showLikeCommentSuccess("");
                            }
                        }

                        @Override
                        public void fail(String msg) {
                            Log.e(TAG, "likeNote add fail: "+msg);
                        }
                    }));
        }else {
            // Mirrors the add branch with likeDel; both branches end in the same view callback, so
            // the view cannot tell them apart from the callback alone.
            HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                    .create(Api.class)
                    .likeDel(noteId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((new CallObserver<String>(){
                        @Override
                        public void success(String bean) {
                            Log.i(TAG, "likeNote del success");
                            if(mView != null) {
                                mView.showLikeCommentSuccess("");
                            }
                        }

                        @Override
                        public void fail(String msg) {
                            Log.e(TAG, "likeNote del fail: "+msg);
                        }
                    }));
        }
    }

    /**
     * 笔记收藏
     * @param noteid
     * @param userid
     * @param status
     */
    public void collectNote(String userid, String noteid, String status){
        // The String reply from the server goes to showCollectNoteSuccess as it arrives. A failure
        // is ignored.
        mModel.collectNote(userid, noteid, status, new CallObserver<String>(){
            @Override
            public void success(String bean) {
                if(mView != null)
                    mView.showCollectNoteSuccess(bean);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 删除笔记功能
     * @param noteId
     */
    public void delNote(int noteId){
        mModel.delNote(noteId, new CallObserver(){
            @Override
            public void success(Object bean) {
                // Only success is reported, through onDeleteSuccess; a failure gives the view no
                // callback.
                if(mView != null)
                    mView.onDeleteSuccess();
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 添加笔记
     * @param keywords
     * @param title
     * @param noteType
     * @param titleWeb
     * @param noteTypeId
     * @param content
     * @param noteFile
     * @param notePicture
     */
    public void addNote(String keywords, String title, int noteType, String titleWeb, int noteTypeId,
                        String content, String noteFile, String notePicture){
        // Success reuses onAddSuccess(""), and failure reuses publishFail(msg), the same failure
        // path as publishNote.
        mModel.addNote(keywords, title, noteType, titleWeb, noteTypeId, content, noteFile, notePicture, new CallObserver(){
            @Override
            public void success(Object bean) {
                if(mView != null)
                    mView.onAddSuccess("");
            }

            @Override
            public void fail(String msg) {
                if(mView != null)
                    mView.publishFail(msg);
            }
        });
    }

    /**
     * 获取编辑笔记信息
     * @param noteId
     */
    public void getEditNoteInfo(int noteId){
        mModel.getEditNoteInfo(noteId, new CallObserver<Note>(){
            @Override
            public void success(Note bean) {
                // Shares shoNoteDetail with getNoteDetail, so the edit screen fills itself from
                // the same Note type as the detail screen.
                if(mView != null)
                    mView.shoNoteDetail(bean);
            }

            @Override
            public void fail(String msg) {
                if(mView != null)
                    mView.onNetFail();
            }
        });
    }

    /**
     * 保存编辑笔记信息
     * @param noteId
     * @param keywords
     * @param title
     * @param titleWeb
     * @param noteTypeId
     * @param content
     * @param noteFile
     * @param notePicture
     */
    public void saveEditNote(int noteId, String keywords, String title, String titleWeb, int noteTypeId, String content,
                             String noteFile, String notePicture){
        // Same callbacks as addNote, so saving an edited note and creating one look the same to
        // the view.
        mModel.saveEditNote(noteId, keywords, title, titleWeb, noteTypeId, content, noteFile, notePicture, new CallObserver(){
            @Override
            public void success(Object bean) {
                if(mView != null)
                    mView.onAddSuccess("");
            }

            @Override
            public void fail(String msg) {
                if(mView != null)
                    mView.publishFail(msg);
            }
        });
    }

    /**
     * 取消关注
     * @param userid
     * @param fromUserId
     */
    public void delFriendships(String userid, String fromUserId){

        mModel.delFriendships(userid, fromUserId, new CallObserver(){

            @Override
            public void success(Object bean) {
                Log.i(TAG, "success: ");
                // A new Gson instance serializes the untyped reply for the log only; the view
                // still receives the original object.
                Log.i(TAG, "success: "+new Gson().toJson(bean));
                if(mView != null) {
                    mView.showAttentionSuccess(bean);
                    // refreshAdapter is called only after showAttentionSuccess has received the
                    // reply, and only when a view is attached.
                    mView.refreshAdapter();
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "fail: ");
                // The flag is set before the view is told about the failure.
                getDataError = true;
                if(mView != null)
                    mView.onNetFail();
            }
        });
    }

    /**
     * 关注
     * @param userid
     * @param fromUserId
     */
    public void addFriendships(String userid, String fromUserId){
        // Same callbacks as delFriendships, so the view can tell following from unfollowing only
        // by the request it made or by the content of the reply.
        mModel.addFriendships(userid, fromUserId, new CallObserver(){

            @Override
            public void success(Object bean) {
                Log.i(TAG, "success: ");
                Log.i(TAG, "success: "+new Gson().toJson(bean));
                if(mView != null) {
                    mView.showAttentionSuccess(bean);
                    mView.refreshAdapter();
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "fail: ");
                getDataError = true;
                if(mView != null)
                    mView.onNetFail();
            }
        });
    }

    public void getUserInfo(){
        Log.i(TAG, "getUserInfo: ");
        // The typed LoginBean reply is logged as JSON and then passed to onGetUserInfo. A failure
        // sets the flag and calls onNetFail.
        mModel.getUserInfo(new CallObserver<LoginBean>(){
            @Override
            public void success(LoginBean bean) {
                Log.i(TAG, "success: ");
                Log.i(TAG, "success: "+new Gson().toJson(bean));
                if(mView != null)
                    mView.onGetUserInfo(bean);
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "fail: ");
                getDataError = true;
                if(mView != null)
                    mView.onNetFail();
            }
        });
    }
}
