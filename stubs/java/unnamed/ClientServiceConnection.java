// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

public final class ClientServiceConnection {
    public final ServiceClient client;

    public ClientServiceConnection(ServiceClient client) {
        this.client = client;
    }
}
