/*
 * Lays a semi-transparent text watermark, tiled across a rotated grid, over an ImageView or inside
 * a FrameLayout. For an ImageView it puts a new FrameLayout into the image's slot in its parent,
 * moves the image into it and adds the overlay on top. For a FrameLayout it adds the overlay
 * directly. Each add first removes any earlier overlay, found again by its tag, and
 * WatermarkOverlayView redraws the tiles on each onDraw from the values passed to configure.
 */
package com.example.yanmo.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.example.yanmo.R;

public class WatermarkUtils {
    /**
     * Used as a tag value, not a view id; findViewWithTag compares tags with equals, so the boxed
     * int matches on each lookup.
     */
    private static final int WATERMARK_VIEW_TAG = R.raw.jiaocheng2;

    /**
     * Draws repeated text watermarks over an image.
     */
    public static void addWatermark(ImageView imageView, String text) {
        addWatermark(imageView, text, 0.3f, 16f);
    }

    public static void addWatermark(ImageView imageView, String text, float alpha, float textSizeSp) {
        // 文字灰色，密铺整个图片
        int alphaInt = (int) (255 * alpha);
        int textColor = Color.argb(alphaInt, 128, 128, 128);
        // The rotation is -30 degrees, and the gaps (80 across, 100 down) are in dp.
        addWatermark(imageView, text, textSizeSp, textColor, -30, 80, 100);
    }

    public static void addWatermark(ImageView imageView, String text,
            float textSizeSp, int textColor, float angle, float marginH, float marginV) {
        if (imageView == null || text == null || text.isEmpty()) {
            return;
        }
        // removeWatermark finds an old overlay only when the image's parent is a FrameLayout, such
        // as the container from an earlier call.
        removeWatermark(imageView);

        Context context = imageView.getContext();
        ViewGroup parent = (ViewGroup) imageView.getParent();
        if (parent == null) {
            return;
        }

        // The index is read before removal so the container goes back into the same position.
        int imageViewIndex = parent.indexOfChild(imageView);

        android.widget.FrameLayout container = new android.widget.FrameLayout(context);
        // The container takes the image's layout params so the parent lays it out as it did the
        // image, while the image is set to fill the container.
        container.setLayoutParams(imageView.getLayoutParams());

        // A view can have only one parent, so the image must leave the old one before
        // container.addView, which would throw otherwise.
        parent.removeView(imageView);
        android.widget.FrameLayout.LayoutParams imgLp = new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        imageView.setLayoutParams(imgLp);

        WatermarkOverlayView watermarkView = new WatermarkOverlayView(context);
        watermarkView.configure(text, textSizeSp, textColor, angle, marginH, marginV);
        android.widget.FrameLayout.LayoutParams wmLp = new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        watermarkView.setLayoutParams(wmLp);
        watermarkView.setTag(WATERMARK_VIEW_TAG);

        // Children draw in the order they were added, so the overlay added second is drawn over
        // the image.
        container.addView(imageView);
        container.addView(watermarkView);

        parent.addView(container, imageViewIndex);
    }

    public static void addWatermarkToFrameLayout(android.widget.FrameLayout container, String text) {
        addWatermarkToFrameLayout(container, text, 0.3f, 16f);
    }

    public static void addWatermarkToFrameLayout(android.widget.FrameLayout container, String text,
            float alpha, float textSizeSp) {
        if (container == null || text == null || text.isEmpty()) {
            return;
        }
        // Removing first keeps repeated calls from stacking overlays. The new overlay is added
        // last, so it draws above the container's other children.
        removeWatermarkFromFrameLayout(container);

        Context context = container.getContext();
        int alphaInt = (int) (255 * alpha);
        int textColor = Color.argb(alphaInt, 128, 128, 128);

        WatermarkOverlayView watermarkView = new WatermarkOverlayView(context);
        // marginH增大，文字之间更稀疏；marginV增大，行距更大
        watermarkView.configure(text, textSizeSp, textColor, -30, 80, 100);
        android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        watermarkView.setLayoutParams(lp);
        watermarkView.setTag(WATERMARK_VIEW_TAG);

        container.addView(watermarkView);
    }

    public static void removeWatermark(ImageView imageView) {
        if (imageView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) imageView.getParent();
        // findViewWithTag searches the parent and its descendants and returns the first match.
        if (parent instanceof android.widget.FrameLayout) {
            View watermarkView = parent.findViewWithTag(WATERMARK_VIEW_TAG);
            if (watermarkView != null) {
                parent.removeView(watermarkView);
            }
        }
    }

    public static void removeWatermarkFromFrameLayout(android.widget.FrameLayout container) {
        if (container == null) {
            return;
        }
        View watermarkView = container.findViewWithTag(WATERMARK_VIEW_TAG);
        if (watermarkView != null) {
            container.removeView(watermarkView);
        }
    }

    public static class WatermarkOverlayView extends View {
        private String text = "";
        private float textSizeSp = 16f;
        private int textColor = Color.argb(76, 128, 128, 128);
        private float angle = -30;
        private float marginH = 80;
        private float marginV = 100;
        private Paint paint;

        public WatermarkOverlayView(Context context) {
            super(context);
            init();
        }

        public WatermarkOverlayView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public WatermarkOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        private void init() {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            setBackgroundColor(Color.TRANSPARENT);
        }

        public void configure(String text, float textSizeSp, int textColor, float angle,
                float marginH, float marginV) {
            this.text = text;
            this.textSizeSp = textSizeSp;
            this.textColor = textColor;
            this.angle = angle;
            this.marginH = marginH;
            this.marginV = marginV;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (text == null || text.isEmpty()) {
                return;
            }

            float density = getResources().getDisplayMetrics().density;
            // Text size and gaps are multiplied by density: 16 at density 2 becomes 32 px.
            float textSizePx = textSizeSp * density;
            // marginH/V 提前换算为像素，所有布局逻辑统一用 px
            float hPx = marginH * density;
            float vPx = marginV * density;

            paint.setTextSize(textSizePx);
            paint.setColor(textColor);
            paint.setStyle(Paint.Style.FILL);

            Rect textBounds = new Rect();
            paint.getTextBounds(text, 0, text.length(), textBounds);
            float textWidth = paint.measureText(text);
            // The width comes from measureText and sets the horizontal spacing. The height comes
            // from the glyph bounds and pushes each row's baseline down.
            float textHeight = textBounds.height();

            // 旋转布局：在覆盖层本身坐标系下生成一个足够大的网格，
            // 覆盖绕中心旋转后四个角落的可视区域，避免留白
            int w = getWidth();
            int h = getHeight();
            // The diagonal bounds the view however it is rotated about its center: a 300 by 400
            // view gives 500.
            float diag = (float) Math.sqrt((double) w * w + (double) h * h);

            float xStep = textWidth + hPx;
            // Two extra columns and rows cover the truncated remainder and the odd-row shift. With
            // xStep 260 and vPx 200 at diag 500, cols is 1+2 = 3 and rows is 2+2 = 4, a grid about
            // 780 by 800.
            int cols = (int) (diag / xStep) + 2;
            int rows = (int) (diag / vPx) + 2;

            canvas.save();
            canvas.translate(w / 2f, h / 2f);
            canvas.rotate(angle);
            // rotate 之后原点位于 canvas 中心，此时把起始点上移左移到覆盖层 canvas
            // 的左上外侧，保证四角都能被完整填充
            canvas.translate(-diag / 2f, -diag / 2f);

            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    // Odd rows shift by half a step, staggering the words like bricks.
                    float x = j * xStep + (i % 2 == 1 ? xStep / 2 : 0);
                    float y = i * vPx + textHeight;
                    canvas.drawText(text, x, y, paint);
                }
            }
            canvas.restore();
        }
    }

}
