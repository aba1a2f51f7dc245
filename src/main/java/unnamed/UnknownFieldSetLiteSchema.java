package unnamed;

public final class UnknownFieldSetLiteSchema extends UnknownFieldSchema {

    @Override // unnamed.UnknownFieldSchema
    public final int a(Object fields) {
        return ((UnknownFieldSetLite) fields).a();
    }

    @Override // unnamed.UnknownFieldSchema
    public final int b(Object fields) {
        return ((UnknownFieldSetLite) fields).b();
    }

    /**
     * The instance from UnknownFieldSetLite.getDefaultInstance() is replaced with a new one from UnknownFieldSetLite.newInstance() and stored on the message,
     * so later calls return that same object.
     */
    @Override // unnamed.UnknownFieldSchema
    public final Object getBuilderFromMessage(Object obj) {
        GeneratedMessageLite message = (GeneratedMessageLite) obj;
        UnknownFieldSetLite fields = message.unknownFields;
        if (fields == UnknownFieldSetLite.getDefaultInstance()) {
            fields = UnknownFieldSetLite.newInstance();
            message.unknownFields = fields;
        }
        return fields;
    }

    @Override // unnamed.UnknownFieldSchema
    public final Object getFromMessage(Object message) {
        return ((GeneratedMessageLite) message).unknownFields;
    }

    /**
     * If other equals UnknownFieldSetLite.getDefaultInstance(), fields is returned unchanged. If fields does, a new result from UnknownFieldSetLite.mutableCopyOf is
     * returned. Otherwise fields is changed in place.
     */
    @Override // unnamed.UnknownFieldSchema
    public final Object merge(Object fields, Object other) {
        if (UnknownFieldSetLite.getDefaultInstance().equals(other)) {
            return fields;
        }
        if (UnknownFieldSetLite.getDefaultInstance().equals(fields)) {
            return UnknownFieldSetLite.mutableCopyOf((UnknownFieldSetLite) fields, (UnknownFieldSetLite) other);
        }
        UnknownFieldSetLite target = (UnknownFieldSetLite) fields;
        UnknownFieldSetLite source = (UnknownFieldSetLite) other;
        target.mergeFrom(source);
        return target;
    }

    /**
     * The key is number shifted left by three with the low bits zero; for example, 2 becomes 16.
     */
    @Override // unnamed.UnknownFieldSchema
    public final void addVarint(Object fields, int number, long value) {
        ((UnknownFieldSetLite) fields).storeField(number << 3, Long.valueOf(value));
    }

    @Override // unnamed.UnknownFieldSchema
    public final void g(Object message) {
        ((GeneratedMessageLite) message).unknownFields.h();
    }

    @Override // unnamed.UnknownFieldSchema
    public final void setToMessage(Object message, Object fields) {
        ((GeneratedMessageLite) message).unknownFields = (UnknownFieldSetLite) fields;
    }

    @Override // unnamed.UnknownFieldSchema
    public final void writeTo(Object fields, ya5 output) {
        ((UnknownFieldSetLite) fields).writeTo(output);
    }
}
