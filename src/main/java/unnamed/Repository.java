package unnamed;

public interface Repository {
    /**
     * null when no definition has that type.
     */
    ParserDefinition findDefinition(String type);
}
