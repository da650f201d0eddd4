package com.brasatec.shequ;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings (shequ.properties, shipped with the app): the DoH servers and the domains
 * the app resolves, looked up by name.
 */
public final class DomainNames {
    public static final Properties settings = new Properties();

    static {
        try (InputStream in = DomainNames.class.getClassLoader().getResourceAsStream("shequ.properties")) {
            if (in != null) {
                settings.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("shequ.properties unreadable", e);
        }
    }

    private DomainNames() {
    }

    /** The domain of that name, or null. */
    public static String get(String name) {
        return settings.getProperty("domain." + name);
    }
}
