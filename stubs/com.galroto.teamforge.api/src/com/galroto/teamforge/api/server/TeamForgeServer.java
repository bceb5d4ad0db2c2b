/* Stand-in for the TeamForge server (not the real product): reads and writes a server's data file. */
package com.galroto.teamforge.api.server;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;

/**
 * The in-process "server": one XMLEncoder file of a {@link TeamForgeData} per server URL, named
 * {@code teamforge-<url>.xml} in the folder of the system property {@code galroto.stubs.dir}
 * (default {@code ~/.galroto-stubs}). A server answers only when its file exists.
 */
public final class TeamForgeServer {

    /** System property naming the folder of the data files. */
    private static final String DIR_PROPERTY = "galroto.stubs.dir"; //$NON-NLS-1$

    private static final Object LOCK = new Object();

    /**
     * A change of a server's data.
     *
     * @param <T> the result type
     */
    public interface Change<T> {
        /**
         * Changes the data.
         *
         * @param data the data just read
         * @return the result of the change
         * @throws RemoteException when the change is refused; nothing is written then
         */
        T apply(TeamForgeData data) throws RemoteException;
    }

    private TeamForgeServer() {
    }

    /**
     * The data file of a server. A trailing {@code /} of the URL is ignored and every character
     * other than {@code [A-Za-z0-9.-]} becomes {@code _}.
     *
     * @param serverUrl the server URL
     * @return the data file
     */
    public static File getDataFile(String serverUrl) {
        String url = serverUrl.trim();
        while (url.endsWith("/")) { //$NON-NLS-1$
            url = url.substring(0, url.length() - 1);
        }
        String dir = System.getProperty(DIR_PROPERTY,
                new File(System.getProperty("user.home"), ".galroto-stubs").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
        return new File(dir, "teamforge-" + url.replaceAll("[^A-Za-z0-9.-]", "_") + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Reads a server's data.
     *
     * @param serverUrl the server URL
     * @return the data
     * @throws RemoteException when the URL is empty or no data file exists for it
     */
    public static TeamForgeData read(String serverUrl) throws RemoteException {
        if (serverUrl == null || serverUrl.trim().length() == 0) {
            throw new RemoteException("No TeamForge server URL given");
        }
        File file = getDataFile(serverUrl);
        synchronized (LOCK) {
            if (!file.isFile()) {
                throw new RemoteException("No TeamForge server at " + serverUrl + " (no data file " + file + ")");
            }
            Exception[] failure = new Exception[1];
            try (InputStream in = new BufferedInputStream(new FileInputStream(file));
                    XMLDecoder decoder = new XMLDecoder(in, null, e -> failure[0] = e,
                            TeamForgeServer.class.getClassLoader())) {
                Object data = decoder.readObject();
                if (failure[0] != null || !(data instanceof TeamForgeData)) {
                    throw new RemoteException("Unreadable TeamForge data file " + file, failure[0]);
                }
                return (TeamForgeData) data;
            } catch (IOException | RuntimeException e) {
                throw new RemoteException("Unreadable TeamForge data file " + file, e);
            }
        }
    }

    /**
     * Reads a server's data, applies a change and writes the data back.
     *
     * @param <T> the result type
     * @param serverUrl the server URL
     * @param change the change
     * @return the change's result
     * @throws RemoteException when reading, the change or writing fails
     */
    public static <T> T change(String serverUrl, Change<T> change) throws RemoteException {
        synchronized (LOCK) {
            TeamForgeData data = read(serverUrl);
            T result = change.apply(data);
            write(serverUrl, data);
            return result;
        }
    }

    private static void write(String serverUrl, TeamForgeData data) throws RemoteException {
        File file = getDataFile(serverUrl);
        File temp = new File(file.getPath() + ".tmp"); //$NON-NLS-1$
        Exception[] failure = new Exception[1];
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(TeamForgeServer.class.getClassLoader());
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
            XMLEncoder encoder = new XMLEncoder(out);
            encoder.setExceptionListener(e -> failure[0] = e);
            encoder.writeObject(data);
            encoder.close();
        } catch (IOException e) {
            throw new RemoteException("Cannot write TeamForge data file " + file, e);
        } finally {
            thread.setContextClassLoader(previous);
        }
        if (failure[0] != null) {
            throw new RemoteException("Cannot write TeamForge data file " + file, failure[0]);
        }
        try {
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RemoteException("Cannot write TeamForge data file " + file, e);
        }
    }
}
