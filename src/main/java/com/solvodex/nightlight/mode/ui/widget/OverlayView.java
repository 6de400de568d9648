package com.solvodex.nightlight.mode.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.Objects;

/**
 * Заливка цветом фильтра и прямоугольник затемнения поверх неё
 */
public final class OverlayView extends View {
    private Paint paint;
    private int filterColor;
    private int dimColor;

    public OverlayView(Context context) {
        super(context);
        Objects.requireNonNull(context, "context");
        this.paint = new Paint();
    }

    /**
     * Нарисуйте фильтр цвета с помощью рисования
     *
     * @param canvas Холст для рисования
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Draw color filter
        canvas.drawColor(filterColor);
        // Set the brightness level with a rectangle
        paint.setColor(dimColor);
        canvas.drawRect(0.0F, 0.0F, getWidth(), getHeight(), paint);

    }

    /**
     * Установить цвет
     */
    public final void setDimColor(int color) {
        // Each setter calls invalidate so the overlay is redrawn at once.
        this.dimColor = color;
        this.invalidate();
    }

    /**
     * Цвет фильтра
     */
    public final void setFilterColor(int color) {
        filterColor = color;
        this.invalidate();
    }

}
