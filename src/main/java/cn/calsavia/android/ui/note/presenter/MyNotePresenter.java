/*
 * Presenter for a user's own notes, collected notes, profile and follow actions. Each method
 * forwards to MyNoteModel and pushes the callback result to the view when one is attached.
 * getUserNoteList and getUserNoteSecList differ only in the model call and both end in
 * showUserNoteList, so the view gets a plain list with no sign of which request produced it. In
 * the follow actions a failure sets getDataError before onNetFail, and a success clears it after
 * refreshAdapter.
 */
package cn.calsavia.android.ui.note.presenter;

import android.util.Log;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.note.contract.MyNoteContract;
import cn.calsavia.android.ui.note.model.MyNoteModel;
import cn.calsavia.android.ui.note.model.Note;

import com.google.gson.Gson;

import java.util.List;

public class MyNotePresenter extends BasePresenter<MyNoteContract.Model, MyNoteContract.View> {
    private static final String TAG = "MyNotePresenter";
    /**
     * Written only by addFriendships and delFriendships, and starts false.
     */
    private boolean getDataError = false;

    public MyNotePresenter(MyNoteContract.View mView) {
        super(new MyNoteModel(), mView);
    }

    /**
     * Only the data list reaches the view, so the other fields of NoteListBean are dropped.
     * success relies on bean being non-null, since getData is called on it before the view sees
     * anything.
     */
    public void getUserNoteList(String userid, int pageNum, int pageSize) {
        mModel.getUserNoteList(userid, pageNum, pageSize, new CallObserver<NoteListBean>() {
            @Override
            public void success(NoteListBean bean) {
                if (mView != null) {
                    mView.showUserNoteList(bean.getData());
                }
            }

            // A failure logs msg and calls onError, where the follow actions use onNetFail
            // instead.
            @Override
            public void fail(String msg) {
                Log.e(TAG, "fail: " + msg);
                if (mView != null) {
                    mView.onError();
                }
            }
        });
    }
    public void getUserNoteSecList(String userid, int pageNum, int pageSize) {
        mModel.getUserNoteSecList(userid, pageNum, pageSize, new CallObserver<NoteListBean>() {
            @Override
            public void success(NoteListBean bean) {
                if (mView != null) {
                    mView.showUserNoteList(bean.getData());
                }
            }

            @Override
            public void fail(String msg) {
                Log.e(TAG, "fail: " + msg);
                if (mView != null) {
                    mView.onError();
                }
            }
        });
    }

    /**
     * The model delivers the collected notes as a bare list, which is handed on unchanged; a
     * failure is not reported to the view.
     */
    public void getUserNoteCollectList(String userid) {
        mModel.getUserNoteCollectList(userid, new CallObserver<List<Note>>() {
            @Override
            public void success(List<Note> bean) {
                if (mView != null) {
                    mView.showUserNoteCollectList(bean);
                }
            }

            @Override
            public void fail(String msg) {
            }
        });
    }

    // 获取用户信息
    public void getUserInfo(String userid) {
        // A failure is silent, so showUserInfo only ever receives a successful response.
        mModel.getUserInfo(userid, new CallObserver<LoginBean>() {
            @Override
            public void success(LoginBean bean) {
                if (mView != null) {
                    mView.showUserInfo(bean);
                }
            }

            @Override
            public void fail(String msg) {
            }
        });
    }

    /* 关注 */
    public void addFriendships(String userid, String friendships) {
        // The result is turned into JSON with Gson only for the log line; the view is just told to
        // refresh.
        mModel.addFriendships( userid,friendships, new CallObserver<Object>() {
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
     * Works like addFriendships but calls the model's delFriendships; both end in refreshAdapter.
     */
    public void delFriendships(String userid, String friendships) {
        mModel.delFriendships( userid,friendships, new CallObserver<Object>() {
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

}
