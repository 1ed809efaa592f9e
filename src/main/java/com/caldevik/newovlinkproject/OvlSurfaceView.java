package com.caldevik.newovlinkproject;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The live wave of DrawWaveActivity. Each frame's nine values (0 to 510) become the next points of
 * a wave that runs across the view from left to right and wraps at the right edge, overwriting the
 * oldest points. In state 1 frames are drawn; in state 0 they leave the picture as it is. The wave
 * is drawn in onDraw, so it shows in the view hierarchy as well as on the device's screen.
 */
public class OvlSurfaceView extends SurfaceView {
    private static final int POINTS = 450;
    private static final int MAX_VALUE = 510;

    private final int[] wave = new int[POINTS];
    private int next = 0;
    private int filled = 0;
    private volatile int state = 1;
    private final Paint paint = new Paint();

    public OvlSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OvlSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** Called from the frame dispatcher thread with one frame of values. */
    public void drawFrame(int[] frame) {
        if (state != 1) {
            return;
        }
        synchronized (wave) {
            for (int value : frame) {
                wave[next] = value;
                next = (next + 1) % POINTS;
                filled = Math.min(filled + 1, POINTS);
            }
        }
        postInvalidate();
    }

    public void clearScreen() {
        synchronized (wave) {
            next = 0;
            filled = 0;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        float stepX = (float) getWidth() / (POINTS - 1);
        float scaleY = (float) getHeight() / MAX_VALUE;
        synchronized (wave) {
            for (int i = 1; i < filled; i++) {
                // The newest point does not join the oldest one where the wave wraps.
                if (i == next) {
                    continue;
                }
                canvas.drawLine((i - 1) * stepX, getHeight() - wave[i - 1] * scaleY,
                        i * stepX, getHeight() - wave[i] * scaleY, paint);
            }
        }
    }
}
