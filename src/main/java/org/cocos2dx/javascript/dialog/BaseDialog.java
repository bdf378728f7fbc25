/*
 * Provides a base for centered dialogs. A subclass supplies a layout through setContentLayout or a
 * view through setContent. The base then sets the window to full width with wrapped height, lets
 * subclasses adjust the window, and finally calls initViews on the view. show is skipped when the
 * context is missing or its activity is finishing, and onAfterShow runs only after a successful
 * show. A nested Handler runs a per-second countdown on the shared countdownSeconds, countdownText
 * and imageView fields and reports through ResultCallback when it ends.
 */
package org.cocos2dx.javascript.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ciyun.kldd.R;

import java.util.Random;

import org.cocos2dx.javascript.util.DisplayUtil;

/**
 * 用途:dialog基类
 */

public abstract class BaseDialog extends Dialog {
    public Random random = new Random();

    protected Context context;
    protected View contentView;//内容view

    protected ResultCallback callback;//结果回调

    protected TextView countdownText;
    protected ImageView imageView;
    protected CountdownHandler handler;
    /**
     * Number of one-second ticks left; CountdownHandler decrements it on each message, so 3 means
     * the third message ends the countdown.
     */
    protected int countdownSeconds = 3;//3秒后激活点击事件
    protected int screenWidth = 0;//屏幕宽度
    protected int extraFlag = 0;

    public BaseDialog(Context context) {
        this(context, R.style.Theme_AboutDialog);
    }

    public BaseDialog(Context context, int themeResID) {
        super(context, themeResID);
        this.context = context;
    }

    //设置 contentview layout
    public void setContentLayout(int layout) {
        // Inflates only once; later calls are ignored while a content view exists.
        if (contentView != null) return;
        contentView = View.inflate(context, layout, null);
        setContent(contentView);
    }

    //设置内容view
    public void setContent(View view) {
        setContentView(view);
        // Keeps a view set earlier through setContentLayout instead of replacing it.
        if (contentView == null) contentView = view;
        applyWindowLayout();
        // Runs last so subclasses see the window attributes and screenWidth already set when they
        // build their views.
        initViews(view);
    }

    private void applyWindowLayout() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Recorded here, before initViews runs, so subclasses can size views from the screen
            // width in pixels.
            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);
            // Called after setAttributes so overrides can replace the attributes just applied.
            adjustWindow(window);
        }
    }

    /**
     * 调整window属性, 子类 可继承重写
     */
    protected void adjustWindow(Window window) {
        // Pads the decor view by 25dp on each side so the full-width window leaves a margin at
        // both edges.
        int p = DisplayUtil.dpToPx(25f);
        window.getDecorView().setPadding(p, 0, p, 0);
    }


    protected abstract void initViews(View view);


    /**
     * 判断 context 是否可用
     */
    private boolean isContextUnusable() {
        return context == null || (context instanceof Activity && ((Activity) context).isFinishing());
    }

    @Override
    public void show() {
        // Showing a dialog on a finishing activity fails on Android, so the call is dropped
        // silently and onAfterShow is not run.
        if (isContextUnusable()) return;
        super.show();
        onAfterShow();
    }

    @Override
    public void dismiss() {
        // Pending countdown messages are cleared so the countdown stops ticking once the dialog is
        // gone. A finishing activity still dismisses its window.
        if (context == null) return;
        super.dismiss();
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    //显示后 触发事件
    protected void onAfterShow() {
    }

    public class CountdownHandler extends Handler {
        BaseDialog dialog;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Each message with what == 1 is one tick: starting from 3, the first two messages
                // show "2秒" and "1秒" and reschedule, and the third reaches 0 and unlocks the
                // dialog.
                --dialog.countdownSeconds;
                if (dialog.countdownSeconds <= 0) {
                    // At zero the dialog becomes cancelable; the text and image swap and result
                    // code 2 happen only when countdownText exists.
                    dialog.setCancelable(true);
                    if (dialog.countdownText != null) {
                        dialog.countdownText.setVisibility(View.GONE);
                        if (dialog.imageView != null) {
                            dialog.imageView.setVisibility(View.VISIBLE);
                        }
                        if (dialog.callback != null) {
                            dialog.callback.onResult(2, null);
                        }
                    }
                } else {
                    if (dialog.countdownText != null) {
                        dialog.countdownText.setText(dialog.countdownSeconds + "秒");
                        // The next tick is queued only while countdownText exists, so without it
                        // the countdown stops after one step.
                        dialog.handler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }
        }
    }

    public interface ResultCallback {
        void onResult(int result, Bundle bundle);
    }
}
