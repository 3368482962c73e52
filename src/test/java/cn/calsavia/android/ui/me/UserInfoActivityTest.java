/*
 * Signs a user in and opens the profile editor for that user id. It changes the nickname, sex and
 * birthday through their dialogs, then picks an avatar and a background through the
 * activity-result flow. Each edit is confirmed on the backend's user record. The picked files are
 * written to the app's cache directory and must come back byte for byte from what the server kept.
 * withText and ofType reach widgets inside the dialogs' decor views.
 */
package cn.calsavia.android.ui.me;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import cn.calsavia.android.R;
import cn.calsavia.android.bean.LoginBean;
import cn.calsavia.android.util.SPUtils;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.AccountRoutes;
import stubserver.StubServerRule;

/**
 * The signed-in user edits the profile: each change reaches the server, and the picked avatar and
 * background are uploaded and saved as the profile's images.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    /**
     * Depth-first, pre-order search: the view itself is tested before its children, and the first
     * match in child order wins. The result is null when no TextView in the tree has exactly this
     * text.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same pre-order walk as withText but matches by class, so a subclass of type also
     * matches. The result is null when nothing in the tree matches.
     */
    private static <T extends View> T ofType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = ofType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The file lives under the application's cache directory, and Uri.fromFile on it becomes the
     * data of the picked result.
     */
    private File picture(String name, byte[] bytes) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void profileEditsAndImagesReachTheServer() throws Exception {
        AccountRoutes accounts = backend.area(AccountRoutes.class);
        AccountRoutes.User user = accounts.addUser("13800138000", "secret1");
        backend.signIn(user);

        // The user id is passed as a string extra, built by concatenating the numeric id onto an
        // empty string.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class).putExtra("userId", "" + user.id);
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class, start).setup().get();
        TextView nick = activity.findViewById(R.id.tvNick);
        // Waiting for the nickname the server already holds ensures the screen has loaded before
        // any edit starts.
        backend.await(() -> user.nickname.equals(nick.getText().toString()));

        activity.findViewById(R.id.rlNick).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("读书人");
        dialog.findViewById(R.id.btn_Sure).performClick();
        backend.await(() -> "读书人".equals(user.nickname));

        activity.findViewById(R.id.rlSex).performClick();
        withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "女").performClick();
        // Choosing the option labelled 女 must store sex 2 on the server.
        backend.await(() -> user.sex == 2);

        activity.findViewById(R.id.rlBirthday).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 2 is March, and both the server and the
        // label must read 1995-03-07.
        ofType(picker.getWindow().getDecorView(), DatePicker.class).updateDate(1995, 2, 7);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        backend.await(() -> "1995-03-07".equals(user.birthday));
        assertEquals("1995-03-07", ((TextView) activity.findViewById(R.id.tvBirthday)).getText().toString());

        byte[] face = {1, 2, 3, 4};
        // With the permission already granted, tapping the avatar is expected to start the image
        // picker. The test reads that request back and answers it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        activity.findViewById(R.id.flUser).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("face.png", face))));
        // the background row is tapped before the avatar's upload has answered
        activity.findViewById(R.id.rlPic).performClick();
        backend.await(() -> user.headPic != null);
        // kept returns the bytes the server stored under the recorded name. They must equal the
        // four bytes in face.
        assertArrayEquals(face, backend.server().kept(user.headPic));
        // The userData JSON saved on the device must carry the same head picture as the server
        // record.
        assertEquals(user.headPic, new Gson().fromJson(SPUtils.getInstance().getString("userData"), LoginBean.class).getHeadPic());

        byte[] wall = {5, 6, 7};
        // The earlier tap on rlPic already started the background picker, so the next pending
        // request is that one. It is answered with the wall bytes.
        pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("wall.png", wall))));
        backend.await(() -> user.backgroundImage != null);
        assertArrayEquals(wall, backend.server().kept(user.backgroundImage));
    }
}
