/*
 * Sends the message-notification screen's requests through Retrofit: a paged list of comments,
 * adding or removing a like on a comment, and posting a reply. Each method gets a network client
 * from HttpFactory and creates the Api interface from it. It runs the request on the IO scheduler
 * and reports the result on the Android main thread. It then passes the result or the error string
 * to the caller's CallObserver. Only getBeiCommentList changes the payload: it unwraps the comment
 * list from NoteCommentListBean. The class holds no fields, so calls can be made in any order.
 */
package cn.calsavia.android.ui.me.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.me.contract.MessageNotificationContract;
import cn.calsavia.android.ui.note.model.NoteComment;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

/**
 * 消息通知 Model
 */
public class MessageNotificationModel extends BaseMode implements MessageNotificationContract.Model {

    @Override
    public void getBeiCommentList(int page, int limit, CallObserver<List<NoteComment>> observer) {
        // subscribeOn(io) keeps the network call off the UI thread, and observeOn(mainThread) lets
        // the caller's callbacks update views directly.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).getBeiCommentList(page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteCommentListBean>() {
                    @Override
                    public void success(NoteCommentListBean noteCommentListBean) {
                        // Only getData() reaches the caller, so any other fields of the bean are
                        // dropped here.
                        observer.success(noteCommentListBean.getData());
                    }

                    @Override
                    public void fail(String error) {
                        // Failures are forwarded as the same string, so the caller handles errors
                        // as if it had subscribed itself.
                        observer.fail(error);
                    }
                });
    }

    @Override
    public void likeCommentAdd(int commentId, CallObserver<Object> observer) {
        // Same pipeline as the list request, except the response is passed through untouched as
        // Object, since the caller only needs to know the like succeeded or failed.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).likeCommentAdd(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<Object>() {
                    @Override
                    public void success(Object o) {
                        observer.success(o);
                    }

                    @Override
                    public void fail(String error) {
                        observer.fail(error);
                    }
                });
    }

    @Override
    public void likeCommentDel(int commentId, CallObserver<Object> observer) {
        // Mirror of likeCommentAdd for removing the like; only the Api method differs.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).likeCommentDel(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<Object>() {
                    @Override
                    public void success(Object o) {
                        observer.success(o);
                    }

                    @Override
                    public void fail(String error) {
                        observer.fail(error);
                    }
                });
    }

    @Override
    public void addSubComment(String commentText, String commentType, String noteId, int parentId, int replyCommentId, int primarys, int replyUserId, CallObserver<Object> observer) {
        // The seven arguments are positional and several adjacent ones are ints, so they must stay
        // in the same order as Api.addSubComment; swapping two of them would still compile.
        HttpFactory.getInstance().create(ProductType.NETWORK)
                .getRetrofit().create(Api.class).addSubComment(commentText, commentType, noteId, parentId, replyCommentId, primarys, replyUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<Object>() {
                    @Override
                    public void success(Object o) {
                        observer.success(o);
                    }

                    @Override
                    public void fail(String error) {
                        observer.fail(error);
                    }
                });
    }
}
