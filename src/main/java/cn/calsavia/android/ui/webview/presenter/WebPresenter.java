/*
 * Drives the web-navigation screen: each public method hands one request to the WebModel created
 * in the constructor, along with an anonymous CallObserver that forwards the outcome to the view.
 * The list load uses success and fail and substitutes an empty list, so the view always gets a
 * list. The add, edit, import and delete calls instead override onNext and pass the raw DataBean
 * response to the view, leaving success and fail empty.
 */
package cn.calsavia.android.ui.webview.presenter;

import cn.calsavia.android.bean.NavigationListBean;
import cn.calsavia.android.bean.WebBean;
import cn.calsavia.android.core.http.call.CallObserver;
import cn.calsavia.android.core.http.call.DataBean;
import cn.calsavia.android.core.mvp.presenter.BasePresenter;
import cn.calsavia.android.ui.webview.contract.WebContract;
import cn.calsavia.android.ui.webview.model.WebModel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class WebPresenter extends BasePresenter<WebContract.Model, WebContract.View> {

    public WebPresenter(WebContract.View mView) {
        super(new WebModel(), mView);
    }

    public void navigationWebsite(String userid){
        // Requests page 1 with a limit of 100 entries, and this is the only page ever loaded.
        mModel.navigationWebsite(1,100, new CallObserver<NavigationListBean>() {
            @Override
            public void success(NavigationListBean bean) {
                // A null response or null data becomes an empty list, so initweb never receives
                // null.
                if (bean==null||bean.getData()==null){
                    mView.initweb(new ArrayList<>());
                }else {
                    mView.initweb(bean.getData());
                }
            }

            @Override
            public void fail(String msg) {
                // A failure clears the list the same way instead of passing on the message.
                mView.initweb(new ArrayList<>());
            }
        });
    }

    public void addWeb(String url,String name, int sort,String icoPic){
        mModel.addWeb(url,name,sort,icoPic, new CallObserver() {

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                // The whole DataBean reaches the view, not an unwrapped result.
                mView.initAddWeb(dataBean);
            }
        });
    }

    public void getWebDetail(int id){
        mModel.getWebDetail(id, new CallObserver<WebBean>() {
            @Override
            public void success(WebBean bean) {
                mView.onGetWebDetail(bean);
            }

            @Override
            public void fail(String msg) {

            }
        });
    }

    public void saveWebEdit(int id,String url,String name,int sort,String icoPic){
        mModel.saveWebEdit(id, url, name, sort, icoPic, new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.onSaveWebEdit(dataBean);
            }
        });
    }

    public void addWeb(String url, String name, String icoPic){
        // Works like the four-argument addWeb but leaves sort to the model, which uses 0.
        mModel.addWeb(url,name,icoPic, new CallObserver() {

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initAddWeb(dataBean);
            }
        });
    }

    /**
     * The encoding exception from building the upload is not caught here, and it reaches the
     * caller before any request starts.
     */
    public void importfile(File file) throws UnsupportedEncodingException {
        mModel.importfile(file, new CallObserver() {

            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initimportfile(dataBean);
            }
        });
    }

    public void deleteweb(int id){
        mModel.deleteweb(id, new CallObserver() {
            @Override
            public void success(Object bean) {

            }

            @Override
            public void fail(String msg) {

            }

            @Override
            public void onNext(DataBean dataBean) {
                mView.initDelteweb(dataBean);
            }
        });
    }
}
