/*
 * Drives the follow and fans screens: it asks the Model for a page of fans or followed users, or
 * to follow or unfollow someone, and reports back to the View. Both list responses are flattened
 * into the same FriendsBean shape with a zero-based page index before initAdapter is called, so
 * the view handles one type. Every callback, success or failure, rewrites a single shared error
 * flag, which IsGetDataError exposes.
 */
package cn.calsavia.android.ui.followandfans.presenter;

import android.util.Log;

import cn.calsavia.android.bean.FansListBean;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.FriendsBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.followandfans.contract.FollowAndFansContract;
import cn.calsavia.android.ui.followandfans.model.FollowAndFansModel;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class FollowAndFansPresenter extends BasePresenter<FollowAndFansContract.Model, FollowAndFansContract.View> {

    private static final String TAG = "FollowAndFansPresenter";

    public FollowAndFansPresenter(FollowAndFansContract.View mView) {
        // The presenter always builds its own FollowAndFansModel; only the view is supplied by the
        // caller.
        super(new FollowAndFansModel(), mView);
    }

    /**
     * Reflects the outcome of whichever request finished last, of any of the four kinds, not of a
     * particular list; it is false until a request fails.
     */
    private boolean getDataError = false;

    public void getFans(String userid, String keyword, int pageNum, int pagsize) {
        mModel.requestFans(userid, keyword, pageNum, pagsize, new CallObserver<FansListBean>() {
            @Override
            public void success(FansListBean bean) {
                // Serialises the whole response to JSON just for logging, on the main thread.
                Log.i(TAG, "success: " + new Gson().toJson(bean));
                FriendsBean data = new FriendsBean();
                data.totle = bean.getTotal();
                // Server pages count from 1; subtracting 1 gives the zero-based index callers pass
                // in, e.g. current_page 1 becomes pageNum 0.
                data.pageNum = bean.getCurrent_page() - 1;
                data.pageSize = bean.getPer_page();
                List<FriendsBean.ListDTO> list = new ArrayList<>();
                // A null data list still produces a page with an empty list, so the view is
                // updated rather than skipped.
                if (bean.getData() != null) {
                    for (FansListBean.FansItem item : bean.getData()) {
                        FriendsBean.ListDTO listDTO = new FriendsBean.ListDTO();
                        // When the nested user object is missing, the id falls back to the item's
                        // user_id and the nickname and avatar become empty strings.
                        listDTO.userid = item.getUserByUserId() != null?item.getUserByUserId().getId():item.getUser_id();
                        listDTO.nickname = item.getUserByUserId() != null?item.getUserByUserId().getNickname():"";
                        listDTO.headPic = item.getUserByUserId()  != null?item.getUserByUserId().getHead_pic():"";
                        // The follow state is taken from the item's isFollowBack value.
                        listDTO.attentionStatus = item.isFollowBack();
                        list.add(listDTO);
                    }

                }
                data.list = list;
                // Guards against a null view when the response arrives; getDataError is still
                // updated below.
                if (null != mView) {
                    mView.initAdapter(data);
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "getFans fail: " + msg);
                // Set before notifying the view, so onNetFail can already read IsGetDataError as
                // true.
                getDataError = true;
                if (null != mView) {
                    mView.onNetFail();
                }
            }
        });
    }

    public boolean IsGetDataError() {
        return getDataError;
    }

    public void getFollows(String userid, String keyword, int pageNum, int pagsize) {
        mModel.requestFollow(userid, keyword, pageNum, pagsize, new CallObserver<FollowListBean>() {
            @Override
            public void success(FollowListBean bean) {
                Log.i(TAG, "success: ");
                Log.i(TAG, "success: " + new Gson().toJson(bean));
                FriendsBean data = new FriendsBean();
                data.totle = bean.getTotal();
                data.pageNum = bean.getCurrent_page() - 1;
                data.pageSize = bean.getPer_page();
                List<FriendsBean.ListDTO> list = new ArrayList<>();
                if (bean.getData() != null) {
                    for (FollowListBean.FollowItem item : bean.getData()) {
                        FriendsBean.ListDTO listDTO = new FriendsBean.ListDTO();
                        // Items without a friend object are still added, as a ListDTO with its
                        // default field values.
                        if (item.getUserByFriendId() != null) {
                            listDTO.userid = item.getUserByFriendId().getId();
                            listDTO.nickname = item.getUserByFriendId().getNickname();
                            listDTO.headPic = item.getUserByFriendId().getHead_pic();
                            // Every entry in the follow list is marked as followed.
                            listDTO.attentionStatus = true;
                        }

                        list.add(listDTO);
                    }

                }
                data.list = list;
                if (null != mView) {
                    mView.initAdapter(data);
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "getFollows fail: " + msg);
                getDataError = true;
                if (null != mView) {
                    mView.onNetFail();
                }
            }
        });
    }

    public void addFriendships(String userid, String friendships) {
        mModel.addFriendships(userid, friendships, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                Log.i(TAG, "success: ");
                Log.i(TAG, "success: " + new Gson().toJson(bean));
                if (null != mView) {
                    // After a follow change only refreshAdapter is called; the response body is
                    // not used apart from logging.
                    mView.refreshAdapter();
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "addFriendships fail: " + msg);
                getDataError = true;
                if (null != mView) {
                    mView.onNetFail();
                }
            }
        });
    }

    public void delFriendships(String userid, String friendships) {
        mModel.delFriendships(userid, friendships, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                Log.i(TAG, "success: ");
                Log.i(TAG, "success: " + new Gson().toJson(bean));
                if (null != mView) {
                    mView.refreshAdapter();
                }
                getDataError = false;
            }

            @Override
            public void fail(String msg) {
                Log.i(TAG, "delFriendships fail: " + msg);
                getDataError = true;
                if (null != mView) {
                    mView.onNetFail();
                }
            }
        });
    }

}
