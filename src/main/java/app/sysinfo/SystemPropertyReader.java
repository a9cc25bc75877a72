/*
 * Reads Android system properties by reflection on the hidden SystemProperties class. The caller's
 * default is returned whenever the class or the call is unavailable.
 */
package app.sysinfo;

import android.annotation.SuppressLint;

import java.lang.reflect.Method;

public class SystemPropertyReader {

    // Hidden platform class, accessed through reflection
    private static final Class<?> systemPropertiesClass = loadSystemPropertiesClass();

    public static String get(String key, String defaultValue) {
        try {
            // If the class failed to load, the field is null and getMethod throws
            // NullPointerException. That exception is caught below, so the default is returned.
            // The method is looked up again on every call.
            Method get = systemPropertiesClass.getMethod("get", String.class, String.class);

            // The target is a static method, so invoke gets a null receiver.
            return (String)get.invoke(null, key, defaultValue);
        }
        catch (Exception e) {
            return defaultValue;
        }
    }

    @SuppressLint("PrivateApi")
    private static Class<?> loadSystemPropertiesClass() {
        try {
            return Class.forName("android.os.SystemProperties");
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }
}
