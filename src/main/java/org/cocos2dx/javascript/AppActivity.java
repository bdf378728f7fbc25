/*
 * Launch screen that sets up preferences, sharing and the JS bridge, lays the banner layout over
 * the game view and passes its containers to the bridge, then starts the update check. A receiver
 * registered in onCreate and dropped in onDestroy turns download broadcasts into one progress
 * dialog kept in a field. When the update prompt returns with result 1, the stored update URL is
 * handed to DownloadService under a file name derived from that URL.
 */
package org.cocos2dx.javascript;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ciyun.kldd.R;

import org.cocos2dx.javascript.KingEra.JavaAndJS;
import org.cocos2dx.javascript.dialog.ProgressDialog2;
import org.cocos2dx.javascript.service.DownloadService;
import org.cocos2dx.javascript.share.ShareManager;
import org.cocos2dx.javascript.update.UpdateManager;
import org.cocos2dx.javascript.util.HashUtil;
import org.cocos2dx.javascript.util.PrefsHelper;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher: sets up the bridge and its banner views over the game, hears DownloadService, and
 * starts the update check.
 */
public class AppActivity extends Cocos2dxActivity {
    /**
     * The dialog of the current download; it is null until the first show_dialog broadcast, so
     * progress and cancel broadcasts before that are ignored.
     */
    ProgressDialog2 progressDialog;

    /**
     * DownloadService's broadcasts drive the download's progress dialog.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("show_dialog".equals(intent.getAction())) {
                progressDialog = new ProgressDialog2(AppActivity.this).setTitle(intent.getStringExtra("title"));
                progressDialog.setMax(intent.getIntExtra("updateTotalSize", 0));
                progressDialog.show();
            } else if (progressDialog != null && "update_dialog".equals(intent.getAction())) {
                // The extra key is spelled prograss here, and the sender must use the same key.
                progressDialog.setProgress(intent.getIntExtra("prograss", 0));
            } else if (progressDialog != null && "cancel_dialog".equals(intent.getAction())) {
                progressDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsHelper.getInstance().init(this);
        ShareManager.getInstance().init(this);
        JavaAndJS.getInstance().init(this);
        // Inflated with no parent and added over the engine's view at full size, so the banner ids
        // below are found by findViewById.
        ViewGroup banners = (ViewGroup) getLayoutInflater().inflate(R.layout.activity_app, null);
        addContentView(banners, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        JavaAndJS.getInstance().setBannerContainer(findViewById(R.id.bannerContainer));
        JavaAndJS.getInstance().setRlVideo(findViewById(R.id.rl_video));
        JavaAndJS.getInstance().setBannerContainerVideo(findViewById(R.id.bannerContainerVideo));

        IntentFilter filter = new IntentFilter("show_dialog");
        filter.addAction("update_dialog");
        filter.addAction("cancel_dialog");
        // The not-exported flag exists only from API 33; it keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }

        UpdateManager.getInstance(this).startCheck();
    }

    /**
     * ActUpdate's confirm (1) downloads the update_msg url as UpdateManager names its file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so any result of 1 starts a download; other codes, such as
        // ActUpdate's cancel, start nothing.
        if (resultCode == 1) {
            String url = JavaAndJS.getInstance().getUpdateUrl();
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("DownUrl", url);
            // Example: the name is kldd_ followed by the 32 hex digits of the URL's MD5, so the
            // same URL always gives the same name.
            intent.putExtra("ApkName", "kldd_" + HashUtil.hash(url));
            startService(intent);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
}
