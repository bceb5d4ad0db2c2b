/* Stand-in for the host desktop plug-in's site URL locator (not the real product): only a type,
 * providers may return null. */
package com.galroto.desktop;

/**
 * Locates site URLs for a provider; no member is used.
 */
public interface ISiteUrlLocator {
}
