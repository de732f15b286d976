package com.example.yanmo.utils;

import android.content.Context;

import com.example.yanmo.View.DialogView;

/**
 * 自定义弹窗的管理（单例）：创建、显示、隐藏 DialogView。
 */
public class DialogManager {
    private static volatile DialogManager mInstance;

    public static DialogManager getInstance() {
        if (mInstance == null) {
            synchronized (DialogManager.class) {
                if (mInstance == null) {
                    mInstance = new DialogManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * 用布局 layout 创建一个停靠在 gravity（如 Gravity.BOTTOM）的弹窗，创建后还没有显示。
     */
    public DialogView initView(Context context, int layout, int gravity) {
        return new DialogView(context, layout, gravity);
    }

    public void show(DialogView view) {
        if (view != null && !view.isShowing()) {
            view.show();
        }
    }

    /**
     * Dismisses rather than hides, so a dialog left closed does not leak its window when the
     * activity finishes. show() can open it again afterwards.
     */
    public void hide(DialogView view) {
        if (view != null && view.isShowing()) {
            view.dismiss();
        }
    }
}
