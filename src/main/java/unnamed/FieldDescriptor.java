/*
 * Holds a field's number, type code and name as final values; the marker argument is not stored.
 */
package unnamed;

public final class FieldDescriptor {

  public final int fieldNumber;
  public final int fieldType;
  public final String fieldName;

  public FieldDescriptor(final int fieldNumber, final int fieldType, final String fieldName, final FieldDescriptorMarker marker) {
    this.fieldNumber = fieldNumber;
    this.fieldType = fieldType;
    this.fieldName = fieldName;
  }
}
