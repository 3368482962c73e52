/*
 * Registers each screen in the shared ActiivtyStack between onCreate and onDestroy, so that
 * clearAllActivity can finish them all at once. It also checks a set of runtime permissions and
 * folds the permission result array into one all-granted flag, which it hands to
 * afterRequestPermission for subclasses to override.
 */
package cn.calsavia.android;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Base of the screens outside the MVP bases: permission check and result callback, long toast.
 */
public class BaseActivity extends AppCompatActivity {

    protected final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pushed after super.onCreate and popped in onDestroy, so the stack only holds screens
        // that are between those two calls.
        ActiivtyStack.getScreenManager().pushActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActiivtyStack.getScreenManager().popActivity(this);
        super.onDestroy();
    }

    /**
     * Returns false at the first permission that is not granted; an empty array returns true.
     */
    protected boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts false when the result array is empty, which is what the platform delivers for a
        // cancelled request, so a cancelled request never counts as all granted.
        boolean isAllGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false;
                break;
            }
        }
        afterRequestPermission(requestCode, isAllGranted);
    }

    protected void afterRequestPermission(int requestCode, boolean isAllGranted) {
    }

    public void showLongToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
