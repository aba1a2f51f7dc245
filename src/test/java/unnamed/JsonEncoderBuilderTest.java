/*
 * Checks that DATE_ENCODER writes a Date through writeString as a millisecond-precision UTC
 * timestamp.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;

public class JsonEncoderBuilderTest {
    @Test
    public void aDateIsWrittenAsItsUtcTime() throws Exception {
        final StringBuilder out = new StringBuilder();
        JsonEncoderBuilder.DATE_ENCODER.encode(new Date(1500000000123L), new ScalarEncoderContext() {
            public ScalarEncoderContext writeString(String value) {
                out.append(value);
                return this;
            }

            public ScalarEncoderContext writeBoolean(boolean value) {
                return this;
            }
        });
        // 1500000000123 ms is 1500000000 s plus 123 ms, hence the .123 fraction; the Z means the
        // JVM's default zone must not change the result.
        assertEquals("2017-07-14T02:40:00.123Z", out.toString());
    }
}
