package cn.calsavia.android.ui.home;

import cn.calsavia.android.ui.dashboard.DashboardViewModel;

/**
 * The bookshelf tab's view model: the app template's tab model, under the tab's name.
 */
public class HomeViewModel extends DashboardViewModel {
}
