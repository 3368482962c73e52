/*
 * Network model for the note screens. Apart from the empty likeSec, each method gets the Retrofit
 * instance for the NETWORK product from HttpFactory, builds an Api proxy and sends one request.
 * The request runs on the IO scheduler, and the outcome reaches the caller's CallObserver on the
 * Android main thread. The only state is the final contentNoteType, set at construction. It picks
 * the category endpoint in findNoteCate and is sent with the category and category-note-list
 * requests. Category replies can arrive flat or nested; buildHierarchy and buildTreeRecursive link
 * flat items into a tree. findNoteCate2 and getFollowNote reshape the server payload before
 * calling success, and the toggle actions choose an add or a remove endpoint from a boolean or a
 * "1" flag.
 */
package cn.calsavia.android.ui.note.model;

import android.util.Log;

import cn.calsavia.android.Api;
import cn.calsavia.android.bean.FollowListBean;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.bean.NoteCommentListBean;
import cn.calsavia.android.bean.NoteListBean;
import cn.calsavia.android.bean.RecommendListBean;
import cn.calsavia.android.core.http.HttpFactory;
import cn.calsavia.android.core.http.base.ProductType;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.mvp.model.BaseMode;
import cn.calsavia.android.ui.note.contract.LNoteContract;

import com.alibaba.fastjson.JSONObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Retrofit;

/**
 * Keeps no request state between calls. Every method resolves the Retrofit instance and creates
 * the Api proxy again when it is called, so the methods can be used in any order.
 */
public class LiteratureModel extends BaseMode implements LNoteContract.Model {

    /**
     * 内容分类类型，用于分类与笔记列表请求
     */
    private final int contentNoteType;

    /**
     * Without an argument the type defaults to 2. Category lookups then take the flat-list path of
     * findNoteCate, and note lists are queried with content type 2.
     */
    public LiteratureModel() {
        this(2);
    }

    /**
     * The type is fixed for the life of the instance. A value of 3 switches findNoteCate to the
     * tree endpoint; any other value goes to the list endpoints as its decimal string, so 5 is
     * sent as "5".
     */
    public LiteratureModel(int contentNoteType) {
        this.contentNoteType = contentNoteType;
    }

    @Override
    public void likeSec(String userId, String commentsId, String state, CallObserver<String> callObserver) {
    }

    @Override
    public void uploadPhoto(File file, CallObserver callObserver) throws UnsupportedEncodingException {
        // OkHttp reads the file body from disk when the request is written, so the file must still
        // exist when the IO thread sends it.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // The part is named "file", and its filename is URL-encoded as UTF-8, so "my photo.jpg" is
        // sent as "my+photo.jpg". URLEncoder.encode is what makes this method declare
        // UnsupportedEncodingException.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", URLEncoder.encode(file.getName(), "UTF-8"), requestFile);
        // This chain is repeated across the class. subscribeOn(Schedulers.io()) keeps the network
        // call off the UI thread, and observeOn(AndroidSchedulers.mainThread()) makes success and
        // fail run on the main thread, where views can be updated.
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .uploadNoteImages(body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    @Override
    public void publishNote(String token, String noteTitle, List<ImageInfo> filUrlList, NoteType noteType, String noteContent, CallObserver callObserver) {
        // The title, picture list, optional type and content are put into one fastjson object,
        // which is serialized to the JSON body.
        JSONObject obj = new JSONObject();
        obj.put("title", noteTitle);
        obj.put("pictures", filUrlList);
        // With a null noteType, no noteType entry is put into the object.
        if (noteType != null) {
            obj.put("noteType", noteType);
        }
        obj.put("content", noteContent);
        // The JSON text goes out as an application/json body, and the token is passed to
        // publishNote as a separate argument.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"),
                obj.toString());
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .publishNote(token, requestBody)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    @Override
    public void findNoteCate(String userid, CallObserver<List<NoteType>> observer) {
        // Type 3 asks the tree endpoint with "3" and 0, and its reply goes to the caller
        // unchanged. Every other type asks the list endpoint with its decimal string and passes
        // the reply through buildHierarchy.
        if (contentNoteType == 3) {
            // 类型 3：接口直接返回树形分类
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .getNoteTypeTree("3", 0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CallObserver<List<NoteType>>() {
                        @Override
                        public void success(List<NoteType> data) {
                            // The tree reply is forwarded as received, with no call to
                            // buildHierarchy.
                            observer.success(data);
                        }

                        @Override
                        public void fail(String e) {
                            observer.fail(e);
                        }
                    });
        } else {
            // 其他类型：请求分类列表，扁平列表转树形结构
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .getNoteTypeList(String.valueOf(contentNoteType))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new CallObserver<List<NoteType>>() {
                        @Override
                        public void success(List<NoteType> data) {
                            // The conversion runs on the main thread, because observeOn has
                            // already switched threads before success is called.
                            List<NoteType> treeData = buildHierarchy(data);
                            observer.success(treeData);
                        }

                        @Override
                        public void fail(String e) {
                            observer.fail(e);
                        }
                    });
        }
    }

    /**
     * 将扁平列表转换为树形结构
     */
    private List<NoteType> buildHierarchy(List<NoteType> flatList) {
        // Null or empty input is returned as is, so the caller gets exactly what the server sent.
        if (flatList == null || flatList.isEmpty()) {
            return flatList;
        }
        // 检查 API 响应中是否已包含了子分类
        boolean hasChildren = false;
        // If any item already has a non-empty subTypes list, the whole reply is treated as nested
        // and nothing is rebuilt. One nested item is enough to skip flat-list handling for all
        // items.
        for (NoteType nt : flatList) {
            if (nt.getSubTypes() != null && !nt.getSubTypes().isEmpty()) {
                hasChildren = true;
                break;
            }
        }
        if (hasChildren) {
            // API 已返回嵌套结构，直接使用
            return flatList;
        }

        // API 返回扁平列表，需要手动构建树形结构
        Map<Integer, List<NoteType>> childrenMap = new LinkedHashMap<>();
        List<NoteType> roots = new ArrayList<>();

        // A single pass splits the items into roots, whose parentId is 0, and child groups keyed
        // by parent id. The LinkedHashMap and ArrayList keep each group in server order.
        for (NoteType nt : flatList) {
            if (nt.getParentId() == 0) {
                roots.add(nt);
            } else {
                childrenMap.computeIfAbsent(nt.getParentId(), k -> new ArrayList<>()).add(nt);
            }
        }

        // When no item has a non-zero parent, every item is a root. The original list instance is
        // then returned, in its original order.
        if (childrenMap.isEmpty()) {
            return flatList;
        }

        // Example: A(id 1, parent 0), B(id 2, parent 1), C(id 3, parent 2) and D(id 4, parent 0)
        // give roots [A, D] and groups {1:[B], 2:[C]}. The recursion sets A.subTypes to [B] and
        // B.subTypes to [C], and [A, D] is returned. An item whose parent id matches no item's id
        // cannot be reached from a root, so it is left out of the result.
        buildTreeRecursive(roots, childrenMap);
        return roots;
    }

    /**
     * Walks the tree depth-first from the given level. Each node that has a group in childrenMap
     * gets that group as its subTypes, and the group is then walked the same way, so nesting depth
     * follows the parent chain. Nodes are changed in place, so the objects from the server reply
     * become the tree itself.
     */
    private void buildTreeRecursive(List<NoteType> nodes, Map<Integer, List<NoteType>> childrenMap) {
        for (NoteType node : nodes) {
            List<NoteType> children = childrenMap.get(node.getId());
            if (children != null && !children.isEmpty()) {
                node.setSubTypes(children);
                buildTreeRecursive(children, childrenMap);
            }
        }
    }

    /**
     * Requests the nested categories for contentNoteType under the given id. Each top-level
     * NoteType becomes a NoteType2 holding only its id, name and subTypes, and the subTypes are
     * passed along as NoteType items without conversion. Result order follows the server reply.
     */
    @Override
    public void findNoteCate2(int id, CallObserver<List<NoteType2>> observer) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .getNoteTypeNestedList(String.valueOf(contentNoteType), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<List<NoteType>>() {
                    @Override
                    public void success(List<NoteType> data) {
                        List<NoteType2> result = new ArrayList<>();
                        for (NoteType nt : data) {
                            NoteType2 n2 = new NoteType2();
                            n2.setId(nt.getId());
                            n2.setName(nt.getName());
                            n2.setSubTypes(nt.getSubTypes());
                            result.add(n2);
                        }
                        observer.success(result);
                    }

                    @Override
                    public void fail(String e) {
                        observer.fail(e);
                    }
                });
    }

    /**
     * noteType here is the category id string and is separate from contentNoteType, which is sent
     * as the content type of the query. The app's page counts from 0 and the server's from 1, so
     * page 0 requests page 1 and page 2 requests page 3.
     */
    @Override
    public void findNoteListByCate(String userid, String searchTitle, String searchUserid, String noteType, int page, int count, CallObserver<NoteListBean> callObserver) {
        // 接口页码从 1 开始，App 从 0 开始，所以 +1
        int apiPage = page + 1;
        // The logged page is the one already shifted for the server.
        Log.i("LiteratureModel", "findNoteListByCate: title=" + searchTitle + " uid=" + searchUserid + " typeId=" + noteType + " page=" + apiPage + " limit=" + count + " noteType=" + contentNoteType);
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .noteList(searchTitle, searchUserid, noteType, apiPage, count, contentNoteType, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * Loads the note detail by noteId alone and delivers it as an LNoteSecBean.
     */
    @Override
    public void getNoteDetail(String noteId, String userid, CallObserver<LNoteSecBean> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .noteSecGet(noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * Loads the comments of a note with null for the two other query arguments. The wrapping
     * observer forwards success and fail to callObserver unchanged.
     */
    @Override
    public void getNoteCommentList(String noteid, CallObserver<NoteCommentListBean> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .getNoteCommentList(noteid, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteCommentListBean>() {
                    @Override
                    public void success(NoteCommentListBean data) {
                        callObserver.success(data);
                    }

                    @Override
                    public void fail(String e) {
                        callObserver.fail(e);
                    }
                });
    }

    /**
     * Loads the replies under one comment. page and limit are sent as given, without the plus-one
     * page shift used by the note list methods.
     */
    @Override
    public void getCommentSubList(int commentId, int page, int limit, CallObserver<NoteCommentListBean> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .getCommentSubList(commentId, page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteCommentListBean>() {
                    @Override
                    public void success(NoteCommentListBean data) {
                        callObserver.success(data);
                    }

                    @Override
                    public void fail(String e) {
                        callObserver.fail(e);
                    }
                });
    }

    /**
     * Recommended users are requested with page and limit passed through unchanged.
     */
    @Override
    public void getFollowRecommendUser(int page, int limit, CallObserver<RecommendListBean> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .recommendList(page, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * The follow feed is requested with page + 1 and a fixed final argument of 2. Its NoteListBean
     * reply is rebuilt as a FollowListBean, the type this method's observer expects.
     */
    @Override
    public void getFollowNote(String userid, int limit, int page, CallObserver<FollowListBean> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        // 获取关注用户的笔记列表，返回 NoteListBean
        retrofit.create(Api.class)
                .getFollowNoteList(page + 1, limit, null, null, 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<NoteListBean>() {
                    @Override
                    public void success(NoteListBean data) {
                        // 将 NoteListBean 转换为 FollowListBean
                        FollowListBean followList = new FollowListBean();
                        // Paging fields are copied one to one, so total, per_page, current_page,
                        // last_page and has_more match the note list.
                        followList.setTotal(data.getTotal());
                        followList.setPer_page(data.getPer_page());
                        followList.setCurrent_page(data.getCurrent_page());
                        followList.setLast_page(data.getLast_page());
                        followList.setHas_more(data.isHas_more());
                        List<FollowListBean.FollowItem> items = new ArrayList<>();
                        // Each Note is wrapped in its own FollowItem, in server order. A null data
                        // list gives an empty item list rather than null.
                        if (data.getData() != null) {
                            for (Note note : data.getData()) {
                                FollowListBean.FollowItem item = new FollowListBean.FollowItem();
                                item.setNote(note);
                                items.add(item);
                            }
                        }
                        followList.setData(items);
                        callObserver.success(followList);
                    }

                    @Override
                    public void fail(String e) {
                        callObserver.fail(e);
                    }
                });
    }

    /**
     * Posts a top-level comment. The untyped reply goes straight to callObserver.
     */
    @Override
    public void addComment(String commentText, String commentType, String noteId, CallObserver<Object> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .addComment(commentText, commentType, noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * Posts a reply, sending its parent id, replied comment id, primarys value and replied user id
     * as given. A wrapping observer forwards success and fail.
     */
    @Override
    public void addSubComment(String commentText, String commentType, String noteId, int parentId,
                              int replyCommentId, int primarys, int replyUserId,
                              CallObserver<Object> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .addSubComment(commentText, commentType, noteId, parentId, replyCommentId, primarys, replyUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CallObserver<Object>() {
                    @Override
                    public void success(Object data) {
                        callObserver.success(data);
                    }

                    @Override
                    public void fail(String e) {
                        callObserver.fail(e);
                    }
                });
    }

    @Override
    public void delComment(int commentId, CallObserver<Object> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .delComment(commentId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * isAttention true follows through addFriendships, and false unfollows through unAttention.
     * friendId must be a decimal integer string, because Integer.parseInt throws
     * NumberFormatException for anything else, null included, before any request is made.
     */
    @Override
    public void attention(String module, String friendId, boolean isAttention, CallObserver<Object> callObserver) {
        if (isAttention) {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .addFriendships(Integer.parseInt(friendId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        } else {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .unAttention(Integer.parseInt(friendId))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        }
    }

    @Override
    public void likeComment(int orderNo, String flag, CallObserver<Object> callObserver) {
        // Only the exact string "1" adds a like; any other value, null included, removes it.
        // Putting the literal first means a null flag does not throw.
        if ("1".equals(flag)) {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .likeCommentAdd(orderNo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        } else {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .likeCommentDel(orderNo)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        }
    }

    @Override
    public void collectNote(String module, String noteId, String flag, CallObserver<String> callObserver) {
        // Same rule as likeComment: "1" adds the note to the collection, and every other value,
        // null included, removes it.
        if ("1".equals(flag)) {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .collectAdd(noteId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        } else {
            Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
            retrofit.create(Api.class)
                    .collectDel(noteId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(callObserver);
        }
    }

    /**
     * Deletes a note by numeric id, and the raw CallObserver receives whatever the endpoint
     * returns.
     */
    @Override
    public void delNote(int noteId, CallObserver callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .delNote(noteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callObserver);
    }

    /**
     * Follows the user by the int value of userid. Non-numeric input throws NumberFormatException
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

    @Override
    public void getUserInfo(CallObserver<LoginBean> callObserver) {
        Retrofit retrofit = HttpFactory.getInstance().create(ProductType.NETWORK).getRetrofit();
        retrofit.create(Api.class)
                .getUserInfo()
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
