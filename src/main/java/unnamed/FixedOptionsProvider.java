/*
 * Message view built on the default OptionsMessage instance.
 */
package unnamed;

public final class FixedOptionsProvider extends MessageBase implements MessageView {
    public FixedOptionsProvider(ConstructorToken token) {
        super(OptionsMessage.defaultInstance());
    }
}
