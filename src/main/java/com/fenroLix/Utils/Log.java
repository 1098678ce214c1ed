package com.fenroLix.Utils;

/**
 * Logs under the app's tag. The parts of a message are joined as they are; a null part is
 * written as "null".
 */
public class Log {

    private static final String TAG = "Fenrolix";

    public static void d(String... parts) {
        android.util.Log.d(TAG, join(parts));
    }

    public static void e(String... parts) {
        android.util.Log.e(TAG, join(parts));
    }

    public static void i(String... parts) {
        android.util.Log.i(TAG, join(parts));
    }

    public static void v(String... parts) {
        android.util.Log.v(TAG, join(parts));
    }

    private static String join(String[] parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
