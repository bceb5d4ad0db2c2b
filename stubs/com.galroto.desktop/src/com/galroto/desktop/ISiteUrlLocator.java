/* Stand-in for the host desktop plug-in's site URL locator (not the real product): only a type,
 * the return type of the plug-in's site provider's getSiteUrlLocator(). */
package com.galroto.desktop;

/**
 * Locates site URLs for a provider; no member is used.
 */
public interface ISiteUrlLocator {
}
