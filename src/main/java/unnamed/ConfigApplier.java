/*
 * Applies Settings2 to a Context under a flag, throwing ConfigException on failure.
 */
package unnamed;

import android.content.Context;

public interface ConfigApplier {
    void applyConfiguration(boolean flag, Context context, Settings2 settings) throws ConfigException;
}
