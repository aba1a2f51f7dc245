/*
 * Collects encoders by class and builds a JSON stream encoder from them. Value encoders write a
 * single scalar, and strings, booleans and dates are preset. Object encoders handle other types. A
 * class sits in only one of the two maps, and the later registration wins. Types with no encoder
 * reach the fallback, which by default throws EncodingError naming the class.
 */
package unnamed;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class JsonEncoderBuilder implements EncoderRegistry<JsonEncoderBuilder> {
    public static final TypeEncoder<Object> DEFAULT_ENCODER = (object, context) -> {
        throw new EncodingError("Couldn't find encoder for type " + object.getClass().getCanonicalName());
    };
    public static final ScalarEncoder<String> STRING_ENCODER = (obj, context) -> context.writeString(obj);
    public static final ScalarEncoder<Boolean> BOOLEAN_ENCODER = (obj, context) -> context.writeBoolean(obj);
    public static final DateEncoder DATE_ENCODER = new DateEncoder();
    public final Map<Class<?>, TypeEncoder<?>> objectEncoders = new HashMap();
    public final Map<Class<?>, ScalarEncoder<?>> valueEncoders = new HashMap();
    public TypeEncoder<Object> fallbackEncoder = DEFAULT_ENCODER;
    public boolean ignoreNullValues = false;

    /**
     * Writes dates as UTC text with milliseconds and a trailing Z, using one shared format
     * instance.
     */
    public static final class DateEncoder implements ScalarEncoder<Date> {
        public static final DateFormat utcFormat;

        static {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            utcFormat = format;
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void encode(Date date, ScalarEncoderContext context) throws IOException {
            context.writeString(utcFormat.format(date));
        }
    }

    public JsonEncoderBuilder() {
        registerValueEncoder(String.class, STRING_ENCODER);
        registerValueEncoder(Boolean.class, BOOLEAN_ENCODER);
        registerValueEncoder(Date.class, DATE_ENCODER);
    }

    public StreamEncoder createStreamEncoder() {
        // Each call builds a fresh context from the builder's maps, fallback and null setting as
        // they are at that moment. It writes the root object, then calls finish to complete the
        // output.
        return (obj, writer) -> {
            JsonStreamContext encoderContext = new JsonStreamContext(writer, objectEncoders, valueEncoders, fallbackEncoder, ignoreNullValues);
            encoderContext.writeObject(obj, false);
            encoderContext.finish();
        };
    }

    /**
     * Lets a component add its encoders to this builder; returns this for chaining.
     */
    public JsonEncoderBuilder register(EncoderComponent component) {
        component.configure(this);
        return this;
    }

    public JsonEncoderBuilder setIgnoreNullValues(boolean ignoreNullValues) {
        this.ignoreNullValues = ignoreNullValues;
        return this;
    }

    @Override
    public <U> JsonEncoderBuilder registerObjectEncoder(Class<U> type, TypeEncoder<? super U> encoder) {
        // Removing the type from the other map leaves this registration as the only one for that
        // type.
        objectEncoders.put(type, encoder);
        valueEncoders.remove(type);
        return this;
    }

    public <U> JsonEncoderBuilder registerValueEncoder(Class<U> type, ScalarEncoder<? super U> encoder) {
        valueEncoders.put(type, encoder);
        objectEncoders.remove(type);
        return this;
    }
}
