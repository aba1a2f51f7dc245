package unnamed;

/**
 * Registers a group of encoders.
 */
public interface EncoderComponent {
    void configure(EncoderRegistry<?> registry);
}
