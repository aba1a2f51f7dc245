// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

public class TaskException extends RuntimeException {
    public TaskException(Throwable cause) {
        super(cause);
    }
}
