/*
 * Holds a lite message's default instance, schema info string and object table. It decodes a flags
 * value from the string's leading chars, and the lowest flag bit drives isProto2 and getSyntax.
 */
package unnamed;

public final class PackedMessageInfo implements MessageSchemaInfo {
  public final LiteMessage defaultInstance;
  public final String infoString;
  public final Object[] objects;
  public final int flags;

  public PackedMessageInfo(LiteMessage defaultInstance, String infoString, Object[] objects) {
    this.defaultInstance = defaultInstance;
    this.infoString = infoString;
    this.objects = objects;
    int position = 0;
    // The string must be non-empty. A first char below 0xD800 is the whole flags value.
    char next = infoString.charAt(position++);
    if (next < 0xD800) {
      this.flags = next;
      return;
    }

    // flags are packed 13 bits per char while chars are at or above 0xD800
    int result = next & 0x1FFF;
    int shift = 13;
    while ((next = infoString.charAt(position++)) >= 0xD800) {
      result |= (next & 0x1FFF) << shift;
      shift += 13;
    }

    // The first char below 0xD800 ends the run and supplies the top bits; e.g. 0xE005 then 0x0003
    // gives 5 | (3 << 13) = 24581.
    this.flags = result | (next << shift);
  }

  public String getInfoString() {
    return infoString;
  }

  @Override
  public LiteMessage getDefaultInstance() {
    return defaultInstance;
  }

  @Override
  public boolean isProto2() {
    // Bit 0x1 marks proto2.
    return (flags & 0x1) == 0x1;
  }

  @Override
  public int getSyntax() {
    // Returns 1 when the same bit isProto2 tests is set, otherwise 2.
    return ((flags & 0x1) == 0x1) ? 1 : 2;
  }

  public Object[] getObjects() {
    return objects;
  }
}
