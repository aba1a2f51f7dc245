// Stand-in for a Play services client type: Play services are not rebuilt here.
package unnamed;

public class ResultOwner {
    public Result result;
    public Notifier notifier;

    public static void setResult(ResultOwner owner, Result result) {
        owner.result = result;
    }

    public static Notifier getNotifier(ResultOwner owner) {
        return owner.notifier;
    }

    public interface Notifier {
        void notifyChanged();
    }
}
