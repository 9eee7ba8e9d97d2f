/*
 * Stand-in for Umeng's crash reporting SDK (com.umeng.umcrash.UMCrash), because no package registry
 * serves it. Written from the app's calls alone. Crash reports are kept on the device, in
 * files/umeng/crash.log (see UMConfigure.keep), and sent nowhere.
 */
package com.umeng.umcrash;

import android.os.Bundle;
import com.umeng.commonsdk.UMConfigure;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class UMCrash {
    private static Bundle config = new Bundle();
    private static boolean javaHandler;

    private UMCrash() {}

    /** Keeps the log switches; with enableJavaLog, uncaught Java exceptions are recorded too. */
    public static synchronized void initConfig(Bundle bundle) {
        config = new Bundle(bundle);
        if (config.getBoolean("enableJavaLog") && !javaHandler) {
            javaHandler = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                boolean enabled;
                synchronized (UMCrash.class) { enabled = config.getBoolean("enableJavaLog"); }
                if (enabled) UMConfigure.keep("crash.log", "java thread=" + thread.getName() + "\n" + trace(error));
                if (previous != null) previous.uncaughtException(thread, error);
            });
        }
    }

    /** Records a caught exception under the given type. */
    public static void generateCustomLog(Throwable error, String type) {
        UMConfigure.keep("crash.log", "custom type=" + type + "\n" + trace(error));
    }

    private static String trace(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
