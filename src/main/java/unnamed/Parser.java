/*
 * Holder that pairs a parser definition and options with a type name; the fields are final and set
 * once.
 */
package unnamed;

public final class Parser {
    public final ParserDefinition definition;
    public final ParserOptions options;
    public final String type;

    public Parser(ParserDefinition definition, ParserOptions options, String type) {
        this.definition = definition;
        this.options = options;
        this.type = type;
    }
}
