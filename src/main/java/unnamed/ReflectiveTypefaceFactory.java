package unnamed;

import android.graphics.Typeface;
import java.lang.reflect.Method;

/**
 * Reaches the platform's font family class and a typeface-from-families method by reflection;
 * both stay null when the platform hides them.
 */
public abstract class ReflectiveTypefaceFactory extends BaseTypefaceFactory {
    public final Class<?> fontFamilyClass;
    public final Method createFromFamiliesMethod;

    public ReflectiveTypefaceFactory() {
        Class<?> familyClass = null;
        Method createMethod = null;
        try {
            familyClass = Class.forName("android.graphics.FontFamily");
            createMethod = getCreateMethod(familyClass);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            familyClass = null;
        }
        fontFamilyClass = familyClass;
        createFromFamiliesMethod = createMethod;
    }

    public abstract Typeface createTypeface(Object fontFamily);

    public abstract Method getCreateMethod(Class<?> familyClass) throws NoSuchMethodException;
}
