// Stand-in for FreshDownloadView; not the real library. Draws a progress ring with the
// percentage, a green full ring with "OK" once showDownloadOk was called, or a red full ring with
// "Error" once showDownloadError was called.
package com.pitt.library.fresh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FreshDownloadView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress;
    private boolean done;
    private boolean error;

    public FreshDownloadView(Context context) {
        this(context, null);
    }

    public FreshDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void reset() {
        progress = 0;
        done = false;
        error = false;
        invalidate();
    }

    public void upDateProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void showDownloadOk() {
        done = true;
        invalidate();
    }

    public void showDownloadError() {
        error = true;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float side = Math.min(getWidth(), getHeight());
        float stroke = side / 12f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = side / 2f - stroke;
        ring.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFFDDDDDD);
        canvas.drawOval(ring, paint);
        paint.setColor(error ? 0xFFF44336 : done ? 0xFF4CAF50 : 0xFF2196F3);
        canvas.drawArc(ring, -90f, done || error ? 360f : progress * 3.6f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(side / 5f);
        String text = error ? "Error" : done ? "OK" : progress + "%";
        canvas.drawText(text, cx, cy - (paint.descent() + paint.ascent()) / 2f, paint);
    }
}
