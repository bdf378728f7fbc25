/*
 * Drives update_msg end to end: the helper sends the JS call, plays the started ActUpdate, clicks
 * a button and feeds its result code back into AppActivity, after which a test runs
 * DownloadService itself from the started intent. The checks cover the install intent, the saved
 * file, the progress dialog's text, a resumed temp file, cancel, bad JSON and a failed download.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.ciyun.kldd.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.cocos2dx.javascript.KingEra.JavaAndJS;
import org.cocos2dx.javascript.service.DownloadService;
import org.cocos2dx.javascript.util.HashUtil;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * update_msg: ActUpdate asks, AppActivity starts DownloadService and shows its progress. The test
 * hosts ActUpdate's answer and the service as Android would.
 */
public class AppActivityTest extends AppTestBase {

    private Intent answerUpdateMsg(AppActivity app, String url, int button) {
        JavaAndJS.callByJsType("update_msg", "{\"content\":\"新版本来了\",\"url\":\"" + url + "\"}");
        // This is the activity AppActivity asked for, and ActUpdate is built from that exact
        // intent so its extras reach it.
        Intent asked = shadowOf(app).getNextStartedActivity();
        ActUpdate actUpdate = Robolectric.buildActivity(ActUpdate.class, asked).setup().get();
        // View id 1 is the message text; ids 2 and 3 are the confirm and cancel buttons used
        // below.
        assertEquals("新版本来了", ((TextView) actUpdate.findViewById(1)).getText().toString());
        actUpdate.findViewById(button).performClick();
        // receiveResult calls onActivityResult with ActUpdate's result code, so confirm starts the
        // service and cancel leaves the returned intent null.
        shadowOf(app).receiveResult(asked, shadowOf(actUpdate).getResultCode(), null);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void updateMsgConfirmDownloadsWithProgressThenInstalls() throws Exception {
        served.put("/new.apk", new byte[300_000]);
        AppActivity app = startApp();
        Intent download = answerUpdateMsg(app, url("/new.apk"), 2);
        String apkName = "kldd_" + HashUtil.hash(url("/new.apk"));
        assertEquals(apkName, download.getStringExtra("ApkName"));
        // Services do not run on their own here, so the test creates and starts one from the
        // intent.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);

        waitFor(() -> shadowOf(app.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.ciyun.kldd.fileProvider", install.getData().getAuthority());
        assertEquals(300_000, new File(Environment.getExternalStorageDirectory(), "xszhuan/" + apkName + ".apk").length());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("正在下载", ((TextView) progress.findViewById(R.id.titleTv)).getText().toString());
        // 300,000 bytes / 1024 = 292.97 K, shown rounded to one decimal as 293.0K on both sides
        // once done.
        assertEquals("293.0K/293.0K", ((TextView) progress.findViewById(R.id.progressTv)).getText().toString());
        waitFor(() -> !progress.isShowing());
    }

    /** A temp file left by an earlier run, whole or cut off, ends as the served APK. */
    @Test
    public void updateMsgDownloadFinishesALeftTempFile() throws Exception {
        byte[] apk = new byte[300_000];
        for (int i = 0; i < apk.length; i++) {
            // The bytes are non-zero and depend on their position, so a part written at the wrong
            // offset would not compare equal.
            apk[i] = (byte) i;
        }
        served.put("/new.apk", apk);
        AppActivity app = startApp();
        Intent download = answerUpdateMsg(app, url("/new.apk"), 2);
        File dir = new File(Environment.getExternalStorageDirectory(), "xszhuan");
        File apkFile = new File(dir, download.getStringExtra("ApkName") + ".apk");
        dir.mkdirs();
        for (int kept : new int[] {apk.length, 100_000}) {
            // The .tmp name is the APK file name plus .tmp; the first round leaves the whole body,
            // the second only its first 100,000 bytes.
            Files.write(new File(dir, apkFile.getName() + ".tmp").toPath(), Arrays.copyOf(apk, kept));
            Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
            waitFor(() -> shadowOf(app.getApplication()).peekNextStartedActivity() != null);
            // Consumed so that the next round waits for a new install start.
            shadowOf(app.getApplication()).getNextStartedActivity();
            assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
            // Deleted so that the second round must write the file again.
            apkFile.delete();
        }
    }

    @Test
    public void updateMsgCancelDownloadsNothing() {
        AppActivity app = startApp();
        // Button 3 gives a result code other than 1, so no service starts.
        assertNull(answerUpdateMsg(app, url("/new.apk"), 3));
    }

    @Test
    public void updateMsgThatIsNotJsonAsksNothing() {
        AppActivity app = startApp();
        JavaAndJS.callByJsType("update_msg", "not json");
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedDownloadToastsAndClosesTheProgress() throws Exception {
        AppActivity app = startApp();
        // /missing.apk is not served, so the server answers 404.
        Intent download = answerUpdateMsg(app, url("/missing.apk"), 2);
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("下载" + download.getStringExtra("ApkName") + "失败：fail!", ShadowToast.getTextOfLatestToast());
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(app.getApplication()).getNextStartedActivity());
    }
}
