package cn.calsavia.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

/**
 * Picks one photo with the system picker, which needs no storage permission, and hands it back
 * as a file in the app's cache.
 */
public class PhotoSelectUtil {

    private static final int REQUEST_SELECT_PHOTO = 0x5e1;

    public void clooosePhoto(Activity activity) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
        }
        activity.startActivityForResult(intent, REQUEST_SELECT_PHOTO);
    }

    /** The picked photo's path, or null when the result is not a photo picked through this class. */
    public String getActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SELECT_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        File file = new File(activity.getCacheDir(), "photo_" + System.currentTimeMillis() + "_"
                + new File(FilePickerUtils.getFileNameFromUri(activity, uri)).getName());
        return FilePickerUtils.copyUriToFile(activity, uri, file) ? file.getAbsolutePath() : null;
    }
}
