/*
 * Registers the plug-in's default preference values in the default scope of the com.galroto.ccf.ui
 * node; the preference runtime falls back to these when no user value is set. Numeric and color
 * defaults come from Activator constants. Reset delay, socket timeout, hospital count, hidden
 * mappings, HTTP compression and core status match what CcfPreferencePage.performDefaults
 * restores, so both places must change together.
 */
package com.galroto.ccf.ui.preferences;

import com.galroto.ccf.ui.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class CcfPreferenceInitializer extends AbstractPreferenceInitializer {

    public void initializeDefaultPreferences() {
        // Values written to the default scope are not saved to disk; they are set again each time
        // the initializer runs.
        IEclipsePreferences node = new DefaultScope().getNode("com.galroto.ccf.ui");
        
        // Each column list is one comma-separated string, because a preference value is stored as
        // text.
        node.put("hospital_columns", "TIMESTAMP,ADAPTOR_NAME,ORIGINATING_COMPONENT,SOURCE_ARTIFACT_ID,TARGET_ARTIFACT_ID,ERROR_CODE,EXCEPTION_MESSAGE,CAUSE_EXCEPTION_MESSAGE");
        node.put("identity_mapping_columns", "SOURCE_ARTIFACT_ID,TARGET_ARTIFACT_ID,SOURCE_LAST_MODIFICATION_TIME,TARGET_LAST_MODIFICATION_TIME,SOURCE_ARTIFACT_VERSION,TARGET_ARTIFACT_VERSION");
        
        node.putInt("pref_reset_delay", Activator.DEFAULT_RESET_DELAY);
        node.putInt("pref_socket_timeout", Activator.DEFAULT_SOCKET_TIMEOUT);
        node.putBoolean("pref_show_hospital_count", true);
        node.putBoolean("hospital_flag_outdated", true);
        // The key spelling 'hiden' must match CcfPreferencePage exactly. Changing it here alone
        // would leave the page reading a key that has no default.
        node.putBoolean("pref_show_hiden_mappings", false);
        node.putBoolean("pref_graphical_mapping_available", true);
        // The double backslashes are Java escapes, so the stored default is an ordinary Windows
        // path.
        node.put("pref_mapforce_path","C:\\Program Files\\Altova\\Mapforce2009\\MapForce.exe");
        node.putBoolean("pref_advanced_project_mapping", true);
        node.putBoolean("pref_run_scripts_on_server", true);
        node.putInt("pref_script_execution_timeout", Activator.DEFAULT_SCRIPT_EXECUTION_TIMEOUT);
        node.putBoolean("pref_map_multiple", false);
        node.putBoolean("pref_polling_active", true);
        node.putInt("pref_polling_interval", Activator.DEFAULT_POLLING_INTERVAL);
        node.putInt("pref_max_lines", Activator.DEFAULT_MAX_LINES);
        node.putBoolean("pref_limit_console_output", true);
        node.putInt("pref_console_buffer_size", Activator.DEFAULT_CONSOLE_BUFFER_SIZE);
        node.put("pref_info_color", Activator.DEFAULT_INFO_COLOR);
        node.put("pref_status_color", Activator.DEFAULT_STATUS_COLOR);
        node.put("pref_warn_color", Activator.DEFAULT_WARN_COLOR);
        node.put("pref_error_color", Activator.DEFAULT_ERROR_COLOR);
        node.put("pref_fatal_color", Activator.DEFAULT_FATAL_COLOR);
        node.putBoolean("pref_front_error", false);
        node.putBoolean("pref_front_warning", false);
        node.putBoolean("use_http_compression", true);
        node.putBoolean("automatically_retrieve_ccf_core_status", true);
    }

}
