package com.galroto.ccf.ui;

import org.eclipse.jetty.util.security.Password;

/**
 * Reversible obfuscation of stored passwords. The stored form is "OBF:" followed by the text this
 * class produces; Activator.encodePassword and decodePassword add and strip that prefix. The
 * encoding is Jetty's password obfuscation, so the master server can read the values.
 */
public final class Obfuscator {

    private Obfuscator() {
    }

    /**
     * Obfuscates a string.
     *
     * @param string
     *            plain text, not null
     * @return the obfuscated text, without the "OBF:" prefix
     */
    public static String obfuscateString(String string) {
        return Password.obfuscate(string).substring(Password.__OBFUSCATE.length());
    }

    /**
     * Reverses {@link #obfuscateString(String)}.
     *
     * @param string
     *            obfuscated text without the "OBF:" prefix, not null
     * @return the plain text
     */
    public static String deObfuscateString(String string) {
        return Password.deobfuscate(Password.__OBFUSCATE + string);
    }
}
