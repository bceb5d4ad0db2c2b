/* Stand-in for the connector master's client library (not the real product): the client of a
 * master, answered in-process from the master's data file (see MasterData) instead of a server. */
package com.galroto.ccf.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.ObjLongConsumer;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

import com.galroto.ccf.api.model.Capabilities;
import com.galroto.ccf.api.model.CcfCoreProperty;
import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.CcfEntity;
import com.galroto.ccf.api.model.ConflictResolutionPolicy;
import com.galroto.ccf.api.model.CoreState;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.api.model.IdentityMapping;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.LogFile;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.QualityCenterField;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;

/**
 * Client of one master, optionally scoped to one TeamForge project integration by its link id.
 * <p>
 * This stand-in contacts no server: every call reads the master's data file (see
 * {@link MasterData}) and every change writes it back. When the file lists users, a call with an
 * unknown user or a wrong password fails with a message containing "Bad credentials". Lists come
 * back as arrays, empty when there is nothing; lookups by id return null when there is no such
 * object. Updates of field mappings, templates, participants and landscape, participant and
 * direction settings fail as a mid-air collision
 * ({@link #isMidairCollision(Exception)}) when the caller's version is not the stored one. A
 * client with a link id lists only that project's external app in the calls that take no app,
 * landscape or id.
 */
public class CcfMasterClient implements Cloneable {

    private static final Map<List<String>, CcfMasterClient> CLIENTS = new HashMap<>();
    private static volatile int socketTimeout;
    private static volatile boolean useHttpCompression;

    private final String url;
    private final String linkId;
    private final String user;
    private final String password;

    private CcfMasterClient(String url, String linkId, String user, String password) {
        this.url = url;
        this.linkId = linkId;
        this.user = user;
        this.password = password;
    }

    /**
     * Returns the cached client for url, link id, user and password, creating it when needed.
     * Contacts nothing.
     *
     * @param proxy the proxy, null for none (ignored: the stand-in contacts no server)
     * @param url the master URL
     * @param linkId the project integrated app id, null for the whole master
     * @param user the user
     * @param password the password
     * @return the client, never null
     */
    public static CcfMasterClient getClient(Proxy proxy, String url, String linkId, String user,
            String password) {
        List<String> key = Arrays.asList(url, linkId, user, password);
        synchronized (CLIENTS) {
            CcfMasterClient client = CLIENTS.get(key);
            if (client == null) {
                client = new CcfMasterClient(url, linkId, user, password);
                CLIENTS.put(key, client);
            }
            return client;
        }
    }

    /**
     * Drops every cached client.
     */
    public static void clearClients() {
        synchronized (CLIENTS) {
            CLIENTS.clear();
        }
    }

    /**
     * @param useHttpCompression whether requests use HTTP compression (all clients)
     */
    public static void setUseHttpCompression(boolean useHttpCompression) {
        CcfMasterClient.useHttpCompression = useHttpCompression;
    }

    /**
     * @return whether requests use HTTP compression
     */
    public static boolean isUseHttpCompression() {
        return useHttpCompression;
    }

    /**
     * @param timeoutMillis the socket timeout of all clients in milliseconds
     */
    public static void setSocketTimeout(int timeoutMillis) {
        socketTimeout = timeoutMillis;
    }

    /**
     * @return the socket timeout in milliseconds
     */
    public static int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * @param e an exception thrown by a create or update call
     * @return true when e (or one of its causes) reports that the object changed on the master
     *         since the caller read it
     */
    public static boolean isMidairCollision(Exception e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof MidairCollisionException) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param file a text file
     * @return its whole content, read as UTF-8
     * @throws IOException when the file cannot be read
     */
    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * @param handler the error handler of this client (ignored: the stand-in reports every error
     *            by throwing it)
     */
    public void setErrorHandler(IErrorHandler handler) {
    }

    /**
     * @return an independent client for the same master, link id and login (not cached)
     */
    @Override
    public CcfMasterClient clone() {
        try {
            return (CcfMasterClient) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- access to the data file ----

    private <T> T read(MasterStore.Op<T> op) throws Exception {
        return MasterStore.read(url, data -> {
            checkLogin(data);
            return op.run(data);
        });
    }

    private <T> T change(MasterStore.Op<T> op) throws Exception {
        return MasterStore.change(url, data -> {
            checkLogin(data);
            return op.run(data);
        });
    }

    private void checkLogin(MasterData data) throws Exception {
        if (data.getUsers().isEmpty()) {
            return;
        }
        for (MasterUser known : data.getUsers()) {
            if (Objects.equals(known.getUsername(), user) && Objects.equals(known.getPassword(), password)) {
                return;
            }
        }
        throw new Exception("Bad credentials: the master rejected the login of user " + user); //$NON-NLS-1$
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> test) {
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (test.test(item)) {
                result.add(item);
            }
        }
        return result;
    }

    private static long id(CcfEntity entity) {
        return entity == null ? 0 : entity.getId();
    }

    private static ExternalApp appOf(RepositoryMappingDirection direction) {
        if (direction == null || direction.getRepositoryMapping() == null) {
            return null;
        }
        return direction.getRepositoryMapping().getExternalApp();
    }

    /** Whether this client sees app in calls that name no app: any app, or the linked one. */
    private boolean inScope(ExternalApp app) {
        return linkId == null || (app != null && linkId.equals(app.getLinkId()));
    }

    /**
     * @return the items of list whose app (given by appOfItem) is the stored app that
     *         {@link MasterStore#findApp} finds for app; none when there is no such app
     */
    private static <T> T[] ofApp(MasterData data, ExternalApp app, List<T> list, Function<T, ExternalApp> appOfItem,
            T[] type) {
        ExternalApp stored = MasterStore.findApp(data, app);
        return filter(list, item -> stored != null && appOfItem.apply(item) == stored).toArray(type);
    }

    private static <T extends CcfEntity> T stored(List<T> list, long id, String what) throws Exception {
        T found = MasterStore.byId(list, id);
        if (found == null) {
            throw new Exception(what + " " + id + " does not exist on the master"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return found;
    }

    private static <T extends CcfEntity> T add(MasterData data, List<T> list, T entity) throws Exception {
        T copy = MasterStore.copy(entity);
        copy.setId(MasterStore.newId(data));
        list.add(copy);
        return copy;
    }

    private static <T extends CcfEntity> T replace(MasterData data, List<T> list, T entity, String what)
            throws Exception {
        T old = stored(list, entity.getId(), what);
        T copy = MasterStore.copy(entity);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == old) {
                list.set(i, copy);
            }
        }
        return copy;
    }

    /**
     * Replaces a stored entity whose caller must hold the stored version; the stored copy gets
     * the next version.
     */
    private static <T extends CcfEntity> T replaceVersioned(MasterData data, List<T> list, T entity, String what,
            ToLongFunction<T> version, ObjLongConsumer<T> setVersion) throws Exception {
        long storedVersion = version.applyAsLong(stored(list, entity.getId(), what));
        checkVersion(storedVersion, version.applyAsLong(entity), what, entity.getId());
        T copy = replace(data, list, entity, what);
        setVersion.accept(copy, storedVersion + 1);
        return copy;
    }

    private static void checkVersion(long storedVersion, long version, String what, long id)
            throws MidairCollisionException {
        if (storedVersion != version) {
            throw new MidairCollisionException(what + " " + id //$NON-NLS-1$
                    + " was changed on the master since it was read (version " + version //$NON-NLS-1$
                    + ", stored version " + storedVersion + ")"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static <T extends CcfEntity> void remove(List<T> list, long id, String what) throws Exception {
        T stored = stored(list, id, what);
        list.removeIf(entity -> entity == stored);
    }

    // ---- master, landscape and participants ----

    /**
     * @return the capabilities of the master; when the data file names none, no versions and the
     *         participant kinds this stand-in serves (TF, QC, SWP, GENERIC)
     * @throws Exception when the master cannot be read or rejects the login
     */
    public Capabilities getCapabilities() throws Exception {
        return read(data -> {
            if (data.getCapabilities() != null) {
                return data.getCapabilities();
            }
            Capabilities served = new Capabilities();
            served.setParticipantSystemKinds(new ArrayList<>(Arrays.asList("TF", "QC", "SWP", "GENERIC"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            return served;
        });
    }

    /**
     * @param flag ignored, the answer is always current
     * @return the landscape of the master, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public Landscape getLandscape(boolean flag) throws Exception {
        return read(MasterStore::landscape);
    }

    /**
     * @return the landscape of the master, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public Landscape getLandscape() throws Exception {
        return getLandscape(true);
    }

    /**
     * @param flag ignored
     * @return all landscapes
     * @throws Exception when the master cannot be read or rejects the login
     */
    public Landscape[] getLandscapes(boolean flag) throws Exception {
        return read(data -> data.getLandscapes().toArray(new Landscape[0]));
    }

    /**
     * @param landscape the new landscape
     * @return the stored landscape with its id
     * @throws Exception when the master already has a landscape
     */
    public Landscape createLandscape(Landscape landscape) throws Exception {
        return change(data -> {
            if (!data.getLandscapes().isEmpty()) {
                throw new Exception("The master already has a landscape"); //$NON-NLS-1$
            }
            return add(data, data.getLandscapes(), landscape);
        });
    }

    /**
     * @return all participants
     * @throws Exception when the master cannot be read or rejects the login
     */
    public Participant[] getParticipants() throws Exception {
        return read(data -> data.getParticipants().toArray(new Participant[0]));
    }

    /**
     * @param id a participant id
     * @return the participant, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public Participant getParticipant(long id) throws Exception {
        return read(data -> MasterStore.byId(data.getParticipants(), id));
    }

    /**
     * @param participant the new participant
     * @return the stored participant with its id
     * @throws Exception when the master cannot be written
     */
    public Participant createParticipant(Participant participant) throws Exception {
        return change(data -> add(data, data.getParticipants(), participant));
    }

    /**
     * @param participant a stored participant
     * @return the stored copy with the next version
     * @throws Exception when the participant does not exist, or as a mid-air collision when it was
     *             changed since it was read
     */
    public Participant updateParticipant(Participant participant) throws Exception {
        return change(data -> replaceVersioned(data, data.getParticipants(), participant, "Participant", //$NON-NLS-1$
                Participant::getVersion, Participant::setVersion));
    }

    /**
     * @param flag ignored
     * @return all landscape settings
     * @throws Exception when the master cannot be read or rejects the login
     */
    public LandscapeConfig[] getLandscapeConfigs(boolean flag) throws Exception {
        return read(data -> data.getLandscapeConfigs().toArray(new LandscapeConfig[0]));
    }

    /**
     * @param config the new setting
     * @return the stored setting with its id
     * @throws Exception when the master cannot be written
     */
    public LandscapeConfig createLandscapeConfig(LandscapeConfig config) throws Exception {
        return change(data -> add(data, data.getLandscapeConfigs(), config));
    }

    /**
     * @param config a stored setting
     * @return the stored copy with the next version
     * @throws Exception when the setting does not exist, or as a mid-air collision when it was
     *             changed since it was read
     */
    public LandscapeConfig updateLandscapeConfig(LandscapeConfig config) throws Exception {
        return change(data -> replaceVersioned(data, data.getLandscapeConfigs(), config, "Landscape config", //$NON-NLS-1$
                LandscapeConfig::getVersion, LandscapeConfig::setVersion));
    }

    /**
     * @param flag ignored
     * @return all participant settings
     * @throws Exception when the master cannot be read or rejects the login
     */
    public ParticipantConfig[] getParticipantConfigs(boolean flag) throws Exception {
        return read(data -> data.getParticipantConfigs().toArray(new ParticipantConfig[0]));
    }

    /**
     * @param config the new setting
     * @return the stored setting with its id
     * @throws Exception when the master cannot be written
     */
    public ParticipantConfig createParticipantConfig(ParticipantConfig config) throws Exception {
        return change(data -> add(data, data.getParticipantConfigs(), config));
    }

    /**
     * @param config a stored setting
     * @return the stored copy with the next version
     * @throws Exception when the setting does not exist, or as a mid-air collision when it was
     *             changed since it was read
     */
    public ParticipantConfig updateParticipantConfig(ParticipantConfig config) throws Exception {
        return change(data -> replaceVersioned(data, data.getParticipantConfigs(), config, "Participant config", //$NON-NLS-1$
                ParticipantConfig::getVersion, ParticipantConfig::setVersion));
    }

    // ---- directions and cores ----

    /**
     * @param landscape a landscape, null for all
     * @param flag ignored
     * @return the directions of the landscape
     * @throws Exception when the master cannot be read or rejects the login
     */
    public Direction[] getDirections(Landscape landscape, boolean flag) throws Exception {
        return getDirections(landscape, null, flag);
    }

    /**
     * @param landscape a landscape, null for all
     * @param kind a direction kind, null for both
     * @param flag ignored
     * @return the directions of that kind of the landscape
     * @throws Exception when the master cannot be read or rejects the login
     */
    public Direction[] getDirections(Landscape landscape, Directions kind, boolean flag) throws Exception {
        return read(data -> filter(data.getDirections(),
                d -> (landscape == null || id(d.getLandscape()) == landscape.getId())
                        && (kind == null || kind.equals(d.getDirections()))).toArray(new Direction[0]));
    }

    /**
     * @param direction the new direction; without an automatic-start flag it is stored with false
     * @return the stored direction with its id
     * @throws Exception when the master cannot be written
     */
    public Direction createDirection(Direction direction) throws Exception {
        return change(data -> {
            Direction stored = add(data, data.getDirections(), direction);
            if (stored.getShouldStartAutomatically() == null) {
                stored.setShouldStartAutomatically(Boolean.FALSE); // the master's default
            }
            return stored;
        });
    }

    /**
     * @param direction a stored direction
     * @return the stored copy
     * @throws Exception when the direction does not exist
     */
    public Direction updateDirection(Direction direction) throws Exception {
        return change(data -> replace(data, data.getDirections(), direction, "Direction")); //$NON-NLS-1$
    }

    /**
     * @param flag ignored
     * @return the settings of all directions
     * @throws Exception when the master cannot be read or rejects the login
     */
    public DirectionConfig[] getDirectionConfigs(boolean flag) throws Exception {
        return read(data -> data.getDirectionConfigs().toArray(new DirectionConfig[0]));
    }

    /**
     * @param config the new setting; an id it carries is ignored
     * @return the stored setting with its id
     * @throws Exception when the direction already has a setting of that name
     */
    public DirectionConfig createDirectionConfig(DirectionConfig config) throws Exception {
        return change(data -> {
            if (data.getDirectionConfigs().contains(config)) {
                throw new Exception("Direction config " + config.getName() //$NON-NLS-1$
                        + " already exists for this direction"); //$NON-NLS-1$
            }
            return add(data, data.getDirectionConfigs(), config);
        });
    }

    /**
     * @param config a stored setting
     * @return the stored copy with the next version
     * @throws Exception when the setting does not exist, or as a mid-air collision when it was
     *             changed since it was read
     */
    public DirectionConfig updateDirectionConfig(DirectionConfig config) throws Exception {
        return change(data -> replaceVersioned(data, data.getDirectionConfigs(), config, "Direction config", //$NON-NLS-1$
                DirectionConfig::getVersion, DirectionConfig::setVersion));
    }

    /**
     * @param id the id of a stored setting
     * @throws Exception when the setting does not exist
     */
    public void deleteDirectionConfig(long id) throws Exception {
        change(data -> {
            remove(data.getDirectionConfigs(), id, "Direction config"); //$NON-NLS-1$
            return null;
        });
    }

    /**
     * @param direction a direction
     * @return the core properties of the direction's kind
     * @throws Exception when the master cannot be read or rejects the login
     */
    public CcfCoreProperty[] getCcfCoreProperties(Direction direction) throws Exception {
        return read(data -> filter(data.getCcfCoreProperties(),
                p -> p.getDirections() == null || p.getDirections().equals(direction.getDirections()))
                .toArray(new CcfCoreProperty[0]));
    }

    /**
     * @return the run states of the cores
     * @throws Exception when the master cannot be read or rejects the login
     */
    public CcfCoreStatus[] getCcfCoreStatuses() throws Exception {
        return read(data -> data.getCcfCoreStatuses().toArray(new CcfCoreStatus[0]));
    }

    /**
     * Starts the core of the status' direction.
     *
     * @param status a core status
     * @throws Exception when the direction does not exist
     */
    public void startCcfCore(CcfCoreStatus status) throws Exception {
        setCoreState(status, CoreState.STARTED);
    }

    /**
     * Stops the core of the status' direction.
     *
     * @param status a core status
     * @throws Exception when the direction does not exist
     */
    public void stopCcfCore(CcfCoreStatus status) throws Exception {
        setCoreState(status, CoreState.STOPPED);
    }

    private void setCoreState(CcfCoreStatus status, CoreState state) throws Exception {
        change(data -> {
            Direction direction = stored(data.getDirections(), id(status.getDirection()), "Direction"); //$NON-NLS-1$
            CcfCoreStatus stored = null;
            for (CcfCoreStatus candidate : data.getCcfCoreStatuses()) {
                if (candidate.getDirection() == direction) {
                    stored = candidate;
                }
            }
            if (stored == null) {
                stored = new CcfCoreStatus();
                stored.setDirection(direction);
                data.getCcfCoreStatuses().add(stored);
            }
            stored.setCurrentStatus(state);
            return null;
        });
    }

    /**
     * @return the time zone ids of the master, null when the master lists none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public String[] getTimezones() throws Exception {
        return read(data -> data.getTimezones().isEmpty() ? null : data.getTimezones().toArray(new String[0]));
    }

    /**
     * Lists the Quality Center domains the master reaches with the given login.
     *
     * @param landscape the landscape
     * @param qcUser the Quality Center user
     * @param encodedPassword the encoded Quality Center password
     * @return the domain names
     * @throws Exception when the master reaches no Quality Center domain
     */
    public String[] getQualityCenterDomains(Landscape landscape, String qcUser, String encodedPassword)
            throws Exception {
        return read(data -> {
            if (data.getQualityCenterDomains().isEmpty()) {
                throw new Exception("The master could not reach any Quality Center domain"); //$NON-NLS-1$
            }
            return data.getQualityCenterDomains().toArray(new String[0]);
        });
    }

    /**
     * Reads the fields of a Quality Center defect or requirement repository with the given login.
     *
     * @param landscape the landscape
     * @param qcUser the Quality Center user
     * @param encodedPassword the encoded Quality Center password
     * @param domain the domain
     * @param project the project
     * @param requirementType the requirement type, or null for defects
     * @return the fields stored for repository {@code domain-project[-requirementType]}
     * @throws Exception when the master holds no fields for that repository
     */
    public QualityCenterField[] getQualityCenterFields(Landscape landscape, String qcUser, String encodedPassword,
            String domain, String project, String requirementType) throws Exception {
        String repositoryId = domain + "-" + project + (requirementType == null ? "" : "-" + requirementType); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return read(data -> {
            List<QualityCenterField> fields = data.getQualityCenterFields().get(repositoryId);
            if (fields == null) {
                throw new Exception("The master could not read the fields of Quality Center repository " //$NON-NLS-1$
                        + repositoryId);
            }
            return fields.toArray(new QualityCenterField[0]);
        });
    }

    /**
     * @param direction a direction
     * @param flag ignored
     * @return the log files of the direction's core
     * @throws Exception when the master cannot be read or rejects the login
     */
    public LogFile[] getLogFiles(Direction direction, boolean flag) throws Exception {
        return read(data -> {
            List<LogFile> files = filter(data.getLogFiles(), f -> id(f.getDirection()) == id(direction));
            for (LogFile file : files) {
                if (file.getContents() != null) {
                    file.setSize(file.getContents().getBytes(StandardCharsets.UTF_8).length);
                }
            }
            return files.toArray(new LogFile[0]);
        });
    }

    /**
     * @param file a log file
     * @param firstLine the first line to return, counted from 0
     * @param maxLines the most lines to return
     * @return the lines, each ended by a line break; "" when there are no more
     * @throws Exception when the log file does not exist
     */
    public String getLogFileContents(LogFile file, int firstLine, int maxLines) throws Exception {
        return read(data -> {
            for (LogFile stored : data.getLogFiles()) {
                if (id(stored.getDirection()) == id(file.getDirection())
                        && Objects.equals(stored.getName(), file.getName())) {
                    String contents = stored.getContents() == null ? "" : stored.getContents(); //$NON-NLS-1$
                    List<String> lines = contents.isEmpty() ? new ArrayList<>()
                            : new ArrayList<>(Arrays.asList(contents.split("\r\n|\r|\n", -1))); //$NON-NLS-1$
                    if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
                        lines.remove(lines.size() - 1);
                    }
                    StringBuilder page = new StringBuilder();
                    for (int i = Math.max(firstLine, 0); i < lines.size() && i < firstLine + maxLines; i++) {
                        page.append(lines.get(i)).append('\n');
                    }
                    return page.toString();
                }
            }
            throw new Exception("Log file " + file.getName() + " does not exist on the master"); //$NON-NLS-1$ //$NON-NLS-2$
        });
    }

    // ---- external apps and repository mappings ----

    /**
     * @return the external apps this client sees
     * @throws Exception when the master cannot be read or rejects the login
     */
    public ExternalApp[] getExternalApps() throws Exception {
        return read(data -> filter(data.getExternalApps(), this::inScope).toArray(new ExternalApp[0]));
    }

    /**
     * @param flag ignored
     * @return the external apps this client sees
     * @throws Exception when the master cannot be read or rejects the login
     */
    public ExternalApp[] getExternalApps(boolean flag) throws Exception {
        return getExternalApps();
    }

    /**
     * @param landscape a landscape, null for all
     * @param flag ignored
     * @return the external apps of the landscape
     * @throws Exception when the master cannot be read or rejects the login
     */
    public ExternalApp[] getExternalApps(Landscape landscape, boolean flag) throws Exception {
        return read(data -> filter(data.getExternalApps(),
                a -> landscape == null || id(a.getLandscape()) == landscape.getId()).toArray(new ExternalApp[0]));
    }

    /**
     * @param id an external app id
     * @return the external app, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public ExternalApp getExternalApp(long id) throws Exception {
        return read(data -> MasterStore.byId(data.getExternalApps(), id));
    }

    /**
     * @param app the new external app
     * @return the stored external app with its id
     * @throws Exception when the master cannot be written
     */
    public ExternalApp createExternalApp(ExternalApp app) throws Exception {
        return change(data -> add(data, data.getExternalApps(), app));
    }

    /**
     * @param app a stored external app
     * @return the stored copy
     * @throws Exception when the external app does not exist
     */
    public ExternalApp updateExternalApp(ExternalApp app) throws Exception {
        return change(data -> replace(data, data.getExternalApps(), app, "External app")); //$NON-NLS-1$
    }

    /**
     * @return the repository mappings of the external apps this client sees
     * @throws Exception when the master cannot be read or rejects the login
     */
    public RepositoryMapping[] getRepositoryMappings() throws Exception {
        return read(data -> filter(data.getRepositoryMappings(), m -> inScope(m.getExternalApp()))
                .toArray(new RepositoryMapping[0]));
    }

    /**
     * @param app a stored external app, or one that carries only its link id
     * @return the repository mappings of the app
     * @throws Exception when the master cannot be read or rejects the login
     */
    public RepositoryMapping[] getRepositoryMappings(ExternalApp app) throws Exception {
        return read(data -> ofApp(data, app, data.getRepositoryMappings(), RepositoryMapping::getExternalApp,
                new RepositoryMapping[0]));
    }

    /**
     * @param app a stored external app, or one that carries only its link id
     * @param flag ignored
     * @return the repository mappings of the app
     * @throws Exception when the master cannot be read or rejects the login
     */
    public RepositoryMapping[] getRepositoryMappings(ExternalApp app, boolean flag) throws Exception {
        return getRepositoryMappings(app);
    }

    /**
     * @param mapping the new repository mapping
     * @return the stored mapping with its id
     * @throws Exception when the master cannot be written
     */
    public RepositoryMapping createRepositoryMapping(RepositoryMapping mapping) throws Exception {
        return change(data -> add(data, data.getRepositoryMappings(), mapping));
    }

    /**
     * Deletes a repository mapping with its directions, their field mappings and hospital
     * entries, and its identity mappings.
     *
     * @param mapping a stored repository mapping
     * @throws Exception when the mapping does not exist
     */
    public void deleteRepositoryMapping(RepositoryMapping mapping) throws Exception {
        change(data -> {
            RepositoryMapping stored = stored(data.getRepositoryMappings(), mapping.getId(), "Repository mapping"); //$NON-NLS-1$
            for (RepositoryMappingDirection direction : filter(data.getRepositoryMappingDirections(),
                    d -> d.getRepositoryMapping() == stored)) {
                removeDirection(data, direction);
            }
            data.getIdentityMappings().removeIf(i -> i.getRepositoryMapping() == stored);
            data.getRepositoryMappings().removeIf(m -> m == stored);
            return null;
        });
    }

    private static void removeDirection(MasterData data, RepositoryMappingDirection direction) {
        data.getFieldMappings().removeIf(f -> f.getParent() == direction);
        data.getHospitalEntries().removeIf(h -> h.getRepositoryMappingDirection() == direction);
        data.getRepositoryMappingDirections().removeIf(d -> d == direction);
    }

    // ---- repository mapping directions ----

    /**
     * @param mapping a repository mapping
     * @param flag ignored
     * @return the directions of the mapping
     * @throws Exception when the master cannot be read or rejects the login
     */
    public RepositoryMappingDirection[] getRepositoryMappingDirections(RepositoryMapping mapping, boolean flag)
            throws Exception {
        return getRepositoryMappingDirections(mapping, null, flag);
    }

    /**
     * @param mapping a repository mapping
     * @param kind a direction kind, null for both
     * @param flag ignored
     * @return the directions of that kind of the mapping
     * @throws Exception when the master cannot be read or rejects the login
     */
    public RepositoryMappingDirection[] getRepositoryMappingDirections(RepositoryMapping mapping,
            Directions kind, boolean flag) throws Exception {
        return read(data -> filter(data.getRepositoryMappingDirections(),
                d -> id(d.getRepositoryMapping()) == id(mapping) && (kind == null || kind.equals(d.getDirection())))
                .toArray(new RepositoryMappingDirection[0]));
    }

    /**
     * @param app a stored external app, or one that carries only its link id
     * @param flag ignored
     * @return the directions of all repository mappings of the app
     * @throws Exception when the master cannot be read or rejects the login
     */
    public RepositoryMappingDirection[] getRepositoryMappingDirections(ExternalApp app, boolean flag)
            throws Exception {
        return read(data -> ofApp(data, app, data.getRepositoryMappingDirections(), CcfMasterClient::appOf,
                new RepositoryMappingDirection[0]));
    }

    /**
     * @param id a direction id
     * @return the direction, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public RepositoryMappingDirection getRepositoryMappingDirection(long id) throws Exception {
        return read(data -> MasterStore.byId(data.getRepositoryMappingDirections(), id));
    }

    /**
     * @param id a direction id
     * @param flag ignored
     * @return the direction, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public RepositoryMappingDirection getRepositoryMappingDirection(long id, boolean flag) throws Exception {
        return getRepositoryMappingDirection(id);
    }

    /**
     * @param direction the new direction
     * @return the stored direction with its id
     * @throws Exception when the master cannot be written, or when the direction overwrites and
     *             ignores locks but is not the forward direction of a QC landscape (only a QC
     *             target has locks to ignore)
     */
    public RepositoryMappingDirection createRepositoryMappingDirection(RepositoryMappingDirection direction)
            throws Exception {
        return change(data -> {
            if (ConflictResolutionPolicy.alwaysOverrideAndIgnoreLocks.equals(direction.getConflictResolutionPolicy())) {
                RepositoryMapping mapping = MasterStore.byId(data.getRepositoryMappings(), id(direction.getRepositoryMapping()));
                Landscape landscape = mapping == null || mapping.getExternalApp() == null ? null
                        : mapping.getExternalApp().getLandscape();
                if (!Directions.FORWARD.equals(direction.getDirection()) || landscape == null
                        || landscape.getParticipant() == null || !"QC".equals(landscape.getParticipant().getSystemKind())) { //$NON-NLS-1$
                    throw new Exception("Conflict resolution policy " + direction.getConflictResolutionPolicy() //$NON-NLS-1$
                            + " is allowed only on the forward direction of a QC landscape"); //$NON-NLS-1$
                }
            }
            return add(data, data.getRepositoryMappingDirections(), direction);
        });
    }

    /**
     * Stores status, checkpoint, conflict policy, repository mapping and active field mapping of
     * a direction.
     *
     * @param direction a stored direction
     * @return the stored copy
     * @throws Exception when the direction does not exist
     */
    public RepositoryMappingDirection updateRepositoryMappingDirection(RepositoryMappingDirection direction)
            throws Exception {
        return change(data -> replace(data, data.getRepositoryMappingDirections(), direction,
                "Repository mapping direction")); //$NON-NLS-1$
    }

    /**
     * @param direction a stored direction
     * @return the stored direction, now paused
     * @throws Exception when the direction does not exist
     */
    public RepositoryMappingDirection pauseSynchronization(RepositoryMappingDirection direction) throws Exception {
        return setStatus(direction, RepositoryMappingDirectionStatus.PAUSED);
    }

    /**
     * @param direction a stored direction
     * @return the stored direction, now running
     * @throws Exception when the direction does not exist
     */
    public RepositoryMappingDirection resumeSynchronization(RepositoryMappingDirection direction) throws Exception {
        return setStatus(direction, RepositoryMappingDirectionStatus.RUNNING);
    }

    private RepositoryMappingDirection setStatus(RepositoryMappingDirection direction,
            RepositoryMappingDirectionStatus status) throws Exception {
        return change(data -> {
            RepositoryMappingDirection stored = stored(data.getRepositoryMappingDirections(), direction.getId(),
                    "Repository mapping direction"); //$NON-NLS-1$
            stored.setStatus(status);
            return stored;
        });
    }

    /**
     * Deletes a direction with its field mappings and hospital entries.
     *
     * @param direction a stored direction
     * @throws Exception when the direction does not exist
     */
    public void deleteRepositoryMappingDirection(RepositoryMappingDirection direction) throws Exception {
        change(data -> {
            removeDirection(data, stored(data.getRepositoryMappingDirections(), direction.getId(),
                    "Repository mapping direction")); //$NON-NLS-1$
            return null;
        });
    }

    // ---- field mappings ----

    /**
     * @return the field mappings of the external apps this client sees
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMapping[] getFieldMappings() throws Exception {
        return read(data -> filter(data.getFieldMappings(), f -> inScope(appOf(f.getParent())))
                .toArray(new FieldMapping[0]));
    }

    /**
     * @param app a stored external app, or one that carries only its link id
     * @return the field mappings of all directions of the app
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMapping[] getFieldMappings(ExternalApp app) throws Exception {
        return read(data -> ofApp(data, app, data.getFieldMappings(), f -> appOf(f.getParent()),
                new FieldMapping[0]));
    }

    /**
     * @param app a stored external app, or one that carries only its link id
     * @param flag ignored
     * @return the field mappings of all directions of the app
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMapping[] getFieldMappings(ExternalApp app, boolean flag) throws Exception {
        return getFieldMappings(app);
    }

    /**
     * @param direction a direction
     * @param flag ignored
     * @return the field mappings of the direction
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMapping[] getFieldMappings(RepositoryMappingDirection direction, boolean flag) throws Exception {
        return read(data -> filter(data.getFieldMappings(), f -> id(f.getParent()) == id(direction))
                .toArray(new FieldMapping[0]));
    }

    /**
     * @param id a field mapping id
     * @return the field mapping, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMapping getFieldMapping(long id) throws Exception {
        return read(data -> MasterStore.byId(data.getFieldMappings(), id));
    }

    /**
     * @param id a field mapping id
     * @param flag ignored
     * @return the field mapping, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMapping getFieldMapping(long id, boolean flag) throws Exception {
        return getFieldMapping(id);
    }

    /**
     * @param mapping the new field mapping
     * @return the stored field mapping with its id and version 1
     * @throws Exception when the master cannot be written
     */
    public FieldMapping createFieldMapping(FieldMapping mapping) throws Exception {
        return change(data -> {
            FieldMapping stored = add(data, data.getFieldMappings(), mapping);
            stored.setVersion(1);
            return stored;
        });
    }

    /**
     * @param mapping a stored field mapping, with the version it was read with
     * @return the stored copy with the next version
     * @throws Exception when the mapping does not exist, or as a mid-air collision when it was
     *             changed since it was read
     */
    public FieldMapping updateFieldMapping(FieldMapping mapping) throws Exception {
        return change(data -> replaceVersioned(data, data.getFieldMappings(), mapping, "Field mapping", //$NON-NLS-1$
                FieldMapping::getVersion, FieldMapping::setVersion));
    }

    /**
     * Deletes a field mapping; directions that had it active are left without one.
     *
     * @param mapping a stored field mapping
     * @throws Exception when the mapping does not exist
     */
    public void deleteFieldMapping(FieldMapping mapping) throws Exception {
        change(data -> {
            FieldMapping stored = stored(data.getFieldMappings(), mapping.getId(), "Field mapping"); //$NON-NLS-1$
            for (RepositoryMappingDirection direction : data.getRepositoryMappingDirections()) {
                if (direction.getActiveFieldMapping() == stored) {
                    direction.setActiveFieldMapping(null);
                }
            }
            data.getFieldMappings().removeIf(f -> f == stored);
            return null;
        });
    }

    // ---- field mapping templates ----

    /**
     * @param flag ignored
     * @return the landscape templates
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMappingLandscapeTemplate[] getFieldMappingLandscapeTemplates(boolean flag) throws Exception {
        return read(data -> data.getFieldMappingLandscapeTemplates().toArray(new FieldMappingLandscapeTemplate[0]));
    }

    /**
     * Reads templates from the export format of
     * {@link CcfXmlHelper#createFieldMappingTemplateDocument(List)}; contacts nothing.
     *
     * @param templateXml the export text
     * @return the templates, without id and parent
     * @throws Exception when the text is not an export document
     */
    public FieldMappingLandscapeTemplate[] getFieldMappingLandscapeTemplates(String templateXml) throws Exception {
        return CcfXmlHelper.readFieldMappingTemplates(templateXml).toArray(new FieldMappingLandscapeTemplate[0]);
    }

    /**
     * @param id a template id
     * @param flag ignored
     * @return the template, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMappingLandscapeTemplate getFieldMappingLandscapeTemplate(long id, boolean flag) throws Exception {
        return read(data -> MasterStore.byId(data.getFieldMappingLandscapeTemplates(), id));
    }

    /**
     * @param template the new template
     * @return the stored template with its id and version 1
     * @throws Exception when the master cannot be written
     */
    public FieldMappingLandscapeTemplate createFieldMappingLandscapeTemplate(FieldMappingLandscapeTemplate template)
            throws Exception {
        return change(data -> {
            FieldMappingLandscapeTemplate stored = add(data, data.getFieldMappingLandscapeTemplates(), template);
            stored.setVersion(1);
            return stored;
        });
    }

    /**
     * @param template a stored template, with the version it was read with
     * @return the stored copy with the next version
     * @throws Exception when the template does not exist, or as a mid-air collision when it was
     *             changed since it was read
     */
    public FieldMappingLandscapeTemplate updateFieldMappingLandscapeTemplate(FieldMappingLandscapeTemplate template)
            throws Exception {
        return change(data -> replaceVersioned(data, data.getFieldMappingLandscapeTemplates(), template,
                "Landscape template", //$NON-NLS-1$
                FieldMappingLandscapeTemplate::getVersion, FieldMappingLandscapeTemplate::setVersion));
    }

    /**
     * @param template a stored template
     * @throws Exception when the template does not exist
     */
    public void deleteFieldMappingLandscapeTemplate(FieldMappingLandscapeTemplate template) throws Exception {
        change(data -> {
            remove(data.getFieldMappingLandscapeTemplates(), template.getId(), "Landscape template"); //$NON-NLS-1$
            return null;
        });
    }

    /**
     * @param flag ignored
     * @return the templates of the external apps this client sees
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMappingExternalAppTemplate[] getFieldMappingExternalAppTemplates(boolean flag) throws Exception {
        return read(data -> filter(data.getFieldMappingExternalAppTemplates(), t -> inScope(t.getParent()))
                .toArray(new FieldMappingExternalAppTemplate[0]));
    }

    /**
     * @param app a stored external app, or one that carries only its link id
     * @return the templates of the app
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMappingExternalAppTemplate[] getFieldMappingExternalAppTemplates(ExternalApp app) throws Exception {
        return read(data -> ofApp(data, app, data.getFieldMappingExternalAppTemplates(),
                FieldMappingExternalAppTemplate::getParent, new FieldMappingExternalAppTemplate[0]));
    }

    /**
     * @param app a stored external app, or one that carries only its link id
     * @param flag ignored
     * @return the templates of the app
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMappingExternalAppTemplate[] getFieldMappingExternalAppTemplates(ExternalApp app, boolean flag)
            throws Exception {
        return getFieldMappingExternalAppTemplates(app);
    }

    /**
     * @param id a template id
     * @param flag ignored
     * @return the template, null when there is none
     * @throws Exception when the master cannot be read or rejects the login
     */
    public FieldMappingExternalAppTemplate getFieldMappingExternalAppTemplate(long id, boolean flag) throws Exception {
        return read(data -> MasterStore.byId(data.getFieldMappingExternalAppTemplates(), id));
    }

    /**
     * @param template the new template
     * @return the stored template with its id and version 1
     * @throws Exception when the master cannot be written
     */
    public FieldMappingExternalAppTemplate createFieldMappingExternalAppTemplate(
            FieldMappingExternalAppTemplate template) throws Exception {
        return change(data -> {
            FieldMappingExternalAppTemplate stored = add(data, data.getFieldMappingExternalAppTemplates(), template);
            stored.setVersion(1);
            return stored;
        });
    }

    /**
     * @param template a stored template, with the version it was read with
     * @return the stored copy with the next version
     * @throws Exception when the template does not exist, or as a mid-air collision when it was
     *             changed since it was read
     */
    public FieldMappingExternalAppTemplate updateFieldMappingExternalAppTemplate(
            FieldMappingExternalAppTemplate template) throws Exception {
        return change(data -> replaceVersioned(data, data.getFieldMappingExternalAppTemplates(), template,
                "External app template", //$NON-NLS-1$
                FieldMappingExternalAppTemplate::getVersion, FieldMappingExternalAppTemplate::setVersion));
    }

    /**
     * @param template a stored template
     * @throws Exception when the template does not exist
     */
    public void deleteFieldMappingExternalAppTemplate(FieldMappingExternalAppTemplate template) throws Exception {
        change(data -> {
            remove(data.getFieldMappingExternalAppTemplates(), template.getId(), "External app template"); //$NON-NLS-1$
            return null;
        });
    }

    // ---- identity mappings and hospital ----

    /**
     * @param mapping a repository mapping
     * @return its identity mappings
     * @throws Exception when the master cannot be read or rejects the login
     */
    public IdentityMapping[] getIdentityMappings(RepositoryMapping mapping) throws Exception {
        return read(data -> filter(data.getIdentityMappings(), i -> id(i.getRepositoryMapping()) == id(mapping))
                .toArray(new IdentityMapping[0]));
    }

    /**
     * @param mapping a repository mapping
     * @param flag ignored
     * @return its identity mappings
     * @throws Exception when the master cannot be read or rejects the login
     */
    public IdentityMapping[] getIdentityMappings(RepositoryMapping mapping, boolean flag) throws Exception {
        return getIdentityMappings(mapping);
    }

    /**
     * @param mapping the new identity mapping
     * @return the stored identity mapping with its id
     * @throws Exception when the master cannot be written
     */
    public IdentityMapping createIdentityMapping(IdentityMapping mapping) throws Exception {
        return change(data -> add(data, data.getIdentityMappings(), mapping));
    }

    /**
     * @param mapping a stored identity mapping
     * @throws Exception when the identity mapping does not exist
     */
    public void deleteIdentityMapping(IdentityMapping mapping) throws Exception {
        change(data -> {
            remove(data.getIdentityMappings(), mapping.getId(), "Identity mapping"); //$NON-NLS-1$
            return null;
        });
    }

    /**
     * @param landscape a landscape, null for all
     * @return the number of hospital entries of the landscape (of the linked project only for a
     *         client with a link id)
     * @throws Exception when the master cannot be read or rejects the login
     */
    public int getHospitalEntryCount(Landscape landscape) throws Exception {
        return read(data -> filter(data.getHospitalEntries(), h -> {
            ExternalApp app = appOf(h.getRepositoryMappingDirection());
            if (app == null) {
                return linkId == null;
            }
            return inScope(app) && (landscape == null || id(app.getLandscape()) == landscape.getId());
        }).size());
    }

    /**
     * @param app a stored external app, or one that carries only its link id
     * @return the number of hospital entries of the app
     * @throws Exception when the master cannot be read or rejects the login
     */
    public int getHospitalEntryCount(ExternalApp app) throws Exception {
        return getHospitalEntries(app).length;
    }

    /**
     * @param mapping a repository mapping
     * @return the number of hospital entries of the mapping
     * @throws Exception when the master cannot be read or rejects the login
     */
    public int getHospitalEntryCount(RepositoryMapping mapping) throws Exception {
        return getHospitalEntries(mapping).length;
    }

    /**
     * @param direction a repository mapping direction
     * @return the number of hospital entries of the direction
     * @throws Exception when the master cannot be read or rejects the login
     */
    public int getHospitalEntryCount(RepositoryMappingDirection direction) throws Exception {
        return getHospitalEntries(direction).length;
    }

    /**
     * @param app a stored external app, or one that carries only its link id
     * @return the hospital entries of the app, in stored order
     * @throws Exception when the master cannot be read or rejects the login
     */
    public HospitalEntry[] getHospitalEntries(ExternalApp app) throws Exception {
        return read(data -> ofApp(data, app, data.getHospitalEntries(),
                h -> appOf(h.getRepositoryMappingDirection()), new HospitalEntry[0]));
    }

    /**
     * @param mapping a repository mapping
     * @return the hospital entries of the mapping, in stored order
     * @throws Exception when the master cannot be read or rejects the login
     */
    public HospitalEntry[] getHospitalEntries(RepositoryMapping mapping) throws Exception {
        return read(data -> filter(data.getHospitalEntries(), h -> h.getRepositoryMappingDirection() != null
                && id(h.getRepositoryMappingDirection().getRepositoryMapping()) == id(mapping))
                .toArray(new HospitalEntry[0]));
    }

    /**
     * @param direction a repository mapping direction
     * @return the hospital entries of the direction, in stored order
     * @throws Exception when the master cannot be read or rejects the login
     */
    public HospitalEntry[] getHospitalEntries(RepositoryMappingDirection direction) throws Exception {
        return read(data -> filter(data.getHospitalEntries(),
                h -> id(h.getRepositoryMappingDirection()) == id(direction)).toArray(new HospitalEntry[0]));
    }

    /**
     * Stores a changed hospital entry, e.g. the error code set when a replay is requested or
     * canceled.
     *
     * @param entry a stored hospital entry
     * @return the stored copy
     * @throws Exception when the entry does not exist
     */
    public HospitalEntry updateHospitalEntry(HospitalEntry entry) throws Exception {
        return change(data -> replace(data, data.getHospitalEntries(), entry, "Hospital entry")); //$NON-NLS-1$
    }

    /**
     * @param entry a stored hospital entry
     * @throws Exception when the entry does not exist
     */
    public void deleteHospitalEntry(HospitalEntry entry) throws Exception {
        change(data -> {
            remove(data.getHospitalEntries(), entry.getId(), "Hospital entry"); //$NON-NLS-1$
            return null;
        });
    }
}
