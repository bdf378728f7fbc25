/*
 * Downloads an APK in the background into a folder on external storage, then starts installation
 * once the file size checks out. onStartCommand reads the request from Intent extras and builds
 * the temp and final file paths. It then either reuses an existing APK or starts a DownloadTask
 * thread. That thread streams the URL into the .tmp file, resuming from the file's current length
 * if it already exists, renames it to .apk and reports the outcome to the handler as a message
 * code. The handler runs on the main thread and turns each code into an install intent, a toast or
 * a show/update/cancel dialog broadcast. The fields totalSize and resumeOffset are shared between
 * the worker thread and the handler.
 */
package org.cocos2dx.javascript.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.cocos2dx.javascript.util.ShareUtil;

/**
 * 后台异步下载服务
 */
public class DownloadService extends Service {

    private int downloadState;                                                      // 传入的状态值
    private String downloadUrl;                                                     // 下载链接地址
    private String apkName;                                                         // 下载后保存的文件名
    /**
     * Reset to 0 on each start command; DownloadTask sets it to the temp file's size before
     * downloading, and downloadFile uses it for the Range header and to decide between appending
     * and overwriting.
     */
    private long resumeOffset;                                                      // 续传偏移位置
    String cue = "";
    private File downloadDir = null;                                                // 下载目录
    private File tempFile = null;                                                   // APK临时缓存文件
    private File apkFile;                                                           // APK存放路径
    private NotificationManager notificationManager = null;                         // 进度条通知
    private Notification progressNotification = null;                               // 进度条通知
    int appId;                                                                      // app的应用ID
    /**
     * When false, downloadFile sends the 100/101/102 dialog messages; when true, none of them are
     * sent.
     */
    boolean showNotification;                                                       // 是否显示进度条通知
    boolean showProgressDialog;                                                     // 是否显示下载进度条通知
    boolean deleteExisting;                                                         // 是否删除旧下载文件并重新下载

    /**
     * Expected APK length in bytes. downloadFile sets it from the response headers, and
     * onStartCommand sets it from an existing APK that is reused. Handler case 0 compares the
     * finished file against it, and the show_dialog broadcast carries it.
     */
    int totalSize = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service is driven only through start commands and their
        // extras.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing is read and no thread starts; the super return value is
        // passed through either way.
        if (intent != null) {
            downloadUrl = intent.getStringExtra("DownUrl");
            apkName = intent.getStringExtra("ApkName");
            downloadState = intent.getIntExtra("state", 120);
            cue = intent.getStringExtra("cue");
            appId = intent.getIntExtra("appId", 0);
            showNotification = intent.getBooleanExtra("isNotification", false);
            showProgressDialog = intent.getBooleanExtra("isShowProDialog", false);
            deleteExisting = intent.getBooleanExtra("isDeleteExist", false);

            // All files live in the xszhuan folder at the external storage root. For apkName
            // "game", the worker writes xszhuan/game.apk.tmp and renames it to xszhuan/game.apk.
            downloadDir = new File(Environment.getExternalStorageDirectory(), "xszhuan");
            tempFile = new File(downloadDir.getPath(), apkName + ".apk.tmp");
            apkFile = new File(downloadDir.getPath(), apkName + ".apk");

            // Cleared so an offset from an earlier request is not reused; DownloadTask recomputes
            // it from the temp file.
            resumeOffset = 0;

            // An existing final APK is either deleted and downloaded again, or installed directly
            // by default. In the default case totalSize is set to the file's own size, so the
            // check in handler case 0 compares the file with itself and goes on to install.
            if (apkFile.exists()) {
                if (deleteExisting) {                                                   // 删除后重新下载
                    apkFile.delete();
                    new Thread(new DownloadTask()).start();                             // 开启一个线程下载
                } else {
                    totalSize = getFileSize(apkFile);
                    handler.sendEmptyMessage(0);                                        // 发送消息,开始安装
                }
                // Returns early so the fallthrough below does not start a second download thread.
                return super.onStartCommand(intent, flags, startId);
            }

            new Thread(new DownloadTask()).start();                                     // 开启一个线程下载
        }
        return super.onStartCommand(intent, flags, startId);
    }


    // 获取文件的大小
    private int getFileSize(File file) {
        int size = 0;
        try {
            FileInputStream fis = new FileInputStream(file);
            size = fis.available();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    // 显示提示信息
    private void showToast(String str) {
        // Called only from the handler, so toasts are shown on the main thread.
        Toast.makeText(DownloadService.this, str, Toast.LENGTH_SHORT).show();
    }


    /**
     * Built with the no-argument constructor while the service is being constructed on the main
     * thread, so handleMessage runs there. Codes: 0 done, 1 failed with msg.obj as the reason, 2
     * cancelled, 100 show dialog, 101 progress, 102 close dialog.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {                                           // 重写handler方法
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:                                                               // 下载完成
                    // Installs only when the file on disk matches totalSize. On a mismatch the APK
                    // is deleted, so the next start downloads it again instead of reusing a bad
                    // file.
                    if (getFileSize(apkFile) == totalSize) {
                        Intent intent = ShareUtil.createInstallIntent(DownloadService.this, apkFile);
                        startActivity(intent);
                    } else {
                        apkFile.delete();
                        String msgString = "安装包‘" + apkName + "’下载出错，请重新下载";
                        showToast(msgString);
                    }
                    Intent intent = new Intent("cancel_dialog");
                    intent.putExtra("isCantouch", true);
                    DownloadService.this.sendBroadcast(intent);

                    break;
                case 1:                                                               // 下载失败
                    // DownloadTask always sets msg.obj before sending code 1, so toString is never
                    // called on null here.
                    showToast("下载" + apkName + "失败：" + msg.obj.toString());
                    apkFile.delete();
                    Intent intent1 = new Intent("cancel_dialog");
                    intent1.putExtra("isCantouch", true);
                    DownloadService.this.sendBroadcast(intent1);
                    break;
                case 2:
                    Intent intent2 = new Intent("cancel_dialog");
                    intent2.putExtra("isCantouch", true);
                    DownloadService.this.sendBroadcast(intent2);

                    showToast("下载取消");
                    break;

                case 100:
                    Intent intent3 = new Intent("show_dialog");
                    // downloadFile sets totalSize before it sends 100, so this carries the length
                    // reported by the server.
                    intent3.putExtra("updateTotalSize", totalSize);
                    intent3.putExtra("title", "正在下载");
                    DownloadService.this.sendBroadcast(intent3);
                    break;
                case 101:
                    // arg1 is the byte count written so far and arg2 the whole-number percent,
                    // both filled in by downloadFile's read loop.
                    int process = msg.arg1;
                    int progressPercent = msg.arg2;
                    Intent intent4 = new Intent("update_dialog");
                    intent4.putExtra("prograss", process);
                    intent4.putExtra("prograss_percent", progressPercent);
                    DownloadService.this.sendBroadcast(intent4);

                    break;
                case 102:
                    Intent intent5 = new Intent("cancel_dialog");
                    intent5.putExtra("isCantouch", true);
                    DownloadService.this.sendBroadcast(intent5);
                    break;
            }
        }
    };

    /**
     * Runs on its own thread for each download. The message is obtained when the task is
     * constructed, and run sends it once, with what set to the outcome code.
     */
    class DownloadTask implements Runnable {
        Message message = handler.obtainMessage();

        public void run() {
            message.what = 0;
            try {
                // A temp file left over from an earlier run means that run stopped partway, so its
                // length becomes the resume offset.
                if (!downloadDir.exists()) {
                    downloadDir.mkdirs();
                }
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                } else {
                    resumeOffset = getFileSize(tempFile);
                }
                // A positive result means complete: either the byte count in the file, or 1 when
                // the temp file already held the full length. Anything else is reported as 网络异常.
                // For example, a 200 response with an empty body returns 0.
                long downloadSize = downloadFile(downloadUrl, tempFile);
                if (downloadSize > 0) {
                    // 下载完成（1 表明临时文件已完整），重命名下载临时缓存文件
                    tempFile.renameTo(apkFile);
                    handler.sendMessage(message);
                } else if (downloadSize == -2) {
                    message.what = 2;
                    // 下载取消
                    handler.sendMessage(message);
                } else {
                    message.what = 1;
                    message.obj = "网络异常";
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                e.printStackTrace();
                message.what = 1;                                                       // 下载失败

                if (e.getMessage() != null) {
                    message.obj = e.getMessage();
                } else {
                    message.obj = "网络异常";
                }

                handler.sendMessage(message);
            }
        }
    }

    // 下载APK文件
    public long downloadFile(String downloadUrl, File saveFile) throws Exception {
        int downloadCount = 0;                                                          // 已经下载的大小
        int currentSize = 0;                                                            // 本次读取的大小
        long result = -1;                                                               // 下载结果，-1表示失败

        HttpURLConnection httpConnection = null;
        InputStream input = null;
        FileOutputStream fos = null;

        try {
            URL url = new URL(downloadUrl);
            httpConnection = (HttpURLConnection) url.openConnection();
            //此处可以设置超时时间，连接超时30s，读取超时30s
            httpConnection.setConnectTimeout(30 * 1000);
            httpConnection.setReadTimeout(30 * 1000);

            // Parses the header directly. If the header is missing or not an int, it falls back to
            // getContentLength, which gives -1 when the length is unknown, so the check below
            // returns -1.
            try {
                totalSize = Integer.parseInt(httpConnection.getHeaderField("Content-Length"));
            } catch (Exception e) {
                totalSize = httpConnection.getContentLength();
            }
            if (totalSize <= 0) {
                return -1;
            }

            if (!showNotification) {
                handler.sendEmptyMessage(100);
            }

            // 判断是否需要续传：读过文件大小的连接已连上，续传用新连接
            if (resumeOffset > 0) {
                httpConnection.disconnect();
                httpConnection = (HttpURLConnection) url.openConnection();
                httpConnection.setConnectTimeout(30 * 1000);
                httpConnection.setReadTimeout(30 * 1000);
                httpConnection.setRequestProperty("Range", "bytes=" + resumeOffset + "-");
            }

            // totalSize is positive here, so a temp file at least that long is treated as complete
            // without reading any more; returning 1 fits the caller's rule that a positive result
            // means done.
            if (resumeOffset >= totalSize) {
                return 1;
            }

            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new Exception("fail!");
            }

            // 已经下载的数据大小,服务器续传(206)时接在文件后面,否则从头写
            downloadCount = httpConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? (int) resumeOffset : 0;

            input = httpConnection.getInputStream();
            fos = new FileOutputStream(saveFile, downloadCount > 0);

            byte buffer[] = new byte[1024 * 64];

            //读取大文件
            while ((currentSize = input.read(buffer)) > 0) {
                fos.write(buffer, 0, currentSize);
                downloadCount += currentSize;
                double download = downloadCount * 100.0;
                double progressPercent = download / totalSize;

                if (!showNotification) {
                    Message message = new Message();
                    message.what = 101;
                    message.arg1 = downloadCount;
                    message.arg2 = (int) progressPercent;
                    handler.sendMessage(message);
                }
            }
            // On a resumed download this includes the bytes that were already in the file.
            result = downloadCount;
        } catch (Exception e) {
            Log.e("sss", e.getMessage());
            e.printStackTrace();
            throw e;
        } finally {
            // The finally block also runs on the early returns of -1 and 1, so the connection is
            // disconnected and, when notifications are off, 102 closes the dialog even on failure.
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
            if (input != null) {
                input.close();
            }
            if (fos != null) {
                fos.close();
            }
            if (!showNotification) {
                handler.sendEmptyMessage(102);
            }
        }
        return result;
    }

}
