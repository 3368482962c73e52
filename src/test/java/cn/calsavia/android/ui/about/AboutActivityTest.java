/*
 * Reaches About the way a user does, from MainActivity's me tab through settings, and then runs
 * the update check. With nothing newer, the check reports the app is up to date. After the stub
 * server publishes a release, it shows the update dialog, downloads and checks the package and
 * opens an installer session. The installer's replies are simulated by sending the status
 * PendingIntent the service registered, first asking for confirmation and then reporting success.
 * The second test shows that a package too small or of another package name yields a failure toast
 * and no session.
 */
package cn.calsavia.android.ui.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.calsavia.android.MainActivity;
import cn.calsavia.android.R;
import cn.calsavia.android.server.UpdateServer;
import cn.calsavia.android.ui.seeting.SeetingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.SettingsRoutes;
import stubserver.StubServerRule;

/** About, from the me tab's settings: the version, and the update check against the server's latest release. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Rule
    public final StubServerRule backend = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens MainActivity straight on the me tab through EXTRA_GOTO_TAB. Robolectric records
     * started activities without launching them, so each following screen is built from the next
     * started intent. Services started during the launch are cleared, so that the next started
     * service is the one the update check starts.
     */
    private AboutActivity openAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.EXTRA_GOTO_TAB, "me")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
        main.findViewById(R.id.rl_seeting).performClick();
        SeetingActivity settings = Robolectric.buildActivity(SeetingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.rl_about).performClick();
        return Robolectric.buildActivity(AboutActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private UpdateServer updateService;

    /** Taps "检查更新" and runs the service it starts. */
    private void checkForUpdate(AboutActivity about) {
        about.findViewById(R.id.rl_update).performClick();
        // The service is built from the recorded intent and started with flags 0 and start id 1.
        // Its result arrives later from the backend, and the field keeps it so a later wait can
        // check that it stopped itself.
        updateService = Robolectric.buildService(UpdateServer.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
    }

    @Test
    public void upToDateThenAForcedUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        AboutActivity about = openAbout();
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        checkForUpdate(about);
        backend.await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // In these tests the second argument decides the dialog's cancel button: with 1 it is
        // hidden, and with 0 in the next test it is visible.
        SettingsRoutes.Version release = backend.area(SettingsRoutes.class).publish(2, 1, "修复若干问题");
        checkForUpdate(about);
        backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("修复若干问题", ((TextView) dialog.findViewById(R.id.tv_update_content)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_update_cancel).getVisibility());

        // The shadow package manager is told the app may request package installs before OK is
        // tapped.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.findViewById(R.id.tv_update_ok).performClick();
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // The package is copied into the session off the main thread; the service stops itself once it is committed.
        backend.await(() -> !installer.getAllSessions().isEmpty() && shadowOf(updateService).isStoppedBySelf());
        // Progress at 100 and a cached update.apk within 1024 bytes of release.size show that the
        // whole package was written.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_update)).getProgress());
        assertEquals(release.size, new File(app.getExternalCacheDir(), "calsavia/apk/update.apk").length(), 1024);

        // The system answers the committed session: first it asks the user to confirm, then it reports success.
        PendingIntent status = PendingIntent.getBroadcast(app, 100, new Intent(app, UpdateServer.UpdateInstallReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // The broadcast is delivered on the main looper, so the looper is idled before the
        // receiver's effect is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // On STATUS_PENDING_USER_ACTION, the receiver starts the confirmation intent carried in
        // EXTRA_INTENT.
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());

        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("安装成功", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPackageTooSmallOrOfAnotherAppIsNotInstalled() throws Exception {
        SettingsRoutes.Version release = backend.area(SettingsRoutes.class).publish(2, 0, "新版本");
        // A size of 200 KiB makes the download fail with the too-small message before any package
        // check.
        release.size = 200 * 1024;
        AboutActivity about = openAbout();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        checkForUpdate(about);
        backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_update_cancel).getVisibility());

        dialog.findViewById(R.id.tv_update_ok).performClick();
        backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载失败：Downloaded file too small"));
        // The OK button stays visible after a failure, so the same dialog can try again.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tv_update_ok).getVisibility());

        // 3 << 19 is 1,572,864 bytes (1.5 MiB), which passes the size check, so the other package
        // name is what makes verification fail.
        release.size = 3 << 19;
        release.packageName = "cn.example.other";
        dialog.findViewById(R.id.tv_update_ok).performClick();
        backend.await(() -> "下载失败：安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }
}
