/*
 * Static URL checks for a WebView shell: whether two URLs share scheme, host and effective port,
 * whether a child-window URL on the entry's origin is the exact close path, whether a string is an
 * https or about:blank/about:srcdoc navigation, and whether its scheme is a registered external
 * one. Each check parses with java.net.URI and returns false on a parse failure instead of
 * throwing.
 */
package com.lorsazo.apkshell;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

public final class NavigationPolicy {
    private NavigationPolicy() {}

    public static boolean sameOrigin(String left, String right) {
        try {
            URI a = new URI(left);
            URI b = new URI(right);
            // User info or a missing host, as in mailto: or relative strings, always fails the
            // origin match.
            if (a.getUserInfo() != null || b.getUserInfo() != null
                    || a.getHost() == null || b.getHost() == null) return false;
            // A URL with a host but no scheme, such as //h/p, throws here and ends in the catch as
            // false.
            return a.getScheme().equalsIgnoreCase(b.getScheme())
                    && a.getHost().equalsIgnoreCase(b.getHost())
                    && port(a) == port(b);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static int port(URI uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }

    /**
     * True only for a URL in a child window that shares the entry's origin and whose path is
     * exactly /windowClose.
     */
    public static boolean closesChild(String entry, String url, boolean fromChild) {
        if (!fromChild || !sameOrigin(entry, url)) return false;
        // A page must opt in by using an exact '/windowClose' identity, not
        // any application URL such as '/game/windowClose'.
        try {
            return "/windowClose".equals(new URI(url).getRawPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean webNavigation(String value) {
        try {
            if ("about:blank".equals(value) || "about:srcdoc".equals(value)) return true;
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean externalScheme(String value, Set<String> registered) {
        try {
            String scheme = new URI(value).getScheme();
            // The scheme is looked up lowercased, and the listed local or script schemes are
            // refused even if registered.
            return scheme != null
                    && registered.contains(scheme.toLowerCase(Locale.ROOT))
                    && !Arrays.asList("file", "content", "javascript", "data", "blob")
                    .contains(scheme.toLowerCase(Locale.ROOT));
        } catch (Exception ignored) {
            return false;
        }
    }
}
