/*
 * Builds Typeface objects from three sources: font-provider results, which can be cancelled
 * through the signal; a parsed font family file result; and a single resource file given by id and
 * path. Each call also takes the requested style.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

public interface TypefaceFactory {
    Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style);

    Typeface createFromFileResult(Context context, FontFamilyParser.FileResult result, Resources resources, int style);

    Typeface createFromResourceFile(Context context, Resources resources, int id, String path, int style);
}
