/*
 * Paints a circle whose fill is a BitmapShader over the bitmap. The shader matrix is set only in
 * onBoundsChange, so draw depends on bounds having been set before it runs.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Album art drawn as a circle: the bitmap fills the largest circle that fits the bounds, scaled to
 * cover it and centred (the circular album-art mode of the player and the lock screen).
 */
public class RoundedBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();

    public RoundedBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // With CLAMP on both axes, edge pixels are repeated outside the bitmap, but the cover
        // scaling keeps the circle inside the image.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        float size = Math.min(bounds.width(), bounds.height());
        // Dividing by the bitmap's shorter side makes it cover the circle: a 200x100 bitmap in
        // 50x80 bounds gives size 50, scale 0.5 and a scaled image of 100x50.
        float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
        matrix.setScale(scale, scale);
        // The translation comes after the scale, so the scaled image's centre lands on the bounds'
        // centre. In the example with bounds at the origin, dx = 25 - 50 = -25 and dy = 40 - 25 =
        // 15.
        matrix.postTranslate(bounds.exactCenterX() - bitmap.getWidth() * scale / 2,
                bounds.exactCenterY() - bitmap.getHeight() * scale / 2);
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The result is translucent because the corners outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
