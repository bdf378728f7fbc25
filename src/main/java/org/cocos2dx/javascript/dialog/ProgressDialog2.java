/*
 * Shows download-style progress in a dialog built from a fixed layout, with a bar in percent and a
 * text of bytes done over total in K or M. setMax must be called before setProgress, because
 * setProgress divides by the stored max.
 */
package org.cocos2dx.javascript.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ciyun.kldd.R;

import java.text.DecimalFormat;

public class ProgressDialog2 extends BaseDialog {
    private ProgressBar progressBar;
    private TextView titleText;
    private TextView progressText;
    private Button cancelButton;
    private DecimalFormat format = new DecimalFormat("0.0");
    private int max;
    private int progress;

    public ProgressDialog2(Context context) {
        super(context);
        setContentLayout(R.layout.layout_progress);
    }

    @Override
    protected void initViews(View view) {
        progressBar = findViewById(R.id.downloadProgress);
        titleText = findViewById(R.id.titleTv);
        progressText = findViewById(R.id.progressTv);
        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelButton.setEnabled(false);
            }
        });
    }

    /**
     * Returns this so calls can be chained; the views exist because the constructor inflates the
     * layout first.
     */
    public ProgressDialog2 setTitle(String title) {
        titleText.setText(title);
        return this;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // Converts bytes to a percent: progress 512000 of max 1024000 gives 0.5 * 100 = 50.
        progressBar.setProgress((int) ((progress * 1.0 / max) * 100));
        progressText.setText(formatProgressText(progress, max));
    }

    public void setMax(int max) {
        this.max = max;
    }

    private String formatProgressText(int progress, int max) {
        StringBuilder sb = new StringBuilder();
        String progressDesc;
        String maxDesc;
        // Values under 1 MiB (1048576) are shown in K and larger ones in M, each with one decimal:
        // 524288 gives "512.0K" and 3145728 gives "3.0M".
        if (progress < 1024 * 1024) {
            progressDesc = format.format(progress * 1.0 / 1024) + "K";
        } else {
            progressDesc = format.format(progress * 1.0 / 1024 / 1024) + "M";
        }
        if (max < 1024 * 1024) {
            maxDesc = format.format(max * 1.0 / 1024) + "K";
        } else {
            maxDesc = format.format(max * 1.0 / 1024 / 1024) + "M";
        }
        sb.append(progressDesc);
        sb.append("/");
        sb.append(maxDesc);
        return sb.toString();
    }


}
