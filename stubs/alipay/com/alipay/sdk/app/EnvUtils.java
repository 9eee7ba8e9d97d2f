/*
 * Stand-in for Alipay's SDK (com.alipay.sdk.app.EnvUtils), because no package registry serves it.
 * Written from the app's calls alone: it keeps which environment payments are meant for.
 */
package com.alipay.sdk.app;

public class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    public static void setEnv(EnvEnum value) {
        env = value;
    }

    static EnvEnum env() {
        return env;
    }
}
