/*
 * Presenter for a message-notification screen that passes comment-list, comment-like and reply
 * requests to its model and reports each successful result to the view. Each public method makes
 * one model call and hands it a CallObserver whose success callback calls exactly one view method.
 * The fail callbacks are empty, so the view is called only after a success.
 */
package cn.calsavia.android.ui.me.presenter;

import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.me.contract.MessageNotificationContract;
import cn.calsavia.android.ui.me.model.MessageNotificationModel;
import cn.calsavia.android.ui.note.model.NoteComment;

import java.util.List;

public class MessageNotificationPresenter extends BasePresenter<MessageNotificationContract.Model, MessageNotificationContract.View> {
    /**
     * Always builds its own MessageNotificationModel, so callers supply only the view.
     */
    public MessageNotificationPresenter(MessageNotificationContract.View mView) {
        super(new MessageNotificationModel(),mView);
    }

    /**
     * page and limit go to the model unchanged, and the view gets the whole returned list of
     * NoteComment items to show.
     */
    public void getBeiCommentList(int page, int limit){

        mModel.getBeiCommentList(page,limit,new CallObserver<List<NoteComment>>(){
            @Override
            public void success(List<NoteComment> list) {
                mView.showMessageList(list);
            }

            @Override
            public void fail(String msg) {

            }
        });

    }
    /**
     * position is not sent to the model; it is kept in the callback so the view can update the
     * matching row, with true marking it as liked.
     */
    public void likeCommentAdd(int commentid, int position) {
        mModel.likeCommentAdd(commentid,new CallObserver<Object>(){
            @Override
            public void success(Object s) {
                mView.onLikeSuccess(position,true);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }
    /**
     * Mirrors likeCommentAdd: the same position comes back with false so the view can clear the
     * liked mark on that row.
     */
    public void likeCommentDel(int commentid, int position) {
        mModel.likeCommentDel(commentid,new CallObserver<Object>(){
            @Override
            public void success(Object s) {
                mView.onLikeSuccess(position,false);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }
    public void addSubComment(String commentText, String commentType, String noteId,
                              int parentId, int replyCommentId, int primarys, int replyUserId){
        mModel.addSubComment(commentText,commentType,noteId,parentId,replyCommentId,primarys,replyUserId,new CallObserver<Object>(){
            @Override
            public void success(Object s) {
                // The view gets a fixed confirmation string rather than anything from the reply,
                // whose payload is ignored.
                mView.onReplySuccess("回复成功");
            }

            @Override
            public void fail(String msg) {

            }
        });
    }
}
