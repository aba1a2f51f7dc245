package unnamed;

import java.util.Map;

/**
 * The outcome of listing a network folder (or of an account check): the entries, or an error
 * code when the listing failed.
 */
public class ListResult {
    public NetworkItem[] entries;
    public int errorCode;
    public Map<String, String> accountInfo;
}
