package com.dortaro.moca.utils.reflection;

/**
 * Class lookups by name, for optional SDKs such as the ones named in {@link ReflectionConsts}.
 */
public final class ClassUtils {

    // prevent instantiations
    private ClassUtils() {
    }

    /**
     * True when the class can be loaded. A class that is missing, or that cannot be linked
     * because it extends a missing class, gives false.
     */
    public static boolean existsClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }
}
