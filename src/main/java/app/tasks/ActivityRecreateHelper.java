package app.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection handles for recreating an activity on API 26 and 27 (TaskRunnable kind 0, the
 * platform's own recreate() is used from 28 on). Any handle the running platform lacks stays null,
 * and the caller then falls back to recreate().
 */
public final class ActivityRecreateHelper {
    private ActivityRecreateHelper() {
    }

    /** Main-thread handler for the recreate steps. */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** Activity.mToken: the activity's token. */
    public static final Field activityField = field("mToken");

    /** Activity.mMainThread: the ActivityThread that owns the activity. */
    public static final Field tokenField = field("mMainThread");

    /** ActivityThread.performStopActivity(IBinder, boolean, String). */
    public static final Method primaryField = method("performStopActivity", android.os.IBinder.class, boolean.class, String.class);

    /** ActivityThread.performStopActivity(IBinder, boolean). */
    public static final Method secondaryField = method("performStopActivity", android.os.IBinder.class, boolean.class);

    /** ActivityThread.requestRelaunchActivity, present on API 26 and 27 only. */
    public static final Method invokeMethod = relaunchMethod();

    private static Class<?> activityThreadClass() {
        try {
            return Class.forName("android.app.ActivityThread");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field field(String name) {
        try {
            Field f = Activity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(String name, Class<?>... types) {
        Class<?> thread = activityThreadClass();
        if (thread == null) {
            return null;
        }
        try {
            Method m = thread.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method relaunchMethod() {
        int sdk = android.os.Build.VERSION.SDK_INT;
        if (sdk != 26 && sdk != 27) {
            return null;
        }
        Class<?> thread = activityThreadClass();
        if (thread == null) {
            return null;
        }
        try {
            Method m = thread.getDeclaredMethod("requestRelaunchActivity", android.os.IBinder.class, java.util.List.class,
                    java.util.List.class, int.class, boolean.class, android.content.res.Configuration.class,
                    android.content.res.Configuration.class, boolean.class, boolean.class);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Stops the old instance by hand when the platform would not (API 26/27): only for the activity
     * being recreated, identified by its token and hash code. True when the stop was queued.
     */
    public static boolean queueOnStopIfNecessary(Object currentlyRecreatingToken, int activityHash, Activity activity) {
        try {
            final Object token = activityField.get(activity);
            if (token != currentlyRecreatingToken || activity.hashCode() != activityHash) {
                return false;
            }
            final Object activityThread = tokenField.get(activity);
            handler.postAtFrontOfQueue(() -> {
                try {
                    if (primaryField != null) {
                        primaryField.invoke(activityThread, token, false, "AppCompat recreation");
                    } else {
                        secondaryField.invoke(activityThread, token, false);
                    }
                } catch (Throwable t) {
                    // A failed stop only leaves the old instance to the platform.
                }
            });
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
