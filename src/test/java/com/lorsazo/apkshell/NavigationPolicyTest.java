/*
 * Unit checks for the pure NavigationPolicy predicates. sameOrigin compares scheme and host
 * case-insensitively and treats 443 as the https default port. webNavigation accepts only https
 * with a host and no user info, or about:blank spelled exactly. externalScheme lowercases the
 * scheme and accepts it only if it is registered and not a script or local-file scheme.
 */
package com.lorsazo.apkshell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class NavigationPolicyTest {
    @Test
    public void originsMatchOnSchemeHostAndEffectivePort() {
        assertTrue(NavigationPolicy.sameOrigin("https://kis1.example/", "HTTPS://KIS1.example:443/a"));
        assertFalse(NavigationPolicy.sameOrigin("https://kis1.example/", "http://kis1.example/"));
        assertFalse(NavigationPolicy.sameOrigin("https://kis1.example/", "https://kis1.example:8443/"));
        assertFalse(NavigationPolicy.sameOrigin("https://kis1.example/", "https://a@kis1.example/"));
        // A null candidate is not the same origin; the method does not throw.
        assertFalse(NavigationPolicy.sameOrigin("https://kis1.example/", null));
    }

    @Test
    public void webNavigationIsHttpsWithAHostOrAnExactAboutPage() {
        assertTrue(NavigationPolicy.webNavigation("about:blank"));
        // Case matters for about pages, unlike for the https scheme on the next lines.
        assertFalse(NavigationPolicy.webNavigation("about:Blank"));
        assertTrue(NavigationPolicy.webNavigation("HTTPS://kis1.example/"));
        assertFalse(NavigationPolicy.webNavigation("https:///nohost"));
        assertFalse(NavigationPolicy.webNavigation("https://user@kis1.example/"));
        // A literal space makes the URL unparseable as a navigation target.
        assertFalse(NavigationPolicy.webNavigation("https://kis1.example/a b"));
    }

    @Test
    public void externalSchemesAreLowercasedAndLocalOrScriptSchemesRefused() {
        Set<String> registered = Set.of("tel", "javascript", "file");
        assertTrue(NavigationPolicy.externalScheme("TEL:123", registered));
        // Being in the registered set is not enough: javascript and file are refused anyway.
        assertFalse(NavigationPolicy.externalScheme("javascript:alert(1)", registered));
        assertFalse(NavigationPolicy.externalScheme("FILE:///etc/hosts", registered));
        assertFalse(NavigationPolicy.externalScheme("no scheme", registered));
    }
}
