/*
 * Builds typefaces from a content-provider font or a raw resource. Both routes feed their stream
 * to load, which spools it into a cache-folder temp file, builds the typeface from that file and
 * deletes it afterwards.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loads a font by copying it to a temp file in the cache folder; the style is then applied with
 * Typeface.create. Any failure gives null.
 */
public class BaseTypefaceFactory implements TypefaceFactory {
    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style) {
        // An empty font list gives null. Otherwise only the first entry's uri is used, with the
        // requested style.
        if (fonts.length == 0) {
            return null;
        }
        try {
            // A missing uri makes openInputStream throw FileNotFoundException, an IOException,
            // which the catch turns into null.
            return load(context, context.getContentResolver().openInputStream(fonts[0].uri), style);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public Typeface createFromFileResult(Context context, FontFamilyParser.FileResult result, Resources resources, int style) {
        // Only the parsed result's resource id is used; the path argument is passed as null.
        return createFromResourceFile(context, resources, result.resourceId, null, style);
    }

    @Override
    public Typeface createFromResourceFile(Context context, Resources resources, int id, String path, int style) {
        try {
            return load(context, resources.openRawResource(id), style);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Typeface load(Context context, InputStream in, int style) throws IOException {
        File file = File.createTempFile("font", null, context.getCacheDir());
        try {
            // Both streams close at the end of this block, so the file is complete before the
            // typeface is read from it.
            try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns no more bytes.
                for (int n; (n = source.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return Typeface.create(Typeface.createFromFile(file), style);
        } finally {
            // Runs whether loading succeeded or threw, so no failed load leaves a temp file in the
            // cache.
            file.delete();
        }
    }
}
