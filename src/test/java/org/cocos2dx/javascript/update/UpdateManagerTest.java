/*
 * Runs UpdateManager's check against a version file on the local server: a newer version prompts
 * and downloads, a forced one hides cancel and may ask for the install permission, and an older
 * one prompts nothing. The shareUrl in the file ends up stored and in the poster's QR code.
 * serveVersion writes the file before startApp, because start-up reads it right away, and
 * updateDialog waits for the prompt.
 */
package org.cocos2dx.javascript.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.ciyun.kldd.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.cocos2dx.javascript.KingEra.JavaAndJS;
import org.cocos2dx.javascript.util.HashUtil;
import org.cocos2dx.javascript.util.PrefsHelper;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class UpdateManagerTest extends AppTestBase {

    private void serveVersion(String versionName, String force, String shareUrl) {
        // Example: ("2.0", "false", null) serves versionName 2.0, force "false", code 0 and the
        // /new.apk URL, with no shareUrl key at all.
        String json = "{\"msg\":{\"versionName\":\"" + versionName + "\",\"code\":0,\"force\":\"" + force
                + "\",\"content\":\"修复问题\",\"url\":\"" + url("/new.apk") + "\""
                + (shareUrl == null ? "" : ",\"shareUrl\":\"" + shareUrl + "\"") + "}}";
        served.put("/version.json", json.getBytes(StandardCharsets.UTF_8));
    }

    private AlertDialog updateDialog() throws InterruptedException {
        // The prompt appears only after the version file arrives, so it is polled for.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void newerVersionDownloadsWithProgressThenInstalls() throws Exception {
        served.put("/new.apk", new byte[300_000]);
        serveVersion("2.0", "false", "https://share.example/i?t=123456&inviteId=");
        AppActivity app = startApp();
        // The install permission is granted here, so confirm goes straight to the download.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        AlertDialog dialog = updateDialog();
        assertEquals("https://share.example/i?t=123456&inviteId=", PrefsHelper.getInstance().getString("version_shareurl"));
        // A non-forced update keeps its cancel button.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(app.getApplication()).peekNextStartedActivity() != null);
        // The download thread starts the install itself, after queueing the progress messages.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.ciyun.kldd.fileProvider", install.getData().getAuthority());
        // This uses the same kldd_ plus MD5 name as the DownloadService path, but in a kldd
        // folder.
        assertTrue(install.getData().getPath().endsWith("/kldd/kldd_" + HashUtil.hash(url("/new.apk")) + ".apk"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The download's ProgressDialog is closed by the time the install is checked.
        assertFalse(progress.isShowing());
    }

    @Test
    public void aPackageLeftByAnEarlierRunIsInstalledAsItIs() throws Exception {
        serveVersion("2.0", "false", null);
        AppActivity app = startApp();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // A package already sits at the download path under the external cache, and /new.apk is
        // not served in this test.
        File apk = new File(app.getExternalCacheDir(), "kldd/kldd_" + HashUtil.hash(url("/new.apk")) + ".apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[1000]);
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle is enough because no download happens.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(app.getApplication()).getNextStartedActivity();
        assertTrue(install.getData().getPath().endsWith("/kldd/" + apk.getName()));
        // The left package is not deleted.
        assertTrue(apk.exists());
    }

    @Test
    public void forcedUpdateHasNoCancelAndAsksForTheInstallPermission() throws Exception {
        served.put("/new.apk", new byte[1000]);
        serveVersion("2.0", "true", null);
        AppActivity app = startApp();
        AlertDialog dialog = updateDialog();
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // A forced prompt can't be dismissed without the confirm button.
        assertFalse(shadowOf(dialog).isCancelable());
        // With no shareUrl in the file, a built-in default is stored.
        assertEquals("https://www.jianshu.com/p/832d2be0278b?userId=", PrefsHelper.getInstance().getString("version_shareurl"));

        // The permission is not granted in this test, so confirm leads to a second prompt titled
        // 安装权限.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "安装权限".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app.getApplication()).getNextStartedActivity();
        // Its confirm opens the system screen where the user lets this package install others,
        // named by a package: URI.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.ciyun.kldd", settings.getDataString());
    }

    @Test
    public void olderVersionShowsNothingAndItsShareUrlBecomesThePostersQrCode() throws Exception {
        // 0.9 counts as older here, so no prompt appears.
        serveVersion("0.9", "false", "https://share.example/i?t=123456&inviteId=");
        startApp();
        // Waits until the share URL is stored, then gives a prompt another second of looper time
        // to show up.
        waitFor(() -> !PrefsHelper.getInstance().getString("version_shareurl").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        JavaAndJS.callByJsType("wx_friend_share", "{\"userId\":\"u7\"}");
        ImageView poster = ShadowDialog.getLatestDialog().findViewById(R.id.img_haibao);
        waitFor(() -> poster.getVisibility() == View.VISIBLE);
        Bitmap bitmap = ((BitmapDrawable) poster.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The poster's bitmap is decoded as a QR code from its ARGB pixels, with TRY_HARDER for a
        // slower but more thorough scan.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.TRY_HARDER, true)).getText();
        // The t value is checked only as digits, and the userId u7 ends the inviteId parameter.
        assertTrue(text, text.matches("https://share\\.example/i\\?t=\\d+&inviteId=u7"));
    }
}
