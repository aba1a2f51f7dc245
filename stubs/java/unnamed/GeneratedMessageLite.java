// Stand-in for an ad SDK type: ads are not rebuilt here.
package unnamed;

public class GeneratedMessageLite {
    public UnknownFieldSetLite unknownFields = UnknownFieldSetLite.getDefaultInstance();
}
