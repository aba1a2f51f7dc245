package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Bitmap helpers: sized decoding, scaling, colour effects, blur, collages of album covers, and
 * the compressed bytes kept in the art caches.
 */
public class BitmapCompressor {

    /** Largest power of two that keeps the decoded image at least w x h. */
    public static int calculateSampleSize(BitmapFactory.Options options, int w, int h) {
        int sample = 1;
        if (w <= 0 || h <= 0) return sample;
        while (options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        return sample;
    }

    /** mode 2 decodes to ARGB_8888, anything else to the smaller RGB_565. */
    private static BitmapFactory.Options sizeOptions(int mode) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = mode == 2 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return options;
    }

    public static Bitmap decodeFile(String path, int w, int h, int mode) {
        try {
            BitmapFactory.Options options = sizeOptions(mode);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateSampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap decodeBytes(byte[] bytes, int w, int h, int mode) {
        try {
            BitmapFactory.Options options = sizeOptions(mode);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = calculateSampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap decodeUri(Context context, Uri uri, int w, int h, int mode) {
        InputStream in = null;
        try {
            BitmapFactory.Options options = sizeOptions(mode);
            options.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = calculateSampleSize(options, w, h);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Throwable e) {
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static File pictureFile(Context context, String key) {
        return new File(context.getFilesDir(), key + ".png");
    }

    /** Keeps a picture chosen in the settings under key. */
    public static void saveBitmap(Context context, String key, Bitmap bitmap) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(pictureFile(context, key));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ignored) {
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** The picture saved under key, or null. */
    public static Bitmap loadFromPrefs(Activity activity, String key) {
        File file = pictureFile(activity, key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /** Scaled down, keeping its proportions, to fit in w x h; smaller bitmaps are returned as they are. */
    public static Bitmap scale(Bitmap bitmap, int w, int h) {
        if (bitmap == null || w <= 0 || h <= 0) return bitmap;
        float ratio = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        if (ratio >= 1f) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    private static Bitmap applyColorMatrix(Bitmap bitmap, ColorMatrix matrix) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    public static Bitmap toGrayscale(Bitmap bitmap) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return applyColorMatrix(bitmap, matrix);
    }

    /** contrast in percent: -20 flattens the image by a fifth around mid grey. */
    public static Bitmap adjustContrast(Bitmap bitmap, int contrast) {
        float scale = (100 + contrast) / 100f;
        float shift = (1 - scale) * 127.5f;
        return applyColorMatrix(bitmap, new ColorMatrix(new float[] {
                scale, 0, 0, 0, shift,
                0, scale, 0, 0, shift,
                0, 0, scale, 0, shift,
                0, 0, 0, 1, 0}));
    }

    /**
     * A blurred copy: the bitmap is scaled down to at most size pixels a side, then box-blurred
     * three times with the given radius (close to a gaussian blur), and desaturated if asked.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, float radius, int size, boolean desaturate) {
        if (bitmap == null) return null;
        Bitmap small = scale(bitmap, size, size).copy(Bitmap.Config.ARGB_8888, true);
        int w = small.getWidth(), h = small.getHeight(), r = Math.max(1, Math.round(radius));
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] temp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, w, h, r, true);
            boxBlur(temp, pixels, w, h, r, false);
        }
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        return desaturate ? toGrayscale(small) : small;
    }

    /** One box-blur pass along rows (horizontal) or columns. */
    private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++) {
                    int c = in[horizontal ? line * w + k : k * w + line];
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    green += (c >> 8) & 0xff;
                    blue += c & 0xff;
                    n++;
                }
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
            }
        }
    }

    /**
     * A w x h collage of up to four covers: one fills it, two side by side, three as one half and
     * two quarters, four as a 2 x 2 grid. With none, the default picture is used.
     */
    public static Bitmap combine(ArrayList<Bitmap> bitmaps, int w, int h, Bitmap defaultBitmap) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int n = Math.min(bitmaps.size(), 4);
        if (n == 0) {
            if (defaultBitmap != null) canvas.drawBitmap(defaultBitmap, null, new Rect(0, 0, w, h), paint);
            return out;
        }
        for (int i = 0; i < n; i++) {
            Rect dst;
            if (n == 1) dst = new Rect(0, 0, w, h);
            else if (n == 2) dst = new Rect(i * w / 2, 0, (i + 1) * w / 2, h);
            else if (n == 3 && i == 0) dst = new Rect(0, 0, w / 2, h);
            else if (n == 3) dst = new Rect(w / 2, (i - 1) * h / 2, w, i * h / 2);
            else dst = new Rect((i % 2) * w / 2, (i / 2) * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2);
            canvas.drawBitmap(bitmaps.get(i), centerCrop(bitmaps.get(i), dst), dst, paint);
        }
        return out;
    }

    /** The centred part of the bitmap with the proportions of dst. */
    private static Rect centerCrop(Bitmap bitmap, Rect dst) {
        int bw = bitmap.getWidth(), bh = bitmap.getHeight();
        if ((long) bw * dst.height() > (long) bh * dst.width()) {
            int cw = bh * dst.width() / Math.max(1, dst.height());
            return new Rect((bw - cw) / 2, 0, (bw + cw) / 2, bh);
        }
        int ch = bw * dst.height() / Math.max(1, dst.width());
        return new Rect(0, (bh - ch) / 2, bw, (bh + ch) / 2);
    }

    /** A collage (see combine) cut to the mask's shape, with the border drawn over it. */
    public static Bitmap combineMasked(ArrayList<Bitmap> bitmaps, int w, int h, Bitmap defaultBitmap,
                                       Bitmap mask, Bitmap border, int inset) {
        return applyMask(combine(bitmaps, w - 2 * inset, h - 2 * inset, defaultBitmap), w, h, defaultBitmap,
                mask, border, inset);
    }

    /**
     * The picture (or the default one when it is null) drawn inset pixels in from each side of a
     * w x h image, cut to the mask's shape, with the border drawn over it.
     */
    public static Bitmap applyMask(Bitmap bitmap, int w, int h, Bitmap defaultBitmap, Bitmap mask, Bitmap border,
                                   int inset) {
        Bitmap picture = bitmap != null ? bitmap : defaultBitmap;
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        Rect all = new Rect(0, 0, w, h);
        if (picture != null) canvas.drawBitmap(picture, null, new Rect(inset, inset, w - inset, h - inset), paint);
        if (mask != null) {
            Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(mask, null, all, maskPaint);
        }
        if (border != null) canvas.drawBitmap(border, null, all, paint);
        return out;
    }

    /** Whether the list already holds a picture that looks the same (same 8 x 8 thumbnail, within a small difference). */
    public static boolean containsSimilar(ArrayList<Bitmap> bitmaps, Bitmap bitmap) {
        int[] probe = thumbnail(bitmap);
        for (Bitmap other : bitmaps) {
            int[] t = thumbnail(other);
            long diff = 0;
            for (int i = 0; i < t.length; i++) {
                diff += Math.abs(((t[i] >> 16) & 0xff) - ((probe[i] >> 16) & 0xff))
                        + Math.abs(((t[i] >> 8) & 0xff) - ((probe[i] >> 8) & 0xff))
                        + Math.abs((t[i] & 0xff) - (probe[i] & 0xff));
            }
            if (diff / (t.length * 3) < 12) return true;
        }
        return false;
    }

    private static int[] thumbnail(Bitmap bitmap) {
        int[] pixels = new int[64];
        Bitmap.createScaledBitmap(bitmap, 8, 8, true).getPixels(pixels, 0, 8, 0, 0, 8, 8);
        return pixels;
    }

    /** JPEG bytes for the caches: full quality for large pictures, smaller files for thumbnails. */
    public static byte[] compress(Bitmap bitmap, boolean large) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return bitmap.compress(Bitmap.CompressFormat.JPEG, large ? 95 : 80, out) ? out.toByteArray() : null;
    }
}
