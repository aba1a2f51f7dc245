/*
 * Typeface factory that adds nothing to BaseTypefaceFactory.
 */
package unnamed;

public class Api29TypefaceFactory extends BaseTypefaceFactory {
}
