/*
 * Draws a color swatch: a border-colored rectangle filling the area inside the padding, a
 * checkered pattern inset by one pixel, and the color painted over it, so a translucent color
 * shows the checker through it. onSizeChanged builds both rectangles and the checkered drawable
 * that onDraw relies on, and setColor or setBorderColor repaint the view.
 */
package com.x1y9.app.comps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPanelView extends View {
    private Paint borderPaint;
    private Paint colorPaint;

    private RectF outerRect;
    private RectF innerRect;

    private CheckeredDrawable innerDrawable;

    /**
     * Screen density, used to scale the checker tile size.
     */
    private float density = 1.0f;

    private int borderColor = 0xFF6E6E6E;
    private int color = 0xFF000000;

    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        borderPaint = new Paint();
        colorPaint = new Paint();
        density = getContext().getResources().getDisplayMetrics().density;
    }


    /**
     * Insets the inner rectangle one pixel on each side so the border shows as a one-pixel frame.
     * The checker tile is 5dp, e.g. 10 pixels at density 2.
     */
    private void updateInnerBounds() {
        innerRect = new RectF();
        innerRect.left = outerRect.left + 1.0f;
        innerRect.top = outerRect.top + 1.0f;
        innerRect.bottom = outerRect.bottom - 1.0f;
        innerRect.right = outerRect.right - 1.0f;

        innerDrawable = new CheckeredDrawable((int) (5 * density));
        innerDrawable.setBounds(Math.round(innerRect.left), Math.round(innerRect.top), Math.round(innerRect.right), Math.round(innerRect.bottom));
    }

    public int getBorderColor() {
        return borderColor;
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Painting border
        borderPaint.setColor(borderColor);
        // The border fill covers the whole padded area; the inner layers paint over all of it
        // except the one-pixel edge.
        canvas.drawRect(outerRect, borderPaint);

        // Painting translucency
        if (innerDrawable != null) {
            innerDrawable.draw(canvas);
        }

        // Painting new color
        colorPaint.setColor(color);
        canvas.drawRect(innerRect, colorPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view takes exactly the size offered by its parent specs, with no content-based size.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // New rectangles are built on every size change, so the swatch always matches the current
        // size minus padding.
        outerRect = new RectF();
        outerRect.left = getPaddingLeft();
        outerRect.right = w - getPaddingRight();
        outerRect.top = getPaddingTop();
        outerRect.bottom = h - getPaddingBottom();

        updateInnerBounds();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }
}
