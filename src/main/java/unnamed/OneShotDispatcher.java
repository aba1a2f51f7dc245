/*
 * Hands the list read from the xb5's q field to kk5.d on the first dispatchOnce call only; the
 * dispatched flag makes every later call do nothing.
 */
package unnamed;

import java.util.List;

public final class OneShotDispatcher {
    public final List items;
    public final kk5 dispatcher;
    public boolean dispatched;

    public OneShotDispatcher(xb5 adExecutor, kk5 dispatcher) {
        this.items = adExecutor.q;
        this.dispatcher = dispatcher;
    }

    public final void dispatchOnce() {
        if (!dispatched) {
            dispatcher.d(items);
            dispatched = true;
        }
    }
}
