/*
 * Adds a pull-to-refresh gesture to the page loaded in a WebView and lets Java switch it on or off
 * and reset it. install runs the script; a second run in the same document only resets state and
 * re-attaches the badge instead of adding listeners again. enabled writes the page flag the script
 * checks on every touch, and finished clears a pending refresh spinner. The first install in a new
 * document sets that flag back to true, so an earlier enabled(false) does not carry over.
 */
package com.lorsazo.apkshell;

import android.webkit.WebView;

/**
 * The script is a Java text block, so the route pattern's doubled backslash reaches the page as a
 * single escaped slash.
 */
final class PullRefresh {
    /**
     * A one-finger touch becomes a pull only if no scrolled ancestor, interactive element or known
     * scroll container is off the top and nothing blocks it; horizontal or upward movement cancels
     * it. The first downward move is prevented, the badge shows after 16 px, and its opacity is
     * distance/96, so 48 px gives 0.5. Releasing at 96 px or more sets busy, spins the glyph,
     * stores a sessionStorage flag and reloads; the next run in that session consumes the flag and
     * scrolls everything to the top. A 15 s timer or pagehide/pageshow clears busy if the reload
     * stalls.
     */
    static final String SCRIPT = """
(() => {
  if (!document.documentElement) return;
  if (window.__gsiPullInstalled) { window.__gsiPullReset?.(); window.__gsiPullAttach?.(); return; }
  window.__gsiPullInstalled = true;
  window.__gsiPullEnabled = true;
  let start = null, distance = 0, busy = false, timer, animation;
  const badge = document.createElement('div');
  badge.setAttribute('role', 'status');
  badge.setAttribute('aria-label', 'Pull to refresh');
  badge.style.cssText = 'position:fixed;top:18px;left:50%;transform:translateX(-50%);z-index:2147483647;width:42px;height:42px;border-radius:50%;background:white;color:#333;box-shadow:0 2px 10px #0004;display:none;align-items:center;justify-content:center;font:26px sans-serif;pointer-events:none';
  const glyph = document.createElement('span');
  glyph.style.cssText = 'display:block;width:26px;height:26px;line-height:26px;text-align:center;transform-origin:50% 50%';
  glyph.textContent = '↓';
  badge.appendChild(glyph);
  document.documentElement.appendChild(badge);
  window.__gsiPullAttach = () => {
    if (!badge.isConnected) document.documentElement.appendChild(badge);
  };
  const visible = el => el.getClientRects().length && getComputedStyle(el).visibility !== 'hidden';
  const blocked = () => {
    let reason;
    if (!window.__gsiPullEnabled) reason = 'NATIVE_GATE';
    else if (document.hidden) reason = 'HIDDEN';
    else if (window.visualViewport && Math.abs(window.visualViewport.scale - 1) > .05) reason = 'ZOOM';
    else if (/(?:deposit|withdraw|payment|checkout|betby|game)(?:\\/|$)/i.test(location.pathname)) reason = 'ROUTE';
    else {
      const overlay = [...document.querySelectorAll('[role="dialog"], [aria-modal="true"], dialog[open], .p-dialog-mask, .p-drawer-mask, iframe')].find(visible);
      if (overlay) reason = 'OVERLAY:' + overlay.tagName;
      else if (document.activeElement?.matches('input,textarea,select,[contenteditable="true"]')) reason = 'INPUT_FOCUS';
    }
    return !!reason;
  };
  const atTop = target => {
    if ((document.scrollingElement?.scrollTop || 0) > 1) { return false; }
    for (let el = target; el; el = el.parentElement) {
      if (el.scrollTop > 1) { return false; }
      if (el.matches?.('input,textarea,select,button,a,[contenteditable="true"],canvas,video,[data-no-pull-refresh]')) { return false; }
    }
    // Fixed headers may sit outside the actual scroll container.
    const scrolled = [...document.querySelectorAll('.r033-shell__content, [data-pull-refresh-scroll]')].find(el => el.scrollTop > 1);
    return !scrolled;
  };
  const cancel = () => { start = null; distance = 0; if (!busy) badge.style.display = 'none'; };
  const reset = () => {
    clearTimeout(timer);
    animation?.cancel();
    animation = null;
    busy = false;
    cancel();
  };
  window.__gsiPullReset = reset;
  // Only a refresh initiated by this gesture restores the content to the top.
  try {
    if (sessionStorage.getItem('__gsiPullRestoreTop') === '1') {
      sessionStorage.removeItem('__gsiPullRestoreTop');
      document.activeElement?.blur?.();
      window.scrollTo(0, 0);
      if (document.scrollingElement) document.scrollingElement.scrollTop = 0;
      document.querySelectorAll('.r033-shell__content, [data-pull-refresh-scroll]').forEach(el => { el.scrollTop = 0; });
    }
  } catch (_) { /* Storage can be unavailable; gesture reset still works. */ }
  document.addEventListener('touchstart', e => {
    cancel();
    if (busy || e.touches.length !== 1 || blocked() || !atTop(e.target)) return;
    start = { x: e.touches[0].clientX, y: e.touches[0].clientY, target: e.target };
  }, { passive: true });
  document.addEventListener('touchmove', e => {
    if (!start) return;
    if (e.touches.length !== 1 || blocked() || !atTop(start.target)) return cancel();
    const dx = e.touches[0].clientX - start.x;
    const dy = e.touches[0].clientY - start.y;
    if (Math.abs(dx) > Math.abs(dy) || dy < 0) return cancel();
    distance = Math.max(0, dy);
    // Reserve the first downward move. Waiting for the visual threshold
    // lets Chromium commit to scrolling and makes later moves non-cancelable.
    if (distance > 0) {
      if (!e.cancelable) { return cancel(); }
      e.preventDefault();
    }
    if (distance > 16) {
      badge.style.display = 'flex';
      glyph.textContent = distance >= 96 ? '↻' : '↓';
      badge.style.opacity = String(Math.min(1, distance / 96));
    }
  }, { passive: false });
  document.addEventListener('touchcancel', cancel, { passive: true });
  document.addEventListener('touchend', () => {
    const refresh = start && distance >= 96 && !blocked() && atTop(start.target);
    cancel();
    if (!refresh) return;
    busy = true;
    badge.style.display = 'flex';
    badge.style.opacity = '1';
    glyph.textContent = '↻';
    timer = setTimeout(reset, 15000);
    try {
      animation = glyph.animate([{ transform: 'rotate(0deg)' }, { transform: 'rotate(360deg)' }], { duration: 800, iterations: Infinity, easing: 'linear' });
      try { sessionStorage.setItem('__gsiPullRestoreTop', '1'); } catch (_) { }
      location.reload();
    } catch (_) { reset(); }
  }, { passive: true });
  window.addEventListener('pagehide', reset);
  window.addEventListener('pageshow', reset);
})()
""";

    /**
     * Each call is evaluated in the current document, so it can be repeated per page load without
     * doubling the listeners.
     */
    static void install(WebView view) {
        view.evaluateJavascript(SCRIPT, null);
    }

    /**
     * The boolean concatenates to a JavaScript literal; false makes blocked() report NATIVE_GATE,
     * which cancels a pull in progress and stops a release from reloading.
     */
    static void enabled(WebView view, boolean value) {
        view.evaluateJavascript("window.__gsiPullEnabled=" + value + ";", null);
    }

    /**
     * Calls the page's reset if it exists, clearing busy, the timer and the spin and hiding the
     * badge; before install it does nothing.
     */
    static void finished(WebView view) {
        view.evaluateJavascript("window.__gsiPullReset?.();", null);
    }
}
