/*
 * Presenter for literature notes. Each public method forwards its arguments to the model, which
 * runs the request, and passes a CallObserver whose callbacks push the outcome to the view.
 * Methods declared on LNoteContract.Model are called on mModel directly; the rest need a cast to
 * LiteratureModel, which holds because both constructors build one. Every callback checks mView
 * for null before using it, so a result that arrives with no view attached is dropped. One
 * getDataError flag is shared by the category, friendship and user-info requests, and whichever of
 * them completed last decides what IsGetDataError reports.
 */
package cn.calsavia.android.ui.note.presenter;

import android.util.Log;

import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.note.contract.LNoteContract;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.LiteratureModel;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;

import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class LiteraturePresenter extends BasePresenter<LNoteContract.Model, LNoteContract.View> {

    /**
     * The tag differs from the class name, so log lines from this presenter appear under
     * NotePresenter.
     */
    private static final String TAG = "NotePresenter";
    /**
     * Set true by a failed getNoteCate, getNoteCate2, delFriendships, addFriendships or
     * getUserInfo, and set back to false when any of those succeeds. Other requests leave it
     * alone. It starts false, so nothing reads as failed before a request completes.
     */
    private boolean getDataError = false;

    /**
     * Uses 2 as the contentNoteType handed to LiteratureModel.
     */
    public LiteraturePresenter(LNoteContract.View mView) {
        this(mView, 2);
    }

    /**
     * contentNoteType goes only to the LiteratureModel constructor; the presenter keeps no copy of
     * it.
     */
    public LiteraturePresenter(LNoteContract.View mView, int contentNoteType) {
        super(new LiteratureModel(contentNoteType), mView);
    }

    /**
     * idx is handed back unchanged with the result, so the view can tell which picture this upload
     * belongs to. The response arrives through onNext. fail runs only for a failed request, and
     * passes null.
     */
    public void uploadPhoto(File file, int idx) {
        // If the model throws UnsupportedEncodingException, it is only printed and no callback
        // runs, so the view never hears back for this idx.
        try {
            ((LiteratureModel) mModel).uploadPhoto(file, new CallObserver() {
                @Override
                public void onNext(DataBean dataBean) {
                    if (mView != null) {
                        mView.initData(dataBean, idx);
                    }
                }

                // Left empty because the upload result is delivered through onNext above.
                @Override
                public void success(Object bean) {

                }

                @Override
                public void fail(String msg) {
                    if (mView != null) {
                        mView.initData(null, idx);
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * As with uploadPhoto, the result comes through onNext rather than success, and a failure
     * is reported through showErrorMsg.
     */
    public void publishNote(String userId, String title, List<ImageInfo> files, NoteType noteType, String content) {
        ((LiteratureModel) mModel).publishNote(userId, title, files, noteType, content, new CallObserver() {
            @Override
            public void onNext(DataBean dataBean) {
                if (mView != null) {
                    mView.publishSuccess(dataBean);
                }
            }

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {
                if (mView != null) {
                    mView.showErrorMsg(msg);
                }
            }
        });
    }

    /**
     * Reports only the most recent outcome among the requests that write getDataError, not whether
     * any request has ever failed.
     */
    public boolean IsGetDataError() {
        return getDataError;
    }

    /**
     * 获取类目信息
     */
    public void getNoteCate(String userId) {
        Log.i(TAG, "getNoteCate (Literature): userId=" + userId);
        ((LiteratureModel) mModel).findNoteCate(userId, new CallObserver<List<NoteType>>() {
            @Override
            public void success(List<NoteType> bean) {
                Log.i(TAG, "getNoteCate (Literature) success: size=" + (bean != null ? bean.size() : "null"));
                if (mView != null) {
                    mView.showNoteCate(bean);
                }
                // The flag is cleared after the view has the list, so a call to IsGetDataError
                // made from inside showNoteCate still sees the previous outcome.
                getDataError = false;
            }

            // On failure the view still gets a list, an empty one, so it can render with no
            // categories while IsGetDataError returns true.
            @Override
            public void fail(String msg) {
                getDataError = true;
                Log.e(TAG, "getNoteCate (Literature) fail: " + msg);
                if (mView != null) {
                    mView.showNoteCate(new ArrayList<>());
                }
            }
        });
    }

    /**
     * 获取分类二信息
     */
    public void getNoteCate2(int id) {
        ((LiteratureModel) mModel).findNoteCate2(id, new CallObserver<List<NoteType2>>() {
            @Override
            public void success(List<NoteType2> bean) {
                if (mView != null) {
                    mView.showNoteCate2(bean);
                }
                getDataError = false;
            }

            // Unlike getNoteCate, a failure here only sets the flag and logs under the literal tag
            // "TAG". showNoteCate2 is not called, so the view keeps whatever second-level list it
            // already had.
            @Override
            public void fail(String msg) {
                getDataError = true;
                Log.e("TAG", "fail: " + msg);
            }
        });
    }

    /**
     * 根据分类ID请求数据
     *
     * @param noteTypeId 分类ID
     * @param pageNum    页码
     * @param pageSize   页容量
     */
    public void getNoteListByCate(String userid, String t, String uid, String noteTypeId, int pageNum, int pageSize) {
        // "-1" means no category filter: the model gets null while the view still gets the
        // original id. For example, noteTypeId "-1" sends typeId null to findNoteListByCate and
        // "-1" to showNoteListInfo. noteTypeId must not be null, since equals is called on it.
        final String typeId = noteTypeId.equals("-1") ? null : noteTypeId;
        Log.i(TAG, "getNoteListByCate (Literature): typeId=" + typeId + " page=" + pageNum + " pageSize=" + pageSize);
        ((LiteratureModel) mModel).findNoteListByCate(userid, t, uid, typeId, pageNum, pageSize,
                new CallObserver<NoteListBean>() {
                    @Override
                    public void success(NoteListBean bean) {
                        // Both null checks keep this log line from throwing when the response has
                        // no body or no data list.
                        Log.i(TAG, "getNoteListByCate (Literature) success: total=" + (bean != null ? bean.getTotal() : "null")
                                + " dataSize=" + (bean != null && bean.getData() != null ? bean.getData().size() : "null"));
                        if (mView != null) {
                            mView.showNoteListInfo(bean, noteTypeId);
                        }
                    }

                    @Override
                    public void fail(String msg) {
                        // A failure here is shown with its message and does not touch
                        // getDataError.
                        Log.e(TAG, "getNoteListByCate (Literature) fail: " + msg);
                        if (mView != null) {
                            mView.showErrorMsg(msg);
                        }

                    }
                });
    }

    /**
     * A failure reaches the view as onNetFail with no message, and getDataError is left unchanged.
     */
    public void getNoteDetail(String noteId, String userId) {
        ((LiteratureModel) mModel).getNoteDetail(noteId, userId, new CallObserver<LNoteSecBean>() {
            @Override
            public void success(LNoteSecBean bean) {
                if (mView != null) {
                    mView.shoNoteDetail(bean);
                }
            }

            @Override
            public void fail(String msg) {
                if (mView != null) {
                    mView.onNetFail();
                }
            }
        });
    }

    /**
     * Comments and replies both end in showCommentList, whose arguments do not say which request
     * produced them. A null body is shown as an empty list with total 0, and a failure calls
     * nothing on the view.
     */
    public void getNoteComment(String noteId) {
        mModel.getNoteCommentList(noteId, new CallObserver<NoteCommentListBean>() {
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

    // 请求回复
    public void getCommentSubList(int primarys, int page, int limit) {
        // primarys, page and limit go to the model unchanged; the result and the null case are
        // handled the same way as in getNoteComment.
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

    // 获取推荐关注用户
    public void getFollowRecommendUser(String userid) {
        ((LiteratureModel) mModel).getFollowRecommendUser(1, 10, new CallObserver<RecommendListBean>() {
            // The model call uses the fixed arguments 1 and 10, so every call asks for the same
            // slice, and a failure is silent.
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

    // 关注笔记
    public void getFollowNote(String uid, int pageSize, int pageNum) {
        ((LiteratureModel) mModel).getFollowNote(uid, pageSize, pageNum, new CallObserver<FollowListBean>() {
            // pageSize is passed before pageNum, in the order of this method's own parameters; a
            // failure is not reported.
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
     * addComment, addSubComment and delComment all report success through onAddSuccess with an
     * empty string, so the view handles a deletion the same way as a new comment. None of them
     * passes a failure to the view.
     */
    public void addComment(String commentText, String commentType, String noteId) {
        mModel.addComment(commentText, commentType, noteId, new CallObserver<Object>() {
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
     * Forwards all seven arguments to the model unchanged and, like addComment, passes nothing
     * from the response to the view.
     */
    public void addSubComment(String commentText, String commentType, String noteId, int parentId, int replyCommentId, int primarys, int replyUserId) {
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

    // 删除评论
    public void delComment(int commentId) {
        mModel.delComment(commentId, new CallObserver<Object>() {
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

    // 关注
    public void attention(String userid, String friendId, boolean isAttention) {
        ((LiteratureModel) mModel).attention(userid, friendId, isAttention, new CallObserver<Object>() {
            // The raw response object goes to the view; a failure is only logged, under the tag
            // "1".
            @Override
            public void success(Object bean) {
                if (mView != null) {
                    mView.showAttentionSuccess(bean);
                }
            }

            @Override
            public void fail(String msg) {
                Log.e("1", msg);
            }
        });
    }

    // 点赞
    public void likeComment(int commentId, String status) {
        // status is forwarded as given, and the view gets an empty string instead of the response.
        mModel.likeComment(commentId, status, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                if (mView != null) {
                    mView.showLikeCommentSuccess("");
                }
            }

            @Override
            public void fail(String msg) {
            }
        });
    }

    // 收藏
    public void collectNote(String uid, String noteId, String status) {
        ((LiteratureModel) mModel).collectNote(uid, noteId, status, new CallObserver<String>() {
            // Unlike the comment actions, the String delivered by the model goes straight to the
            // view.
            @Override
            public void success(String bean) {
                if (mView != null) {
                    mView.showCollectNoteSuccess(bean);
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    // 删除笔记
    public void delNote(int noteId) {
        // Only success is reported, and onDeleteSuccess takes nothing from the response.
        mModel.delNote(noteId, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                if (mView != null) {
                    mView.onDeleteSuccess();
                }
            }

            @Override
            public void fail(String msg) {

            }
        });
    }


    /* 取消关注 */
    public void delFriendships(String userid, String fromUserId) {
        ((LiteratureModel) mModel).delFriendships(userid, fromUserId, new CallObserver<Object>() {
            // The response is turned into JSON with Gson only for the log; the view just
            // refreshes. The flag is cleared after refreshAdapter, so that call still sees the
            // previous outcome.
            @Override
            public void success(Object result) {
                Log.i(TAG, "success: ");
                Log.i(TAG, "success: " + new Gson().toJson(result));
                if (mView != null) {
                    mView.refreshAdapter();
                }
                getDataError = false;
            }

            // The flag is set before onNetFail is called, so the view reads IsGetDataError as true
            // there.
            @Override
            public void fail(String msg) {
                Log.i(TAG, "fail: ");
                getDataError = true;
                if (mView != null) {
                    mView.onNetFail();
                }
            }
        });
    }

    /**
     * Follows the same flow as delFriendships, with the flag updated in the same order around the
     * view calls.
     */
    public void addFriendships(String userid, String fromUserId) {
        ((LiteratureModel) mModel).addFriendships(userid, fromUserId, new CallObserver<Object>() {
            @Override
            public void success(Object result) {
                Log.i(TAG, "success: ");
                Log.i(TAG, "success: " + new Gson().toJson(result));
                if (mView != null) {
                    mView.refreshAdapter();
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "fail: ");
                getDataError = true;
                if (mView != null) {
                    mView.onNetFail();
                }
            }
        });
    }

    /**
     * Takes no user id; LiteratureModel.getUserInfo decides which user is fetched.
     */
    public void getUserInfo() {
        Log.i(TAG, "getUserInfo: ");
        ((LiteratureModel) mModel).getUserInfo(new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean result) {
                Log.i(TAG, "success: ");
                Log.i(TAG, "success: " + new Gson().toJson(result));
                if (mView != null) {
                    mView.onGetUserInfo(result);
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "fail: ");
                getDataError = true;
                if (mView != null) {
                    mView.onNetFail();
                }
            }
        });
    }

}
