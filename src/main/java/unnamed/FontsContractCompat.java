/*
 * Fetches a typeface from a font provider through the platform's FontsContract, either
 * synchronously or by callback. On the blocking path the provider is queried directly, the
 * returned font files are built into a typeface, and the requested style is applied, with any
 * failure giving null. On the other path the platform's request callback is bridged onto the app's
 * ResultCallback, which receives either the styled typeface or the failure reason.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.FontRequest;
import android.provider.FontsContract;

public final class FontsContractCompat {
    /**
     * One font file offered by a font provider.
     */
    public static final class FontInfo {
        public final Uri uri;

        public FontInfo(Uri uri) {
            this.uri = uri;
        }
    }

    /**
     * Both methods are empty defaults, so a subclass overrides only the outcome it cares about.
     */
    public static class ResultCallback {
        public void onFontLoaded(Typeface typeface) {
        }

        public void onFailed(int reason) {
        }
    }

    /**
     * Asks the font provider through the platform. A blocking request returns the typeface (null on
     * failure); otherwise the answer goes to the callback and null is returned.
     */
    public static Typeface requestFont(Context context, FontRequest request, final int style, boolean blocking, int timeout,
                                       Handler handler, final ResultCallback callback) {
        if (blocking) {
            try {
                // The null argument is the cancellation signal, so this fetch cannot be cancelled.
                // A missing provider package surfaces as the NameNotFoundException caught below.
                FontsContract.FontFamilyResult result = FontsContract.fetchFonts(context, null, request);
                if (result.getStatusCode() != FontsContract.FontFamilyResult.STATUS_OK) {
                    return null;
                }
                Typeface typeface = FontsContract.buildTypeface(context, null, result.getFonts());
                // buildTypeface may return null, for example when no font file could be opened.
                // Only a non-null typeface gets the style applied.
                return typeface == null ? null : Typeface.create(typeface, style);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
        FontsContract.requestFonts(context, request, handler, null, new FontsContract.FontRequestCallback() {
            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                // The style is applied here as well, so both paths hand out a typeface with the
                // same requested style.
                callback.onFontLoaded(Typeface.create(typeface, style));
            }

            @Override
            public void onTypefaceRequestFailed(int reason) {
                callback.onFailed(reason);
            }
        });
        // The non-blocking path always returns null at once; the result arrives only through the
        // callback.
        return null;
    }
}
