/*
 * Draws a filled five-point radar shape with white lines from the center to each vertex. Each
 * vertex lies on one of five fixed spokes, at a fraction from 0 to 1 of the radius. onSizeChanged
 * computes the center and the full-length spoke ends, setValues clamps and stores the fractions,
 * and onDraw places each vertex between the center and its spoke end using a shared
 * PointEvaluator. setValuesWithAnim grows the shape from the center to the targets over 1500 ms by
 * calling setValues on each frame. The running animator is cancelled when a new one starts or when
 * the view is detached.
 */
package com.android.travelorange.view.chart;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

/**
 *
 *    5 边雷达覆盖层
 *
 */
public class RadarChart01View extends View {

    private final int contentColor = Color.parseColor("#54c0fb");
    private final Paint paint = new Paint();
    private final Path path = new Path();
    private final PointEvaluator pointEvaluator = new PointEvaluator();

    private final Point centerPoint = new Point();
    /**
     * Full-length spoke ends, clockwise from the top, filled in onSizeChanged.
     */
    private final Point[] points = {new Point(), new Point(), new Point(), new Point(), new Point()};
    /**
     * Current fractions that onDraw uses, each in [0,1].
     */
    private final float[] values = new float[5];
    /**
     * Animation targets, which each frame scales by progress into values.
     */
    private final float[] animValues = new float[5];

    private ValueAnimator animator;

    public RadarChart01View(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Line width of 1 dp rounded to whole pixels. For example, density 1.5 gives (int) 2.0 =
        // 2.
        int dp1 = (int) (1 * dm.density + 0.5f);
        paint.setStrokeWidth(dp1);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setValues(float value0, float value1, float value2, float value3, float value4) {
        // Clamps each value into [0,1], so -0.2 becomes 0 and 1.3 becomes 1, and a vertex never
        // passes the center or goes beyond the full radius.
        if (value0 < 0) {
            value0 = 0;
        } else if (value0 > 1) {
            value0 = 1;
        }
        if (value1 < 0) {
            value1 = 0;
        } else if (value1 > 1) {
            value1 = 1;
        }
        if (value2 < 0) {
            value2 = 0;
        } else if (value2 > 1) {
            value2 = 1;
        }
        if (value3 < 0) {
            value3 = 0;
        } else if (value3 > 1) {
            value3 = 1;
        }
        if (value4 < 0) {
            value4 = 0;
        } else if (value4 > 1) {
            value4 = 1;
        }

        values[0] = value0;
        values[1] = value1;
        values[2] = value2;
        values[3] = value3;
        values[4] = value4;
        // postInvalidate schedules a redraw and may be called from a thread other than the UI
        // thread.
        postInvalidate();
    }

    public void setValuesWithAnim(float value0, float value1, float value2, float value3, float value4) {
        if (value0 < 0) {
            value0 = 0;
        } else if (value0 > 1) {
            value0 = 1;
        }
        if (value1 < 0) {
            value1 = 0;
        } else if (value1 > 1) {
            value1 = 1;
        }
        if (value2 < 0) {
            value2 = 0;
        } else if (value2 > 1) {
            value2 = 1;
        }
        if (value3 < 0) {
            value3 = 0;
        } else if (value3 > 1) {
            value3 = 1;
        }
        if (value4 < 0) {
            value4 = 0;
        } else if (value4 > 1) {
            value4 = 1;
        }

        animValues[0] = value0;
        animValues[1] = value1;
        animValues[2] = value2;
        animValues[3] = value3;
        animValues[4] = value4;

        // Cancels any running animation so that only one animator writes to values.
        relaseAnimator();
        animator = ValueAnimator.ofFloat(0, 1);
        // A DecelerateInterpolator with factor 2 makes the shape grow quickly at first and slowly
        // near the targets.
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = animation.getAnimatedFraction();
                // Progress runs from 0 to 1, so a target of 0.8 is drawn as 0.4 at progress 0.5.
                // Clamping inside setValues cannot change these products, which are already in
                // range.
                setValues(animValues[0] * progress, animValues[1] * progress, animValues[2] * progress, animValues[3] * progress, animValues[4] * progress);
            }
        });
        animator.setDuration(1500);
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int centerX = w / 2;
        int centerY = h / 2;
        // The radius is 84% of half the width, and the height is not used. For example, w = 200
        // gives center x 100 and radius 84.
        int radius = (int) (centerX * 0.84f);
        centerPoint.x = centerX;
        centerPoint.y = centerY;
        points[0].x = centerX;
        points[0].y = centerY - radius;
        // angles of about 18 and 54 degrees in radians
        points[1].x = (int) (centerX + Math.cos(0.3141592700403172) * radius);
        // With w = h = 200 and radius 84, points[1] is about (179, 74): the cos and sin terms are
        // about 79.9 and 26.0 before truncation.
        points[1].y = (int) (centerY - Math.sin(0.3141592700403172) * radius);
        // The lower vertices use the 54-degree angle below the center. points[3] and points[4]
        // mirror points[2] and points[1] across the vertical axis.
        points[2].x = (int) (centerX + Math.cos(0.9424778335276408) * radius);
        points[2].y = (int) (centerY + Math.sin(0.9424778335276408) * radius);
        points[3].x = (int) (centerX - Math.cos(0.9424778335276408) * radius);
        points[3].y = (int) (centerY + Math.sin(0.9424778335276408) * radius);
        points[4].x = (int) (centerX - Math.cos(0.3141592700403172) * radius);
        points[4].y = (int) (centerY - Math.sin(0.3141592700403172) * radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        path.reset();
        // evaluate returns one shared Point that each call overwrites, so its coordinates are
        // copied into locals before the next call.
        Point pointEval = pointEvaluator.evaluate(values[0], centerPoint, points[0]);
        int pointX0 = pointEval.x;
        int pointY0 = pointEval.y;
        pointEval = pointEvaluator.evaluate(values[1], centerPoint, points[1]);
        int pointX1 = pointEval.x;
        int pointY1 = pointEval.y;
        pointEval = pointEvaluator.evaluate(values[2], centerPoint, points[2]);
        int pointX2 = pointEval.x;
        int pointY2 = pointEval.y;
        pointEval = pointEvaluator.evaluate(values[3], centerPoint, points[3]);
        int pointX3 = pointEval.x;
        int pointY3 = pointEval.y;
        pointEval = pointEvaluator.evaluate(values[4], centerPoint, points[4]);
        int pointX4 = pointEval.x;
        int pointY4 = pointEval.y;

        // The vertices are joined in spoke order and closed back to the top one before filling.
        path.moveTo(pointX0, pointY0);
        path.lineTo(pointX1, pointY1);
        path.lineTo(pointX2, pointY2);
        path.lineTo(pointX3, pointY3);
        path.lineTo(pointX4, pointY4);
        path.close();

        paint.setColor(contentColor);
        canvas.drawPath(path, paint);

        // Spokes are drawn after the fill so they show on top, using the same paint with its 1 dp
        // line width.
        paint.setColor(Color.WHITE);
        canvas.drawLine(centerPoint.x, centerPoint.y, pointX0, pointY0, paint);
        canvas.drawLine(centerPoint.x, centerPoint.y, pointX1, pointY1, paint);
        canvas.drawLine(centerPoint.x, centerPoint.y, pointX2, pointY2, paint);
        canvas.drawLine(centerPoint.x, centerPoint.y, pointX3, pointY3, paint);
        canvas.drawLine(centerPoint.x, centerPoint.y, pointX4, pointY4, paint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops update callbacks from reaching a view that is no longer
        // shown.
        relaseAnimator();
    }

    private void relaseAnimator() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public static class PointEvaluator implements TypeEvaluator<Point> {
        /**
         * Static, so every evaluator and every view shares this one result object; callers must
         * read it before the next evaluate.
         */
        static final Point result = new Point();

        @Override
        public Point evaluate(float fraction, Point startValue, Point endValue) {
            // Linear interpolation truncated toward zero. For example, start x 100, end x 179 and
            // fraction 0.5 give (int) 139.5 = 139.
            int outX = (int) (startValue.x + ((endValue.x - startValue.x) * fraction));
            int outY = (int) (startValue.y + ((endValue.y - startValue.y) * fraction));
            result.x = outX;
            result.y = outY;
            return result;
        }
    }
}
