/*
 * Creates a Parser for a type name by looking up the type's definition in the repository. Unknown
 * types yield null; for known types, each Parser gets new default ParserOptions.
 */
package unnamed;

import org.json.JSONObject;

public final class ParserFactory implements ParserProvider {
    public final Repository repository;

    public ParserFactory(Repository repo) {
        this.repository = repo;
    }

    @Override
    public final Parser create(String type, JSONObject schema) {
        ParserDefinition definition = this.repository.findDefinition(type);
        if (definition == null) {
            return null;
        } else {
            ParserOptions options = new ParserOptions();
            return new Parser(definition, options, type);
        }
    }
}
