/*
 * Contract for a screen that shows one user's profile, that user's notes and collected notes, and
 * follow or unfollow actions. The Model returns paged NoteListBean results, but the View receives
 * plain List<Note>, so the presenter unwraps the list before handing it on.
 */
package cn.calsavia.android.ui.note.contract;

import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;
import cn.calsavia.android.ui.note.model.Note;

import java.util.List;

public interface MyNoteContract {

    public interface View extends IView {
        void showUserInfo(LoginBean data);

        void showUserNoteList(List<Note> bean);

        void showUserNoteCollectList(List<Note> bean);
        /**
         * Failure callback for data requests, apart from onNetFail for network errors.
         */
        void onError();

        void refreshAdapter();

        void onNetFail();
    }

    public interface Model extends IModel {
        void getUserInfo(String id, CallObserver<LoginBean> observer);
        void getUserNoteList(String userId, int page, int pageSize, CallObserver<NoteListBean> superObserver);

        void getUserNoteSecList(String userId, int page, int pageSize, CallObserver<NoteListBean> superObserver);

        /**
         * Unlike the note list calls, this one takes no paging arguments and returns the list
         * directly.
         */
        void getUserNoteCollectList(String userId,CallObserver<List<Note>> superObserver);

        void delFriendships(String myuserid, String userId, CallObserver<Object> observer);

        void addFriendships(String myuserid,String userId, CallObserver<Object> observer);
    }

}
