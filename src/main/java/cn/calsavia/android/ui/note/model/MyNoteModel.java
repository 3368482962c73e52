/*
 * Network model for a user's note pages: own notes, another user's notes, collected notes, profile
 * and follow actions. Own-versus-other decisions compare the requested userid with the "userid"
 * string read through SPUtils, and each side uses a different endpoint. List requests shift the
 * app's zero-based page to the server's one-based page. getUserNoteCollectList chains requests: it
 * reads one page of collections, fetches every collected note's detail, then zips the results into
 * one list marked as collected. Every request runs on the IO scheduler and reports on the Android
 * main thread.
 */
package cn.calsavia.android.ui.note.model;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.CollectListBean;
import cn.calsavia.android.bean.CollectNoteBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.note.contract.MyNoteContract;
import cn.calsavia.android.util.SPUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;

/**
 * Holds no fields. The stored user id is read again on every call, so a change to it takes effect
 * on the next request.
 */
public class MyNoteModel extends BaseMode implements MyNoteContract.Model {
    @Override
    public void getUserNoteList(String userid, int page, int limit, CallObserver<NoteListBean> observer) {
        // 自己的笔记走 getMyNoteList，他人的笔记走 getUserNoteList，类型参数为 1
        String currentUserId = SPUtils.getInstance().getString("userid");
        Integer type = 1;
        // A null userid, or one that differs from the stored id, is treated as another user and
        // sent to getUserNoteList. The own-notes endpoint takes no user id. In both cases app page
        // 0 is sent as page 1, with list type 1.
        if (userid != null && userid.equals(currentUserId)) {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .getMyNoteList(page + 1, limit, null, null, type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .getUserNoteList(userid, page + 1, limit, null, null, type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    @Override
    public void getUserNoteSecList(String userid, int page, int limit, CallObserver<NoteListBean> observer) {
        // 自己的笔记走 getMyNoteList，他人的笔记走 getUserNoteList，类型参数为 2
        String currentUserId = SPUtils.getInstance().getString("userid");
        // Same routing and page shift as getUserNoteList, with list type 2 instead of 1.
        Integer type = 2;
        if (userid != null && userid.equals(currentUserId)) {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .getMyNoteList(page + 1, limit, null, null, type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        } else {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .getUserNoteList(userid, page + 1, limit, null, null, type)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(observer);
        }
    }

    @Override
    public void getUserNoteCollectList(String userid, final CallObserver<List<Note>> observer) {
        // Only the first page of 50 collection entries is read, so collections beyond 50 are not
        // loaded by this call.
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .getUserNoteCollectList(1, 50)
                .flatMap(new Function<DataBean<CollectListBean>, ObservableSource<List<Note>>>() {
                    // Turns the collection reply into a single emitted List<Note>. Code 0 with
                    // data fans out into detail requests, a non-zero code becomes an error
                    // carrying msg, and a null response or null data gives an empty list.
                    @Override
                    public ObservableSource<List<Note>> apply(DataBean<CollectListBean> response) throws Exception {
                        // code==0 表示成功
                        if (response != null && response.code == 0 && response.getData() != null) {
                            List<Observable<Note>> noteObservables = new ArrayList<>();
                            // Each collection entry produces one detail Observable, keyed by its
                            // note_id as a string, in collection order.
                            for (final CollectNoteBean cnb : response.getData().getData()) {
                                // 通过单笔记详情接口获取完整数据
                                Observable<Note> detailObs = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit()
                                        .create(Api.class)
                                        .getNoteInfo(String.valueOf(cnb.getNote_id()))
                                        .map(new Function<DataBean<Note>, Note>() {
                                            @Override
                                            public Note apply(DataBean<Note> noteResponse) throws Exception {
                                                // Notes from the detail reply and from the fallback
                                                // entry are both marked with isCollected "1".
                                                if (noteResponse != null && noteResponse.getData() != null) {
                                                    Note note = noteResponse.getData();
                                                    note.setIsCollected("1");
                                                    return note;
                                                }
                                                // 详情接口返回无数据，回退到收藏接口自带的 note
                                                if (cnb.getNote() != null) {
                                                    Note note = cnb.getNote();
                                                    note.setIsCollected("1");
                                                    return note;
                                                }
                                                // With neither a detail nor an embedded note, a bare
                                                // Note is returned, so the zip still gets one item
                                                // from every source.
                                                return new Note();
                                            }
                                        })
                                        .onErrorReturn(new Function<Throwable, Note>() {
                                            // A failed detail request becomes the same fallback
                                            // note, so one failing note does not error the zip or
                                            // cancel the other detail requests.
                                            @Override
                                            public Note apply(Throwable throwable) throws Exception {
                                                // 详情请求失败，回退到收藏接口自带的 note
                                                if (cnb.getNote() != null) {
                                                    Note note = cnb.getNote();
                                                    note.setIsCollected("1");
                                                    return note;
                                                }
                                                return new Note();
                                            }
                                        });
                                noteObservables.add(detailObs);
                            }

                            // Observable.zip over an empty list completes without emitting, which
                            // would leave the observer with no success call. An empty collection
                            // therefore returns one empty list instead.
                            if (noteObservables.isEmpty()) {
                                return Observable.just(new ArrayList<Note>());
                            }

                            // 使用 zip 等待所有笔记详情完成
                            return Observable.zip(noteObservables, new Function<Object[], List<Note>>() {
                                // zip emits once, after every detail Observable has emitted, with
                                // results in source order. Entries whose getId() returns 0 are
                                // left out.
                                @Override
                                public List<Note> apply(Object[] objects) throws Exception {
                                    List<Note> notes = new ArrayList<>();
                                    for (Object obj : objects) {
                                        Note note = (Note) obj;
                                        if (note.getId() != 0) {
                                            notes.add(note);
                                        }
                                    }
                                    return notes;
                                }
                            });
                        } else if (response != null && response.code != 0) {
                            // The error's message is the server msg, and it reaches observer.fail
                            // through onError.
                            return Observable.error(new Throwable(response.msg));
                        }
                        return Observable.just(new ArrayList<Note>());
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<Note>>() {
                    // onNext forwards the list to success, and onError forwards the throwable's
                    // message to fail. Success is called at most once, because the chain emits a
                    // single list.
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(List<Note> notes) {
                        observer.success(notes);
                    }

                    @Override
                    public void onError(Throwable e) {
                        observer.fail(e.getMessage());
                    }

                    @Override
                    public void onComplete() {}
                });
    }

    @Override
    public void getUserInfo(String userid, CallObserver<LoginBean> loginBeanCallObserver) {
        // 自己的资料用 getUserInfo，他人的用 getOtherUserInfo
        String currentUserId = SPUtils.getInstance().getString("userid");
        // The stored own id uses getUserInfo with no arguments. Any other userid, null included,
        // goes to getOtherUserInfo.
        if (userid != null && userid.equals(currentUserId)) {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .getUserInfo()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loginBeanCallObserver);
        } else {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .getOtherUserInfo(userid)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(loginBeanCallObserver);
        }
    }

    /**
     * userid must parse as an int. Integer.parseInt throws NumberFormatException for other input
     * before any request is sent.
     */
    @Override
    public void addFriendships(String token, String userid, CallObserver<Object> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .addFriendships(Integer.parseInt(userid))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * Unfollows by the int value of friendId, with the same parsing rule as addFriendships.
     */
    @Override
    public void delFriendships(String token, String friendId, CallObserver<Object> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .delFriendships(Integer.parseInt(friendId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }
}
