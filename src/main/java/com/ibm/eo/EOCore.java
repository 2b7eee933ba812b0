package com.ibm.eo;

import com.ibm.eo.util.LogInternal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A module of the library with its own settings, read at its first use from the properties file
 * named after its class, beside it on the classpath. EOCore itself is the core module.
 */
public class EOCore {

    private static EOCore instance;
    private final Properties config = new Properties();

    /**
     * getClass() gives the subclass, so each module reads its own file from its own package, e.g.
     * TealeafEOLifecycleObject.properties. An IOException is only logged and leaves the settings
     * empty.
     */
    protected EOCore() {
        final String file = getClass().getSimpleName() + ".properties";
        try (InputStream in = getClass().getResourceAsStream(file)) {
            config.load(in);
        } catch (IOException e) {
            LogInternal.log("EOCore: cannot read " + file + ": " + e);
        }
    }

    public static synchronized EOCore getInstance() {
        if (instance == null) {
            instance = new EOCore();
        }
        return instance;
    }

    public static boolean updateConfig(final String key, final String value, final EOCore module) {
        // Properties cannot hold a null value, so null is refused with false and not stored.
        if (value == null) {
            return false;
        }
        module.config.setProperty(key, value);
        return true;
    }

    public static String getConfigItemString(final String key, final EOCore module) {
        return module.config.getProperty(key);
    }

    public static int getConfigItemInt(final String key, final EOCore module) {
        final String value = getConfigItemString(key, module);
        // An absent key gives 0. Spaces are trimmed, so " 3 " gives 3, but other text throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public static boolean getConfigItemBoolean(final String key, final EOCore module) {
        return Boolean.parseBoolean(getConfigItemString(key, module));
    }

    public static int getDefaultLogLevel() {
        // Always read from the core module, never from a subclass's file.
        return getConfigItemInt("DefaultLogLevel", getInstance());
    }
}
