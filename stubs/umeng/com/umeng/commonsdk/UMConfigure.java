/*
 * Stand-in for Umeng's analytics SDK (com.umeng.commonsdk.UMConfigure), because no package registry
 * serves it. Written from the app's calls alone. Nothing is sent anywhere: what the SDK would report
 * is kept on the device, in files/umeng/ of the app's own storage.
 */
package com.umeng.commonsdk;

import android.content.Context;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.TreeMap;

public final class UMConfigure {
    private static final Map<String, Boolean> collection = new TreeMap<>();
    private static Context context;
    private static boolean policyGranted;
    private static boolean initialized;

    private UMConfigure() {}

    public static synchronized void enableImeiCollection(boolean enabled) { collection.put("imei", enabled); }

    public static synchronized void enableImsiCollection(boolean enabled) { collection.put("imsi", enabled); }

    public static synchronized void enableIccidCollection(boolean enabled) { collection.put("iccid", enabled); }

    public static synchronized void enableWiFiMacCollection(boolean enabled) { collection.put("wifiMac", enabled); }

    public static synchronized void enableAplCollection(boolean enabled) { collection.put("apl", enabled); }

    public static synchronized void enableInstallReferrerCollection(boolean enabled) { collection.put("installReferrer", enabled); }

    /** Keeps the context; collects nothing yet. */
    public static synchronized void preInit(Context context, String appKey, String channel) {
        UMConfigure.context = context.getApplicationContext();
    }

    /** The SDK starts only once the user has granted the privacy policy. */
    public static synchronized void submitPolicyGrantResult(Context context, boolean granted) {
        UMConfigure.context = context.getApplicationContext();
        policyGranted = granted;
    }

    /** Starts the SDK when the policy is granted, recording the start in files/umeng/events.log. */
    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        String line;
        synchronized (UMConfigure.class) {
            if (!policyGranted || initialized) return;
            UMConfigure.context = context.getApplicationContext();
            initialized = true;
            line = "init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType
                + " collection=" + collection;
        }
        keep("events.log", line);
    }

    /**
     * Stand-in only: appends one timed record to files/umeng/NAME, where this stand-in keeps what the
     * SDK would report. False while the SDK has not started.
     */
    public static boolean keep(String name, String record) {
        Context app;
        synchronized (UMConfigure.class) {
            if (!initialized) return false;
            app = context;
        }
        File directory = new File(app.getFilesDir(), "umeng");
        synchronized (UMConfigure.class) {
            if (!directory.isDirectory() && !directory.mkdirs()) return false;
            try (Writer out = new FileWriter(new File(directory, name), true)) {
                out.write(System.currentTimeMillis() + " " + record + "\n");
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }
}
