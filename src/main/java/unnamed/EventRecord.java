package unnamed;

/**
 * One event as stored and sent: its two timestamps, transport, payload and optional code.
 */
public final class EventRecord {
    public final long eventMillis;
    public final long uptimeMillis;
    public final String transportName;
    public final EventPayload payload;
    public final Integer code;

    /**
     * Private, so records come only from Builder.build; the values are copied out of the builder
     * here, so later setter calls leave a built record unchanged.
     */
    private EventRecord(Builder builder) {
        eventMillis = builder.eventMillis;
        uptimeMillis = builder.uptimeMillis;
        transportName = builder.transportName;
        payload = builder.payload;
        code = builder.code;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private long eventMillis;
        private long uptimeMillis;
        private String transportName;
        private EventPayload payload;
        /**
         * code is boxed so it stays null when never set; the longs start at 0 and the references
         * at null, and build checks none of them.
         */
        private Integer code;

        /**
         * Every setter returns this, so calls can be chained before build.
         */
        public Builder setEventMillis(long eventMillis) {
            this.eventMillis = eventMillis;
            return this;
        }

        public Builder setUptimeMillis(long uptimeMillis) {
            this.uptimeMillis = uptimeMillis;
            return this;
        }

        public Builder setTransportName(String transportName) {
            this.transportName = transportName;
            return this;
        }

        public Builder setPayload(EventPayload payload) {
            this.payload = payload;
            return this;
        }

        public Builder setCode(Integer code) {
            this.code = code;
            return this;
        }

        /**
         * Each call makes a new record, so one builder can yield several records, each with the
         * values set at that moment.
         */
        public EventRecord build() {
            return new EventRecord(this);
        }
    }
}
