/*
 * Declares the MVP contract for the comment-notification screen. The model fetches paged comment
 * lists, posts a sub-comment reply and adds or removes a like on a comment, and each call reports
 * back through a CallObserver. The view receives the loaded list, the reply outcome and the like
 * outcome.
 */
package cn.calsavia.android.ui.me.contract;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.IModel;
import cn.calsavia.android.core.mvp.view.IView;
import cn.calsavia.android.ui.note.model.NoteComment;

import java.util.List;

public interface MessageNotificationContract {
    interface Model extends IModel {
        void getBeiCommentList(int pageNo, int pageSize, CallObserver<List<NoteComment>> callObserver);
        void addSubComment(String userId, String targetUserId, String content, int notesLiteratureId, int commentType, int commentId, int isReply, CallObserver<Object> callObserver);
        void likeCommentAdd(int commentId, CallObserver<Object> callObserver);
        void likeCommentDel(int commentId, CallObserver<Object> callObserver);
    }

    interface View extends IView {
        void showMessageList(List<NoteComment> list);
        void onReplySuccess(String reason);
        /**
         * Takes the row position alongside the new like state, matching the position the adapter
         * passes to onLikeClick.
         */
        void onLikeSuccess(int position, boolean isLiked);
    }
}
