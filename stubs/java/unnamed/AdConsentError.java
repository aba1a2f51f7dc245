// Stand-in for the ad SDK's consent-form error; no ad service is reachable here.
package unnamed;

public class AdConsentError {
}
