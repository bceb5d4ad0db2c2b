/*
 * Serves as the plug-in's lifecycle object and as a shared toolbox of static helpers and constants
 * for the rest of the UI. start registers the singleton, loads the participant and
 * visibility-checker extensions into static caches, pushes the compression and socket-timeout
 * preferences into CcfMasterClient, and subscribes to proxy changes. stop undoes this by clearing
 * the singleton, disposing fonts and participant images, and removing the listener. The static
 * helpers resolve participants by type, projects, external apps and repository mappings, compare
 * reported versions with fixed minimums, and manage temporary files for quarantined payloads and
 * XSLT editing. Instance helpers such as editCustomXslt call getDefault(), so they only work
 * between start and stop.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.IErrorHandler;
import com.galroto.ccf.api.Proxy;
import com.galroto.ccf.api.model.CcfEntity;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.Version;
import com.galroto.ccf.ui.editors.ExternalFileEditorInput;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.desktop.IProxy;
import com.galroto.teamforge.api.main.ProjectDO;
import com.galroto.teamforge.api.tracker.TrackerDO;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.internal.net.ProxyManager;
import org.eclipse.core.net.proxy.IProxyChangeEvent;
import org.eclipse.core.net.proxy.IProxyChangeListener;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.service.prefs.Preferences;

/**
 * Besides the plug-in lifecycle, the class listens for proxy changes, which clear
 * CcfMasterClient's cached clients. It also acts as an IErrorHandler that forwards every error to
 * the desktop activator's handler.
 */
public class Activator extends AbstractUIPlugin implements
        IProxyChangeListener, IErrorHandler {

    /**
     * Id to uniquely identify CCF UI plug-in.
     */
    public static final String PLUGIN_ID = "com.galroto.ccf.ui"; //$NON-NLS-1$

    /**
     * Id to uniquely identify CCF participant extension point.
     */
    public static final String CCF_PARTICIPANTS = PLUGIN_ID
    		                                      + ".ccfParticipants";

    /**
     * Id to uniquely identify CCF participant repository mapping visiblity checker extension point.
     */
    public static final String CCF_VISIBILITY_CHECKERS = PLUGIN_ID
                                                  + ".mappingVisibilityCheckers";

    /**
     * Ccf participants.
     */
    private static ICcfParticipant[] ccfParticipants;

    /**
     * Repository mapping visibility checkers
     */
    private static IRepositoryMappingVisibilityChecker[] visibilityCheckers;

    /**
     * Participant images that need to be disposed.
     */
    private static List<Image> ccfParticipantImages = new ArrayList<Image>();

    /**
     * Reference to the activator.
     */
    private static Activator plugin;

    /**
     * Icon keys.
     */
    public static final String IMG_ACTIVE_OVERLAY = "active_ovr.gif"; //$NON-NLS-1$

    /**
     * Each IMG_ value is both the image registry key and the file name under icons/ that
     * initializeImageRegistry loads. A constant's text and the icon file name must therefore stay
     * identical.
     */
    public static final String IMG_CONSOLE = "console.gif"; //$NON-NLS-1$

    public static final String IMG_LANDSCAPE = "landscape.gif"; //$NON-NLS-1$

    public static final String IMG_LANDSCAPE_FORWARD_STARTED = "landscape_forward_started.gif"; //$NON-NLS-1$

    public static final String IMG_LANDSCAPE_REVERSE_STARTED = "landscape_reverse_started.gif"; //$NON-NLS-1$

    public static final String IMG_LANDSCAPE_BOTH_STARTED = "landscape_both_started.gif"; //$NON-NLS-1$

    public static final String IMG_LANDSCAPE_PROBLEM = "landscape_problem.gif"; //$NON-NLS-1$

    public static final String IMG_ERROR_OVERLAY = "error_ov.gif"; //$NON-NLS-1$

    public static final String IMG_REPOSITORY_MAPPINGS = "repositoryMappings.gif"; //$NON-NLS-1$

    public static final String IMG_REPOSITORY_MAPPING = "repositoryMapping.gif"; //$NON-NLS-1$

    public static final String IMG_REPOSITORY_MAPPING_DIRECTION_RUNNING = "repositoryMappingDirection_running.gif"; //$NON-NLS-1$

    public static final String IMG_REPOSITORY_MAPPING_DIRECTION_PAUSED = "repositoryMappingDirection_paused.gif"; //$NON-NLS-1$

    public static final String IMG_HOSPITAL_ENTRY = "hospitalEntry.gif"; //$NON-NLS-1$

    public static final String IMG_HOSPITAL_ENTRY_REPLAY = "hospitalEntry_replay.gif"; //$NON-NLS-1$

    public static final String IMG_HOSPITAL_ENTRY_REPLAY_FAILED = "hospitalEntry_replayFailed.gif"; //$NON-NLS-1$

    public static final String IMG_HOSPITAL_ENTRY_OUTDATED = "hospitalEntry_outDated.gif"; //$NON-NLS-1$

    public static final String IMG_IDENTITY_MAPPING = "identityMappingView.gif"; //$NON-NLS-1$

    public static final String IMG_FILTERS = "filters.gif"; //$NON-NLS-1$

    public static final String IMG_LOGS = "logs.gif"; //$NON-NLS-1$

    public static final String IMG_LOG = "log.gif"; //$NON-NLS-1$

    public static final String IMG_SWP_METADATA = "swp_metadata.gif"; //$NON-NLS-1$

    public static final String IMG_SWP_PBI = "swp_pbi.png"; //$NON-NLS-1$

    public static final String IMG_SWP_PRODUCT = "swp_product.gif"; //$NON-NLS-1$

    public static final String IMG_SWP_RELEASE = "swp_release.gif"; //$NON-NLS-1$

    public static final String IMG_SWP_SWP_PRODUCT = "swp_swpProduct.gif"; //$NON-NLS-1$

    public static final String IMG_SWP_TASK = "swp_task.png"; //$NON-NLS-1$

    public static final String IMG_SWP_THEME = "swp_theme.gif"; //$NON-NLS-1$

    public static final String IMG_ERROR = "error.gif"; //$NON-NLS-1$

    public static final String IMG_WARNING = "warning.gif"; //$NON-NLS-1$

    public static final String IMG_REFRESH = "refresh.gif"; //$NON-NLS-1$

    public static final String IMG_DELETE = "delete.gif"; //$NON-NLS-1$

    public static final String IMG_NEW_REPOSITORY_MAPPING_WIZBAN = "new_repository_mapping_wizban.png"; //$NON-NLS-1$

    public static final String IMG_EDIT_FIELD_MAPPINGS_WIZBAN = "edit_field_mappings_wizban.png"; //$NON-NLS-1$

    public static final String IMG_NEW_LANDSCAPE_WIZBAN = "new_landscape_wizban.png"; //$NON-NLS-1$

    public static final String IMG_ARROWS = "arrows.png"; //$NON-NLS-1$

    public static final String IMG_LOGO_TF = "logo_tf.png"; //$NON-NLS-1$

    public static final String IMG_LOGO_QC = "logo_qc.png"; //$NON-NLS-1$

    public static final String IMG_LOGO_SWP = "logo_swp.png"; //$NON-NLS-1$

    public static final String IMG_FORWARD = "nav_forward.gif"; //$NON-NLS-1$

    public static final String IMG_BACKWARD = "nav_backward.gif"; //$NON-NLS-1$

    public static final String IMG_MAPFORCE = "mapforce16.png"; //$NON-NLS-1$

    public static final String IMG_CUSTOM_XSLT = "xslt16.png"; //$NON-NLS-1$

    public static final String IMG_MAPPING_RULES = "custom_mapping.gif"; //$NON-NLS-1$

    public static final String IMG_TEMPLATES = "templates.gif"; //$NON-NLS-1$

    public static final String IMG_ACTIVATE = "activate.gif"; //$NON-NLS-1$

    public static final String IMG_FIELD_MAPPING = "field_mapping.gif"; //$NON-NLS-1$

    public static final String IMG_FIELD_MAPPING_ACTIVE = "field_mapping_active.png"; //$NON-NLS-1$

    public static final String IMG_COPY = "copy.gif"; //$NON-NLS-1$

    public static final String IMG_EDIT = "edit.gif"; //$NON-NLS-1$

    public static final String IMG_SAVE = "save.gif"; //$NON-NLS-1$

    public static final String IMG_MAPPING_RULE_CONSTANT = "constant_field_mapping.gif"; //$NON-NLS-1$

    public static final String IMG_MAPPING_RULE_FIELD = "field_field_mapping.gif"; //$NON-NLS-1$

    public static final String IMG_MAPPING_RULE_VALUE_MAP = "field_value_map.gif"; //$NON-NLS-1$

    public static final String IMG_MAPPING_RULE_XSLT_DOCUMENT = "xslt_document.gif"; //$NON-NLS-1$

    public static final String IMG_MAPPING_RULE_XSLT_SNIPPET = "xslt_snippet.gif"; //$NON-NLS-1$

    public static final String IMG_CONDITIONAL_MAPPING_RULE_OVERLAY = "question_ov.gif"; //$NON-NLS-1$

    public static final String IMG_REVERSE_FIELD_MAPPING = "reverse16.png"; //$NON-NLS-1$

    public static final String IMG_QC = "hp16.png"; //$NON-NLS-1$

    public static final String IMG_TF = "ctf-16.png"; //$NON-NLS-1$

    public static final String IMG_SWP = "swp16.png"; //$NON-NLS-1$

    /**
     * Hospital entry properties.
     */
    public static final String HOSPITAL_ID = "ID"; //$NON-NLS-1$

    /**
     * These hospital keys are the parts joined into HOSPITAL_COLUMNS and DEFAULT_HOSPITAL_COLUMNS.
     * The same words also appear as <NAME> placeholders in DEFAULT_LOG_MESSAGE_TEMPLATE.
     */
    public static final String HOSPITAL_TIMESTAMP = "TIMESTAMP"; //$NON-NLS-1$

    public static final String HOSPITAL_EXCEPTION_CLASS_NAME = "EXCEPTION_CLASS_NAME"; //$NON-NLS-1$

    public static final String HOSPITAL_EXCEPTION_MESSAGE = "EXCEPTION_MESSAGE"; //$NON-NLS-1$

    public static final String HOSPITAL_CAUSE_EXCEPTION_CLASS_NAME = "CAUSE_EXCEPTION_CLASS_NAME"; //$NON-NLS-1$

    public static final String HOSPITAL_CAUSE_EXCEPTION_MESSAGE = "CAUSE_EXCEPTION_MESSAGE"; //$NON-NLS-1$

    public static final String HOSPITAL_STACK_TRACE = "STACK_TRACE"; //$NON-NLS-1$

    public static final String HOSPITAL_ADAPTOR_NAME = "ADAPTOR_NAME"; //$NON-NLS-1$

    public static final String HOSPITAL_ORIGINATING_COMPONENT = "ORIGINATING_COMPONENT"; //$NON-NLS-1$

    public static final String HOSPITAL_DATA_TYPE = "DATA_TYPE"; //$NON-NLS-1$

    public static final String HOSPITAL_DATA = "DATA"; //$NON-NLS-1$

    public static final String HOSPITAL_REPROCESSED = "REPROCESSED"; //$NON-NLS-1$

    public static final String HOSPITAL_SOURCE_SYSTEM_ID = "SOURCE_SYSTEM_ID"; //$NON-NLS-1$

    public static final String HOSPITAL_SOURCE_REPOSITORY_ID = "SOURCE_REPOSITORY_ID"; //$NON-NLS-1$

    public static final String HOSPITAL_TARGET_SYSTEM_ID = "TARGET_SYSTEM_ID"; //$NON-NLS-1$

    public static final String HOSPITAL_TARGET_REPOSITORY_ID = "TARGET_REPOSITORY_ID"; //$NON-NLS-1$

    public static final String HOSPITAL_SOURCE_SYSTEM_KIND = "SOURCE_SYSTEM_KIND"; //$NON-NLS-1$

    public static final String HOSPITAL_TARGET_SYSTEM_KIND = "TARGET_SYSTEM_KIND"; //$NON-NLS-1$

    public static final String HOSPITAL_SOURCE_ARTIFACT_ID = "SOURCE_ARTIFACT_ID"; //$NON-NLS-1$

    public static final String HOSPITAL_TARGET_ARTIFACT_ID = "TARGET_ARTIFACT_ID"; //$NON-NLS-1$

    public static final String HOSPITAL_ERROR_CODE = "ERROR_CODE"; //$NON-NLS-1$

    public static final String HOSPITAL_SOURCE_LAST_MODIFICATION_TIME = "SOURCE_LAST_MODIFICATION_TIME"; //$NON-NLS-1$

    public static final String HOSPITAL_TARGET_LAST_MODIFICATION_TIME = "TARGET_LAST_MODIFICATION_TIME"; //$NON-NLS-1$

    public static final String HOSPITAL_SOURCE_ARTIFACT_VERSION = "SOURCE_ARTIFACT_VERSION"; //$NON-NLS-1$

    public static final String HOSPITAL_TARGET_ARTIFACT_VERSION = "TARGET_ARTIFACT_VERSION"; //$NON-NLS-1$

    public static final String HOSPITAL_ARTIFACT_TYPE = "ARTIFACT_TYPE"; //$NON-NLS-1$

    public static final String HOSPITAL_GENERIC_ARTIFACT = "GENERIC_ARTIFACT"; //$NON-NLS-1$

    /**
     * Holds all 27 hospital keys declared above, in declaration order, joined by commas without
     * spaces. It begins "ID,TIMESTAMP,EXCEPTION_CLASS_NAME," and ends
     * "ARTIFACT_TYPE,GENERIC_ARTIFACT". Adding a key means adding it here as well, or it cannot
     * appear in a full column list.
     */
    public static final String HOSPITAL_COLUMNS = HOSPITAL_ID + ","  //$NON-NLS-1$
            + HOSPITAL_TIMESTAMP + "," + HOSPITAL_EXCEPTION_CLASS_NAME + "," //$NON-NLS-1$ //$NON-NLS-2$
            + HOSPITAL_EXCEPTION_MESSAGE + ","  //$NON-NLS-1$
            + HOSPITAL_CAUSE_EXCEPTION_CLASS_NAME + ","  //$NON-NLS-1$
            + HOSPITAL_CAUSE_EXCEPTION_MESSAGE + "," + HOSPITAL_STACK_TRACE  //$NON-NLS-1$
            + "," + HOSPITAL_ADAPTOR_NAME + "," + HOSPITAL_ORIGINATING_COMPONENT + "," //$NON-NLS-1$ //$NON-NLS-2$
            + HOSPITAL_DATA_TYPE + "," + HOSPITAL_DATA + "," + HOSPITAL_REPROCESSED + "," //$NON-NLS-1$ //$NON-NLS-2$
            + HOSPITAL_SOURCE_SYSTEM_ID + "," + HOSPITAL_SOURCE_REPOSITORY_ID + "," //$NON-NLS-1$ //$NON-NLS-2$
            + HOSPITAL_TARGET_SYSTEM_ID + "," + HOSPITAL_TARGET_REPOSITORY_ID + ","  //$NON-NLS-1$ //$NON-NLS-2$
            + HOSPITAL_SOURCE_SYSTEM_KIND + "," + HOSPITAL_TARGET_SYSTEM_KIND + "," //$NON-NLS-1$ //$NON-NLS-2$
            + HOSPITAL_SOURCE_ARTIFACT_ID + "," + HOSPITAL_TARGET_ARTIFACT_ID + "," //$NON-NLS-1$ //$NON-NLS-2$
            + HOSPITAL_ERROR_CODE + ","  //$NON-NLS-1$
            + HOSPITAL_SOURCE_LAST_MODIFICATION_TIME + ","  //$NON-NLS-1$
            + HOSPITAL_TARGET_LAST_MODIFICATION_TIME + ","  //$NON-NLS-1$
            + HOSPITAL_SOURCE_ARTIFACT_VERSION + ","  //$NON-NLS-1$
            + HOSPITAL_TARGET_ARTIFACT_VERSION + ","  //$NON-NLS-1$
            + HOSPITAL_ARTIFACT_TYPE + "," + HOSPITAL_GENERIC_ARTIFACT; //$NON-NLS-1$

    /**
     * Identity mapping properties.
     */
    public static final String IDENTITY_MAPPING_SOURCE_SYSTEM_ID = "SOURCE_SYSTEM_ID"; //$NON-NLS-1$

    /**
     * Many identity mapping keys share their text with hospital keys, for example SOURCE_SYSTEM_ID
     * and ARTIFACT_TYPE. Code that keys on the string alone cannot tell the two families apart.
     */
    public static final String IDENTITY_MAPPING_SOURCE_REPOSITORY_ID = "SOURCE_REPOSITORY_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_TARGET_SYSTEM_ID = "TARGET_SYSTEM_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_TARGET_REPOSITORY_ID = "TARGET_REPOSITORY_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_SOURCE_SYSTEM_KIND = "SOURCE_SYSTEM_KIND"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_SOURCE_REPOSITORY_KIND = "SOURCE_REPOSITORY_KIND"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_TARGET_SYSTEM_KIND = "TARGET_SYSTEM_KIND"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_TARGET_REPOSITORY_KIND = "TARGET_REPOSITORY_KIND"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_SOURCE_ARTIFACT_ID = "SOURCE_ARTIFACT_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_TARGET_ARTIFACT_ID = "TARGET_ARTIFACT_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_SOURCE_LAST_MODIFICATION_TIME = "SOURCE_LAST_MODIFICATION_TIME"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_TARGET_LAST_MODIFICATION_TIME = "TARGET_LAST_MODIFICATION_TIME"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_SOURCE_ARTIFACT_VERSION = "SOURCE_ARTIFACT_VERSION"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_TARGET_ARTIFACT_VERSION = "TARGET_ARTIFACT_VERSION"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_ARTIFACT_TYPE = "ARTIFACT_TYPE"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_CHILD_SOURCE_ARTIFACT_ID = "DEP_CHILD_SOURCE_ARTIFACT_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_CHILD_SOURCE_REPOSITORY_ID = "DEP_CHILD_SOURCE_REPOSITORY_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_CHILD_SOURCE_REPOSITORY_KIND = "DEP_CHILD_SOURCE_REPOSITORY_KIND"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_CHILD_TARGET_ARTIFACT_ID = "DEP_CHILD_TARGET_ARTIFACT_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_CHILD_TARGET_REPOSITORY_ID = "DEP_CHILD_TARGET_REPOSITORY_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_CHILD_TARGET_REPOSITORY_KIND = "DEP_CHILD_TARGET_REPOSITORY_KIND"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_PARENT_SOURCE_ARTIFACT_ID = "DEP_PARENT_SOURCE_ARTIFACT_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_PARENT_SOURCE_REPOSITORY_ID = "DEP_PARENT_SOURCE_REPOSITORY_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_PARENT_SOURCE_REPOSITORY_KIND = "DEP_PARENT_SOURCE_REPOSITORY_KIND"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_PARENT_TARGET_ARTIFACT_ID = "DEP_PARENT_TARGET_ARTIFACT_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_PARENT_TARGET_REPOSITORY_ID = "DEP_PARENT_TARGET_REPOSITORY_ID"; //$NON-NLS-1$

    public static final String IDENTITY_MAPPING_DEP_PARENT_TARGET_REPOSITORY_KIND = "DEP_PARENT_TARGET_REPOSITORY_KIND"; //$NON-NLS-1$

    /**
     * Holds 21 of the 27 identity mapping keys, comma-joined in declaration order. The six keys
     * ending in REPOSITORY_KIND (source, target and the four dependency ones) are not in this
     * list.
     */
    public static final String IDENTITY_MAPPING_COLUMNS = IDENTITY_MAPPING_SOURCE_SYSTEM_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_SOURCE_REPOSITORY_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_TARGET_SYSTEM_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_TARGET_REPOSITORY_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_SOURCE_SYSTEM_KIND
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_TARGET_SYSTEM_KIND
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_SOURCE_ARTIFACT_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_TARGET_ARTIFACT_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_SOURCE_LAST_MODIFICATION_TIME
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_TARGET_LAST_MODIFICATION_TIME
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_SOURCE_ARTIFACT_VERSION
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_TARGET_ARTIFACT_VERSION
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_ARTIFACT_TYPE
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_DEP_CHILD_SOURCE_ARTIFACT_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_DEP_CHILD_SOURCE_REPOSITORY_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_DEP_CHILD_TARGET_ARTIFACT_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_DEP_CHILD_TARGET_REPOSITORY_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_DEP_PARENT_SOURCE_ARTIFACT_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_DEP_PARENT_SOURCE_REPOSITORY_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_DEP_PARENT_TARGET_ARTIFACT_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_DEP_PARENT_TARGET_REPOSITORY_ID;

    /**
     * Constants of ui preference names.
     */
    public static final String PREFERENCES_HOSPITAL_COLUMNS = "hospital_columns"; //$NON-NLS-1$

    /**
     * These are keys into the plug-in preference store. Their exact text is what gets persisted,
     * so changing a value would leave values that users already stored under the old key unread.
     */
    public static final String PREFERENCES_HOSPITAL_FLAG_OUTDATED = "hospital_flag_outdated"; //$NON-NLS-1$

    public static final String PREFERENCES_IDENTITY_MAPPING_COLUMNS = "identity_mapping_columns"; //$NON-NLS-1$

    public static final String PREFERENCES_RESET_DELAY = "pref_reset_delay"; //$NON-NLS-1$

    public static final String PREFERENCES_SHOW_HOSPITAL_COUNT = "pref_show_hospital_count"; //$NON-NLS-1$

    /**
     * This key's literal text is what is stored, spelling included. Code reading or writing this
     * preference must use the constant rather than retyping the string.
     */
    public static final String PREFERENCES_SHOW_HIDDEN_MAPPINGS = "pref_show_hiden_mappings"; //$NON-NLS-1$

    /**
     * start reads this preference as whole seconds and multiplies it by 1000 before handing it to
     * CcfMasterClient.setSocketTimeout. It is read only at startup.
     */
    public static final String PREFERENCES_SOCKET_TIMEOUT = "pref_socket_timeout"; //$NON-NLS-1$

    public static final String PREFERENCES_GRAPHICAL_MAPPING_AVAILABLE = "pref_graphical_mapping_available"; //$NON-NLS-1$

    public static final String PREFERENCES_MAPFORCE_PATH = "pref_mapforce_path"; //$NON-NLS-1$

    public static final String PREFERENCES_ADVANCED_PROJECT_MAPPING = "pref_advanced_project_mapping"; //$NON-NLS-1$

    public static final String PREFERENCES_RUN_SCRIPTS_ON_SERVER = "pref_run_scripts_on_server"; //$NON-NLS-1$

    public static final String PREFERENCES_SCRIPT_EXECUTION_TIMEOUT = "pref_script_execution_timeout"; //$NON-NLS-1$

    public static final String PREFERENCES_MAP_MULTIPLE = "pref_map_multiple"; //$NON-NLS-1$

    public static final String PREFERENCES_POLLING_ACTIVE = "pref_polling_active"; //$NON-NLS-1$

    public static final String PREFERENCES_POLLING_INTERVAL = "pref_polling_interval"; //$NON-NLS-1$

    public static final String PREFERENCES_MAX_LINES = "pref_max_lines"; //$NON-NLS-1$

    public static final String PREFERENCES_LIMIT_CONSOLE_OUTPUT = "pref_limit_console_output"; //$NON-NLS-1$

    public static final String PREFERENCES_CONSOLE_BUFFER_SIZE = "pref_console_buffer_size"; //$NON-NLS-1$

    /**
     * Color preferences hold strings produced by StringConverter.asString(RGB). A reader must
     * convert them back with StringConverter.asRGB rather than parse them itself.
     */
    public static final String PREFERENCES_INFO_COLOR = "pref_info_color"; //$NON-NLS-1$

    public static final String PREFERENCES_STATUS_COLOR = "pref_status_color"; //$NON-NLS-1$

    public static final String PREFERENCES_WARN_COLOR = "pref_warn_color"; //$NON-NLS-1$

    public static final String PREFERENCES_ERROR_COLOR = "pref_error_color"; //$NON-NLS-1$

    public static final String PREFERENCES_FATAL_COLOR = "pref_fatal_color"; //$NON-NLS-1$

    public static final String PREFERENCES_BRING_TO_FRONT_ON_ERROR = "pref_front_error"; //$NON-NLS-1$

    public static final String PREFERENCES_BRING_TO_FRONT_ON_WARNING = "pref_front_warning"; //$NON-NLS-1$

    /**
     * start reads this once and passes it to CcfMasterClient.setUseHttpCompression. This class
     * does not re-apply it if the preference changes later in the session.
     */
    public static final String PREFERENCES_USE_HTTP_COMPRESSION = "use_http_compression"; //$NON-NLS-1$

    public static final String PREFERENCES_AUTOMATICALLY_RETRIEVE_CCF_CORE_STATUS = "automatically_retrieve_ccf_core_status"; //$NON-NLS-1$

    /**
     * Default values for preferences.
     */

    public static final String DEFAULT_HOSPITAL_COLUMNS = HOSPITAL_TIMESTAMP
            + "," + HOSPITAL_ADAPTOR_NAME + "," //$NON-NLS-1$ //$NON-NLS-2$
            + HOSPITAL_ORIGINATING_COMPONENT + ","  //$NON-NLS-1$
            + HOSPITAL_SOURCE_ARTIFACT_ID + "," + HOSPITAL_TARGET_ARTIFACT_ID  //$NON-NLS-1$
            + "," + HOSPITAL_ERROR_CODE + "," + HOSPITAL_EXCEPTION_MESSAGE + "," //$NON-NLS-1$ //$NON-NLS-2$
            + HOSPITAL_CAUSE_EXCEPTION_MESSAGE;

    /**
     * This default is a subset of IDENTITY_MAPPING_COLUMNS, in the same order:
     * "SOURCE_ARTIFACT_ID,TARGET_ARTIFACT_ID,SOURCE_LAST_MODIFICATION_TIME,TARGET_LAST_MODIFICATION_TIME,SOURCE_ARTIFACT_VERSION,TARGET_ARTIFACT_VERSION".
     * The hospital default just above is built the same way, from the hospital keys.
     */
    public static final String DEFAULT_IDENTITY_MAPPING_COLUMNS = IDENTITY_MAPPING_SOURCE_ARTIFACT_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_TARGET_ARTIFACT_ID
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_SOURCE_LAST_MODIFICATION_TIME
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_TARGET_LAST_MODIFICATION_TIME
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_SOURCE_ARTIFACT_VERSION
            + ","  //$NON-NLS-1$
            + IDENTITY_MAPPING_TARGET_ARTIFACT_VERSION;

    public static final boolean DEFAULT_POLLING_ACTIVE = true;

    public static final int DEFAULT_POLLING_INTERVAL = 10;

    public static final int DEFAULT_MAX_LINES = 10000;

    public static final boolean DEFAULT_LIMIT_CONSOLE_OUTPUT = true;

    public static final int DEFAULT_CONSOLE_BUFFER_SIZE = 500000;

    /**
     * Each default color is stored as the string form of an RGB triple, matching the format of the
     * color preference keys. The error and fatal defaults use the same triple, so those two levels
     * look the same until a user changes one.
     */
    public static final String DEFAULT_INFO_COLOR = StringConverter.asString(new RGB(0,0,0));

    public static final String DEFAULT_STATUS_COLOR = StringConverter.asString(new RGB(0,0,255));

    public static final String DEFAULT_WARN_COLOR = StringConverter.asString(new RGB(255,165,0));

    public static final String DEFAULT_ERROR_COLOR = StringConverter.asString(new RGB(255,0,0));

    public static final String DEFAULT_FATAL_COLOR = StringConverter.asString(new RGB(255,0,0));

    public static final boolean DEFAULT_BRING_TO_FRONT_ON_ERROR = false;

    public static final boolean DEFAULT_BRING_TO_FRONT_ON_WARNING = false;

    public static final boolean DEFAULT_USE_HTTP_COMPRESSION = true;

    public static final boolean DEFAULT_AUTOMATICALLY_RETRIEVE_CCF_CORE_STATUS = true;

    public static final boolean DEFAULT_HOSPITAL_FLAG_OUTDATED = true;

    public static final boolean DEFAULT_SHOW_HOSPITAL_COUNT = true;

    /**
     * Unlike the other numeric defaults, this one is kept as a String. Whoever consumes it must
     * parse it.
     */
    public static final String DEFAULT_ATTACHMENT_SIZE = "10485760";

    /**
     * Each <NAME> token carries the name of a column. Most match the hospital keys above, but
     * THREAD_NAME and the source and target repository-kind names have no HOSPITAL_ constant here.
     * Lines are separated by "\n", and each value line ends with a space before the break.
     */
    public static final String DEFAULT_LOG_MESSAGE_TEMPLATE = "An Artifact has been quarantined.\n\nSOURCE_SYSTEM_ID: <SOURCE_SYSTEM_ID> \nSOURCE_REPOSITORY_ID: <SOURCE_REPOSITORY_ID> \nSOURCE_ARTIFACT_ID: <SOURCE_ARTIFACT_ID> \nTARGET_SYSTEM_ID: <TARGET_SYSTEM_ID> \nTARGET_REPOSITORY_ID: <TARGET_REPOSITORY_ID> \nTARGET_ARTIFACT_ID: <TARGET_ARTIFACT_ID> \nERROR_CODE: <ERROR_CODE> \nTIMESTAMP: <TIMESTAMP> \nEXCEPTION_CLASS_NAME: <EXCEPTION_CLASS_NAME> \nEXCEPTION_MESSAGE: <EXCEPTION_MESSAGE> \nCAUSE_EXCEPTION_CLASS_NAME: <CAUSE_EXCEPTION_CLASS_NAME> \nCAUSE_EXCEPTION_MESSAGE: <CAUSE_EXCEPTION_MESSAGE> \nSTACK_TRACE: <STACK_TRACE> \nADAPTOR_NAME: <ADAPTOR_NAME> \nORIGINATING_COMPONENT: <ORIGINATING_COMPONENT> \nDATA_TYPE: <DATA_TYPE> \nDATA: <DATA> \nTHREAD_NAME: <THREAD_NAME> \nREPROCESSED: <REPROCESSED> \nSOURCE_SYSTEM_KIND: <SOURCE_SYSTEM_KIND> \nSOURCE_REPOSITORY_KIND: <SOURCE_REPOSITORY_KIND> \nTARGET_SYSTEM_KIND: <TARGET_SYSTEM_KIND> \nTARGET_REPOSITORY_KIND: <TARGET_REPOSITORY_KIND> \nSOURCE_LAST_MODIFICATION_TIME: <SOURCE_LAST_MODIFICATION_TIME> \nTARGET_LAST_MODIFICATION_TIME: <TARGET_LAST_MODIFICATION_TIME> \nSOURCE_ARTIFACT_VERSION: <SOURCE_ARTIFACT_VERSION> \nTARGET_ARTIFACT_VERSION: <TARGET_ARTIFACT_VERSION> \nARTIFACT_TYPE: <ARTIFACT_TYPE> \nGENERIC_ARTIFACT: <GENERIC_ARTIFACT>";

    public static final int DEFAULT_RESET_DELAY = 10;

    /**
     * If the store holds this default, start passes 30 * 1000 = 30000 to
     * CcfMasterClient.setSocketTimeout.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 30;

    public static final boolean DEFAULT_SHOW_HIDDEN_MAPPINGS = false;

    public static final boolean DEFAULT_GRAPHICAL_MAPPING_AVAILABLE = true;

    public static final String DEFAULT_MAPFORCE_PATH = "C:\\Program Files\\Altova\\Mapforce2009\\MapForce.exe";

    public static final boolean DEFAULT_ADVANCED_PROJECT_MAPPING = true;

    public static final boolean DEFAULT_RUN_SCRIPTS_ON_SERVER = true;

    public static final int DEFAULT_SCRIPT_EXECUTION_TIMEOUT = 20;

    public static final boolean DEFAULT_MAP_MULTIPLE = false;

    /**
     * Prefix to be used when password is obfuscated.
     */
    public static final String OBFUSCATED_PASSWORD_PREFIX = "OBF:"; //$NON-NLS-1$

    /**
     * XSLT folder
     */
    public static final String XSLT_FOLDER_FORWARD = "/xslt/TF2QC"; //$NON-NLS-1$

    /**
     * getXsltFile picks this folder only for Directions.REVERSE and XSLT_FOLDER_FORWARD for any
     * other direction. Both are paths relative to the bundle root.
     */
    public static final String XSLT_FOLDER_REVERSE = "/xslt/QC2TF"; //$NON-NLS-1$

    /**
     * These XSLT file names are meant to be passed to getXsltFile, which looks each one up in the
     * folder chosen for the direction. It then copies the file to a temporary file of the same
     * name.
     */
    public static final String XSLT_GENERIC_ARTIFACT_2_REPOSITORY = "GenericArtifact2Repository.xsl";
    public static final String XSLT_GENERIC_ARTIFACT_2_REPOSITORY_SCHEMA = "GenericArtifact2RepositorySchema.xsl";
    public static final String XSLT_REPOSITORY_2_GENERIC_ARTIFACT = "Repository2GenericArtifact.xsl";

    /**
     * Under isValid's whole-string matching, this pattern accepts one or more word characters or
     * whitespace. So "Custom Template 2" passes, while "a-b", "a.b" and the empty string fail.
     */
    public static final String REGEXP_TEMPLATE_NAME = "[\\w\\s]+";

    /**
     * Mapping Rules default templates
     */
    public static final String TEMPLATE_DEFAULT_MAPFORCE_TF_TO_QC = "Default MapForce TF to QC";
    /**
     * These template name strings are the entries gathered into BUILT_IN_TEMPLATE_LIST below. A
     * new built-in template name has to be added there too, or it will not count as built-in.
     */
    public static final String TEMPLATE_DEFAULT_MAPFORCE_TF_PLANNING_FOLDER_TO_QC_REQUIREMENT = "Default MapForce TF Planning Folder to QC  Requirement";
    public static final String TEMPLATE_DEFAULT_MAPFORCE_TF_TRACKER_ITEM_TO_QC_DEFECT = "Default MapForce TF Tracker Item to QC Defect";
    public static final String TEMPLATE_DEFAULT_MAPFORCE_TF_TRACKER_ITEM_TO_QC_REQUIREMENT = "Default MapForce TF Tracker Item to QC Requirement";
    public static final String TEMPLATE_DEFAULT_TF_TRACKER_ITEM_TO_QC_DEFECT = "Default TF Tracker Item to QC Defect";
    public static final String TEMPLATE_DEFAULT_TF_PLANNING_FOLDER_TO_QC_REQUIREMENT = "Default TF Planning Folder to QC Requirement";
    public static final String TEMPLATE_DEFAULT_TF_TRACKER_ITEM_TO_QC_REQUIREMENT = "Default TF Tracker Item to QC Requirement";

    public static final String TEMPLATE_DEFAULT_MAPFORCE_QC_TO_TF = "Default MapForce QC to TF";
    public static final String TEMPLATE_DEFAULT_MAPFORCE_QC_DEFECT_TO_TF_TRACKER_ITEM = "Default MapForce QC Defect to TF Tracker Item";
    public static final String TEMPLATE_DEFAULT_MAPFORCE_QC_REQUIREMENT_TO_TF_PLANNING_FOLDER = "Default MapForce QC Requirement to TF Planning Folder";
    public static final String TEMPLATE_DEFAULT_MAPFORCE_QC_REQUIREMENT_TO_TF_TRACKER_ITEM = "Default MapForce QC Requirement to TF Tracker Item";
    public static final String TEMPLATE_DEFAULT_QC_DEFECT_TO_TF_TRACKER_ITEM = "Default QC Defect to TF Tracker Item";
    public static final String TEMPLATE_DEFAULT_QC_REQUIREMENT_TO_TF_PLANNING_FOLDER = "Default QC Requirement to TF Planning Folder";
    public static final String TEMPLATE_DEFAULT_QC_REQUIREMENT_TO_TF_TRACKER_ITEM = "Default QC Requirement to TF Tracker Item";

    public static final String TEMPLATE_DEFAULT_MAPPING_RULES_QC_DEFECT_TO_TF_TRACKER_ITEM = "Default Mapping Rules QC Defect to TF Tracker Item";
    public static final String TEMPLATE_DEFAULT_MAPPING_RULES_QC_REQUIREMENT_TO_TF_PLANNING_FOLDER = "Default Mapping Rules QC Requirement to TF Planning Folder";
    public static final String TEMPLATE_DEFAULT_MAPPING_RULES_QC_REQUIREMENT_TO_TF_TRACKER_ITEM = "Default Mapping Rules QC Requirement to TF Tracker Item";
    public static final String TEMPLATE_DEFAULT_MAPPING_RULES_TF_PLANNING_FOLDER_TO_QC_REQUIREMENT = "Default Mapping Rules TF Planning Folder to QC Requirement";
    public static final String TEMPLATE_DEFAULT_MAPPING_RULES_TF_TRACKER_ITEM_TO_QC_DEFECT = "Default Mapping Rules TF Tracker Item to QC Defect";
    public static final String TEMPLATE_DEFAULT_MAPPING_RULES_TF_TRACKER_ITEM_TO_QC_REQUIREMENT = "Default Mapping Rules TF Tracker Item to QC Requirement";

    /**
     * These labels name the artifact kinds that the template names above combine, for example "TF
     * Tracker Item" and "QC Defect".
     */
    public static final String TF_PLANNING_FOLDER = "TF Planning Folder";
    public static final String TF_TRACKER_ITEM = "TF Tracker Item";
    public static final String QC_REQUIREMENT = "QC Requirement";
    public static final String QC_DEFECT = "QC Defect";

    /**
     * Field mapping editor collision error message.
     */
    public static final String FIELD_MAPPING_EDITOR_COLLISION_ERROR = Messages.Activator_0;

    /**
     * Mapping rules templates file and minimum supported versions.
     */
    public static final String MAPPING_RULES_DEFAULT_TEMPLATES_FILE = "/mapping_rules_default_field_mapping_templates.xml";

    /**
     * supportsMappingRules uses this as its minimum core version 2.0.13, compared through
     * Version.isNewerThanOrEqualTo. A core reporting exactly 2.0.13 therefore qualifies.
     */
    public static final Version MAPPING_RULES_SUPPORT_CORE_VERSION = new Version(
            2, 0, 13, "$Revision: 5270 $");

    /**
     * supportsCoreProperties uses this as its minimum core version 2.0.20, with the same inclusive
     * comparison.
     */
    public static final Version CORE_PROPERTIES_CORE_VERSION = new Version(2,
            0, 20, "$Revision: 5328 $");

    /**
     * isCcfMasterVersion11orGreater compares the master's own version, not the core version,
     * against this 1.1.0 threshold.
     */
    public static final Version CCF_MASTER_VERSION_1_1 = new Version(1, 1, 0,
            "");

    /**
     * isCcfCoreVersion23orGreater compares the core version reported by the master against this
     * 2.3.0 threshold.
     */
    public static final Version CCF_CORE_VERSION_2_3 = new Version(2, 3, 0, "");

    /**
     * This list of built-in template names is filled once by the static block below. It holds all
     * 20 TEMPLATE_DEFAULT_ names, grouped by kind rather than in declaration order.
     */
    public static final List<String> BUILT_IN_TEMPLATE_LIST = new ArrayList<String>();
    static {
        // The static block runs when the class is loaded, before start. The list is therefore
        // complete before any code can read it.
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPFORCE_QC_DEFECT_TO_TF_TRACKER_ITEM);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPFORCE_QC_REQUIREMENT_TO_TF_PLANNING_FOLDER);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPFORCE_QC_REQUIREMENT_TO_TF_TRACKER_ITEM);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPFORCE_QC_TO_TF);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPFORCE_TF_PLANNING_FOLDER_TO_QC_REQUIREMENT);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPFORCE_TF_TO_QC);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPFORCE_TF_TRACKER_ITEM_TO_QC_DEFECT);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPFORCE_TF_TRACKER_ITEM_TO_QC_REQUIREMENT);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_QC_DEFECT_TO_TF_TRACKER_ITEM);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_QC_REQUIREMENT_TO_TF_PLANNING_FOLDER);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_QC_REQUIREMENT_TO_TF_TRACKER_ITEM);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_TF_PLANNING_FOLDER_TO_QC_REQUIREMENT);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_TF_TRACKER_ITEM_TO_QC_DEFECT);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_TF_TRACKER_ITEM_TO_QC_REQUIREMENT);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPPING_RULES_QC_DEFECT_TO_TF_TRACKER_ITEM);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPPING_RULES_QC_REQUIREMENT_TO_TF_PLANNING_FOLDER);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPPING_RULES_QC_REQUIREMENT_TO_TF_TRACKER_ITEM);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPPING_RULES_TF_PLANNING_FOLDER_TO_QC_REQUIREMENT);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPPING_RULES_TF_TRACKER_ITEM_TO_QC_DEFECT);
        BUILT_IN_TEMPLATE_LIST.add(TEMPLATE_DEFAULT_MAPPING_RULES_TF_TRACKER_ITEM_TO_QC_REQUIREMENT);
    }

    /**
     * Order matters here. super.start must run first so that the bundle and preference store
     * exist. The extension caches are filled before the singleton is published, and the client
     * settings are applied before the proxy listener is registered. An exception from loading the
     * extensions leaves start early, skipping the steps that follow it.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // This fills the static participant cache, including participant images. The helpers it
        // uses are static, so it does not depend on getDefault() being set yet.
        ccfParticipants = getCcfParticipants();
        visibilityCheckers = getVisibilityCheckers();
        // Until this assignment, getDefault() returns null. Instance helpers reached through it,
        // such as editCustomXslt, fail if they are called before this point.
        plugin = this;
        CcfMasterClient.setUseHttpCompression(getPreferenceStore().getBoolean(PREFERENCES_USE_HTTP_COMPRESSION));
        // The stored value is in seconds and the client receives milliseconds. For example, a
        // stored value of 45 is sent as 45000.
        CcfMasterClient.setSocketTimeout(getPreferenceStore().getInt(PREFERENCES_SOCKET_TIMEOUT) * 1000);
        // Registers proxyInfoChanged so that any change to the platform proxy settings clears
        // CcfMasterClient's cached clients.
        ProxyManager.getProxyManager().addProxyChangeListener(this);
    }

    /**
     * Reverses start. It clears the singleton, disposes the resources this plug-in created itself,
     * and unregisters the proxy listener before the superclass shuts the bundle down.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        // Each font exists only if its getter was called at least once. The null check skips fonts
        // that were never created, and the isDisposed check avoids disposing one twice.
        if (italicFont != null && !italicFont.isDisposed()) {
            italicFont.dispose();
        }
        if (boldFont != null && !boldFont.isDisposed()) {
            boldFont.dispose();
        }
        if (boldItalicFont != null && !boldItalicFont.isDisposed()) {
            boldItalicFont.dispose();
        }
        // Participant images are created directly in getCcfParticipants rather than held in the
        // image registry. The registry would dispose its own images, so these have to be disposed
        // by hand.
        for (Image image : ccfParticipantImages) {
            if (!image.isDisposed()) {
                image.dispose();
            }
        }
        // Removes this object from ProxyManager so that no proxy event reaches the plug-in after
        // it has stopped.
        ProxyManager.getProxyManager().removeProxyChangeListener(this);
        super.stop(context);
    }

    /**
     * Returns null before start has run and after stop has cleared the field.
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Returns whether field mapping editing is available for the given
     * participant and TeamForge.
     *
     * @param landscape
     *            landscape
     * @return whether field mapping editing is available
     */
    public static boolean enableEditFieldMapping(Landscape landscape) {
        // Editing is allowed unless one side refuses. The TF participant is asked about the
        // landscape's system kind, and the participant for that kind is asked about "TF". A
        // participant that cannot be found counts as no objection. For a landscape of kind "X",
        // both answering true gives true, while either answering false gives false.
        try {
            ICcfParticipant teamForgeParticipant = getCcfParticipantForType("TF");
            ICcfParticipant participant = getCcfParticipantForType(landscape.getParticipant().getSystemKind());
            if (teamForgeParticipant != null) {
                if (!teamForgeParticipant.enableFieldMappingEditing(landscape.getParticipant().getSystemKind())) {
                    return false;
                }
            }
            if (participant != null) {
                if (!participant.enableFieldMappingEditing("TF")) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the CCF participant for a given type.
     *
     * @param type
     *            type string
     * @return CCF participant object
     * @throws Exception
     *             any error retrieved
     */
    public static ICcfParticipant getCcfParticipantForType(String type)
            throws Exception {
        // Searches the sorted participant array in order and returns the first participant whose
        // type equals the argument exactly. If two participants share a type, the one sorted
        // earlier wins. With no match, it returns null.
        ICcfParticipant ccfParticipant = null;
        // Going through getCcfParticipants loads the extensions on demand, so this lookup also
        // works when it runs before start has filled the cache.
        ccfParticipants = getCcfParticipants();
        for (int i = 0; i < ccfParticipants.length; i++) {
            if (ccfParticipants[i].getType().equals(type)) {
                ccfParticipant = ccfParticipants[i];
                break;
            }
        }
        return ccfParticipant;
    }

    /**
     * Returns the CCF participants.
     *
     * @return an array of CCF participants
     * @throws Exception
     *             any error retrieved
     */
    public static ICcfParticipant[] getCcfParticipants() throws Exception {
        // Builds the array only once. Later calls return the cached array, which is never rebuilt
        // while it is non-null.
        if (ccfParticipants == null) {
            ArrayList<ICcfParticipant> ccfParticipantList = new ArrayList<ICcfParticipant>();
            IConfigurationElement[] configurationElements = Platform
                    .getExtensionRegistry().getConfigurationElementsFor(CCF_PARTICIPANTS);
            for (int i = 0; i < configurationElements.length; i++) {
                IConfigurationElement configurationElement = configurationElements[i];
                // Instantiates the extension's "class" attribute. If that object is not an
                // ICcfParticipant, the cast throws ClassCastException and the whole load stops.
                // Because the cache is assigned only after the loop, it stays null and the next
                // call starts over.
                ICcfParticipant ccfParticipant = (ICcfParticipant) configurationElement
                        .createExecutableExtension("class");
                ccfParticipant.setId(configurationElement.getAttribute("id"));
                ccfParticipant
                        .setName(configurationElement.getAttribute("name"));
                ccfParticipant
                        .setType(configurationElement.getAttribute("type"));
                ccfParticipant
                        .setRepositoryKind(configurationElement
                                .getAttribute("repositoryKind"));
                ccfParticipant.setDescription(configurationElement
                        .getAttribute("description"));
                // The optional "image" attribute names a file under this plug-in's icons/ folder,
                // not the contributing plug-in's. The created image is recorded in
                // ccfParticipantImages so that stop can dispose it.
                String imageKey = configurationElement.getAttribute("image");
                if (imageKey != null) {
                    ImageDescriptor imageDescriptor = Activator
                            .imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                  + imageKey);
                    Image image = imageDescriptor.createImage();
                    ccfParticipantImages.add(image);
                    ccfParticipant.setImage(image);
                }
                // The optional "sequence" attribute must be a plain integer. Text such as "1a"
                // makes Integer.parseInt throw NumberFormatException, which stops the load.
                String seq = configurationElement.getAttribute("sequence");
                if (seq != null) {
                    ccfParticipant.setSequence(Integer.parseInt(seq));
                }
                ccfParticipantList.add(ccfParticipant);
            }
            ccfParticipants = new ICcfParticipant[ccfParticipantList.size()];
            ccfParticipantList.toArray(ccfParticipants);
            // Arrays.sort uses the participants' own compareTo. That order is the one every caller
            // sees, including the first-match rule in getCcfParticipantForType.
            Arrays.sort(ccfParticipants);
        }
        return ccfParticipants;
    }

    /**
     * Returns the repository mapping visibility checkers.
     *
     * @return an array of repository mapping visibility checkers
     * @throws Exception
     *             any error retrieved
     */
    public static IRepositoryMappingVisibilityChecker[] getVisibilityCheckers()
            throws Exception {
        // Loaded once and cached like the participants, but not sorted. The checkers therefore
        // keep the order in which the extension registry returns them.
        if (visibilityCheckers == null) {
            ArrayList<IRepositoryMappingVisibilityChecker> visibilityCheckerList = new ArrayList<IRepositoryMappingVisibilityChecker>();
            IConfigurationElement[] configurationElements = Platform
                    .getExtensionRegistry().getConfigurationElementsFor(CCF_VISIBILITY_CHECKERS);
            for (int i = 0; i < configurationElements.length; i++) {
                IConfigurationElement configurationElement = configurationElements[i];
                visibilityCheckerList.add((IRepositoryMappingVisibilityChecker) configurationElement
                        .createExecutableExtension("class"));
            }
            visibilityCheckers = new IRepositoryMappingVisibilityChecker[visibilityCheckerList
                    .size()];
            visibilityCheckerList.toArray(visibilityCheckers);
        }
        return visibilityCheckers;
    }

    /**
     * Returns the TeamForge project from the repository id.
     *
     * @param tfSoapClient
     *            soap client proxy
     * @param repositoryId
     *            repository id
     * @return the TeamForge project
     * @throws Exception
     *             any error retrieved
     */
    public static ProjectDO getProject(TFSoapClient tfSoapClient,
            String repositoryId) throws Exception {
        // The leading part of the repository id is taken first. If it starts with "tracker", the
        // tracker is fetched and its project id is used. Otherwise the leading part is itself the
        // project id. For example, "tracker1001-x" leads to the project of tracker1001, while
        // "proj12" leads to getProject("proj12"). If the tracker lookup returns null, no project
        // is requested and null is returned.
        String projectOrTrackerId = getProjectOrTrackerId(repositoryId);
        ProjectDO project = null;
        String projectId = null;
        if (projectOrTrackerId.startsWith("tracker")) {
            TrackerDO tracker = tfSoapClient
                    .getTrackerInformation(projectOrTrackerId);
            if (tracker != null) {
                projectId = tracker.getProjectId();
            }
        } else {
            projectId = projectOrTrackerId;
        }
        if (projectId != null) {
            project = tfSoapClient.getProject(projectId);
        }
        return project;
    }

    /**
     * Returns the part of the repository id before the first dash.
     */
    public static String getProjectOrTrackerId(String repositoryId) {
        // Cuts the id at the first dash only. For example, "a-b-c" gives "a", an id without a dash
        // comes back unchanged, and "-x" gives the empty string. A null id throws
        // NullPointerException.
        int index = repositoryId.indexOf("-");
        if (index != -1) {
            return repositoryId.substring(0, index);
        } else {
            return repositoryId;
        }
    }

    /**
     * Returns the external app for a given project.
     *
     * @param ccfMasterClient
     *            soap client proxy
     * @param landscape
     *            landscape
     * @param projectPath
     *            CCF project path
     * @return external app for the given project
     * @throws Exception
     *             any error retrieved
     */
    public static ExternalApp getExternalApp(CcfMasterClient ccfMasterClient,
            Landscape landscape, String projectPath) throws Exception {
        // Fetches every external app of the landscape from the master, then returns the first one
        // whose project path equals projectPath exactly, using a case-sensitive String.equals.
        // Returns null when none matches.
        ExternalApp externalApp = null;
        ExternalApp[] externalApps = ccfMasterClient.getExternalApps(landscape,
                true);
        for (ExternalApp extApp : externalApps) {
            if (extApp.getProjectPath().equals(projectPath)) {
                externalApp = extApp;
                break;
            }
        }
        return externalApp;
    }

    /**
     * Returns the repository mapping for a given external app and repositories.
     *
     * @param ccfMasterClient
     *            soap client proxy
     * @param externalApp
     *            external app
     * @param teamForgeRepositoryId repository id
     * @param participantRepositoryId remote repository id
     * @return the matching repository mapping, or null
     * @throws Exception any error retrieved
     */
    public static RepositoryMapping getRepositoryMapping(
            CcfMasterClient ccfMasterClient, ExternalApp externalApp,
            String teamForgeRepositoryId, String participantRepositoryId)
            throws Exception {
        // Both repository ids must match exactly, and the first mapping that satisfies both is
        // returned. Returns null when the master returns a null array or no mapping matches.
        RepositoryMapping repositoryMapping = null;
        RepositoryMapping[] repositoryMappings = ccfMasterClient
                .getRepositoryMappings(externalApp, true);
        if (repositoryMappings != null) {
            for (RepositoryMapping mapping : repositoryMappings) {
                if (mapping.getTeamForgeRepositoryId().equals(
                        teamForgeRepositoryId)
                        && mapping.getParticipantRepositoryId().equals(
                                participantRepositoryId)) {
                    repositoryMapping = mapping;
                    break;
                }
            }
        }
        return repositoryMapping;
    }

    /**
     * Created lazily by getCcfDecorator. After that, the same instance is shared by every caller.
     */
    private CcfDecorator ccfDecorator;

    /**
     * Builds the decorator on the first call and returns the same object on every later call.
     */
    public CcfDecorator getCcfDecorator() {
        if (ccfDecorator == null) {
            ccfDecorator = new CcfDecorator();
        }
        return ccfDecorator;
    }

    /**
     * The three fonts below are derived lazily from the JFace default font and disposed in stop.
     * This plug-in owns them, so callers must use them without disposing them.
     */
    private Font italicFont;

    private Font boldItalicFont;

    private Font boldFont;

    public Font getItalicFont() {
        if (italicFont == null) {
            // getFontData returns fresh FontData objects. Changing their style affects only the
            // new italic font, not the shared JFace default font.
            FontData[] data = JFaceResources.getDefaultFont().getFontData();
            for (int i = 0; i < data.length; i++) {
                data[i].setStyle(SWT.ITALIC);
            }
            italicFont = new Font(Display.getDefault(), data);
        }
        return italicFont;
    }

    public Font getBoldItalicFont() {
        if (boldItalicFont == null) {
            // SWT.BOLD | SWT.ITALIC combines both style bits, so one font carries both styles.
            FontData[] data = JFaceResources.getDefaultFont().getFontData();
            for (int i = 0; i < data.length; i++) {
                data[i].setStyle(SWT.BOLD | SWT.ITALIC);
            }
            boldItalicFont = new Font(Display.getDefault(), data);
        }
        return boldItalicFont;
    }

    public Font getBoldFont() {
        if (boldFont == null) {
            // Works like getItalicFont, but sets only the bold style bit on each FontData entry.
            FontData[] data = JFaceResources.getDefaultFont().getFontData();
            for (int i = 0; i < data.length; i++) {
                data[i].setStyle(SWT.BOLD);
            }
            boldFont = new Font(Display.getDefault(), data);
        }
        return boldFont;
    }

    /**
     * Looks in the plug-in registry first, which holds every key set up by
     * initializeImageRegistry. On a miss, the key is treated as a file name, and the workbench
     * editor registry supplies the icon of the editor for that name. For example, "rule.xsl" would
     * get the icon of the editor associated with .xsl files. Returns null when neither source has
     * an image.
     */
    public Image getImage(String imageKey) {
        Image image = getImageRegistry().get(imageKey);
        if (image == null) {
            ImageDescriptor imageDescriptor = PlatformUI.getWorkbench()
                    .getEditorRegistry().getImageDescriptor(imageKey);
            if (imageDescriptor != null) {
                image = imageDescriptor.createImage();
                // Putting the image into the registry hands its disposal to the registry and
                // caches it. The next call for the same key then returns it from the first lookup.
                getImageRegistry().put(imageKey, image);
            }
        }
        return image;
    }

    /**
     * Unlike getImage, this looks only in the plug-in registry. A key that was never registered
     * gives null here even if getImage could find an editor icon for it.
     */
    public ImageDescriptor getImageDescriptor(String imageKey) {
        return getImageRegistry().getDescriptor(imageKey);
    }

    /**
     * AbstractUIPlugin calls this the first time getImageRegistry is used. Only descriptors are
     * stored here, so each image is created when it is first requested and then owned by the
     * registry. Every IMG_ constant declared above is registered from its own file under icons/.
     */
    @Override
    protected void initializeImageRegistry(ImageRegistry reg) {
        super.initializeImageRegistry(reg);
        reg.put(IMG_ACTIVE_OVERLAY,
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + IMG_ACTIVE_OVERLAY));
        reg.put(IMG_CONSOLE, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                  + IMG_CONSOLE));
        reg.put(IMG_LANDSCAPE, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_LANDSCAPE));
        reg.put(IMG_LANDSCAPE_FORWARD_STARTED, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_LANDSCAPE_FORWARD_STARTED));
        reg.put(IMG_LANDSCAPE_REVERSE_STARTED, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_LANDSCAPE_REVERSE_STARTED));
        reg.put(IMG_LANDSCAPE_BOTH_STARTED, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_LANDSCAPE_BOTH_STARTED));
        reg.put(IMG_LANDSCAPE_PROBLEM, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_LANDSCAPE_PROBLEM));
        reg.put(IMG_ERROR_OVERLAY, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                        + IMG_ERROR_OVERLAY));
        reg.put(IMG_REPOSITORY_MAPPINGS,
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                     + IMG_REPOSITORY_MAPPINGS));
        reg.put(IMG_REPOSITORY_MAPPING,
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                     + IMG_REPOSITORY_MAPPING));
        reg.put(IMG_REPOSITORY_MAPPING_DIRECTION_RUNNING,
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                     + IMG_REPOSITORY_MAPPING_DIRECTION_RUNNING));
        reg.put(IMG_REPOSITORY_MAPPING_DIRECTION_PAUSED,
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                     + IMG_REPOSITORY_MAPPING_DIRECTION_PAUSED));
        reg.put(IMG_HOSPITAL_ENTRY, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                         + IMG_HOSPITAL_ENTRY));
        reg.put(IMG_HOSPITAL_ENTRY_REPLAY,
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                     + IMG_HOSPITAL_ENTRY_REPLAY));
        reg.put(IMG_HOSPITAL_ENTRY_REPLAY_FAILED,
                imageDescriptorFromPlugin(PLUGIN_ID,
                        "icons/" + IMG_HOSPITAL_ENTRY_REPLAY_FAILED));
        reg.put(IMG_HOSPITAL_ENTRY_OUTDATED,
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                     + IMG_HOSPITAL_ENTRY_OUTDATED));
        reg.put(IMG_IDENTITY_MAPPING, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_IDENTITY_MAPPING));
        reg.put(IMG_FILTERS, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                  + IMG_FILTERS));
        reg.put(IMG_LOGS, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                               + IMG_LOGS));
        reg.put(IMG_LOG, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                              + IMG_LOG));
        reg.put(IMG_SWP_METADATA, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SWP_METADATA));
        reg.put(IMG_SWP_PBI, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                  + IMG_SWP_PBI));
        reg.put(IMG_SWP_PRODUCT, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SWP_PRODUCT));
        reg.put(IMG_SWP_RELEASE, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SWP_RELEASE));
        reg.put(IMG_SWP_SWP_PRODUCT, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SWP_SWP_PRODUCT));
        reg.put(IMG_SWP_TASK, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                   + IMG_SWP_TASK));
        reg.put(IMG_SWP_THEME, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_SWP_THEME));
        reg.put(IMG_REFRESH, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_REFRESH));
        reg.put(IMG_DELETE, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_DELETE));
        reg.put(IMG_EDIT_FIELD_MAPPINGS_WIZBAN, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                + IMG_EDIT_FIELD_MAPPINGS_WIZBAN));
        reg.put(IMG_NEW_REPOSITORY_MAPPING_WIZBAN, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                             + IMG_NEW_REPOSITORY_MAPPING_WIZBAN));
        reg.put(IMG_NEW_LANDSCAPE_WIZBAN,
                imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                     + IMG_NEW_LANDSCAPE_WIZBAN));
        reg.put(IMG_ARROWS, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                 + IMG_ARROWS));
        reg.put(IMG_LOGO_TF, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                  + IMG_LOGO_TF));
        reg.put(IMG_LOGO_QC, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                  + IMG_LOGO_QC));
        reg.put(IMG_LOGO_SWP, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                   + IMG_LOGO_SWP));
        reg.put(IMG_FORWARD, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                  + IMG_FORWARD));
        reg.put(IMG_BACKWARD, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                   + IMG_BACKWARD));
        reg.put(IMG_ERROR, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                + IMG_ERROR));
        reg.put(IMG_WARNING, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                  + IMG_WARNING));
        reg.put(IMG_MAPFORCE, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                   + IMG_MAPFORCE));
        reg.put(IMG_CUSTOM_XSLT, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                      + IMG_CUSTOM_XSLT));
        reg.put(IMG_MAPPING_RULES, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                         + IMG_MAPPING_RULES));
        reg.put(IMG_TEMPLATES, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                    + IMG_TEMPLATES));
        reg.put(IMG_ACTIVATE, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                   + IMG_ACTIVATE));
        reg.put(IMG_FIELD_MAPPING, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_FIELD_MAPPING));
        reg.put(IMG_FIELD_MAPPING_ACTIVE, imageDescriptorFromPlugin(PLUGIN_ID,
                "icons/" + IMG_FIELD_MAPPING_ACTIVE));
        reg.put(IMG_COPY, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                               + IMG_COPY));
        reg.put(IMG_EDIT, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                               + IMG_EDIT));
        reg.put(IMG_SAVE, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                               + IMG_SAVE));
        reg.put(IMG_MAPPING_RULE_CONSTANT, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                                + IMG_MAPPING_RULE_CONSTANT));
        reg.put(IMG_MAPPING_RULE_FIELD, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                             + IMG_MAPPING_RULE_FIELD));
        reg.put(IMG_MAPPING_RULE_VALUE_MAP, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                                 + IMG_MAPPING_RULE_VALUE_MAP));
        reg.put(IMG_MAPPING_RULE_XSLT_DOCUMENT, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                                     + IMG_MAPPING_RULE_XSLT_DOCUMENT));
        reg.put(IMG_MAPPING_RULE_XSLT_SNIPPET, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                                    + IMG_MAPPING_RULE_XSLT_SNIPPET));
        reg.put(IMG_CONDITIONAL_MAPPING_RULE_OVERLAY, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                                                           + IMG_CONDITIONAL_MAPPING_RULE_OVERLAY));
        reg.put(IMG_REVERSE_FIELD_MAPPING, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                + IMG_REVERSE_FIELD_MAPPING));
        reg.put(IMG_QC, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                             + IMG_QC));
        reg.put(IMG_TF, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                             + IMG_TF));
        reg.put(IMG_SWP, imageDescriptorFromPlugin(PLUGIN_ID, "icons/"
                                                              + IMG_SWP));
    }

    /**
     * Gets UI preferences of this plugin.
     *
     * @return the ui preferences of this plugin
     */
    public Preferences getInstancePreferences() {
        // Looks up the node afresh on every call. The node lives in the instance scope and is
        // named after this bundle's symbolic name.
        return new InstanceScope().getNode(getBundle().getSymbolicName());
    }

    /**
     * Encode string to obfuscated password format to be used.
     *
     * @param password
     *            password string
     * @return password string
     */
    public static String encodePassword(String password) {
        String encodedPassword = password;
        if (encodedPassword != null && encodedPassword.length() > 0) {
            encodedPassword = OBFUSCATED_PASSWORD_PREFIX + encode(encodedPassword);
        }
        return encodedPassword;
    }

    /**
     * Decode obfuscated content.
     *
     * @param password
     *            obfuscated password string
     * @return password string
     */
    public static String decodePassword(String password) {
        // Only values that start with the prefix are decoded. Anything else, including null, is
        // returned as it is. A value that is exactly "OBF:" decodes to the empty string, and
        // encodePassword never produces that value for a non-empty password.
        String decodedPassword = password;
        if (decodedPassword != null
                && decodedPassword.startsWith(OBFUSCATED_PASSWORD_PREFIX)) {
            if (decodedPassword.length() > OBFUSCATED_PASSWORD_PREFIX.length()) {
                decodedPassword = decode(decodedPassword
                        .substring(OBFUSCATED_PASSWORD_PREFIX.length()));
            } else {
                decodedPassword = "";
            }
        }
        return decodedPassword;
    }

    /**
     * Obfuscates a string.
     *
     * @param string
     *            string to be encoded
     * @return encoded string
     */
    public static String encode(String string) {
        if (string == null) {
            return null;
        }

        return Obfuscator.obfuscateString(string);
    }

    /**
     * De-obfuscates a string.
     *
     * @param string
     *            string to be decoded
     * @return decoded string
     */
    private static String decode(String string) {
        // Guards against null in the same way as encode. It is private and reached only through
        // decodePassword after the prefix has been removed.
        if (string == null) {
            return null;
        }

        return Obfuscator.deObfuscateString(string);
    }

    /**
     * Runs a given task after delay.
     *
     * @param runnable
     *            runnable task
     * @param delaySeconds
     *            delay in seconds
     */
    public static void runAfterDelay(final Runnable runnable,
            final int delaySeconds) {
        // Each call starts a new thread that sleeps delaySeconds * 1000 milliseconds and then runs
        // the task on that same thread, not the UI thread. For example, a delay of 5 waits 5000
        // ms. An interrupt during the sleep skips the task and reports the interruption to the
        // desktop activator. The thread catches nothing the task itself throws.
        Thread thread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(delaySeconds * 1000);
                    runnable.run();
                } catch (InterruptedException e) {
                    com.galroto.desktop.Activator.handleError(e);
                }
            }
        };
        thread.start();
    }

    /**
     * Retrieves the dedicated project for this workbench
     * @return Eclipse project
     * @throws CoreException
     *             any error retrieved
     */
    public static IProject getTemporaryFilesProject() throws CoreException {
        // The project is created when it is missing and opened when it is closed, in that order,
        // since a project that does not exist cannot be opened. Null progress monitors mean no
        // progress is reported.
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Temporary CCF Files");
        if (!project.exists()) {
            project.create(null);
        }
        if (!project.isOpen()) {
            project.open(null);
        }
        return project;
    }

    /**
     * Retrieves the quarantined artifact folder for this workbench
     * @return Eclipse folder
     * @throws CoreException
     *             any error retrieved
     */
    public static IFolder getQuarantinedArtifactFolder() throws CoreException {
        // Depends on getTemporaryFilesProject, so one call ensures that both the project and the
        // folder exist.
        IFolder folder = getTemporaryFilesProject().getFolder("Quarantined Artifacts");
        if (!folder.exists()) {
            // The boolean create tells Eclipse to create the folder on the
            // local file system, in addition to creating it in the workspace.
            folder.create(IResource.NONE, true, null);
        }
        return folder;
    }

    /**
     * Retrieves the quarantined artifact file for this workbench
     * @return Eclipse file
     * @throws CoreException
     *             any error retrieved
     */
    public static IFile getQuarantinedArtifactFile(HospitalEntry hospitalEntry, boolean createFile) throws CoreException {
        // The file name is built from the entry id. For example, id 42 gives "Payload42.xml". With
        // createFile false, only the handle is returned, and the file may not exist.
        IFile file = getQuarantinedArtifactFolder().getFile("Payload" + hospitalEntry.getId() + ".xml");
        if (createFile) {
            // An existing file is deleted first, because IFile.create refuses to overwrite an
            // existing resource. The payload is written with the platform default charset, since
            // getBytes() takes no charset argument.
            if (file.exists()) {
                file.delete(true, null);
            }
            file.create(new ByteArrayInputStream(hospitalEntry.getGenericArtifact().getBytes()), IResource.NONE, null);
        }
        return file;
    }


    /**
     * Copies the bundled XSLT file for the given direction to a temporary
     * file with the same name.
     */
    public static File getXsltFile(String fileName, Directions direction) {
        // A unique temp file is created only to find the temp directory. It is then renamed to
        // exactly fileName there, so the copy keeps its real name; for example,
        // "Repository2GenericArtifact.xsl" ends up as that name in the temp directory. Both paths
        // are marked deleteOnExit. Any failure is passed to the desktop error handler. The
        // returned File is then null if the failure came before the path was set.
        File file = null;
        try {
            File tempFile = File.createTempFile(fileName, ".xsl");
            tempFile.deleteOnExit();
            file = new File(tempFile.getParent(), fileName);
            if (file.exists()) {
                file.delete();
            }
            file.deleteOnExit();
            tempFile.renameTo(file);
            String xsltFolder;
            // Only Directions.REVERSE selects the reverse folder. Every other direction value uses
            // the forward folder.
            if (direction.equals(Directions.REVERSE)) {
                xsltFolder = XSLT_FOLDER_REVERSE;
            } else {
                xsltFolder = XSLT_FOLDER_FORWARD;
            }
            // The bundle entry is resolved to a local URL, and its path part becomes the source
            // File for the copy.
            File xsltFile = new File(FileLocator.resolve(Platform.getBundle(
                    PLUGIN_ID).getEntry(xsltFolder + "/" + fileName)) //$NON-NLS-1$
                    .getFile());
            copyFile(xsltFile, file);
        } catch (Exception e) {
            com.galroto.desktop.Activator.handleError(e);
        }

        return file;
    }

    /**
     * Copies through a 4096-byte buffer and overwrites any existing target. Read and write errors
     * reach the caller, while errors from closing either stream are ignored so that both close
     * calls always run.
     */
    public static void copyFile(File fromFile, File toFile) throws IOException {
        FileInputStream from = null;
        FileOutputStream to = null;
        try {
            from = new FileInputStream(fromFile);
            to = new FileOutputStream(toFile);
            byte[] buffer = new byte[4096];
            int bytes_read;

            while ((bytes_read = from.read(buffer)) != -1)
                to.write(buffer, 0, bytes_read); // write

        } finally {
            if (from != null)
                try {
                    from.close();
                } catch (IOException e) {
                    ;
                }
            if (to != null)
                try {
                    to.close();
                } catch (IOException e) {
                    ;
                }
        }
    }

    /**
     * Gets whether the whole value matches the given regular expression.
     *
     * @param value
     *            value to check
     * @param regex
     *            regular expression
     * @return whether the value matches
     */
    public static boolean isValid(String value, String regex) {
        // Uses matches(), so the whole value must match the pattern, not just part of it. The
        // pattern is compiled again on every call. An invalid regex throws PatternSyntaxException,
        // and a null value throws NullPointerException.
        return Pattern.compile(regex).matcher(value).matches();
    }

    /**
     * Writes the content as UTF-8 whatever the platform default is, and replaces any existing file
     * content. Errors from closing the writer are ignored.
     */
    public static void writeFile(File file, String content) throws IOException {

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(file), "UTF-8"));
            out.write(content);
        } catch (IOException e) {
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Opens an XSLT rule in an editor backed by a temporary .xsl file. Saved content is sent back
     * through updateListener.setXmlContent, and every error goes to updateListener.handleError
     * instead of being thrown.
     */
    public static void editCustomXslt(final FieldMappingRule customXsltRule, final CcfEntity parent, String editorTag,
            final String tempFileName, final IXmlContentUpdateListener updateListener) {
        try {
            // A new, uniquely named temp file is made on every call, even when an editor for this
            // rule is already open.
            final File tempXslFile = File.createTempFile(tempFileName, ".xsl");
            tempXslFile.deleteOnExit();
            final String name;
            // The editor is labelled with editorTag when one is given, and otherwise with
            // tempFileName. The same label is used to recognise an editor that is already open.
            if (editorTag == null) {
                name = tempFileName;
            } else {
                name = editorTag;
            }
            // An editor counts as already open when its input is an ExternalFileEditorInput with
            // the same label and the same parent id.
            boolean openEditorFound = false;
            IEditorReference[] editorReferences = PlatformUI.getWorkbench()
                    .getActiveWorkbenchWindow().getActivePage()
                    .getEditorReferences();
            for (IEditorReference editorReference : editorReferences) {
                IEditorInput editorInput = editorReference.getEditorInput();
                if (editorInput instanceof ExternalFileEditorInput
                        && ((ExternalFileEditorInput) editorInput).getName().equals(name)
                        && ((ExternalFileEditorInput) editorInput).getParent().getId() == parent.getId()) {
                    openEditorFound = true;
                    break;
                }
            }
            // The rule's XML is written to the temp file only when no matching editor was found.
            // When one is open, the file stays empty and no new save listener is attached, but the
            // new input is still passed to openEditor below.
            if (!openEditorFound) {
                writeFile(tempXslFile, customXsltRule.getXmlContent());
            }
            IFileStore fileStore = EFS.getLocalFileSystem().getStore(
                    new Path(tempXslFile.getAbsolutePath()));
            final IEditorInput input = new ExternalFileEditorInput(fileStore, parent, name);
            IEditorRegistry registry = getDefault().getWorkbench()
                    .getEditorRegistry();
            // The default editor for the temp file's name is chosen, typically the one registered
            // for .xsl. When none is registered, the plain text editor id is used.
            IEditorDescriptor descriptor = registry.getDefaultEditor(tempXslFile
                    .getName());
            final String id;
            if (descriptor == null) {
                id = "org.eclipse.ui.DefaultTextEditor";
            } else {
                id = descriptor.getId();
            }
            IWorkbenchPage page = getDefault().getWorkbench()
                    .getActiveWorkbenchWindow().getActivePage();
            // Opens the editor in the active page of the active window. With no active window this
            // throws, and the outer catch passes the error to updateListener.
            final IEditorPart editorPart = page.openEditor(input, id);
            if (!openEditorFound) {
                editorPart.addPropertyListener(new IPropertyListener() {
                    public void propertyChanged(Object source, int propId) {
                        // The content is read back only when the dirty flag changes and the editor
                        // is now clean. That happens after a save or anything else that clears the
                        // flag. The whole temp file is then sent to updateListener.setXmlContent.
                        if (source == editorPart && propId == IEditorPart.PROP_DIRTY) {
                            if (!editorPart.isDirty()) {
                                try {
                                    updateListener.setXmlContent(CcfMasterClient.readFile(tempXslFile));
                                } catch (Exception e) {
                                    updateListener.handleError(e);
                                }
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            updateListener.handleError(e);
        }
    }

    /**
     * Gets whether a remote app supports mapping rules.
     *
     * @param landscapeSite
     *            landscape
     * @return whether a remote app supports mapping rules
     * @throws Exception
     *             any error retrieved
     */
    public static boolean supportsMappingRules(ILandscapeSite landscapeSite) throws Exception {
        // A site that reports no core version is treated as unsupported. Otherwise the core
        // version must be at least 2.0.13; for example, 2.0.12 gives false and 2.0.13 gives true.
        Version coreVersion = landscapeSite.getCapabilities().getCoreVersion();
        if (coreVersion != null) {
            return coreVersion.isNewerThanOrEqualTo(MAPPING_RULES_SUPPORT_CORE_VERSION);
        } else {
            return false;
        }
    }

    /**
     * Gets whether a remote app supports core properties.
     *
     * @param landscapeSite
     *            landscape
     * @return whether a remote app supports core probertues
     * @throws Exception
     *             any error retrieved
     */
    public static boolean supportsCoreProperties(ILandscapeSite landscapeSite) throws Exception {
        // Uses the same rule as supportsMappingRules, but with the 2.0.20 threshold. For example,
        // core 2.0.19 gives false and 2.1.0 gives true.
        Version coreVersion = landscapeSite.getCapabilities().getCoreVersion();
        if (coreVersion != null) {
            return coreVersion.isNewerThanOrEqualTo(CORE_PROPERTIES_CORE_VERSION);
        } else {
            return false;
        }
    }

    /**
     * Gets whether a CCF Master is version 1.1 or above.
     *
     * @param ccfMasterClient
     *            CCF Master
     * @return whether a CCF Master is version 1.1 or above
     * @throws Exception
     *             any error retrieved
     */
    public static boolean isCcfMasterVersion11orGreater(CcfMasterClient ccfMasterClient) throws Exception {
        // Checks the master's own version, not its core version. A null version gives false, and
        // 1.1.0 or later gives true.
        Version version = ccfMasterClient.getCapabilities().getVersion();
        if (version != null) {
            return version.isNewerThanOrEqualTo(CCF_MASTER_VERSION_1_1);
        } else {
            return false;
        }
    }

    /**
     * Gets whether a CCF Core is version 2.3 or above.
     *
     * @param ccfMasterClient
     *            CCF Master
     * @return whether a CCF Core is version 2.3 or above
     * @throws Exception
     *             any error retrieved
     */
    public static boolean isCcfCoreVersion23orGreater(CcfMasterClient ccfMasterClient) throws Exception {
        // Reads the core version through the master's capabilities. A null version gives false,
        // and 2.3.0 or later gives true.
        Version version = ccfMasterClient.getCapabilities().getCoreVersion();
        if (version != null) {
            return version.isNewerThanOrEqualTo(CCF_CORE_VERSION_2_3);
        } else {
            return false;
        }
    }

    /**
     * FileLocator.toFileURL gives a file: URL for the bundled templates file, extracting it to a
     * local cache when the bundle is not unpacked. The URL is then converted to a File through
     * toURI.
     */
    public static File getMappingRulesDefaultTemplatesFile() throws URISyntaxException, IOException {
        return new File(FileLocator.toFileURL(Platform.getBundle(PLUGIN_ID)
                .getEntry(MAPPING_RULES_DEFAULT_TEMPLATES_FILE)).toURI());
    }

    /**
     * Copies host, port, authentication flag, user name and password from the desktop proxy into
     * the API's Proxy type. Returns null when the desktop activator has no proxy for this host.
     */
    public static Proxy getPlatformProxy(String hostUrl) {
        Proxy proxy = null;
        IProxy desktopProxy = com.galroto.desktop.Activator.getPlatformProxy(hostUrl);
        if (desktopProxy != null) {
            proxy = new Proxy(desktopProxy.getHost(), desktopProxy.getPort(),
                    desktopProxy.isAuthRequired(), desktopProxy.getUsername(),
                    desktopProxy.getPassword());
        }
        return proxy;
    }

    /**
     * Clears CcfMasterClient's cached clients on every proxy change, without inspecting the
     * event's details.
     */
    public void proxyInfoChanged(IProxyChangeEvent event) {
        CcfMasterClient.clearClients();
    }

    /**
     * Fulfils IErrorHandler by forwarding the exception unchanged to the desktop activator's
     * static handler.
     */
    public void handleError(Exception e) {
        com.galroto.desktop.Activator.handleError(e);
    }

}
