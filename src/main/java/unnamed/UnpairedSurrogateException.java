/*
 * Reports a lone UTF-16 surrogate; index 3 of length 10 gives "Unpaired surrogate at index 3 of
 * 10".
 */
package unnamed;

public final class UnpairedSurrogateException extends IllegalArgumentException {

  public UnpairedSurrogateException(int index, int length) {
    super("Unpaired surrogate at index " + index + " of " + length);
  }
}
