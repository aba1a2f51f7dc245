/*
 * Creates Typefaces through a factory chosen once by API level and caches results in a 16-entry
 * LRU keyed by package, name, weight, id and style. Font-family results take one of two paths.
 * Provider results first try a named system family, then request the font from the fonts contract,
 * blocking or asynchronously. File results go to the factory, which reports success or error -3 to
 * the callback directly. Any non-null typeface made by createFromFamilyResult or
 * createFromResourceFile is cached, so getCachedTypeface finds it with the same key arguments.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;

public class TypefaceCompat {
    
    /**
     * Chosen once in the static block: API 29+, 28, 26, then 24 when
     * Api24TypefaceFactory.isAvailable(), else the base factory.
     */
    public static TypefaceFactory implementation;
    public static final LruCache<String, Typeface> fontCache;
    
    /**
     * API 28+ passes the exact weight and keeps italic. Earlier levels only approximate: weight
     * 700 or more adds bold, so weight 600 on API 27 gives plain or italic.
     */
    public static Typeface createWeighted(Context context, Typeface typeface, int weight) {
        if(context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        } else if(Build.VERSION.SDK_INT >= 28) {
            return Typeface.create(typeface, weight, typeface != null && typeface.isItalic());
        } else {
            int italic = typeface != null && typeface.isItalic() ? Typeface.ITALIC : Typeface.NORMAL;
            return Typeface.create(typeface, weight >= 700 ? italic | Typeface.BOLD : italic);
        }
    }
    
    public static Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style) {
        return implementation.createFromFontInfo(context, cancellationSignal, fonts, style);
    }
    
    public static Typeface createFromFamilyResult(Context context, FontFamilyParser.FontResult result, Resources resources, int resourceId,
                                                  String name, int weight, int style, ResourceFontHelper.Callback callback, Handler handler, boolean setup) {
        Typeface typeface;
        boolean isBlockingFetch;
        int timeout;
        Handler callbackHandler;
        if(result instanceof FontFamilyParser.ProviderResult) {
            FontFamilyParser.ProviderResult pr = ((FontFamilyParser.ProviderResult) result);
            // A usable system family short-circuits: the callback is told of success and nothing
            // is cached.
            typeface = createFromSystemFamily(pr.getSystemFamily());
            if(typeface != null) {
                if(callback != null) {
                    callback.notifySuccess(typeface, handler);
                }
                return typeface;
            }
            // In setup mode the fetch blocks only when the provider status code is 0, and it uses
            // the provider's timeout. Otherwise it blocks only when there is no callback, with
            // timeout -1.
            if(setup) {
                isBlockingFetch = pr.getStatusCode() == 0;
            } else {
                isBlockingFetch = callback == null;
            }
            timeout = -1;
            if(setup) {
                timeout = pr.getTimeout();
            }
            callbackHandler = ResourceFontHelper.Callback.resolveHandler(handler);
            // The adapter forwards fonts-contract results to the resource callback.
            FontsContractCompat.ResultCallback fontCallback = new FontCallbackAdapter(callback);
            typeface = FontsContractCompat.requestFont(context, pr.getRequest(), style, isBlockingFetch, timeout, callbackHandler, fontCallback);
        } else {
            typeface = implementation.createFromFileResult(context, (FontFamilyParser.FileResult) result, resources, style);
            if(callback != null) {
                if(typeface != null) {
                    callback.notifySuccess(typeface, handler);
                } else {
                    callback.notifyError(-3, handler);
                }
            }
        }
        // Only non-null results are stored, so a failed lookup is retried on the next call.
        if(typeface != null) {
            String fontKey = createCacheKey(resources, resourceId, name, weight, style);
            fontCache.put(fontKey, typeface);
        }
        return typeface;
    }
    
    public static Typeface createFromResourceFile(Context context, Resources resources, int id, String name, int weight, int style) {
        Typeface typeface = implementation.createFromResourceFile(context, resources, id, name, style);
        if(typeface != null) {
            String fontKey = createCacheKey(resources, id, name, weight, style);
            fontCache.put(fontKey, typeface);
        }
        return typeface;
    }
    
    public static String createCacheKey(Resources resources, int id, String name, int weight, int style) {
        // For example, package "app", name "Roboto", weight 400, id 123 and style 0 give
        // "app-Roboto-400-123-0".
        return (new StringBuilder(resources.getResourcePackageName(id)))
                .append('-')
                .append(name)
                .append('-')
                .append(weight)
                .append('-')
                .append(id)
                .append('-')
                .append(style)
                .toString();
    }
    
    public static Typeface getCachedTypeface(Resources resources, int resourceId, String name, int weight, int style) {
        // Hits only when all five arguments match those used when the typeface was cached.
        String fontKey = createCacheKey(resources, resourceId, name, weight, style);
        return fontCache.get(fontKey);
    }
    
    public static Typeface createFromSystemFamily(String name) {
        // Returns null for a null or empty name, or when the result equals the default typeface,
        // so the caller falls back to a provider request.
        if(name != null && !name.isEmpty()) {
            Typeface systemTypeface = Typeface.create(name, 0);
            Typeface defaultTypeface = Typeface.create(Typeface.DEFAULT, 0);
            return systemTypeface != null && !systemTypeface.equals(defaultTypeface) ? systemTypeface : null;
        } else {
            return null;
        }
    }
    
    static {
        if(Build.VERSION.SDK_INT >= 29) {
            implementation = new Api29TypefaceFactory();
        } else if(Build.VERSION.SDK_INT >= 28) {
            implementation = new SansSerifTypefaceFactory();
        } else if(Build.VERSION.SDK_INT >= 26) {
            implementation = new Api26TypefaceFactory();
        } else if(Build.VERSION.SDK_INT >= 24 && Api24TypefaceFactory.isAvailable()) {
            implementation = new Api24TypefaceFactory();
        } else {
            implementation = new BaseTypefaceFactory();
        }
        // Holds at most 16 typefaces; the least recently used entry is evicted first.
        fontCache = new LruCache(16);
    }
    
    /**
     * Relays fonts-contract failures and loaded fonts to a ResourceFontHelper callback, ignoring
     * events when that callback is null.
     */
    public static class FontCallbackAdapter extends FontsContractCompat.ResultCallback {
        public ResourceFontHelper.Callback callback;
        
        public FontCallbackAdapter(ResourceFontHelper.Callback callback) {
            this.callback = callback;
        }
        
        @Override
        public void onFailed(int reason) {
            ResourceFontHelper.Callback callback = this.callback;
            if(callback != null) {
                callback.onFailed(reason);
            }
            
        }
        
        @Override
        public void onFontLoaded(Typeface typeface) {
            ResourceFontHelper.Callback callback = this.callback;
            if(callback != null) {
                callback.onFontLoaded(typeface);
            }
            
        }
    }
}
