/*
 * Builds an untitled dialog whose window spans the screen width at the given gravity, with its
 * height sized to the content.
 */
package com.example.yanmo.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

/**
 * 自定义弹窗：内容是给定的布局，整宽停靠在给定的位置（如底部的支付密码键盘）。
 * 布局在构造时就已放入，所以创建后即可用 findViewById 取到其中的控件。
 */
public class DialogView extends Dialog {

    public DialogView(Context context, int layout, int gravity) {
        super(context);
        // Must come before setContentView; Android rejects window feature requests once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        Window window = getWindow();
        // Replaces the default framed background with plain white.
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = gravity;
        window.setAttributes(layoutParams);
    }
}
