/*
 * Contract to register a RegistryEntry and look up names by string.
 */
package unnamed;

import java.util.List;

public interface ServiceRegistry {
    void register(RegistryEntry entry);

    List<String> lookupNames(String str);
}
