/*
 * Registers an encoder for a class and returns the registry's own type T.
 */
package unnamed;

public interface EncoderRegistry<T> {
    <U> T registerObjectEncoder(Class<U> type, TypeEncoder<? super U> encoder);
}
