package cn.calsavia.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the open screens so that logout or a password change can close them all at once.
 */
public class ActiivtyStack {

    private static final ActiivtyStack instance = new ActiivtyStack();

    private final List<Activity> activities = new ArrayList<>();

    private ActiivtyStack() {
    }

    public static ActiivtyStack getScreenManager() {
        return instance;
    }

    public void pushActivity(Activity activity) {
        activities.add(activity);
    }

    public void popActivity(Activity activity) {
        activities.remove(activity);
    }

    public void clearAllActivity() {
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
