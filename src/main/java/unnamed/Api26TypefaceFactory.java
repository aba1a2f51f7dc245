/*
 * Typeface factory that adds nothing to BaseTypefaceFactory.
 */
package unnamed;

public class Api26TypefaceFactory extends BaseTypefaceFactory {
}
