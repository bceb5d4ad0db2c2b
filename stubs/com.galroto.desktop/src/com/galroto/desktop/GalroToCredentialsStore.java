/* Stand-in for the host desktop plug-in's credentials store (not the real product): passwords in
 * Eclipse secure storage (unencrypted where the platform has no password provider), or in memory for the session when they are not to be persisted. */
package com.galroto.desktop;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;

/**
 * Keeps passwords under node names from {@link Activator#getAuthorizationNodeName(String, String)}.
 */
public final class GalroToCredentialsStore {

    private static final String KEY_PASSWORD = "password"; //$NON-NLS-1$

    private static final GalroToCredentialsStore INSTANCE = new GalroToCredentialsStore();

    private final Map<String, String> session = new ConcurrentHashMap<String, String>();

    private GalroToCredentialsStore() {
    }

    /**
     * @return the store
     */
    public static GalroToCredentialsStore getInstance() {
        return INSTANCE;
    }

    /**
     * Stores a password. With <code>persist</code> it is written to secure storage; otherwise it is
     * kept for this session only and any persisted password of that node is removed.
     *
     * @param nodeName the node key
     * @param password the password
     * @param persist whether to keep it across sessions
     * @throws StorageException when secure storage cannot encrypt the password
     * @throws IOException when secure storage cannot be saved
     */
    public void setPassword(String nodeName, String password, boolean persist) throws StorageException, IOException {
        if (password == null) {
            session.remove(nodeName);
        } else {
            session.put(nodeName, password);
        }
        ISecurePreferences node = node(nodeName);
        if (node == null) {
            return;
        }
        if (persist && password != null) {
            try {
                node.put(KEY_PASSWORD, password, true);
            } catch (StorageException e) {
                // no password provider module in this platform: kept unencrypted, as in preferences
                node.put(KEY_PASSWORD, password, false);
            }
        } else {
            node.remove(KEY_PASSWORD);
        }
        node.flush();
    }

    /**
     * @param nodeName the node key
     * @param persistent whether to look in secure storage too
     * @return the password, or <code>null</code> when none is stored
     * @throws StorageException when secure storage cannot decrypt the password
     */
    public String getPassword(String nodeName, boolean persistent) throws StorageException {
        String password = session.get(nodeName);
        if (password == null && persistent) {
            ISecurePreferences node = node(nodeName);
            if (node != null) {
                password = node.get(KEY_PASSWORD, null);
                if (password != null) {
                    session.put(nodeName, password);
                }
            }
        }
        return password;
    }

    private static ISecurePreferences node(String nodeName) {
        ISecurePreferences root = SecurePreferencesFactory.getDefault();
        if (root == null) {
            return null;
        }
        return root.node(Activator.PLUGIN_ID).node(EncodingUtils.encodeSlashes(nodeName));
    }
}
