/*
 * Vertical layout with a progress spinner above one line of text, which setMsgContent replaces.
 * The TextView is the second child, at index 1.
 */
package com.garvator.magicbeansdk;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 初始化弹窗内容:进度圈和一行提示
 */
final class YDInitView extends LinearLayout {

    private final TextView msgView;

    YDInitView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        addView(new ProgressBar(context));
        msgView = new TextView(context);
        addView(msgView);
    }

    void setMsgContent(String msg) {
        msgView.setText(msg);
    }
}
