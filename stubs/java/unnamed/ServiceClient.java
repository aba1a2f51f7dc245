// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

import java.util.ArrayList;

public class ServiceClient {
    public Object service;
    public boolean bound;
    public final ArrayList<Runnable> pendingTasks = new ArrayList<>();

    public static void setService(ServiceClient client, Object service) {
        client.service = service;
    }

    public static void onServiceAttached(ServiceClient client) {
    }

    public static void setBound(ServiceClient client, boolean bound) {
        client.bound = bound;
    }

    public static ArrayList<Runnable> getPendingTasks(ServiceClient client) {
        return client.pendingTasks;
    }
}
