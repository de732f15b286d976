// Stand-in for com.umeng.socialize.media.UMImage of the Umeng share SDK (share-core), which no
// Maven repository here serves: a share thumbnail, from a bitmap or a drawable resource.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    private final Context context;
    private final Bitmap bitmap;
    private final int resId;

    public UMImage(Context context, Bitmap bitmap) {
        this.context = context;
        this.bitmap = bitmap;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.context = context;
        this.bitmap = null;
        this.resId = resId;
    }

    @Override
    public String toString() {
        if (bitmap != null) {
            return "UMImage{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        }
        return "UMImage{res " + context.getResources().getResourceEntryName(resId) + "}";
    }
}
