/*
 * Builds small, scaled-down background bitmaps for a View from a photo (blurred or not), tinted
 * color gradients or a solid color, and installs them as the view's background.
 * renderBitmapBackground draws into one of the static slots, picked by type (0 for type 0, 2 for
 * type 10, 1 for any other type), and returns that index; applyBackground and
 * applyBackgroundWithFade wrap the slot in a BitmapDrawable, and the latter can cross-fade from a
 * copy of the previous contents kept in slot 3. drawReflection works on its own and composes slot
 * 0 from the photo, a mirrored copy, a blurred backdrop and tint bands. The static bitmaps,
 * bitmapReady, densities and variant fields carry state from one call to the next, so each render
 * depends on what earlier calls left behind.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.Gravity;
import android.view.View;

public class BitmapBackground {

    /**
     * Reusable render targets by slot index: 0 is shared by type 0 and drawReflection, 1 by types
     * other than 0 and 10, 2 by type 10, and 3 holds the pre-render copy used for cross-fading. A
     * slot is erased and redrawn in place when the new size matches.
     */
    public static Bitmap[] bitmaps = {null, null, null, null};
    /**
     * Set to true for a slot that was filled with delegateColor in the type 0 darken path;
     * applyBackgroundWithFade skips the cross-fade when the old or the new slot has this flag.
     */
    public static boolean[] bitmapReady = {false, false, false, false};
    /**
     * Target density per slot, recorded after a successful render and passed to the BitmapDrawable
     * so the small bitmap is stretched back to roughly view size.
     */
    public static int[] densities = {0, 0, 0, 0};
    /**
     * Takes values 0 to 2; it changes which tint rule tintColors applies in dark mode, and 2
     * selects the two-band gradient. It is re-rolled after each gradient draw and reset to 0 by
     * tintColors for types 1 to 3.
     */
    public static int variant = 0;

    /**
     * One eighth of the longer side, never below 100: 1200x800 gives 150, while 400x300 gives 50
     * and is raised to 100.
     */
    public static int getBlurRadius(Bitmap srcBitmap) {

        int w = srcBitmap.getWidth();
        int h = srcBitmap.getHeight();
        int s = Math.round(Math.max(w, h) / 8f);
        return Math.max(s, 100);

    }

    /**
     * Copies up to three colors into the result and pads missing entries with colors[0]. Types 0
     * and 10 adjust saturation and then dim all three; dark mode derives the second color from the
     * first unless variant overrides it. Types 1 to 3 process only the first color and replace the
     * second with the palette background. Any other type returns the padded copy unchanged.
     */
    public static int[] tintColors(int[] colors, int type) {

        int[] result = new int[3];
        for (int i = 0; i < colors.length; i++)
            result[i] = colors[i];
        for (int i = colors.length; i < 3; i++)
            result[i] = colors[0];

        if (type == 0 || type == 10) {

            if (ColorPalette.isDarkMode()) {
                result[0] = ColorUtils2.adjustSaturation(colors[0], 0.8f);
                result[1] = ColorUtils.shade(result[0], -0.6f);
                result[2] = colors[2];
                if (variant == 1) {
                    result[1] = ColorUtils.shade(colors[1], 0.4f);
                } else if (variant == 2) {
                    result[1] = ColorUtils.shade(colors[1], 0.6f);
                    result[2] = ColorUtils.shade(colors[2], 0.4f);
                }
                result[0] = ColorUtils.dim(result[0], 0.6f);
                result[1] = ColorUtils.dim(result[1], 0.6f);
                result[2] = ColorUtils.dim(result[2], 0.6f);
            } else {
                result[0] = ColorUtils2.adjustSaturation(colors[0], 1.00f);
                result[1] = ColorUtils2.adjustSaturation(colors[1], 1.00f);
                result[2] = ColorUtils2.adjustSaturation(colors[2], 1.00f);
                result[0] = ColorUtils.dim(result[0], 0.6f);
                result[1] = ColorUtils.dim(result[1], 0.6f);
                result[2] = ColorUtils.dim(result[2], 0.6f);
            }

        } else if (type == 1) {

            result[0] = ColorUtils2.adjustSaturation(colors[0], 0.4f);
            result[0] = ColorUtils.dim(result[0], 0.5f);
            result[1] = ColorPalette.getBackgroundColor();
            // Resetting variant here makes the next gradient in renderBitmapBackground a single
            // full-height band for these types.
            variant = 0;

        } else if (type == 2) {

            result[0] = ColorUtils2.adjustSaturation(colors[0], 0.7f);
            result[0] = ColorUtils.dim(result[0], 0.5f);
            result[1] = ColorPalette.getBackgroundColor();
            variant = 0;

        } else if (type == 3) {

            result[0] = ColorUtils2.adjustSaturation(colors[0], 1.0f);
            result[0] = ColorUtils.dim(result[0], 0.5f);
            result[1] = ColorPalette.getBackgroundColor();
            variant = 0;

        }

        return result;

    }

    /**
     * Returns how many pixels the short side of the rendered bitmap gets: 250, or 500 on
     * high-quality displays under the type-specific conditions. Callers divide the short screen
     * side by it; for example, a 1080x2340 screen with 250 gives a ratio of 4.32 and a 250x542
     * bitmap.
     */
    public static int getSampleSize(Context context, int type, Bitmap srcBitmap, boolean includeBlur) {

        int sample = 250;

        if (DisplayQuality.isHighQuality()) {
            if (type == 0 || type == 2) {
                if (includeBlur) {
                    sample = 500;
                }
            } else if (type == 1) {
                if (srcBitmap != null) {
                    sample = 500;
                }
            } else {
                sample = 500;
            }
        }

        return sample;

    }

    /**
     * Renders through renderBitmapBackground and, when a slot index comes back, installs that slot
     * directly with no fade.
     */
    public static void applyBackground(Context ctx, View view, Bitmap photo, boolean darken, int blur, float saturation, float contrast, int type, int[] colors, int delegateColor, int fallbackColor) {

        try {

            int drawBitmap = renderBitmapBackground(ctx, view, photo, darken, blur, saturation, contrast, type, colors, delegateColor, fallbackColor);

            if (drawBitmap >= 0) {

                BitmapDrawable drawable = new BitmapDrawable(bitmaps[drawBitmap]);
                drawable.setAntiAlias(true);
                drawable.setGravity(Gravity.CENTER | Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL);
                // The target density is the device dpi multiplied by the downscale ratio, so the
                // drawable's intrinsic size comes back to about the original screen or view size.
                drawable.setTargetDensity(densities[drawBitmap]);

                view.setBackgroundDrawable(drawable);

                // Dropping the reference to slot 1 makes the next render for types 1 to 3 allocate
                // a new bitmap instead of erasing the one this drawable now shows.
                if (drawBitmap == 1) {
                    bitmaps[drawBitmap] = null;
                }

            }

        } catch (Exception e) {

            // The fallback color is applied only for types 0 and 10; other types leave the current
            // background in place.
            if (type == 0 || type == 10) {
                view.setBackgroundColor(fallbackColor);
            }

        }

    }

    /**
     * Composes slot 0 as follows: a desaturated, blurred backdrop; the photo scaled to the view
     * width (portrait) or to shadowHeight (landscape); a mirrored, darkened reflection unless
     * darken is set; then a tint band chosen by mirrorHeight. The band goes above the photo in
     * portrait and to the right of it in landscape. It installs the result itself and returns 0 on
     * every path.
     */
    public static int drawReflection(final Context ctx, final View view, Bitmap photo, boolean darken, int offset, int mirrorTop, int mirrorBottom, int shadowHeight, int mirrorHeight, int fallbackColor) {

        if (view == null) {
            return 0;
        }
        if (photo == null) {
            view.setBackgroundColor(fallbackColor);
            return 0;
        }

        float width = view.getWidth();
        float height = view.getHeight();
        float iw = photo.getWidth();
        float ih = photo.getHeight();

        int orientation = view.getResources().getConfiguration().orientation;

        Point screenSize = DisplayUtils.getScreenSize(ctx);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;

        // Once the view has been laid out, its size replaces the screen size, so the bitmap
        // matches the view.
        if (width > 0 && height > 0) {
            screenWidth = (int) width;
            screenHeight = (int) height;
        }

        int stateHeight = ctx.getResources().getDisplayMetrics().densityDpi;

        // The sample size is computed as for type 0 with includeBlur, giving 250 or 500 pixels on
        // the short side.
        float scaleRatio = (float) Math.min(screenWidth, screenHeight) / (float) getSampleSize(ctx, 0, null, true);

        width /= scaleRatio;
        height /= scaleRatio;

        int sw = Math.round(screenWidth / scaleRatio);
        int sh = Math.round(screenHeight / scaleRatio);
        float shadowWidth = shadowHeight / scaleRatio;
        float shiftOffset = offset / scaleRatio;
        // From here on, stateHeight holds the target density (dpi times ratio), not a height.
        stateHeight = Math.round(stateHeight * scaleRatio * 1.0f);

        float scale = 1.0f;
        float mHeight;

        // Orientation 1 is portrait. The photo fills the view width with a 1% overscale, and
        // mHeight is that width. Otherwise the photo is scaled to shadowWidth, and the landscape
        // band starts at mHeight.
        if (orientation == 1) {
            scale = width / iw * 1.01f;
            mHeight = width;
        } else {
            scale = shadowWidth / iw;
            mHeight = shadowWidth;
        }

        // A zero photo extent or a zero view size returns early and leaves the current background
        // untouched, for example in landscape with shadowHeight 0.
        if (mHeight == 0 || width == 0 || height == 0) {
            return 0;
        }

        Bitmap blurPhoto = null;

        try {

            if (bitmaps[0] == null) {
                bitmaps[0] = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            } else if (bitmaps[0].getWidth() == sw && bitmaps[0].getHeight() == sh) {
                bitmaps[0].eraseColor(0x00000000);
            } else {
                bitmaps[0] = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas0 = new Canvas(bitmaps[0]);

            // The backdrop is drawn only when blur returned a separate bitmap; the same copy is
            // reused later for the reflection.
            blurPhoto = BitmapCompressor.blur(ctx, photo, 2.0f, getBlurRadius(photo), true);
            if (blurPhoto != null && blurPhoto != photo) {
                Paint bitmapPaint = new Paint();
                Matrix matrix = new Matrix();
                if (shadowWidth > 0) {
                    matrix.setTranslate(-blurPhoto.getWidth() / 2.0f, -blurPhoto.getHeight() / 2.0f);
                    // The backdrop is scaled to cover the full height and the larger of mHeight
                    // and 1.5 times the width left of it, and centered between shadowWidth and sw.
                    // With sw=500, sh=250 and mHeight=shadowWidth=200, the width target is
                    // max(200, 450)=450, centered at x=350.
                    float s = Math.max(Math.max(mHeight, (sw - mHeight) * 1.5f) / blurPhoto.getWidth(), (float) sh / blurPhoto.getHeight());
                    matrix.postScale(s, s);
                    matrix.postTranslate((shadowWidth + sw) / 2.0f, sh / 2.0f);
                } else {
                    matrix.setTranslate(-blurPhoto.getWidth() / 2.0f, -blurPhoto.getHeight() / 2.0f);
                    // Without a shadow width, the backdrop is cover-scaled over the whole bitmap
                    // and centered.
                    float s = Math.max((float) sw / blurPhoto.getWidth(), (float) sh / blurPhoto.getHeight());
                    matrix.postScale(s, s);
                    matrix.postTranslate(sw / 2.0f, sh / 2.0f);
                }
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0.4f);
                bitmapPaint.setColorFilter(new ColorMatrixColorFilter(cm));
                canvas0.drawBitmap(blurPhoto, matrix, bitmapPaint);
            }

            // Centers content of the converted view size inside the bitmap; when the view is laid
            // out, sw and width differ only by rounding.
            canvas0.translate((sw - width) / 2, (sh - height) / 2);

            // eraseColor ignores the canvas transform and paints over the whole slot, including
            // the backdrop that was just drawn.
            if (darken == true) {
                bitmaps[0].eraseColor(mirrorTop);
            }

            Paint bitmapPaint = new Paint();
            Matrix matrix = new Matrix();

            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setFilterBitmap(true);

            if (orientation == 1) {
                // The offset is divided by scale because it is applied before scaling; the photo's
                // top lands at shiftOffset-1, one pixel into the band drawn above it.
                matrix.setTranslate(0, (shiftOffset - 1) / scale);
            }
            matrix.postScale(scale, scale);
            canvas0.drawBitmap(photo, matrix, bitmapPaint);

            if (darken == false) {

                // Flips the photo vertically, then shifts it by 2*ih so it occupies the span from
                // ih to 2*ih in photo units. After scaling, the reflection starts exactly at the
                // photo's bottom edge and mirrors it.
                matrix.setScale(1.0f, -1.0f);
                matrix.postTranslate(0, (shiftOffset - 1) / scale + 2 * ih);
                matrix.postScale(scale, scale);

                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(0.4f);
                ColorPalette.isDarkMode();

                // In landscape, the reflection is also scaled to 40% brightness, with alpha left
                // unchanged.
                if (orientation == 2) {
                    ColorMatrix cm2 = new ColorMatrix();
                    cm2.setScale(0.4f, 0.4f, 0.4f, 1.0f);
                    cm.postConcat(cm2);
                }
                bitmapPaint.setColorFilter(new ColorMatrixColorFilter(cm));
                if (blurPhoto != null && blurPhoto != photo) {
                    // Rescales the blurred copy to the photo's coordinate size so the same mirror
                    // matrix places it where the photo itself would go.
                    matrix.preScale(iw / (float) blurPhoto.getWidth(), ih / (float) blurPhoto.getHeight());
                    canvas0.drawBitmap(blurPhoto, matrix, bitmapPaint);
                    blurPhoto.recycle();
                } else {
                    canvas0.drawBitmap(photo, matrix, bitmapPaint);
                }

                // Portrait only: a vertical gradient from about 25% to about 94% opaque black runs
                // from the photo's bottom edge to the bitmap's bottom edge, darkening the
                // reflection.
                float startY = shiftOffset + ih * scale;

                if (orientation == 1) {
                    Shader shader1 = new LinearGradient(0, startY, 0, sh, 0x40000000, 0xF0000000, Shader.TileMode.CLAMP);
                    bitmapPaint.setShader(shader1);
                    canvas0.drawRect(0, startY, sw, sh, bitmapPaint);
                }

            }

            Paint bottomPaint = new Paint();
            // Both tint colors are forced to alpha 192 (about 75% opaque) before any band is
            // drawn.
            mirrorBottom = ColorUtils2.withAlpha(mirrorBottom, 192);
            mirrorTop = ColorUtils2.withAlpha(mirrorTop, 192);
            if (orientation == 1) {
                // mirrorHeight selects the band style: 0 is solid mirrorTop, 1 is solid
                // mirrorBottom, 2 is solid mirrorBottom with a short gradient into mirrorTop, and
                // 3 is a full gradient. Any other value draws no band.
                if (mirrorHeight == 0) {
                    bottomPaint.setColor(mirrorTop);
                    canvas0.drawRect(0, 0, sw + 10, shiftOffset, bottomPaint);
                } else if (mirrorHeight == 1) {
                    bottomPaint.setColor(mirrorBottom);
                    canvas0.drawRect(0, 0, sw + 10, shiftOffset, bottomPaint);
                } else if (mirrorHeight == 2) {
                    bottomPaint.setColor(mirrorBottom);
                    canvas0.drawRect(0, 0, sw + 10, shiftOffset, bottomPaint);
                    // The gradient strip starts at 90% of the offset but no lower than y=10. An
                    // offset of 40 gives a strip from 10 to 40, and an offset of 8 gives a strip
                    // from 7.2 to 8.
                    float yy = 9.0f * shiftOffset / 10.0f;
                    yy = Math.min(yy, 10);
                    Shader shader2;
                    shader2 = new LinearGradient(0, yy, 0, shiftOffset, mirrorBottom, mirrorTop, Shader.TileMode.CLAMP);
                    bottomPaint.setShader(shader2);
                    canvas0.drawRect(0, yy, sw + 10, shiftOffset, bottomPaint);
                } else if (mirrorHeight == 3) {
                    Shader shader2;
                    shader2 = new LinearGradient(0, 0, 0, shiftOffset, mirrorBottom, mirrorTop, Shader.TileMode.CLAMP);
                    bottomPaint.setShader(shader2);
                    canvas0.drawRect(0, 0, sw + 10, shiftOffset, bottomPaint);
                }
            } else {
                if (mirrorHeight == 0) {
                    bottomPaint.setColor(mirrorTop);
                    canvas0.drawRect(mHeight, 0, sw, sh + 10, bottomPaint);
                } else if (mirrorHeight == 1) {
                    bottomPaint.setColor(mirrorBottom);
                    canvas0.drawRect(mHeight, 0, sw, sh + 10, bottomPaint);
                } else if (mirrorHeight == 2) {
                    bottomPaint.setColor(mirrorBottom);
                    canvas0.drawRect(mHeight, 0, sw, sh + 10, bottomPaint);
                    // The edge gradient spans a tenth of the remaining width, at most 10 pixels.
                    // With sw=500 and mHeight=200, it runs from 200 to 210.
                    float xx = mHeight + Math.min((sw - mHeight) / 10, 10);
                    Shader shader2;
                    shader2 = new LinearGradient(mHeight, 0, xx, 0, mirrorTop, mirrorBottom, Shader.TileMode.CLAMP);
                    bottomPaint.setShader(shader2);
                    canvas0.drawRect(mHeight, 0, xx, sh + 10, bottomPaint);
                } else if (mirrorHeight == 3) {
                    Shader shader2;
                    shader2 = new LinearGradient(mHeight, 0, sw, 0, mirrorTop, mirrorBottom, Shader.TileMode.CLAMP);
                    bottomPaint.setShader(shader2);
                    canvas0.drawRect(mHeight, 0, sw, sh + 10, bottomPaint);
                }
            }

            BitmapDrawable drawable = new BitmapDrawable(bitmaps[0]);
            drawable.setAntiAlias(true);
            drawable.setGravity(Gravity.CENTER | Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL);
            // Unlike renderBitmapBackground, no 1% overscale is applied to this density.
            drawable.setTargetDensity(stateHeight);
            densities[0] = stateHeight;
            view.setBackgroundDrawable(drawable);

        } catch (Exception e) {
            // Any failure while drawing replaces the background with the fallback color, whatever
            // the orientation.
            view.setBackgroundColor(fallbackColor);
        } finally {
            if (blurPhoto != null && blurPhoto != photo) {
                blurPhoto.recycle();
            }
        }

        return 0;

    }

    /**
     * Renders into the slot for type and returns that slot's index, or -1 when nothing usable was
     * produced. It does not install the result on success; callers wrap the slot themselves.
     * Layers are drawn in order: the cover-scaled photo, an optional delegateColor wash, then a
     * tinted gradient, or for types 1 to 3 without colors a solid delegateColor.
     */
    public static int renderBitmapBackground(Context ctx, View view, Bitmap photo, boolean darken, int blur, float saturation, float contrast, int type, int[] colors, int delegateColor, int fallbackColor) {

        Bitmap blurPhoto = photo;

        if (view == null) {
            return -1;
        }
        // With neither a photo nor colors there is nothing to draw; the fallback color is applied
        // only for types 0 and 10.
        if (photo == null && colors == null) {
            if (type == 0 || type == 10) {
                view.setBackgroundColor(fallbackColor);
            }
            return -1;
        }

        if (photo != null && blur > 0) {
            // Blurring produces a separate bitmap that replaces the photo for drawing and is
            // recycled in the finally block.
            blurPhoto = BitmapCompressor.blur(ctx, photo, blur, getBlurRadius(photo), true);
        }

        int width = view.getWidth();
        int height = view.getHeight();
        int iw = blurPhoto != null ? blurPhoto.getWidth() : 0;
        int ih = blurPhoto != null ? blurPhoto.getHeight() : 0;

        int orientation = view.getResources().getConfiguration().orientation;
        int backgroundId = (type == 0 ? 0 : (type == 10 ? 2 : 1));

        Point screenSize = DisplayUtils.getScreenSize(ctx);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;

        // Slot 1 is always sized from the screen, never from the view.
        if (backgroundId != 1 && width > 0 && height > 0) {
            screenWidth = width;
            screenHeight = height;
        }

        int stateHeight = ctx.getResources().getDisplayMetrics().densityDpi;

        // Selects the 500-sample size only when no blur is requested, unless the type 0 darken
        // path with a zero delegateColor will skip the photo anyway.
        boolean createHighResBitmap = blur <= 0;
        if (createHighResBitmap && type == 0 && darken && delegateColor == 0) {
            createHighResBitmap = false;
        }

        float scaleRatio = (float) Math.min(screenWidth, screenHeight) / getSampleSize(ctx, backgroundId, photo, createHighResBitmap);

        int sw = Math.round(screenWidth / scaleRatio);
        int sh = Math.round(screenHeight / scaleRatio);
        // The extra 1% makes the stretched drawable slightly larger than the area it is sized for.
        stateHeight = Math.round(stateHeight * scaleRatio * 1.01f);

        try {

            boolean drawBitmap = false;

            if (bitmaps[backgroundId] == null) {
                bitmaps[backgroundId] = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            } else if (bitmaps[backgroundId].getWidth() == sw && bitmaps[backgroundId].getHeight() == sh) {
                bitmaps[backgroundId].eraseColor(0x00000000);
            } else {
                bitmaps[backgroundId] = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas0 = new Canvas(bitmaps[backgroundId]);

            float scale = 1.0f;
            if (blurPhoto != null) {
                if (iw > 0 && ih > 0) {
                    // Cover scale: the larger ratio lets the photo fill both dimensions. For
                    // sw=250, sh=540 and a 1000x1000 photo, scale is max(0.25, 0.54)=0.54.
                    scale = Math.max((float) sw / iw, (float) sh / ih);
                }
                drawBitmap = true;
            }

            // Darken for type 0 fills the slot with delegateColor, flags it ready and shrinks the
            // photo to 70%, so it no longer covers the bitmap. With a zero delegateColor the photo
            // is skipped and the slot stays transparent.
            if (type == 0 && darken) {

                bitmaps[backgroundId].eraseColor(delegateColor);
                bitmapReady[backgroundId] = true;
                scale *= 0.7f;
                if (delegateColor == 0) {
                    drawBitmap = false;
                }

            } else {

                bitmapReady[backgroundId] = false;

            }

            if (drawBitmap) {

                Paint bitmapPaint = new Paint();
                bitmapPaint.setAntiAlias(true);
                bitmapPaint.setFilterBitmap(true);

                Matrix matrix = new Matrix();
                // Centers the image on the origin before scaling, so the final translate places
                // its center at the bitmap's center.
                matrix.setTranslate(-iw / 2, -ih / 2);
                matrix.postScale(scale, scale);

                if (type != 0 && type != 10) {
                    matrix.postScale(1.2f, 1.2f);
                }

                matrix.postTranslate(sw / 2, sh / 2);

                if (type != 0 && type != 10) {
                    // With no pivot given, the 5-degree rotation turns about the canvas origin;
                    // the earlier 1.2x enlargement leaves a margin around the rotated image.
                    matrix.postRotate(5);
                }

                // The filter applies only when not darkening and the saturation is in [0, 1). A
                // contrast in (0, 1) then scales the RGB channels down by that factor and keeps
                // alpha.
                if (!darken && saturation >= 0 && saturation < 1.0f) {
                    ColorMatrix cm = new ColorMatrix();
                    cm.setSaturation(saturation);
                    if (contrast > 0 && contrast < 1.0f) {
                        ColorMatrix cm2 = new ColorMatrix();
                        cm2.setScale(contrast, contrast, contrast, 1.0f);
                        cm.postConcat(cm2);
                    }
                    bitmapPaint.setColorFilter(new ColorMatrixColorFilter(cm));
                }
                canvas0.drawBitmap(blurPhoto, matrix, bitmapPaint);

            }

            if (colors != null) {

                Paint bitmapPaint = new Paint();
                int[] realColors = tintColors(colors, type);

                // Gradient opacity: 75% with no photo, 50% over a photo, and opaque for types
                // other than 0 and 10. A nonzero delegateColor then overrides it with its own
                // alpha.
                int shadeAlpha = 0xC0000000;

                if (blurPhoto != null) {
                    shadeAlpha = 0x80000000;
                }

                if (type != 0 && type != 10) {
                    shadeAlpha = 0xFF000000;
                }

                if (blurPhoto == null && delegateColor != 0) {

                    shadeAlpha = delegateColor & 0xFF000000;
                    // Without a photo, delegateColor is painted fully opaque as the base under the
                    // gradient.
                    bitmapPaint.setColor(delegateColor | 0xFF000000);

                    canvas0.drawRect(0, 0, sw, sh, bitmapPaint);

                } else if (blurPhoto != null && delegateColor != 0) {

                    // Over a photo, the delegateColor wash uses alpha 192 for types 1 to 3 and 160
                    // otherwise, while the gradient still takes delegateColor's own alpha.
                    shadeAlpha = delegateColor & 0xFF000000;

                    if (type == 1) {
                        bitmapPaint.setColor(ColorUtils2.withAlpha(delegateColor, 192));
                    } else if (type == 2 || type == 3) {
                        bitmapPaint.setColor(ColorUtils2.withAlpha(delegateColor, 192));
                    } else {
                        bitmapPaint.setColor(ColorUtils2.withAlpha(delegateColor, 160));
                    }

                    canvas0.drawRect(0, 0, sw, sh, bitmapPaint);

                }

                // Keeps each tint's RGB and swaps in shadeAlpha, so all three gradient stops share
                // one opacity.
                realColors[0] = (realColors[0] & 0xFFFFFF) | shadeAlpha;
                realColors[1] = (realColors[1] & 0xFFFFFF) | shadeAlpha;
                realColors[2] = (realColors[2] & 0xFFFFFF) | shadeAlpha;

                // Variant 2 draws two half-height bands that meet at realColors[1] at the vertical
                // midpoint: the top runs from [2] to [1] and the bottom from [1] to [0]. Otherwise
                // one band runs from [1] at the top to [0] at the bottom.
                if (variant == 2) {
                    Shader shader0 = new LinearGradient(0, sh / 2, 0, sh, realColors[1], realColors[0], Shader.TileMode.CLAMP);
                    bitmapPaint.setShader(shader0);
                    bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    canvas0.drawRect(0, sh / 2, sw, sh, bitmapPaint);
                    Shader shader;
                    shader = new LinearGradient(0, 0, 0, sh / 2, realColors[2], realColors[1], Shader.TileMode.CLAMP);
                    bitmapPaint.setShader(shader);
                    bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    canvas0.drawRect(0, 0, sw, sh / 2, bitmapPaint);
                } else {
                    Shader shader0;
                    shader0 = new LinearGradient(0, 0, 0, sh, realColors[1], realColors[0], Shader.TileMode.CLAMP);
                    bitmapPaint.setShader(shader0);
                    bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                    canvas0.drawRect(0, 0, sw, sh, bitmapPaint);
                }

                // Picks 0, 1 or 2 for the next call, which changes both tintColors and the
                // gradient layout then.
                variant = (int) (Math.random() * 3);


            } else {

                // draw a solid color instead of a gradient
                if (type == 1 || type == 2 || type == 3) {
                    // Without colors, only types 1 to 3 get a solid fill, using delegateColor with
                    // its own alpha. Types 0 and 10 keep just the photo layer.
                    if (delegateColor != 0) {
                        Paint bitmapPaint = new Paint();
                        bitmapPaint.setColor(delegateColor);
                        canvas0.drawRect(0, 0, sw, sh, bitmapPaint);
                    }
                }

            }

            // The density is recorded only after drawing succeeds; on failure the slot keeps its
            // previous density.
            densities[backgroundId] = stateHeight;

        } catch (Exception e) {

            if (type == 0 || type == 10) {
                view.setBackgroundColor(fallbackColor);
            }

            return -1;

        } finally {

            // Only the blurred copy is recycled; the caller's photo and the slot bitmap stay
            // usable.
            if (blurPhoto != null && blurPhoto != photo) {
                blurPhoto.recycle();
            }

        }

        return backgroundId;
    }

    /**
     * Snapshots the current slot into slot 3 before rendering, because rendering erases or
     * replaces that slot's bitmap. The new result either replaces the background directly or is
     * cross-faded in from the snapshot.
     */
    public static void applyBackgroundWithFade(Context ctx, View view, Bitmap originalPhoto, boolean darken, int blur, float saturation, float contrast, int type, int[] colors, int delegateColor, int fallbackColor) {

        int backgroundId = (type == 0 ? 0 : (type == 10 ? 2 : 1));

        try {

            if (bitmaps[backgroundId] != null) {
                // The RGB_565 copy drops alpha, so transparent areas of the old image appear as
                // black in the fade's first layer.
                bitmaps[3] = bitmaps[backgroundId].copy(Bitmap.Config.RGB_565, false);
                bitmapReady[3] = bitmapReady[backgroundId];
                densities[3] = densities[backgroundId];
            } else {
                bitmaps[3] = null;
            }

            int drawBitmap = renderBitmapBackground(ctx, view, originalPhoto, darken, blur, saturation, contrast, type, colors, delegateColor, fallbackColor);

            if (drawBitmap >= 0) {

                // The direct set is used when there is no previous image, or when the old or new
                // slot holds a darken-path fill.
                if (bitmaps[3] == null || bitmapReady[drawBitmap] || bitmapReady[3]) {

                    BitmapDrawable drawable = new BitmapDrawable(bitmaps[drawBitmap]);
                    drawable.setAntiAlias(true);
                    drawable.setGravity(Gravity.CENTER | Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL);
                    drawable.setTargetDensity(densities[drawBitmap]);

                    view.setBackgroundDrawable(drawable);

                } else {

                    BitmapDrawable[] drawable = new BitmapDrawable[]{new BitmapDrawable(bitmaps[3]), new BitmapDrawable(bitmaps[drawBitmap])};
                    drawable[0].setAntiAlias(true);
                    drawable[0].setGravity(Gravity.CENTER | Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL);
                    drawable[0].setTargetDensity(densities[3]);
                    drawable[1].setAntiAlias(true);
                    drawable[1].setGravity(Gravity.CENTER | Gravity.DISPLAY_CLIP_VERTICAL | Gravity.DISPLAY_CLIP_HORIZONTAL);
                    drawable[1].setTargetDensity(densities[drawBitmap]);

                    TransitionDrawable transition = new TransitionDrawable(drawable);
                    // Cross-fade makes the old layer fade out while the new one fades in over 300
                    // ms, instead of drawing the new layer over an opaque old one.
                    transition.setCrossFadeEnabled(true);
                    view.setBackgroundDrawable(transition);
                    transition.startTransition(300);

                }

            }

        } catch (Exception e) {

            // As in the other entry points, a failure falls back to a plain color only for types 0
            // and 10.
            if (type == 0 || type == 10) {
                view.setBackgroundColor(fallbackColor);
            }

        }

    }

}
