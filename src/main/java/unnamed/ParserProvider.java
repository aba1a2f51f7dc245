/*
 * Builds a Parser for a type name from a JSON schema.
 */
package unnamed;

import org.json.JSONObject;

public interface ParserProvider {
    Parser create(String type, JSONObject schema);
}
