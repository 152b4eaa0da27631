package com.welbezo.bugtale.service.intf;

import com.welbezo.bugtale.service.manager.log.LogManager;

public class ServiceInterfaceHelper {
    /**
     * Installs a default handler, so exceptions in threads without their own handler reach
     * LogManager.
     */
    public static void init() {
        initDefaultUncaughtExceptionHandler();
    }

    private static void initDefaultUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LogManager.logUncaughtException(t, e);
            }
        });
    }
}
