package unnamed;

/**
 * An event on its way out: where it goes, and its payload already encoded.
 */
public interface OutgoingEvent {
    BackendContext getContext();

    Event getEvent();

    String getTransportName();

    PayloadEncoding getEncoding();

    byte[] getPayload();

    interface Event {
        int getPriority();

        /**
         * null when the event carries no code.
         */
        Integer getCode();
    }
}
