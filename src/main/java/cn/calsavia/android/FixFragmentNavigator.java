package cn.calsavia.android;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.Navigator;
import androidx.navigation.fragment.FragmentNavigator;

/**
 * Fragment navigator for the tab graph that MainActivity can build in code.
 */
@Navigator.Name("fixFragment")
public class FixFragmentNavigator extends FragmentNavigator {

    public FixFragmentNavigator(@NonNull Context context, @NonNull FragmentManager manager, int containerId) {
        super(context, manager, containerId);
    }
}
