/*
 * Accepts only an https link on host app-links.example with no port or port 443, or an aumen link
 * with host open and no port; null, longer than 4096 characters, with user info, or unparseable
 * input returns false.
 */
package com.lorsazo.apkshell;

import java.net.URI;

public final class Kis1LinkPolicy {
    private Kis1LinkPolicy() {
    }

    public static boolean allowed(String value) {
        try {
            if (value == null || value.length() > 4096) {
                return false;
            }
            URI uri = new URI(value);
            if (uri.getUserInfo() != null) {
                return false;
            }
            String scheme = uri.getScheme();
            if ("https".equals(scheme)) {
                return "app-links.example".equals(uri.getHost())
                        && (uri.getPort() == -1 || uri.getPort() == 443);
            }
            return "aumen".equals(scheme)
                    && "open".equals(uri.getHost())
                    && uri.getPort() == -1;
        } catch (Exception ignored) {
            return false;
        }
    }
}
