/*
 * Checks Kis1LinkPolicy.allowed, which accepts only https links on the app-link host with the
 * default port and no user info, and the custom scheme with the open host. Explicit port 443
 * counts as default, while another port, user info, plain http, the host appearing only in the
 * path, a different custom host, a port on the custom link, an overlong path, an unescaped space
 * and null are all refused.
 */
package com.lorsazo.apkshell;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Kis1LinkPolicyTest {
    @Test
    public void onlyTheAppLinkHostAndTheOpenSchemeAreAccepted() {
        assertTrue(Kis1LinkPolicy.allowed("https://app-links.example/promo?c=1"));
        assertTrue(Kis1LinkPolicy.allowed("https://app-links.example:443/promo"));
        assertTrue(Kis1LinkPolicy.allowed("aumen://open?page=deposit"));
        assertFalse(Kis1LinkPolicy.allowed("https://app-links.example:8443/promo"));
        assertFalse(Kis1LinkPolicy.allowed("https://user@app-links.example/promo"));
        assertFalse(Kis1LinkPolicy.allowed("http://app-links.example/promo"));
        assertFalse(Kis1LinkPolicy.allowed("https://evil.example/app-links.example"));
        assertFalse(Kis1LinkPolicy.allowed("aumen://close"));
        assertFalse(Kis1LinkPolicy.allowed("aumen://open:99"));
        assertFalse(Kis1LinkPolicy.allowed("https://app-links.example/" + "x".repeat(4096)));
        assertFalse(Kis1LinkPolicy.allowed("https://app-links.example/a b"));
        assertFalse(Kis1LinkPolicy.allowed(null));
    }
}
