package unnamed;

public final class ResultCallback2 implements ResultListener2 {
    public final ResultOwner owner;

    public ResultCallback2(ResultOwner owner) {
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
            ResultOwner.setResult(this.owner, (Result) result);
            ResultOwner.getNotifier(this.owner).notifyChanged();
        }
    }
}
