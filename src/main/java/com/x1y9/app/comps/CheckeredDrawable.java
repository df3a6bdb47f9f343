package com.x1y9.app.comps;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with grey and white square cells, the usual backdrop of a translucent color.
 */
public class CheckeredDrawable extends Drawable {
    private final int cellSize;
    private final Paint paint = new Paint();
    private int alpha = 255;

    public CheckeredDrawable(int cellSize) {
        // A size below 1 would stop the loops from advancing, so the size is at least 1.
        this.cellSize = Math.max(1, cellSize);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The clip is saved and restored so it does not limit drawing done after this drawable.
        canvas.save();
        canvas.clipRect(b);
        paint.setColor(0xFFFFFFFF);
        // setColor also sets the paint's alpha from the color, so the alpha must be set again
        // after each color.
        paint.setAlpha(alpha);
        canvas.drawRect(b, paint);
        paint.setColor(0xFFCBCBCB);
        paint.setAlpha(alpha);
        // The cell at the top left corner is grey, and grey cells alternate along rows and columns.
        for (int row = 0, y = b.top; y < b.bottom; row++, y += cellSize) {
            // Odd rows start one cell in. With cellSize 8 and left 0, row 1 draws grey at x = 8,
            // 24, 40 and so on.
            for (int col = row % 2, x = b.left + col * cellSize; x < b.right; x += 2 * cellSize) {
                // The last cell in each row and column is cut at the bounds.
                canvas.drawRect(x, y, Math.min(x + cellSize, b.right), Math.min(y + cellSize, b.bottom), paint);
            }
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
