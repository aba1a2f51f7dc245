package unnamed;

/** Listener slot of a billing object; it has no callbacks of its own. */
public interface BillingCallback {
}
