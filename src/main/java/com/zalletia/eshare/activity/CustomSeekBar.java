/*
 * A SeekBar that paints its own rounded track, rounded progress fill and thumb, using sizes and
 * colours read from the CustomSeekBar styled attributes. The constructor reads the attributes and
 * builds the paints. onDraw works out all geometry from the current width, height, padding,
 * progress and max on every pass and centres the bar vertically. The thumb is the attribute
 * drawable when one is set, otherwise a circle in the progress colour, and setTrackCornerRadius
 * changes the rounding and requests a redraw.
 */
package com.zalletia.eshare.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.zalletia.dconnect.R;

public class CustomSeekBar extends SeekBar {

    private Paint progressPaint;
    private Paint trackPaint;
    private int thumbRadius;
    private int trackHeight;
    private int progressColor;
    private int trackColor;
    private int trackCornerRadius;
    private Drawable thumbDrawable;
    private Rect thumbBounds;
    private ShapeDrawable progressShape;
    private ShapeDrawable trackShape;

    /**
     * This two-argument form is the one layout inflation uses, and it passes on with no default
     * style attribute.
     */
    public CustomSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 从属性中获取自定义属性的值
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomSeekBar, 0, 0);
        // Recycling in finally returns the TypedArray even if reading an attribute throws. The int
        // casts truncate dimensions, so 10.6 px becomes 10.
        try {
            // Fallbacks are in pixels: thumb radius 20, track height 10 and corner radius 5. The
            // colours fall back to opaque blue and grey.
            thumbRadius = (int) typedArray.getDimension(R.styleable.CustomSeekBar_thumbRadius, 20f);
            trackHeight = (int) typedArray.getDimension(R.styleable.CustomSeekBar_trackHeight, 10f);
            progressColor = typedArray.getColor(R.styleable.CustomSeekBar_progressColor, 0xFF0000FF);
            trackColor = typedArray.getColor(R.styleable.CustomSeekBar_trackColor, 0xFF888888);
            trackCornerRadius = (int) typedArray.getDimension(R.styleable.CustomSeekBar_trackCornerRadius, 5f);
            // Null when the attribute is absent, which makes onDraw fall back to the circle thumb.
            thumbDrawable = typedArray.getDrawable(R.styleable.CustomSeekBar_thumbDrawable);
        } finally {
            typedArray.recycle();
        }

        // 初始化进度条画笔
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setAntiAlias(true);

        // 初始化轨道画笔
        trackPaint = new Paint();
        trackPaint.setColor(trackColor);
        trackPaint.setStyle(Paint.Style.FILL);
        trackPaint.setAntiAlias(true);

        // 初始化滑块矩形
        thumbBounds = new Rect();

        // 创建进度条和轨道的圆角 Drawable
        float[] cornerRadii = new float[8];
        // RoundRectShape takes eight radii, an x and a y value for each corner, so every corner
        // gets the same radius.
        for (int i = 0; i < cornerRadii.length; i++) {
            cornerRadii[i] = trackCornerRadius;
        }
        progressShape = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        progressShape.getPaint().setColor(progressColor);
        trackShape = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        trackShape.getPaint().setColor(trackColor);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // 计算居中坐标
        int centerY = getHeight() / 2;

        // 计算轨道的起始和结束位置
        int trackLeft = getPaddingLeft();
        // The track spans the content area between the left and right padding.
        int trackRight = getWidth() - getPaddingRight();

        // 计算进度条的起始和结束位置
        int progressLeft = trackLeft;
        // The fill end scales the track width by progress over max. With padding 10 on a 210 px
        // wide view the track runs from 10 to 200, and progress 50 of 100 puts the end at 105.
        int progressRight = (int) (trackLeft + (trackRight - trackLeft) * ((float) getProgress() / getMax()));
        // Keeps the fill from ending left of the track start.
        if (progressRight < trackLeft) {
            progressRight = trackLeft;
        }

        // 绘制轨道
        RectF trackRect = new RectF(trackLeft, centerY - trackHeight / 2, trackRight, centerY + trackHeight / 2);
        // trackHeight / 2 is integer division, so an odd height loses a pixel: height 11 with
        // centre 25 gives a bar from 20 to 30.
        canvas.drawRoundRect(trackRect, trackCornerRadius, trackCornerRadius, trackPaint); // 绘制圆角轨道

        // 绘制进度条
        RectF progressRect = new RectF(progressLeft, centerY - trackHeight / 2, progressRight, centerY + trackHeight / 2);
        canvas.drawRoundRect(progressRect, trackCornerRadius, trackCornerRadius, progressPaint); // 绘制圆角进度条


        // 绘制滑块图像
        int thumbWidth = 0;
        int thumbHeight = 0;
        if (thumbDrawable != null) {
            thumbWidth = thumbDrawable.getIntrinsicWidth();
            thumbHeight = thumbDrawable.getIntrinsicHeight();
            if (thumbWidth <= 0 || thumbHeight <= 0) {
                thumbWidth = thumbRadius * 2;
                thumbHeight = thumbRadius * 2;
            }
        } else {
            thumbWidth = thumbRadius * 2;
            thumbHeight = thumbRadius * 2;
        }

        // 确保滑块不会超出轨道的左边界和右边界
        if (progressRight - thumbWidth / 2 < trackLeft) {
            progressRight = trackLeft + thumbWidth / 2;
        } else if (progressRight + thumbWidth / 2 > trackRight) {
            progressRight = trackRight - thumbWidth / 2;
        }

        if (thumbDrawable != null) {
            thumbBounds.set(progressRight - thumbWidth / 2,
                    centerY - thumbHeight / 2,
                    progressRight + thumbWidth / 2,
                    centerY + thumbHeight / 2);
            thumbDrawable.setBounds(thumbBounds);
            thumbDrawable.draw(canvas);
        } else {
            // The fallback thumb is a filled circle of thumbRadius in the progress colour, centred
            // on the clamped position.
            canvas.drawCircle(progressRight, centerY, thumbRadius, progressPaint); // 绘制默认滑块（圆形）
        }
        // Called last, so SeekBar's own progress drawable and thumb, if any are set, are painted
        // over the custom shapes.
        super.onDraw(canvas);
    }

    /**
     * onDraw reads trackCornerRadius directly, so the new value shows after the invalidate. The
     * rebuilt shapes keep the current colours.
     */
    public void setTrackCornerRadius(int radius) {
        this.trackCornerRadius = radius;
        // 重新创建进度条和轨道的圆角 Drawable
        float[] cornerRadii = new float[8];
        for (int i = 0; i < cornerRadii.length; i++) {
            cornerRadii[i] = this.trackCornerRadius;
        }
        progressShape = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        progressShape.getPaint().setColor(progressColor);
        trackShape = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        trackShape.getPaint().setColor(trackColor);

        invalidate(); // 重新绘制 SeekBar
    }

}
