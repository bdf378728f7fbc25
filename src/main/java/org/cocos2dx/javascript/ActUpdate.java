/*
 * A dialog-styled activity that shows an update message passed in the "updateMsg" extra. It
 * returns result code 1 when the user confirms and 2 when the user cancels. It swallows every key
 * and touch event, so only those two buttons close it.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.cocos2dx.javascript.util.UpdateDialogViews;

public class ActUpdate extends BaseActivity {

    View confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // An empty ColorDrawable has color 0, which makes the window background transparent so
        // only the built dialog view is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable());
        View view = UpdateDialogViews.buildUpdateDialog(this);
        setContentView(view);


        // 设置 Dialog 宽度为屏幕宽度的 80%
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
        // The width is applied after setContentView, through the window's layout params. For
        // example, a 1080-pixel-wide screen gives a dialog 864 pixels wide.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        getWindow().setAttributes(params);

        // 获取传递的数据
        Intent intent = getIntent();
        String updateMsg = intent.getStringExtra("updateMsg");

        // 视图 id：1 为消息文本，2 为确认按钮，3 为取消按钮
        ((TextView) findViewById(1)).setText(updateMsg);
        // This is kept in a field so onConfirmClick can disable it.
        confirmButton = findViewById(2);
        confirmButton.setOnClickListener(v -> onConfirmClick(v));
        TextView cancelButton = findViewById(3);
        cancelButton.setOnClickListener(v -> onCancelClick(v));
    }

    private void onConfirmClick(View view) {
        // Disabling the button stops a second tap from setting the result again before finish
        // takes effect.
        confirmButton.setEnabled(false);
        // The caller tells confirm (1) from cancel (2) by this result code.
        setResult(1);
        finish();
    }
    private void onCancelClick(View v) {
        setResult(2);
        finish();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回 true 表示消耗掉事件，不分发给底层 Activity
        return true;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 返回 true 表示消耗掉事件，不分发给底层 Activity
        return true;
    }

}
