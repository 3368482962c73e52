/*
 * Connects the disk screen's view to DiskModel: each public method starts one request and turns
 * the reply into a single view callback. The model is created here, and BasePresenter holds it as
 * mModel, with the given view as mView. Replies arrive on the main thread, so the callbacks update
 * the view directly. Failures are only logged or ignored and never passed to the view. uploadFiles
 * chains its requests, so several files go up one after another rather than together.
 */
package cn.calsavia.android.ui.disk.presenter;

import android.util.Log;

import cn.calsavia.android.bean.DiskListBean;
import cn.calsavia.android.bean.DiskShareAddBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.disk.contract.DiskContract;
import cn.calsavia.android.ui.disk.model.DiskModel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class DiskPresenter extends BasePresenter<DiskContract.Model, DiskContract.View> {

    public DiskPresenter(DiskContract.View mView) {
        super(new DiskModel(), mView);
    }

    public void list(int wpId, int page, int pageSize) {
        mModel.requestList(wpId, page, pageSize, new CallObserver<DiskListBean>() {
            @Override
            public void success(DiskListBean bean) {
                mView.initAdapter(bean.getData(), false);
            }

            @Override
            public void fail(String errMsg) {
                Log.e("DiskPresenter", "list fail: " + errMsg);
            }
        });
    }

    /**
     * Uploads a single file; on success the view is told with null.
     */
    public void uploadFile(Integer folderId, File file) throws UnsupportedEncodingException {
        mModel.uploadFile(folderId, file, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
                mView.initFileAdd(null);
            }

            @Override
            public void fail(String errMsg) {
                Log.d("DiskPresenter", "uploadFile fail: " + errMsg);
            }

            // Unlike the one in uploadFiles, this onNext does not call super.onNext; it forwards
            // the raw DataBean to the view.
            @Override
            public void onNext(DataBean dataBean) {
                mView.initFileAdd(dataBean);
            }
        });
    }

    /**
     * Consumes list_files in place. Each reply, success or fail, removes the first path and calls
     * this method again, so three paths become three requests in a row and the caller's list ends
     * empty. An empty list stops the chain. Because each call returns before its reply arrives,
     * the stack does not grow with the number of files.
     */
    public void uploadFiles(Integer folderId, ArrayList<String> list_files) throws UnsupportedEncodingException {
        if (list_files.size() > 0) {
            mModel.uploadFile(folderId, new File(list_files.get(0)), new CallObserver<Object>() {
                @Override
                public void success(Object bean) {
                    list_files.remove(0);
                    // An exception from the next call is printed and not rethrown.
                    try {
                        uploadFiles(folderId, list_files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void fail(String errMsg) {
                    Log.d("DiskPresenter", "uploadFiles fail: " + errMsg);
                    list_files.remove(0);
                    try {
                        uploadFiles(folderId, list_files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onNext(DataBean dataBean) {
                    // The view is told only when the path being uploaded is the last one in the
                    // list, not after every file. success or fail then moves on to the next path.
                    if (list_files.size() == 1) {
                        mView.initFileAdd(dataBean);
                    }
                    super.onNext(dataBean);
                }
            });
        }
    }

    public void folderAdd(Integer parentId, String name) {
        // For folder creation, rename, delete, move and copy, only onNext reaches the view;
        // success and fail are left empty.
        mModel.folderAdd(parentId, name, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initFileAdd(dataBean);
            }

            @Override
            public void fail(String errMsg) {
            }
        });
    }

    public void renameFolder(int id, String newName) {
        // Folder and file renames both report through initRename.
        mModel.renameFolder(id, newName, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initRename(dataBean);
            }

            @Override
            public void fail(String errMsg) {
            }
        });
    }

    public void renameFile(int id, String newName) {
        mModel.renameFile(id, newName, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initRename(dataBean);
            }

            @Override
            public void fail(String errMsg) {
            }
        });
    }

    public void delete(String folderIds, String fileIds) {
        mModel.delete(folderIds, fileIds, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initDelete(dataBean);
            }

            @Override
            public void fail(String errMsg) {
            }
        });
    }

    public void move(String folderIds, String fileIds, int targetFolderId) {
        // Move and copy share initMoveCopy, so the callback itself does not say which of the two
        // finished.
        mModel.move(folderIds, fileIds, targetFolderId, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initMoveCopy(dataBean);
            }

            @Override
            public void fail(String errMsg) {
            }
        });
    }

    public void copy(String folderIds, String fileIds, int targetFolderId) {
        mModel.copy(folderIds, fileIds, targetFolderId, new CallObserver<Object>() {
            @Override
            public void success(Object bean) {
            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initMoveCopy(dataBean);
            }

            @Override
            public void fail(String errMsg) {
            }
        });
    }

    /**
     * wpname is not sent to the server; it goes to initShareAdd together with the reply.
     */
    public void shareAdd(String wpIds, String wpname) {
        mModel.shareAdd(wpIds, new CallObserver<DiskShareAddBean>() {
            @Override
            public void success(DiskShareAddBean bean) {
                mView.initShareAdd(bean, wpname);
            }

            @Override
            public void fail(String errMsg) {
                Log.e("DiskPresenter", "shareAdd fail: " + errMsg);
            }
        });
    }

    public void search(String keyword, int page, int pageSize) {
        // Same as list except for the model call and the true flag.
        mModel.searchList(keyword, page, pageSize, new CallObserver<DiskListBean>() {
            @Override
            public void success(DiskListBean bean) {
                mView.initAdapter(bean.getData(), true);
            }

            @Override
            public void fail(String errMsg) {
                Log.e("DiskPresenter", "search fail: " + errMsg);
            }
        });
    }
}
