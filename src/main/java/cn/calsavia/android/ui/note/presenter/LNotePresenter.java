/*
 * Presenter for the note screens: each public method starts one request, mostly through the
 * LNoteModel created in the constructor, and hands the outcome to the contract's view. Every
 * callback checks mView for null before using it, so a response that arrives with no view attached
 * is dropped instead of crashing. The getDataError flag is shared state written by five of these
 * flows (category, secondary category, follow, unfollow and user info). IsGetDataError lets the
 * view read that flag. likeNote is the one flow that calls the Retrofit Api directly rather than
 * the model, and it chains into getNoteDetail to refresh the screen.
 */
package cn.calsavia.android.ui.note.presenter;

import android.util.Log;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.note.contract.LNoteContract;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.LNoteModel;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LNotePresenter extends BasePresenter<LNoteContract.Model, LNoteContract.View> {

    private static final String TAG = "NotePresenter";
    /**
     * Set true by the fail callback and false by the success callback of getNoteCate,
     * getNoteCate2, delFriendships, addFriendships and getUserInfo only. Other requests leave it
     * untouched, so it reflects the latest of those five to respond.
     */
    private boolean getDataError = false;

    public LNotePresenter(LNoteContract.View mView) {
        // The model is always an LNoteModel here, which getNoteDetail depends on when it casts
        // mModel to reach getNoteDetail.
        super(new LNoteModel(), mView);
    }


    /**
     * 上传图片
     *
     * @param file
     */
    public void uploadPhoto(File file, int idx) {
        try {
            // idx travels back with the response so the view can match the upload to the picture
            // slot that sent it. A failed upload still reports that slot, with null data.
            mModel.uploadPhoto(file, new CallObserver() {
                @Override
                public void success(Object bean) {

                }

                // The raw DataBean is passed to the view from onNext, while success stays empty.
                @Override
                public void onNext(DataBean dataBean) {
                    if (mView != null)
                        mView.initData(dataBean, idx);
                }

                @Override
                public void fail(String msg) {
                    if (mView != null)
                        mView.initData(null, idx);
                }
            });
        } catch (UnsupportedEncodingException e) {
            // The model call declares this checked exception. It is only printed here, so the view
            // gets no initData call for this slot.
            e.printStackTrace();
        }

    }

    /**
     * 发布笔记
     *
     * @param uid
     * @param title
     * @param pictures
     * @param noteType
     * @param desc
     */
    public void publishNote(String uid, String title, List<ImageInfo> pictures, NoteType noteType, String desc) {
        // As in uploadPhoto, the view receives the raw DataBean from onNext.
        mModel.publishNote(uid, title, pictures, noteType, desc, new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                if (mView != null)
                    mView.publishSuccess(dataBean);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * Only the response callbacks change the flag. A read made right after starting a request
     * therefore shows the previous tracked outcome until the new response arrives.
     */
    public boolean IsGetDataError() {
        return getDataError;
    }

    /**
     * 获取主笔记类型
     */
    public void getNoteCate(String userId) {
        mModel.findNoteCate(userId, new CallObserver<List<NoteType>>() {
            @Override
            public void success(List<NoteType> bean) {
                if (mView != null)
                    mView.showNoteCate(bean);
                // The flag is cleared after the view has been updated, so the view sees the old
                // value while inside showNoteCate.
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                getDataError = true;
                Log.e("TAG", "fail: " + msg);
                if (mView != null) {
                    // On failure the view is still given an empty list, so it can render an empty
                    // category state rather than waiting.
                    mView.showNoteCate(new ArrayList<>());
                }
            }
        });
    }


    /**
     * 获取副笔记类型
     */
    public void getNoteCate2(int id) {
        mModel.findNoteCate2(id, new CallObserver<List<NoteType2>>() {
            @Override
            public void success(List<NoteType2> bean) {
                if (mView != null)
                    mView.showNoteCate2(bean);
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                // Unlike getNoteCate, a failure here only sets the flag and logs; showNoteCate2 is
                // not called.
                getDataError = true;
                Log.e("TAG", "fail: " + msg);
            }
        });
    }


    /**
     * 获取笔记信息，类型 id 为 "-1" 时不按类型筛选
     */
    public void getNoteListByCate(String userId, String title, String uid, String noteTypeId, int pageNum, int pageSize) {
        // noteTypeId must be non-null because equals is called on it. "-1" means all types: for
        // "-1" the model receives null, and for "12" it receives "12".
        String s = noteTypeId.equals("-1") ? null : noteTypeId;
        mModel.findNoteListByCate(userId, title, uid, s, pageNum, pageSize, new CallObserver<NoteListBean>() {
            @Override
            public void success(NoteListBean bean) {
                // The untranslated noteTypeId, including "-1", is echoed to the view so it knows
                // which category tab the page belongs to.
                if (mView != null)
                    mView.showNoteListInfo(bean, noteTypeId);
            }

            @Override
            public void fail(String msg) {
                if (mView != null)
                    mView.showErrorMsg(msg);
            }
        });
    }

    /**
     * 获取笔记详情
     */
    public void getNoteDetail(String noteId, String userId) {
        ((LNoteModel) mModel).getNoteDetail(noteId, userId, new CallObserver<LNoteSecBean>() {
            @Override
            public void success(LNoteSecBean bean) {
                if (mView != null) {
                    mView.shoNoteDetail(bean);
                }
            }

            @Override
            public void fail(String msg) {
                if (mView != null) {
                    // A failed detail load is reported as a generic network failure, not with the
                    // message.
                    mView.onNetFail();
                }
            }
        });
    }

    /**
     * @comment 获取笔记评论
     */
    public void getNoteComment(String noteId) {
        mModel.getNoteCommentList(noteId, new CallObserver<NoteCommentListBean>() {
            @Override
            public void success(NoteCommentListBean bean) {
                // A null body is turned into an empty list with total 0, so the view can clear
                // stale comments instead of keeping them.
                if (bean != null) {
                    if (mView != null) {
                        mView.showCommentList(bean.getData(), bean.getTotal());
                    }
                } else {
                    if (mView != null) {
                        mView.showCommentList(new ArrayList<>(), 0);
                    }
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * @comment 获取评论子列表
     */
    public void getCommentSubList(int primarys, int page, int limit) {
        // The result goes to the same showCommentList as top-level comments, so the view cannot
        // tell from the callback which list it received.
        mModel.getCommentSubList(primarys, page, limit, new CallObserver<NoteCommentListBean>() {
            @Override
            public void success(NoteCommentListBean bean) {
                if (bean != null) {
                    if (mView != null) {
                        mView.showCommentList(bean.getData(), bean.getTotal());
                    }
                } else {
                    if (mView != null) {
                        mView.showCommentList(new ArrayList<>(), 0);
                    }
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 点赞一级笔记
     */
    public void likeSec(String userId, String commentsId, String state, CallObserver<String> callObserver) {
        // The caller's observer is passed straight through, so the view is not notified and the
        // caller handles the result.
        mModel.likeSec(userId, commentsId, state, callObserver);
    }

    /**
     * 获取关注推荐用户
     */
    public void getFollowRecommendUser(String userId) {
        // Always asks for page 1 with 10 entries; the userId argument is not forwarded to the
        // model.
        mModel.getFollowRecommendUser(1, 10, new CallObserver<RecommendListBean>() {
            @Override
            public void success(RecommendListBean bean) {
                if (mView != null) {
                    mView.showFollowRecommendUser(bean);
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 获取关注笔记
     */
    public void getFollowNote(String userId, int pageSize, int pageNum) {
        // Arguments are ordered pageSize then pageNum, the reverse of getNoteListByCate's pageNum,
        // pageSize.
        mModel.getFollowNote(userId, pageSize, pageNum, new CallObserver<FollowListBean>() {
            @Override
            public void success(FollowListBean bean) {
                if (mView != null) {
                    mView.showFollowNote(bean);
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     *
     * @param commentText
     * @param commentType  评论类型：0为评论笔记，1位回复评论
     * @param noteId
     */
    public void addComment(String commentText, String commentType, String noteId) {
        mModel.addComment(commentText, commentType, noteId, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                if (mView != null) {
                    // The view receives an empty string on success, not the response body.
                    mView.onAddSuccess("");
                }
            }
            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     *
     * @param commentText      评论核心内容
     * @param commentType      评论类型  评论笔记:0,回复评论:1
     * @param noteId         noteId
     * @param parentId         如果是回复评论内的某一条,则该值为这条评论的id，若是回复笔记则为0
     * @param replyCommentId   如果是回复评论内的某一条,则该值为这条评论的id，若是回复笔记则为0
     * @param primarys       回复的一级笔记id
     * @param replyUserId      回复的二级评论对应的用户id
     */
    public void addSubComment(String commentText, String commentType, String noteId, int parentId, int replyCommentId, int primarys, int replyUserId) {
        // All ids are forwarded unchanged. Per the parameter notes, a reply to the note itself
        // uses 0 for parentId and replyCommentId.
        mModel.addSubComment(commentText, commentType, noteId, parentId, replyCommentId, primarys, replyUserId, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                if (mView != null) {
                    mView.onAddSuccess("");
                }
            }
            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 删除评论
     */
    public void delComment(int commentId) {
        mModel.delComment(commentId, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                if (mView != null) {
                    // Deleting a comment reports through the same onAddSuccess callback as adding
                    // one, so the view does the same refresh for both.
                    mView.onAddSuccess("");
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     *  点赞评论
     * @param commentId
     * @param status
     */
    public void likeComment(int commentId, String status) {
        mModel.likeComment(commentId, status, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                if (mView != null) {
                    // The server response is not passed on; the view receives an empty string.
                    mView.showLikeCommentSuccess("");
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }


    /**
     * 点赞笔记，成功后重新加载详情以刷新点赞状态和数量
     */
    public void likeNote(String noteId, String status) {
        // Builds the Api from the NETWORK product's Retrofit instance instead of going through the
        // model. Status "1" calls likeAdd; any other value, e.g. "0", calls likeDel.
        Api api = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit().create(Api.class);
        ("1".equals(status) ? api.likeAdd(noteId) : api.likeDel(noteId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<String>() {
                    @Override
                    public void success(String bean) {
                        // Reloading the detail with a null userId refreshes the like state and
                        // count shown on screen.
                        getNoteDetail(noteId, null);
                    }

                    @Override
                    public void fail(String msg) {

                    }
                });
    }

    /**
     * 收藏
     */
    public void collectNote(String userid, String noteid, String status) {
        mModel.collectNote(userid, noteid, status, new CallObserver<String>() {
            @Override
            public void success(String bean) {
                if (mView != null) {
                    // The server's response string is passed through to the view as is.
                    mView.showCollectNoteSuccess(bean);
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 删除note根据id
     */
    public void delNote(int id){
        mModel.delNote(id, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                if (mView!=null){
                    // The view is notified with no data, only that the delete succeeded.
                    mView.onDeleteSuccess();
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    /**
     * 取消关注
     */
    public void delFriendships(String userid, String fromUserId) {

        mModel.delFriendships(userid, fromUserId, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                Log.i("NotePresenter", "success: ");
                // The bean is serialized with Gson for the log line only.
                Log.i("NotePresenter", "success: " + new Gson().toJson(bean));
                if (mView != null) {
                    // showAttentionSuccess runs before refreshAdapter, so the list redraws after
                    // the view has processed the new follow state.
                    mView.showAttentionSuccess(bean);
                    mView.refreshAdapter();
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i("NotePresenter", "fail: ");
                getDataError = true;
                if (mView != null) {
                    // A failure sets the shared error flag and shows the generic network-failure
                    // state.
                    mView.onNetFail();
                }
            }
        });
    }


    /**
     * 添加关注
     */
    public void addFriendships(String userid, String fromUserId) {

        mModel.addFriendships(userid, fromUserId, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                Log.i("NotePresenter", "success: ");
                // Same flow as delFriendships: log the bean as JSON, notify the view, refresh the
                // adapter, then clear the error flag.
                Log.i("NotePresenter", "success: " + new Gson().toJson(bean));
                if (mView != null) {
                    mView.showAttentionSuccess(bean);
                    mView.refreshAdapter();
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i("NotePresenter", "fail: ");
                getDataError = true;
                if (mView != null) {
                    mView.onNetFail();
                }
            }
        });
    }

    public void attention(String userid, String friendId, boolean isAttention) {
        // A single call covers both follow and unfollow, chosen by isAttention. Unlike the two
        // methods above, it does not refresh the adapter or touch getDataError.
        mModel.attention(userid, friendId, isAttention, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                if (mView != null) {
                    mView.showAttentionSuccess(bean);
                }
            }

            @Override
            public void fail(String msg) {
                // The failure message is only logged; the view is not told.
                Log.e("1", msg);
            }
        });
    }

    /**
     * 拿用户信息
     */
    public void getUserInfo() {
        Log.i("NotePresenter", "getUserInfo: ");
        mModel.getUserInfo(new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean bean) {
                Log.i("NotePresenter", "success: ");

                if (mView != null) {
                    // The view gets the LoginBean before getDataError is cleared.
                    mView.onGetUserInfo(bean);
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i("NotePresenter", "fail: ");
                getDataError = true;
                if (mView != null) {
                    mView.onNetFail();
                }
            }
        });
    }


}
