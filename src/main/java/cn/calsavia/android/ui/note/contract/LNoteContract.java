/*
 * Declares the MVP contract between a note presenter, its screen and its data layer. Each Model
 * method starts a request and delivers the result later through the CallObserver passed as its
 * last argument. The presenter then calls the matching View method. Many View callbacks have empty
 * default bodies, so a screen overrides only the results it shows. Note details here arrive as
 * LNoteSecBean.
 */
package cn.calsavia.android.ui.note.contract;

import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.LNoteSecBean;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

public interface LNoteContract {


    interface View extends IView {
        /**
         * The int flag is passed through with the data so one callback can serve more than one
         * kind of result.
         */
        void initData(DataBean dataBean,int flag);
        void refreshAdapter();

        void showNoteCate(List<NoteType> noteTypes);
        void showNoteCate2(List<NoteType2> noteTypes2);
        /**
         * The category id is passed back alongside the list, so the view knows which category the
         * result belongs to.
         */
        void showNoteListInfo(NoteListBean noteListBean,String cateId);

        void publishSuccess(DataBean dataBean);


        /**
         * One shared callback for network failure, separate from the per-request success
         * callbacks.
         */
        void onNetFail();

        void showFollowNote(FollowListBean followListBean);

        void onGetUserInfo(LoginBean userInfo);


        default void showAttentionSuccess(Object data) {}

        default void onAddSuccess(String data) {}

        default void shoNoteDetail(LNoteSecBean note) {}

        /**
         * The default body does nothing, so error messages are dropped unless the view overrides
         * it.
         */
        default void showErrorMsg(String message) {}

        /**
         * The flag is passed through with the list, as in initData.
         */
        default void showCommentList(List<NoteComment> commentlist,int flag) {};

        default void showCollectNoteSuccess(String data) {};

        default void showLikeCommentSuccess(String data) {};

        default void showFollowRecommendUser(RecommendListBean recommendListBean){};

        default void onDeleteSuccess() {  }

    }

    interface Model extends IModel {
        /**
         * The category is sent as a String here, while findNoteCate2 takes an int id.
         */
        void findNoteCate(String id, CallObserver<List<NoteType>> superObserver);

        void findNoteCate2(int id, CallObserver<List<NoteType2>> superObserver);

        /**
         * Paged listing: page and pageSize choose the slice, and the String arguments filter and
         * order it.
         */
        void findNoteListByCate(String id, String userId, String desc, String category,int page, int pageSize, CallObserver<NoteListBean> superObserver);

        /**
         * The observer is a raw CallObserver, so the compiler does not check the result type the
         * presenter expects.
         */
        void publishNote(String title, String content, List<ImageInfo> imageUrls, NoteType sTypeInfo, String address, CallObserver observer);

        /**
         * Declares UnsupportedEncodingException, so every caller must catch or declare it.
         */
        void uploadPhoto(File file, CallObserver dataBeanSuperObserver) throws UnsupportedEncodingException;

        void getFollowNote(String userId, int page, int pageSize, CallObserver<FollowListBean> observer);

        void getUserInfo(CallObserver<LoginBean> observer);

        /**
         * One method serves both follow and unfollow, chosen by isAttention.
         */
        void attention(String myuserid, String uid, boolean isAttention, CallObserver<Object> observer);

        void getNoteDetail(String noteId, String userid, CallObserver<LNoteSecBean> observer);

        void delNote(int noteId, CallObserver observer);

        void getNoteCommentList(String noteId, CallObserver<NoteCommentListBean> observer);

        void addComment(String myuserid, String noteId, String content, CallObserver<Object> observer);

        /**
         * Posts a reply under the comment given by parentId; the int arguments are passed as
         * given.
         */
        void addSubComment(String parentId, String userId, String content, int articleId, int pageInfos, int wenzhang, int flag,CallObserver<Object> observer);

        /**
         * collect and liked are sent as strings, not booleans.
         */
        void collectNote(String myuserid, String noteId, String collect, CallObserver<String> observer);

        void likeSec(String myuserid, String noteId, String liked, CallObserver<String> observer);

        /**
         * addFriendships and delFriendships are a pair of calls that add or remove the follow link
         * from myuserid to userId.
         */
        void addFriendships(String myuserid, String userId, CallObserver<Object> observer);

        void delFriendships(String myuserid,String userId, CallObserver<Object> observer);

        void likeComment(int commentId, String userId, CallObserver<Object> observer);

        void delComment(int commentId, CallObserver<Object> observer);

        /**
         * Pages through the replies of one comment, matching the paging arguments of
         * findNoteListByCate.
         */
        void getCommentSubList(int commentId, int page, int pageSize, CallObserver<NoteCommentListBean> observer);

        void getFollowRecommendUser(int page, int pageSize, CallObserver<RecommendListBean> observer);

    }

}
