package com.tl.uic;

import com.ibm.eo.EOCore;

/** The library's module of the core, with its settings in TealeafEOLifecycleObject.properties. */
public final class TealeafEOLifecycleObject extends EOCore {

    private static TealeafEOLifecycleObject instance;

    /**
     * The inherited constructor reads TealeafEOLifecycleObject.properties.
     */
    private TealeafEOLifecycleObject() {
    }

    /**
     * A separate instance from EOCore.getInstance(), with separate settings.
     */
    public static synchronized TealeafEOLifecycleObject getInstance() {
        if (instance == null) {
            instance = new TealeafEOLifecycleObject();
        }
        return instance;
    }
}
