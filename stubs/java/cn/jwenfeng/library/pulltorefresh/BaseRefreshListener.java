// Stand-in for the PullToRefresh library (cn.jwenfeng.library.pulltorefresh): only the members this app calls.
package cn.jwenfeng.library.pulltorefresh;

public interface BaseRefreshListener {
    void refresh();

    void loadMore();
}
