/* Stand-in for the connector master's client library (not the real product): reads and writes
 * the data file of a stand-in master. */
package com.galroto.ccf.api;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.CcfEntity;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.api.model.IdentityMapping;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.LogFile;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;

/**
 * Loads and saves {@link MasterData} files and keeps their object graphs consistent: after
 * {@link #link(MasterData)} every reference to a stored entity points to the stored instance.
 */
final class MasterStore {

    /** Serialises every access to the data files of this JVM. */
    private static final Object LOCK = new Object();

    /**
     * A piece of work on the data of one master.
     *
     * @param <T> the result type
     */
    interface Op<T> {
        /**
         * @param data the data, linked
         * @return the result
         * @throws Exception on failure; nothing is written then
         */
        T run(MasterData data) throws Exception;
    }

    private MasterStore() {
    }

    /**
     * Runs op on the current data without writing it back.
     */
    static <T> T read(String url, Op<T> op) throws Exception {
        synchronized (LOCK) {
            return op.run(load(url));
        }
    }

    /**
     * Runs op on the current data and writes the data back when op succeeds.
     */
    static <T> T change(String url, Op<T> op) throws Exception {
        synchronized (LOCK) {
            MasterData data = load(url);
            T result = op.run(data);
            link(data);
            save(url, data);
            return result;
        }
    }

    /**
     * @return the data file of the master at url
     */
    static File file(String url) throws IOException {
        if (url == null) {
            throw new IOException("No master URL given"); //$NON-NLS-1$
        }
        new URL(url); // rejects malformed URLs
        String dir = System.getProperty("galroto.stubs.dir"); //$NON-NLS-1$
        if (dir == null || dir.isEmpty()) {
            dir = System.getProperty("user.home") + File.separator + ".galroto-stubs"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new File(dir, "master-" + url.replaceAll("[^A-Za-z0-9.-]", "_") + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private static MasterData load(String url) throws Exception {
        File file = file(url);
        MasterData data;
        if (!file.exists()) {
            data = new MasterData();
        } else {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                Object value = decode(in);
                if (!(value instanceof MasterData)) {
                    throw new IOException("Not a master data file: " + file); //$NON-NLS-1$
                }
                data = (MasterData) value;
            }
        }
        assignIds(data);
        link(data);
        return data;
    }

    private static void save(String url, MasterData data) throws Exception {
        File file = file(url);
        File dir = file.getAbsoluteFile().getParentFile();
        Files.createDirectories(dir.toPath());
        File temp = File.createTempFile("master", ".tmp", dir); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            Files.write(temp.toPath(), encode(data));
            try {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
    }

    /**
     * @return a deep copy of value, made through the XML form
     */
    @SuppressWarnings("unchecked")
    static <T> T copy(T value) throws Exception {
        return (T) decode(new ByteArrayInputStream(encode(value)));
    }

    private static byte[] encode(Object value) throws Exception {
        List<Exception> errors = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(MasterStore.class.getClassLoader());
        try (XMLEncoder encoder = new XMLEncoder(out, "UTF-8", true, 0)) { //$NON-NLS-1$
            encoder.setExceptionListener(collector(errors));
            encoder.writeObject(value);
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
        return out.toByteArray();
    }

    private static Object decode(InputStream in) throws Exception {
        List<Exception> errors = new ArrayList<>();
        Object value;
        try (XMLDecoder decoder = new XMLDecoder(in, null, collector(errors),
                MasterStore.class.getClassLoader())) {
            value = decoder.readObject();
        }
        if (!errors.isEmpty()) {
            throw errors.get(0);
        }
        return value;
    }

    private static ExceptionListener collector(List<Exception> errors) {
        return new ExceptionListener() {
            public void exceptionThrown(Exception e) {
                errors.add(e);
            }
        };
    }

    /**
     * @return a new id, above every id in use (see {@link #assignIds(MasterData)})
     */
    static long newId(MasterData data) {
        long id = data.getNextId();
        data.setNextId(id + 1);
        return id;
    }

    /**
     * Raises the next id above every stored id and gives an id to every entity without one.
     */
    private static void assignIds(MasterData data) {
        List<CcfEntity> entities = entities(data);
        long next = Math.max(data.getNextId(), 1);
        for (CcfEntity entity : entities) {
            next = Math.max(next, entity.getId() + 1);
        }
        data.setNextId(next);
        for (CcfEntity entity : entities) {
            if (entity.getId() == 0) {
                entity.setId(newId(data));
            }
        }
    }

    private static List<CcfEntity> entities(MasterData data) {
        List<CcfEntity> all = new ArrayList<>();
        all.addAll(data.getLandscapes());
        all.addAll(data.getParticipants());
        all.addAll(data.getLandscapeConfigs());
        all.addAll(data.getParticipantConfigs());
        all.addAll(data.getDirections());
        all.addAll(data.getDirectionConfigs());
        all.addAll(data.getExternalApps());
        all.addAll(data.getRepositoryMappings());
        all.addAll(data.getRepositoryMappingDirections());
        all.addAll(data.getFieldMappings());
        all.addAll(data.getFieldMappingLandscapeTemplates());
        all.addAll(data.getFieldMappingExternalAppTemplates());
        all.addAll(data.getIdentityMappings());
        all.addAll(data.getHospitalEntries());
        return all;
    }

    /**
     * @return the stored entity with the id of entity, else entity itself (null stays null)
     */
    static <T extends CcfEntity> T ref(List<T> stored, T entity) {
        if (entity == null || entity.getId() == 0) {
            return entity;
        }
        T found = byId(stored, entity.getId());
        return found != null ? found : entity;
    }

    /**
     * @return the entity of that id, null when there is none
     */
    static <T extends CcfEntity> T byId(List<T> stored, long id) {
        for (T entity : stored) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    /**
     * @return the stored external app with the id of app or, for an app without id, with its
     *         link id; null when there is none
     */
    static ExternalApp findApp(MasterData data, ExternalApp app) {
        if (app == null) {
            return null;
        }
        if (app.getId() != 0) {
            return byId(data.getExternalApps(), app.getId());
        }
        if (app.getLinkId() != null) {
            for (ExternalApp stored : data.getExternalApps()) {
                if (app.getLinkId().equals(stored.getLinkId())) {
                    return stored;
                }
            }
        }
        return null;
    }

    /**
     * @return the landscape of the master, null when there is none yet
     */
    static Landscape landscape(MasterData data) {
        return data.getLandscapes().isEmpty() ? null : data.getLandscapes().get(0);
    }

    /**
     * Points every reference between stored entities to the stored instance; a missing landscape
     * reference becomes the landscape of the master.
     */
    static void link(MasterData data) {
        Landscape landscape = landscape(data);
        for (Landscape l : data.getLandscapes()) {
            l.setTeamForge(ref(data.getParticipants(), l.getTeamForge()));
            l.setParticipant(ref(data.getParticipants(), l.getParticipant()));
        }
        for (LandscapeConfig c : data.getLandscapeConfigs()) {
            c.setLandscape(c.getLandscape() == null ? landscape : ref(data.getLandscapes(), c.getLandscape()));
        }
        for (ParticipantConfig c : data.getParticipantConfigs()) {
            c.setParticipant(ref(data.getParticipants(), c.getParticipant()));
        }
        for (Direction d : data.getDirections()) {
            d.setLandscape(d.getLandscape() == null ? landscape : ref(data.getLandscapes(), d.getLandscape()));
        }
        for (DirectionConfig c : data.getDirectionConfigs()) {
            c.setDirection(ref(data.getDirections(), c.getDirection()));
        }
        for (CcfCoreStatus s : data.getCcfCoreStatuses()) {
            s.setDirection(ref(data.getDirections(), s.getDirection()));
        }
        for (LogFile f : data.getLogFiles()) {
            f.setDirection(ref(data.getDirections(), f.getDirection()));
        }
        for (ExternalApp a : data.getExternalApps()) {
            a.setLandscape(a.getLandscape() == null ? landscape : ref(data.getLandscapes(), a.getLandscape()));
        }
        for (RepositoryMapping m : data.getRepositoryMappings()) {
            m.setExternalApp(linkApp(data, m.getExternalApp()));
        }
        for (RepositoryMappingDirection r : data.getRepositoryMappingDirections()) {
            r.setRepositoryMapping(ref(data.getRepositoryMappings(), r.getRepositoryMapping()));
            r.setActiveFieldMapping(ref(data.getFieldMappings(), r.getActiveFieldMapping()));
        }
        for (FieldMapping f : data.getFieldMappings()) {
            f.setParent(ref(data.getRepositoryMappingDirections(), f.getParent()));
        }
        for (FieldMappingLandscapeTemplate t : data.getFieldMappingLandscapeTemplates()) {
            t.setParent(t.getParent() == null ? landscape : ref(data.getLandscapes(), t.getParent()));
        }
        for (FieldMappingExternalAppTemplate t : data.getFieldMappingExternalAppTemplates()) {
            t.setParent(linkApp(data, t.getParent()));
        }
        for (IdentityMapping i : data.getIdentityMappings()) {
            i.setRepositoryMapping(ref(data.getRepositoryMappings(), i.getRepositoryMapping()));
        }
        for (HospitalEntry h : data.getHospitalEntries()) {
            h.setRepositoryMappingDirection(ref(data.getRepositoryMappingDirections(), h.getRepositoryMappingDirection()));
        }
    }

    private static ExternalApp linkApp(MasterData data, ExternalApp app) {
        ExternalApp found = findApp(data, app);
        return found != null ? found : app;
    }
}
