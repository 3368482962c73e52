/*
 * Declares the MVP contract for creating, editing, listing and viewing notes. It covers two detail
 * kinds: Note through getNoteDetail and LNoteSecBean through getLNoteDetail. Model methods start
 * requests and report through the CallObserver given last; the presenter forwards results to the
 * View. Many View callbacks have empty default bodies, but publishFail and onFileUpload do not, so
 * every view must implement them.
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
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.note.model.NoteComment;
import cn.calsavia.android.ui.note.model.NoteType;
import cn.calsavia.android.ui.note.model.NoteType2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

public interface NoteContract {


    interface View extends IView {
        void initData(DataBean dataBean,int flag);
        void refreshAdapter();

        void showNoteCate(List<NoteType> noteTypes);

        default void showNoteSecCate(List<NoteType2> beans) {}//二级短文分类

        /**
         * Category lists for the two note kinds come through separate callbacks: showNoteCate and
         * showLNoteCate.
         */
        void showLNoteCate(List<NoteType> noteTypes);
        void showNoteCate2(List<NoteType2> noteTypes2);
        void showNoteListInfo(NoteListBean noteListBean,String cateId);

        void publishSuccess(DataBean dataBean);

        /**
         * Failure path for publishing, carrying the message as a String; every view must handle
         * it.
         */
        void publishFail(String data);

        void onNetFail();

        void showFollowNote(FollowListBean followListBean);

        void onGetUserInfo(LoginBean userInfo);


        default void showAttentionSuccess(Object data) {}

        default void onAddSuccess(String data) {}

        /**
         * Receives the Note result of getNoteDetail, while shoLNoteDetail receives the
         * LNoteSecBean result of getLNoteDetail.
         */
        default void shoNoteDetail(Note note) {}

        default void shoLNoteDetail(LNoteSecBean note) {}

        default void showErrorMsg(String message) {}

        /**
         * Receives the path of an uploaded file, so a screen can use it before publishing.
         */
        void onFileUpload(String filePath);

        default void showCommentList(List<NoteComment> commentlist,int flag) {};

        default void showCollectNoteSuccess(String data) {};

        default void showLikeCommentSuccess(String data) {};

        default void showFollowRecommendUser(RecommendListBean recommendListBean){};

        default void onDeleteSuccess() {  }

    }

    interface Model extends IModel {
        /**
         * The category lookups come in pairs: findLNoteCate and findNoteCate return first-level
         * lists, and findNoteSecCate2 and findNoteCate2 return second-level lists, by String or
         * int id.
         */
        void findLNoteCate(String id, CallObserver<List<NoteType>> superObserver);

        void findNoteCate(String id, CallObserver<List<NoteType>> superObserver);

        void findNoteSecCate2(String id, CallObserver<List<NoteType2>> superObserver);

        void findNoteCate2(int id, CallObserver<List<NoteType2>> superObserver);

        void findNoteListByCate(String id, String userId, String desc, String category,int page, int pageSize, CallObserver<NoteListBean> superObserver);

        /**
         * Same as publishNote plus the selected audio list.
         */
        void publishLNote(String title, String coverUrl, String content, List<ImageInfo> imageUrls, List<String> selAudio, NoteType sTypeInfo, String address, CallObserver observer);

        void publishNote(String title, String coverUrl, String content, List<ImageInfo> imageUrls, NoteType sTypeInfo, String address, CallObserver observer);

        void uploadPhoto(File file, CallObserver dataBeanSuperObserver) throws UnsupportedEncodingException;
        /**
         * The suffix is passed separately from the File; like the other uploads, it declares
         * UnsupportedEncodingException.
         */
        void uploadAudio(File file,String suffix,CallObserver<String> dataBeanSuperObserver) throws UnsupportedEncodingException;

        void getFollowNote(String userId, int page, int pageSize, CallObserver<FollowListBean> observer);

        void getUserInfo(CallObserver<LoginBean> observer);

        void attention(String myuserid, String uid, boolean isAttention, CallObserver<Object> observer);

        void getNoteDetail(String noteId, String userid, CallObserver<Note> observer);

        /**
         * Creates a note from explicit fields, with numeric type and visibility values, instead of
         * an ImageInfo list and NoteType.
         */
        void addNote(String title, String content, int type, String category, int visibility, String location, String relatedData, String userid, CallObserver observer);


        void getLNoteDetail(String noteId, String userid, CallObserver<LNoteSecBean> observer);

        /**
         * The id is an int here but a String in getNoteDetail, so callers convert between the two.
         */
        void delNote(int noteId, CallObserver observer);

        void getNoteCommentList(String noteId, CallObserver<NoteCommentListBean> observer);

        void addComment(String myuserid, String noteId, String content, CallObserver<Object> observer);

        void addSubComment(String parentId, String userId, String content, int articleId, int pageInfos, int wenzhang, int flag,CallObserver<Object> observer);

        void collectNote(String myuserid, String noteId, String collect, CallObserver<String> observer);

        void addFriendships(String myuserid, String userId, CallObserver<Object> observer);

        void delFriendships(String myuserid,String userId, CallObserver<Object> observer);

        void likeComment(int commentId, String userId, CallObserver<Object> observer);

        void delComment(int commentId, CallObserver<Object> observer);

        void getCommentSubList(int commentId, int page, int pageSize, CallObserver<NoteCommentListBean> observer);

        /**
         * Editing takes two calls: getEditNoteInfo loads the stored Note, then saveEditNote writes
         * changes back under the same id, passed as nid.
         */
        void getEditNoteInfo(int noteId, CallObserver<Note> observer);

        /**
         * privateNote is an int flag; bgUrl and coverUrl are separate image fields.
         */
        void saveEditNote(int nid, String title, String content, String bgUrl, int privateNote, String address, String userId, String coverUrl, CallObserver observer);


        void getFollowRecommendUser(int page, int pageSize, CallObserver<RecommendListBean> observer);

        /**
         * General upload with a file type and an extra String, reporting the result through a
         * String observer.
         */
        void uploadFile(File file, String fileType, String s, CallObserver<String> uploadFileObserver) throws UnsupportedEncodingException;
    }

}
