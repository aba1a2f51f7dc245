/*
 * Relays listener callbacks into a ResultOwner while holding the owner's lock: an empty outcome
 * clears the stored result, and a real one stores it and then notifies the owner's observers.
 */
package unnamed;

public final class ResultOwnerUpdater implements ResultListener2 {
    public final ResultOwner owner;

    public ResultOwnerUpdater(ResultOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onEmpty() {
        synchronized (this.owner) {
            ResultOwner.setResult(this.owner, null);
        }
    }

    @Override
    public final void onResult(Object result) {
        synchronized (this.owner) {
            // The cast throws ClassCastException for a non-Result argument before anything is
            // stored.
            ResultOwner.setResult(this.owner, (Result) result);
            ResultOwner.getNotifier(this.owner).notifyChanged();
        }
    }
}
