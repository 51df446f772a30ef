// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.LineChart, written from this
// project's callers. It draws each data set of its LineData as a coloured line over a plain grid,
// with y labels for the enabled axes, x labels, and the description text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Locale;

public class LineChart extends View {
    private static final int LABEL_COUNT = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Description description = new Description();
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private float xMin, xMax, yMin, yMax;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1f);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f,
                getResources().getDisplayMetrics()));
        linePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStyle(Paint.Style.FILL);
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Description getDescription() {
        return description;
    }

    /** Recomputes the x and y ranges from the current data sets; call invalidate() to redraw. */
    public void notifyDataSetChanged() {
        boolean any = false;
        xMin = yMin = Float.MAX_VALUE;
        xMax = yMax = -Float.MAX_VALUE;
        if (data != null && data.getDataSets() != null) {
            for (ILineDataSet set : data.getDataSets()) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    xMin = Math.min(xMin, e.getX());
                    xMax = Math.max(xMax, e.getX());
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                    any = true;
                }
            }
        }
        if (!any) {
            xMin = yMin = 0f;
            xMax = yMax = 1f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float textHeight = textPaint.getTextSize();
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? textPaint.measureText("0000") : 0f);
        float right = getWidth() - getPaddingRight() - (axisRight.isEnabled() ? textPaint.measureText("0000") : 0f);
        boolean xOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float top = getPaddingTop() + textHeight * (xOnTop ? 1.5f : 0.5f);
        float bottom = getHeight() - getPaddingBottom() - textHeight * (xOnTop ? 1.5f : 3f);
        if (right <= left || bottom <= top) {
            return;
        }

        float minY = axisLeft.getAxisMinimum(yMin);
        float maxY = axisLeft.getAxisMaximum(yMax);
        if (maxY <= minY) {
            maxY = minY + 1f;
        }
        float maxX = xMax > xMin ? xMax : xMin + 1f;

        // Grid lines with y labels on each enabled side, then x labels along the chosen edge.
        for (int i = 0; i < LABEL_COUNT; i++) {
            float f = i / (float) (LABEL_COUNT - 1);
            float y = bottom - f * (bottom - top);
            canvas.drawLine(left, y, right, y, gridPaint);
            float textY = y + textHeight / 3f;
            if (axisLeft.isEnabled()) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(format(minY + f * (maxY - minY)), left - 4f, textY, textPaint);
            }
            if (axisRight.isEnabled()) {
                float rMin = axisRight.getAxisMinimum(yMin);
                float rMax = Math.max(axisRight.getAxisMaximum(yMax), rMin + 1f);
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(format(rMin + f * (rMax - rMin)), right + 4f, textY, textPaint);
            }
            float x = left + f * (right - left);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(format(xMin + f * (maxX - xMin)), x,
                    xOnTop ? top - textHeight / 2f : bottom + textHeight * 1.2f, textPaint);
        }

        if (data != null && data.getDataSets() != null) {
            for (ILineDataSet set : data.getDataSets()) {
                drawSet(canvas, set, left, top, right, bottom, minY, maxY, maxX, density);
            }
        }

        String text = description.getText();
        if (text != null && !text.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, getWidth() - getPaddingRight(),
                    getHeight() - getPaddingBottom() - textHeight / 3f, textPaint);
        }
    }

    private void drawSet(Canvas canvas, ILineDataSet set, float left, float top, float right,
            float bottom, float minY, float maxY, float maxX, float density) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            xs[i] = left + (e.getX() - xMin) / (maxX - xMin) * (right - left);
            ys[i] = bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top);
        }

        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        for (int i = 1; i < count; i++) {
            if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                float midX = (xs[i - 1] + xs[i]) / 2f;
                path.cubicTo(midX, ys[i - 1], midX, ys[i], xs[i], ys[i]);
            } else {
                path.lineTo(xs[i], ys[i]);
            }
        }
        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(set.getLineWidth() * density);
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        canvas.drawPath(path, linePaint);
        canvas.restore();

        circlePaint.setColor(set.getColor());
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < count; i++) {
            if (set.isDrawCirclesEnabled()) {
                canvas.drawCircle(xs[i], ys[i], 3f * density, circlePaint);
            }
            if (set.isDrawValuesEnabled()) {
                canvas.drawText(format(set.getEntryForIndex(i).getY()), xs[i],
                        ys[i] - 5f * density, textPaint);
            }
        }
    }

    private static String format(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
    }
}
