/*
 * Checks whether the app may install packages from unknown sources and, if not, offers a dialog
 * that opens this app's page in the system setting that grants it. A single eager instance is
 * shared through getInstance. showPermissionDialog does not check the permission itself, so
 * callers decide when to show it.
 */
package org.cocos2dx.javascript.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.ciyun.kldd.R;

public class InstallPermissionHelper {
    private static final InstallPermissionHelper INSTANCE = new InstallPermissionHelper();

    public static InstallPermissionHelper getInstance() {
        return INSTANCE;
    }

    private InstallPermissionHelper() {
    }

    /**
     * Android 8.0以上需要判断是够允许安装位置来源当前app
     */
    public boolean canInstallUnknownApps(Context context) {
        boolean canInstall = true;
        // Before Android 8.0 (API 26) there is no per-app permission to query, so the answer stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canInstall = context.getPackageManager().canRequestPackageInstalls();
        }
        return canInstall;
    }

    /**
     * 弹窗提示开启 “允许安装未知来源”
     */
    public void showPermissionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.Theme_AboutDialog);
        builder.setTitle("安装权限");
        builder.setMessage("需要打开“允许安装未知来源”，请去设置中开启此权限");
        builder.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The settings action used by openInstallSettings exists only from API 26, so on
                // older versions the button just closes the dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    openInstallSettings(context);
                }
            }
        });
        // A null listener makes the negative button only dismiss the dialog.
        builder.setNegativeButton("取消", null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    /**
     * 开启 “允许安装未知来源” 设置界面
     */
    private void openInstallSettings(Context context) {
        try {
            // The package: URI scopes the settings screen to this app's own entry.
            Uri packageURI = Uri.parse("package:" + context.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }
}
