/*
 * Holds one Value reference, fixed once at construction.
 */
package unnamed;

public final class ValueWrapper
{

  public final Value value;

  public ValueWrapper(Value value)
  {
    this.value = value;
  }

}
