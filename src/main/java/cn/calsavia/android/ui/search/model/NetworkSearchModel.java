/*
 * Runs the network note search and the recommended-keyword request, and converts each server reply
 * into the shapes that NetworkSearchContract promises. searchFiles turns its string arguments into
 * numbers and shifts the zero-based page index to the server's one-based page. On a reply it
 * copies every note into a SearchBean list entry and shifts the page back to zero-based. Both
 * requests run on the io scheduler and deliver on the Android main thread. Each wraps its result
 * in a new DataBean that keeps the server's code and msg, and passes it, like any error, to the
 * caller's CallObserver.
 */
package cn.calsavia.android.ui.search.model;

import android.util.Log;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendSearchListBean;
import cn.calsavia.android.bean.RecommendationSearchBean;
import cn.calsavia.android.bean.SearchBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.note.model.ImageInfo;
import cn.calsavia.android.ui.note.model.Note;
import cn.calsavia.android.ui.search.contract.NetworkSearchContract;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索模型实现类
 */
public class NetworkSearchModel extends BaseMode implements NetworkSearchContract.Model {

    @Override
    public void searchFiles(String userId, String pageNum, String pageSize, String searchKey, String type, CallObserver<SearchBean> callback) {
        // 转换type参数，空字符串转为null，非数字字符串也转为null
        Integer typeValue = null;
        // A null type, an empty string or any non-numeric text sends a null type filter; "2"
        // becomes 2.
        if (type != null) {
            try {
                typeValue = Integer.parseInt(type);
            } catch (NumberFormatException e) {
                typeValue = null;
            }
        }
        // 解析页码（索引从0开始，需要加1）和页面大小，解析失败时使用默认值
        int pageNumValue = 1;
        // Both values are parsed in one try block. If pageNum fails to parse, they stay at 1 and
        // 10; if only pageSize fails, the parsed page is kept and the size stays 10. Example: "2"
        // and "10" give server page 3 with 10 items.
        int pageSizeValue = 10;
        try {
            pageNumValue = Integer.parseInt(pageNum) + 1;  // 索引从0开始
            pageSizeValue = Integer.parseInt(pageSize);
        } catch (NumberFormatException e) {
        }

        // The Api is built on each call from the NETWORK product's Retrofit. The request runs on
        // the io scheduler and its callbacks come back on the main thread, where the callback can
        // touch views.
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .searchNotes(pageNumValue, pageSizeValue, searchKey, typeValue)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<NoteListBean>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        Log.d("onSubscribe", "onSubscribe: ");
                    }

                    @Override
                    public void onNext(@NonNull DataBean<NoteListBean> dataBean) {
                        // 转换NoteListBean为SearchBean
                        SearchBean searchBean = new SearchBean();

                        // NoteListBean的data字段可能为null
                        NoteListBean noteListBean = dataBean.getData();
                        // A reply without data still yields a SearchBean with zero totals and an
                        // empty list (see the else branch), so the callback always receives a
                        // non-null SearchBean.
                        if (noteListBean != null) {
                            searchBean.setTotle(noteListBean.getTotal());
                            searchBean.setPageSize(noteListBean.getPer_page());
                            // Server pages start at 1; subtracting 1 restores the zero-based index
                            // that SearchFragment uses in its more-pages check.
                            searchBean.setPageNum(noteListBean.getCurrent_page() - 1); // 转换为从0开始
                            List<SearchBean.ListBean> appList = new ArrayList<>();

                            // A null note list leaves an empty list rather than null.
                            if (noteListBean.getData() != null) {
                                for (Note note : noteListBean.getData()) {
                                    // Each Note becomes one list entry, in the order the server
                                    // returned them.
                                    SearchBean.ListBean appBean = new SearchBean.ListBean();
                                    appBean.setId(note.getId());
                                    appBean.setTitle(note.getTitle());
                                    appBean.setContent(note.getContent());
                                    appBean.setCreateTime(note.getCreateTime());
                                    appBean.setUpdateTime(note.getUpdateTime());
                                    appBean.setContentPath(note.getContentPath());
                                    appBean.setLikesNumber(note.getLikesNumber());
                                    appBean.setCollectNumber(note.getCollectNumber());
                                    appBean.setCommentsNumber(note.getCommentsNumber());
                                    // 转换字符串布尔值
                                    String isCollected = note.getIsCollected();
                                    // "true" and "false" become "1" and "0"; any other value, null
                                    // included, passes through unchanged.
                                    if ("true".equals(isCollected)) {
                                        isCollected = "1";
                                    } else if ("false".equals(isCollected)) {
                                        isCollected = "0";
                                    }
                                    appBean.setIsCollected(isCollected);

                                    // The like flag gets the same string mapping as the collect
                                    // flag.
                                    String isLiked = note.getIsLiked();
                                    if ("true".equals(isLiked)) {
                                        isLiked = "1";
                                    } else if ("false".equals(isLiked)) {
                                        isLiked = "0";
                                    }
                                    appBean.setIsLiked(isLiked);
                                    appBean.setIsAudio(note.getIsAudio());
                                    appBean.setLb(note.getLb());
                                    appBean.setNoteTypeInt(note.getNoteTypeInt());

                                    // 转换用户信息
                                    if (note.getUser() != null) {
                                        // A note without a user leaves the entry's user unset.
                                        SearchBean.ListBean.UserBean userBean = new SearchBean.ListBean.UserBean();
                                        userBean.setId(note.getUser().getId());
                                        userBean.setNickname(note.getUser().getNickname());
                                        userBean.setUsername(note.getUser().getUsername());
                                        if (note.getUser().getHeadPic() != null) {
                                            // headPic is stored in its toString text form; a null
                                            // headPic leaves the field unset.
                                            userBean.setHeadPic(note.getUser().getHeadPic().toString());
                                        }
                                        appBean.setUser(userBean);
                                    }

                                    // 转换笔记类型
                                    if (note.getNoteType() != null) {
                                        // The type's id, name and parentId are copied only when
                                        // the note has a type.
                                        SearchBean.ListBean.NoteTypeBean noteTypeBean = new SearchBean.ListBean.NoteTypeBean();
                                        noteTypeBean.setId(note.getNoteType().getId());
                                        noteTypeBean.setName(note.getNoteType().getName());
                                        noteTypeBean.setParentId(note.getNoteType().getParentId());
                                        appBean.setNoteType(noteTypeBean);
                                    }

                                    // 转换图片列表
                                    List<SearchBean.ListBean.PicturesBean> picturesBeans = new ArrayList<>();
                                    // Every entry gets a pictures list, which is empty when the
                                    // note has none, and each ImageInfo keeps its sort, width and
                                    // height.
                                    if (note.getPictures() != null) {
                                        for (ImageInfo imageInfo : note.getPictures()) {
                                            SearchBean.ListBean.PicturesBean picturesBean = new SearchBean.ListBean.PicturesBean();
                                            picturesBean.setId(imageInfo.getId());
                                            picturesBean.setPath(imageInfo.getPath());
                                            picturesBean.setSort(imageInfo.getSort());
                                            picturesBean.setNoteId(imageInfo.getNoteId());
                                            picturesBean.setWidth(imageInfo.getWidth());
                                            picturesBean.setHeight(imageInfo.getHeight());
                                            picturesBeans.add(picturesBean);
                                        }
                                    }
                                    appBean.setPictures(picturesBeans);

                                    appList.add(appBean);
                                }
                            }
                            searchBean.setList(appList);
                        } else {
                            // 如果data字段为null，设置默认值
                            searchBean.setTotle(0);
                            searchBean.setPageSize(0);
                            searchBean.setPageNum(0);
                            searchBean.setList(new ArrayList<>());
                        }

                        // The wrapper keeps the server's status code and message next to the
                        // converted data, so the callback sees both.
                        DataBean<SearchBean> resultBean = new DataBean<>();
                        resultBean.code = dataBean.code;
                        resultBean.msg = dataBean.msg;
                        resultBean.data = searchBean;
                        callback.onNext(resultBean);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Any stream error is passed to the callback first and then logged.
                        callback.onError(e);
                        Log.d("onComplete", "onComplete: " + e.toString());
                    }

                    @Override
                    public void onComplete() {
                        Log.d("onComplete", "onComplete: ");
                    }
                });
    }

    @Override
    public void getRecommendationSearch(CallObserver<List<RecommendationSearchBean>> callback) {
        // This always asks for page 1 with 20 recommended keywords.
        HttpFactory.getInstance()
                .create(ProductType.NETWORK)
                .getRetrofit()
                .create(Api.class)
                .getRecommendationSearch(1, 20)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<DataBean<RecommendSearchListBean>>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        Log.d("onSubscribe", "onSubscribe: ");
                    }

                    @Override
                    public void onNext(@NonNull DataBean<RecommendSearchListBean> dataBean) {
                        // 转换RecommendSearchListBean为List<RecommendationSearchBean>
                        DataBean<List<RecommendationSearchBean>> resultBean = new DataBean<>();
                        resultBean.code = dataBean.code;
                        resultBean.msg = dataBean.msg;

                        // 从RecommendSearchListBean中获取数据列表
                        RecommendSearchListBean searchListBean = dataBean.getData();
                        // A reply without data gives an empty list instead of null; otherwise the
                        // inner list is passed on as it is.
                        if (searchListBean != null) {
                            resultBean.data = searchListBean.getData();
                        } else {
                            resultBean.data = new ArrayList<>();
                        }

                        callback.onNext(resultBean);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        callback.onError(e);
                        Log.d("onComplete", "onComplete: " + e.toString());
                    }

                    @Override
                    public void onComplete() {
                        Log.d("onComplete", "onComplete: ");
                    }
                });
    }
}
