// Stand-in for the ad SDK's consent form (its dismissal callback); no ad service is reachable here.
package unnamed;

public class AdConsent {

    /** Told when the consent form is closed; error is null when it closed normally. */
    public interface Listener {
        void onResult(AdConsentError error);
    }
}
