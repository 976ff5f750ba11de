/*
 * Hands out two shared Otto buses.
 */
package com.brividex.mechikaboola.app;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Otto buses. get() is for the main thread; getAny() for events posted from worker threads.
 */
public class BusHolder {
    /**
     * Bus() enforces the main thread and throws when used elsewhere; sAnyBus skips that check.
     */
    private static final Bus sBus = new Bus();
    private static final Bus sAnyBus = new Bus(ThreadEnforcer.ANY);

    public static Bus get() {
        return sBus;
    }

    public static Bus getAny() {
        return sAnyBus;
    }
}
