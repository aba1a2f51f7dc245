package unnamed;

import android.util.JsonWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Writes objects as JSON: a registered value encoder writes a plain value, any other object is
 * written as a JSON object by its type encoder (or the fallback).
 */
public final class JsonStreamContext implements ScalarEncoderContext {
    private final JsonWriter json;
    private final Map<Class<?>, TypeEncoder<?>> objectEncoders;
    private final Map<Class<?>, ScalarEncoder<?>> valueEncoders;
    private final TypeEncoder<Object> fallbackEncoder;

    /**
     * ignoreNullValues concerns fields that type encoders add; a top-level null is written as null.
     */
    public JsonStreamContext(Writer writer, Map<Class<?>, TypeEncoder<?>> objectEncoders, Map<Class<?>, ScalarEncoder<?>> valueEncoders,
                             TypeEncoder<Object> fallbackEncoder, boolean ignoreNullValues) {
        this.json = new JsonWriter(writer);
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    /**
     * inline writes an object's fields into the JSON object already open instead of a new one.
     */
    public JsonStreamContext writeObject(Object value, boolean inline) throws IOException {
        if (value == null) {
            json.nullValue();
            return this;
        }
        ScalarEncoder valueEncoder = valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
            valueEncoder.encode(value, this);
            return this;
        }
        TypeEncoder encoder = objectEncoders.get(value.getClass());
        if (encoder == null) {
            encoder = fallbackEncoder;
        }
        if (!inline) {
            json.beginObject();
        }
        encoder.encode(value, this);
        if (!inline) {
            json.endObject();
        }
        return this;
    }

    public void finish() throws IOException {
        json.flush();
    }

    @Override
    public ScalarEncoderContext writeString(String value) throws IOException {
        json.value(value);
        return this;
    }

    @Override
    public ScalarEncoderContext writeBoolean(boolean value) throws IOException {
        json.value(value);
        return this;
    }
}
