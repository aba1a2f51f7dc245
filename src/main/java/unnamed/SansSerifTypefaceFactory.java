/*
 * Creates a Typeface from one font family through reflection, calling Typeface's declared
 * createFromFamiliesWithDefault with a sans-serif fallback.
 */
package unnamed;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SansSerifTypefaceFactory extends ReflectiveTypefaceFactory {
  @Override
  public Typeface createTypeface(Object fontFamily) {
    try {
      Object array = Array.newInstance(fontFamilyClass, 1);
      Array.set(array, 0, fontFamily);
      // The call is static, so the receiver is null. The one-family array fills the first
      // parameter and both ints are -1. Reflection failures are rethrown as RuntimeException.
      return (Typeface) createFromFamiliesMethod.invoke(null, array, "sans-serif", -1, -1);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Method getCreateMethod(Class<?> builderClass) throws NoSuchMethodException {
    // The method's first parameter type is the array class of builderClass, taken from a
    // one-element instance.
    Object array = Array.newInstance(builderClass, 1);
    Method createMethod =
        Typeface.class.getDeclaredMethod(
            "createFromFamiliesWithDefault", array.getClass(), String.class, int.class, int.class);
    createMethod.setAccessible(true);
    return createMethod;
  }
}
