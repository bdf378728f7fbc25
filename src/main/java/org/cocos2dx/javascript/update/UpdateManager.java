/*
 * Checks a remote JSON version file, offers an update dialog, downloads the APK into the external
 * cache and launches the system installer. startCheck starts a worker thread that runs checkUpdate
 * and parseUpdateInfo. When the remote version is higher, showUpdateDialog posts a prompt through
 * UpdateHandler, and the prompt's confirm button calls startDownload. startDownload either
 * installs a cached APK or runs DownloadTask on the AsyncTask thread pool. downloadFile writes to
 * a .tmp file and reports to the handler with message codes 100, 3 and 102, then downloadApk
 * renames the file and calls installApk. The singleton's fields (apkFileName, totalSize,
 * downloadedBytes, file handles and dialogs) are shared across these threads and are set in that
 * order.
 */
package org.cocos2dx.javascript.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.ciyun.kldd.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.javascript.util.HashUtil;
import org.cocos2dx.javascript.util.PrefsHelper;
import org.json.JSONObject;

/**
 * 版本更新
 */
public class UpdateManager {

    private String cacheFolderName = "kldd";
    private Context context;
    UpdateHandler handler;
    private DownloadTask downloadTask;
    /**
     * Expected APK size in bytes, set by downloadFile from response headers or by startDownload
     * from an existing file; installApk compares the file size against it, and the progress dialog
     * divides it by 1024*1024 for its maximum.
     */
    private int totalSize;
    /**
     * Default name, replaced in parseUpdateInfo by one built from a hash of the download URL
     * before any download starts.
     */
    private String apkFileName = "kldd.apk";
    private File apkFile;
    private File tempFile;
    /**
     * Bytes already in tempFile; downloadFile uses it as the seek offset and Range start, and
     * resets it to 0 when the server gives no range support.
     */
    private long downloadedBytes;
    /**
     * Current update prompt, used by showUpdateDialog to avoid stacking a second prompt and
     * cleared by the prompt's buttons.
     */
    private Dialog updateDialog = null;
    private static UpdateManager instance;
    private File cacheDir = null;

    /**
     * Stored into preferences under version_shareurl by parseUpdateInfo, after being replaced if
     * the version JSON has a shareUrl key.
     */
    private String shareUrl= "https://www.jianshu.com/p/832d2be0278b?userId=";

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * Base address of the version JSON; checkUpdate appends a timestamp query to it, so
     * setVersionUrl must be called before startCheck to take effect.
     */
    private String versionUrl = "https://update.example/dinosaur_version_0.json";

    public void setVersionUrl(String versionUrl) {
        this.versionUrl = versionUrl;
    }

    /**
     * 在子线程中检查更新
     */
    public void startCheck() {
        // CheckUpdateRunnable.run starts its own thread, so calling run directly here returns at
        // once and the network request stays off the caller's thread.
        CheckUpdateRunnable runnable = new CheckUpdateRunnable();
        runnable.updateManager = this;
        runnable.run();
    }

    /**
     * Lazily created and not synchronized; the first caller's Context is kept for the singleton's
     * lifetime, and later arguments are ignored.
     */
    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateManager(context);
        }
        return instance;
    }

    private UpdateManager(Context context) {
        this.tempFile = null;
        this.context = context;
        // Handler's no-argument constructor binds to the current thread's Looper, so the first
        // getInstance call must happen on a thread that has one, normally the main thread, for
        // dialogs posted through it to appear.
        this.handler = new UpdateHandler();
    }

    /**
     * 检查更新，有新版本，提示下载，
     * 注意网络请求在子线程，dialog需要在主线程弹出
     */
    final void checkUpdate() {
        HttpURLConnection conn = null;
        try {
            // The current-millis query makes each request URL unique, so caches along the way do
            // not return an older version file.
            URL url = new URL(versionUrl + "?v=" + System.currentTimeMillis());
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.connect();
            // Any other status, or any I/O or parse exception, only logs and ends the check with
            // no dialog.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                is.close();
                System.out.println(sb.toString());
                parseUpdateInfo(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void parseUpdateInfo(String infoString) {
        try {
            JSONObject jsonObject = new JSONObject(infoString);
            // A missing msg object makes optJSONObject return null, so the next line throws and
            // the catch below skips the update without a prompt.
            JSONObject msgJSONObject = jsonObject.optJSONObject("msg");
            String remoteVersionName = msgJSONObject.optString("versionName");
            int remoteCode = msgJSONObject.optInt("code");
            String force = msgJSONObject.optString("force");
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            String content = msgJSONObject.optString("content");
            // 新版本的下载地址
            String url = msgJSONObject.optString("url");
            // 根据url生成文件名
            apkFileName = "kldd_" + HashUtil.hash(url) + ".apk";
            // 分享需要使用的url
            if (msgJSONObject.has("shareUrl")) {
                shareUrl = msgJSONObject.optString("shareUrl");
            }
            // Saved on every successful parse, whether or not an update follows.
            PrefsHelper.getInstance().putString("version_shareurl", shareUrl);
            // An update is offered when either the version name, read as a decimal number, or the
            // integer code is higher, e.g. remote 1.3 against local 1.2, or remote code 15 against
            // local 14; a non-numeric name throws NumberFormatException, which is caught below,
            // and no dialog appears.
            if (Double.parseDouble(remoteVersionName) > Double.parseDouble(versionName) || remoteCode > versionCode) {
                showUpdateDialog(force, content,  url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 弹出对话框，下载
     * @param force 是否强制更新
     */
    private void showUpdateDialog(final String force, final String message, final String url) {

        // Posted to the handler because this runs on the worker thread, while the dialog must be
        // built on a Looper thread.
        handler.post(new Runnable() {

            @Override
            public void run() {
                System.out.println("new Handler post");
                // Repeated checks do not stack prompts while one is visible.
                if (updateDialog != null && updateDialog.isShowing()) {
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AboutDialog);
                builder.setTitle("升级提示");
                builder.setMessage(message);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The prompt is cancelled and cleared first so a later check can show a
                        // new one; startDownload then runs on the handler's thread and hands the
                        // network part to DownloadTask.
                        updateDialog.cancel();
                        updateDialog = null;
                        // 直接在这里开始下载并安装
                        startDownload(url);
                    }
                });
                // Only the exact string true makes the prompt forced: it gets no cancel button,
                // and neither back nor outside touches close it.
                if ("true".equals(force)) {
                    updateDialog = builder.create();
                    updateDialog.setCanceledOnTouchOutside(false);
                    updateDialog.setCancelable(false);
                } else {
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateDialog.cancel();
                            updateDialog = null;
                        }
                    });
                    updateDialog = builder.create();
                    updateDialog.setCanceledOnTouchOutside(true);
                    updateDialog.setCancelable(true);
                }
                updateDialog.show();
            }
        });
    }

    /**
     * 开始下载
     * @param url 下载链接
     */
    private void startDownload(String url) {
        // Files live in cacheFolderName under the app's external cache; since apkFileName depends
        // on the URL hash, a finished APK for the same URL is found here again and reused.
        cacheDir = new File(context.getExternalCacheDir(), cacheFolderName);
        tempFile = new File(cacheDir.getPath(), apkFileName + ".tmp");
        apkFile = new File(cacheDir.getPath(), apkFileName);
        downloadedBytes = 0;
        if (apkFile.exists()) {
            // 已有安装包，直接安装
            this.totalSize = getAvailableBytes(apkFile);
            // Because totalSize was just read from this same file, the size check in installApk
            // passes unless the file changes in between.
            this.installApk();
        } else {
            if (tempFile.exists()) {
                // A leftover partial file is removed, so the new temp file is created empty below.
                tempFile.delete();
            }
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            if (!tempFile.exists()) {
                try {
                    tempFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                downloadedBytes = getAvailableBytes(tempFile);
            }

            this.downloadTask = new DownloadTask();
            // THREAD_POOL_EXECUTOR lets the download run alongside other AsyncTasks instead of
            // queuing on the serial default executor.
            this.downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }
    }

    /**
     * 获取文件已有字节数
     */
    private int getAvailableBytes(File file) {
        // Size comes from FileInputStream.available on a fresh stream; any exception, such as a
        // missing file, yields 0.
        int doneBytes = 0;
        try {
            FileInputStream s = new FileInputStream(file);
            doneBytes = s.available();
            s.close();
        } catch (Exception e) {
        }
        return doneBytes;
    }

    private void installApk() {
        // On a size mismatch, such as a truncated download, the file is deleted so the next
        // attempt downloads afresh, and nothing is installed.
        if (this.getAvailableBytes(this.apkFile) != this.totalSize) {
            this.apkFile.delete();
        } else {
            if (!InstallPermissionHelper.getInstance().canInstallUnknownApps(context)) {
                // Message 4 asks UpdateHandler to show the permission prompt on its thread; the
                // APK stays in the cache, so confirming the update again later installs it
                // directly.
                this.handler.sendEmptyMessage(4);
                return;
            }
            Uri uri = Uri.fromFile(this.apkFile);
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK is needed because the stored context may not be an Activity.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N on, a content URI is built through a FileProvider whose authority
                // must match the package name plus .fileProvider in the manifest, and read access
                // is granted to the installer.
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", this.apkFile);
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            context.startActivity(installIntent);
        }
    }

    /**
     * 下载文件，支持断点续传
     * 返回已下载的字节数，1表示无需再下载，-1表示失败
     * 发消息到主线程：消息100显示进度条，消息3更新进度，消息102关闭进度条
     */
    public int downloadFile(String baseUrl) throws Exception {
        URL url = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        RandomAccessFile rand = null;
        try {
            url = new URL(baseUrl);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "PacificHttpClient");
            // When partial bytes exist, the response headers decide whether resuming is possible;
            // reading a header connects the request.
            if (this.downloadedBytes > 0) {
                // Without Accept-Ranges: bytes the partial file is discarded and the total size
                // comes from Content-Length.
                if (!"bytes".equals(conn.getHeaderField("Accept-Ranges"))) {
                    downloadedBytes = 0;
                    tempFile.delete();
                    tempFile.createNewFile();
                    this.totalSize = Integer.parseInt(conn.getHeaderField("Content-Length"));
                } else {
                    String contentRange = conn.getHeaderField("Content-Range");
                    if (contentRange == null) {
                        downloadedBytes = 0;
                        tempFile.delete();
                        tempFile.createNewFile();
                        this.totalSize = Integer.parseInt(conn.getHeaderField("Content-Length"));
                    } else {
                        // The total size is the part after the last slash, e.g. Content-Range
                        // bytes 0-99/5242880 gives 5242880.
                        int slashIndex = contentRange.lastIndexOf("/");
                        if (slashIndex > 0) {
                            this.totalSize = Integer.parseInt(contentRange.substring(slashIndex + 1));
                        }
                        // A fresh connection is opened because request properties such as Range
                        // can only be set before connecting, and the header reads already
                        // connected this one.
                        conn.disconnect();
                        conn = (HttpURLConnection)url.openConnection();
                    }
                }
            } else {
                // A missing Content-Length makes parseInt throw, which is caught below and yields
                // -1.
                this.totalSize = Integer.parseInt(conn.getHeaderField("Content-Length"));
            }
            // set timeout and read timeout value, again for a connection opened anew above.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // A zero or negative size returns -1 before the progress dialog is shown; the finally
            // block still sends 102, which dismisses only an existing dialog.
            if (this.totalSize <= 0) {
                return -1;
            }
            this.handler.sendEmptyMessage(100);
            if (this.downloadedBytes > 0) {
                conn.setRequestProperty("Range", "bytes=" + this.downloadedBytes + "-");
            }

            // Returns 1 when the temp file already holds the whole size; downloadApk treats 1 as a
            // call to installApk without renaming.
            if (this.downloadedBytes >= totalSize) {
                // 直接安装
                return 1;
            }
            // A 404 becomes an exception so that the catch below returns -1.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail!");
            }
            // Mode rwd writes content synchronously to the device, and seeking to downloadedBytes
            // places new bytes after those already present.
            rand = new RandomAccessFile(tempFile, "rwd");
            rand.seek(this.downloadedBytes);
            int sumHasRead = (int)this.downloadedBytes;
            in = conn.getInputStream();
            byte[] buf = new byte[1024 * 64];
            int readLen;
            while ((readLen = in.read(buf)) > 0) {
                rand.write(buf, 0, readLen);
                sumHasRead +=readLen;
                Message msg = Message.obtain();
                msg.what = 3;
                // arg2 holds the percentage and arg1 whole megabytes, matching the dialog's
                // megabyte maximum; e.g. 10485760 of 20971520 bytes gives arg2 50 and arg1 10.
                msg.arg2 = (int)((double)sumHasRead * 100 / this.totalSize);
                msg.arg1 = sumHasRead / 1024 /1024;
                this.handler.sendMessage(msg);
            }
            // The count includes bytes that were already present before resuming.
            return sumHasRead;
        } catch (Exception e) {
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (in != null) {
                in.close();
            }
            if (rand != null) {
                rand.close();
            }
            // Sent on every exit, so the progress dialog closes after success and failure alike.
            this.handler.sendEmptyMessage(102);
        }
        return -1;
    }

    /**
     * 主线程消息处理
     */
    private class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler's Looper thread, so all dialog work below stays on that thread;
            // unknown codes are ignored.
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // Reads totalSize when the message is handled; downloadFile sets it before
                    // sending 100.
                    showProgressDialog(totalSize, "正在下载恐龙多多", "");
                    break;
                case 102:
                    dismissProgressDialog();
                    break;
                case 3:
                    updateProgress("", msg.arg1);
                    break;
                case 4:
                    // tip gopermission
                    InstallPermissionHelper.getInstance().showPermissionDialog(context);
                    break;
            }
        }
    }

    public ProgressDialog progressDialog;
    /**
     * 显示进度条
     */
    public void showProgressDialog(int fileSize, String title, String text) {
        // A single ProgressDialog is reused across downloads, and its title, maximum and listeners
        // are set again on each show.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setTitle(title);
        if (!TextUtils.isEmpty(text)) {
            progressDialog.setMessage(text);
        }
        progressDialog.setCanceledOnTouchOutside(false);
        // Consuming every key, back included, stops the user from closing the dialog during a
        // download.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
        // The two placeholders show the current progress and the maximum, both in megabytes.
        progressDialog.setProgressNumberFormat("%1d Mb /%2d Mb");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Integer division truncates, so a file under 1 MB gives a maximum of 0.
        progressDialog.setMax(fileSize / 1024 / 1024);
        progressDialog.show();
    }

    /**
     * 更新进度条
     */
    public void updateProgress(String text, int process) {
        // Before the first show this call does nothing.
        if (progressDialog != null) {
            if (!TextUtils.isEmpty(text)) {
                progressDialog.setMessage(text);
            }
            progressDialog.setProgress(process);
        }
    }

    /**
     * 关闭进度条
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private class DownloadTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... urls) {
            return this.downloadApk(urls);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            this.onProgress(progress);
        }

        protected Integer downloadApk(String... baseUrl) {
            int doneBytes = 0;
            try {
                doneBytes = downloadFile(baseUrl[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A result of 0 or -1 means failure and nothing is installed, and 1 calls
                // installApk directly; any other count renames the .tmp file to the final name
                // before installApk checks its size.
                if (doneBytes <= 0) {
                    return doneBytes;
                } else if (doneBytes == 1) {
                    installApk();
                } else {
                    tempFile.renameTo(apkFile);
                    installApk();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return doneBytes;
        }

        protected void onProgress(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

}
