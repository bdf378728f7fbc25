/*
 * Builds an update-prompt dialog view in code: a vertical layout holding a title, a divider, a
 * scrollable message text and a row of two buttons. The message text and the two buttons get ids
 * 1, 2 and 3, which is how a caller finds them to fill in the message and attach click handlers.
 * Sizes go through DisplayUtil.dpToPx, so they follow the system display density.
 */
package org.cocos2dx.javascript.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ciyun.kldd.R;

/**
 * 升级对话框，代码生成
 */
public class UpdateDialogViews {

    public static View buildUpdateDialog(Context context) {

        // At density 3.0 padding is 30 px and button padding 36 px.
        int padding = DisplayUtil.dpToPx(10f);
        int buttonPadding = DisplayUtil.dpToPx(12f);
        LinearLayout bodyLayout = new LinearLayout(context);
        ViewGroup.LayoutParams bodyParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLayout.setLayoutParams(bodyParams);
        bodyLayout.setBackgroundResource(R.drawable.umeng_update_dialog_bg);
        bodyLayout.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(40f));
        title.setLayoutParams(titleParams);
        title.setTextColor(0xff63c2ff);
        title.setGravity(Gravity.CENTER);
        title.setText(context.getString(R.string.UMUpdateTitle));
        bodyLayout.addView(title);

        View divider = new View(context);
        // A 2 dp line, inset by the padding on both sides, separates the title from the message.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(2f));
        dividerParams.leftMargin = padding;
        dividerParams.rightMargin = padding;
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(0xff2aacff);
        bodyLayout.addView(divider);

        ScrollView scrollView = new ScrollView(context);
        // Height 0 with weight 1 lets the scroll area take the height left after the title,
        // divider and button row, so a long message scrolls within it instead of pushing the
        // buttons away.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollParams.setMargins(padding, padding, padding, padding);
        scrollView.setLayoutParams(scrollParams);
        bodyLayout.addView(scrollView);

        TextView content = new TextView(context);
        content.setId(1);
        content.setTextColor(0xffaaabaf);
        scrollView.addView(content);

        LinearLayout bottomLayout = new LinearLayout(context);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bottomLayout.setLayoutParams(bottomParams);
        bodyLayout.addView(bottomLayout);

        TextView buttonYes = new TextView(context);
        buttonYes.setGravity(Gravity.CENTER);
        buttonYes.setId(2);
        // Width 0 with weight 1 on both buttons splits the row into equal halves, each with the
        // same margins.
        LinearLayout.LayoutParams yesParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        yesParams.setMargins(padding, padding, padding, padding);
        buttonYes.setLayoutParams(yesParams);
        buttonYes.setBackgroundResource(R.drawable.umeng_update_button_ok_selector);
        buttonYes.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        buttonYes.setText(context.getString(R.string.UMUpdateNow));
        buttonYes.setTextColor(Color.WHITE);

        TextView buttonNo = new TextView(context);
        buttonNo.setGravity(Gravity.CENTER);
        buttonNo.setId(3);
        LinearLayout.LayoutParams noParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        noParams.setMargins(padding, padding, padding, padding);
        buttonNo.setLayoutParams(noParams);
        buttonNo.setBackgroundResource(R.drawable.umeng_update_button_cancel_selector);
        buttonNo.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        buttonNo.setText(context.getString(R.string.UMNotNow));
        buttonNo.setTextColor(0xffaaabaf);

        // Add order places the confirm button on the left and the cancel button on the right.
        bottomLayout.addView(buttonYes);
        bottomLayout.addView(buttonNo);
        return bodyLayout;
    }

}
