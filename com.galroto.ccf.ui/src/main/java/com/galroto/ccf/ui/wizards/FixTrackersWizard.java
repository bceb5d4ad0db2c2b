/*
 * Finds which fields the mapping's TeamForge tracker needs for ScrumWorks synchronization and
 * which ScrumWorks values its existing select fields lack, then creates the fields and adds the
 * values the user keeps checked. addPages runs readFields once to fill three maps: missingFields,
 * participantValues and trackerValues. It then shows the missing field names and "field: value"
 * entries as two checked lists. performFinish reads those maps again, so it depends on addPages
 * having run first. Field creation and value additions both happen in one runnable on the UI
 * thread.
 */
package com.galroto.ccf.ui.wizards;

import com.danube.scrumworks.api2.client.ScrumWorksAPIService;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.swp.SWPMetaData;
import com.galroto.ccf.ui.swp.SWPMetaData.TrackerField;
import com.galroto.teamforge.api.Connection.TrackerClient;
import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.main.FieldValueDO;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Gives the mapping's TeamForge tracker the fields that synchronizing the mapping's ScrumWorks
 * repository needs ({@link SWPMetaData#getTrackerFields}), and the select fields the values
 * ScrumWorks has for them. The page lists the missing fields and values, all checked.
 */
public class FixTrackersWizard extends AbstractMappingWizard {

    /**
     * Joins a field name and a value into one list entry, such as "Theme: Blue"; performFinish
     * splits the checked entries again on the field name followed by this separator.
     */
    private static final String VALUE_SEPARATOR = ": "; //$NON-NLS-1$

    /**
     * Holds list 0 (missing field names) and list 1 (missing "field: value" entries), read back by
     * index in performFinish.
     */
    private ChangesWizardPage page;
    private String trackerId;
    /** The needed fields that the tracker has not, by name. */
    private final Map<String, TrackerField> missingFields = new LinkedHashMap<String, TrackerField>();
    /** The values ScrumWorks gives each needed select field. */
    private final Map<TrackerField, List<String>> participantValues = new LinkedHashMap<TrackerField, List<String>>();
    /** The current values of the needed select fields the tracker has. */
    private final Map<TrackerField, List<String>> trackerValues = new LinkedHashMap<TrackerField, List<String>>();

    /**
     * @param site the direction whose tracker is fixed
     */
    public FixTrackersWizard(RepositoryMappingDirectionSite site) {
        super(site);
        setWindowTitle(Messages.FixTrackersWizard_0);
    }

    /**
     * Compares the tracker's fields with the needed ones.
     */
    public void addPages() {
        // Set before readFields because readFields checks its prefix and performFinish creates
        // fields and values under this id.
        trackerId = Activator.getProjectOrTrackerId(getTracker());
        List<String> missingValues = new ArrayList<String>();
        // A one-element array lets the busy-indicator lambda hand its error message out; it stays
        // null when reading succeeds.
        String[] error = new String[1];
        BusyIndicator.showWhile(Display.getCurrent(), () -> {
            try {
                readFields(missingValues);
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
                // The maps and the value list keep whatever readFields added before the failure,
                // so the page may show a partial result next to the error.
                error[0] = Messages.FixTrackersWizardPage_156 + ": " + e.getMessage(); //$NON-NLS-1$
            }
        });
        page = new ChangesWizardPage("fixTrackers", Messages.FixTrackersWizardPage_0, //$NON-NLS-1$
                Messages.FixTrackersWizardPage_1, Messages.FixTrackersWizardPage_100);
        // Passing null when nothing failed leaves the page without an error message.
        page.setErrorMessage(error[0]);
        page.addInfo(Messages.FixTrackersWizardPage_6, trackerId);
        // Field names keep the order of SWPMetaData's needed fields, because missingFields is a
        // LinkedHashMap; every entry starts checked.
        page.addList(Messages.FixTrackersWizardPage_38, new ArrayList<String>(missingFields.keySet()), true);
        page.addList(Messages.FixTrackersWizardPage_39, missingValues, true);
        addPage(page);
    }

    private void readFields(List<String> missingValues) throws Exception {
        String repositoryId = getRepositoryMappingDirectionSite().getRepositoryMappingDirection()
                .getRepositoryMapping().getParticipantRepositoryId();
        TrackerField[] needed = SWPMetaData.getTrackerFields(SWPMetaData.retrieveSWPTypeFromRepositoryId(repositoryId));
        // For an id without the "tracker" prefix, or a type that needs no fields, both lists stay
        // empty and Finish has nothing to do.
        if (!trackerId.startsWith("tracker") || needed.length == 0) { //$NON-NLS-1$
            return;
        }
        FieldDO[] fields = getSoapClient().getConnection().getTrackerClient().getFields(trackerId);
        ScrumWorksAPIService endpoint = null;
        for (TrackerField field : needed) {
            List<String> current = null;
            // current stays null when the tracker has no field of this name; if several fields
            // share the name, the last one's values win.
            for (FieldDO fieldDO : fields) {
                if (field.getFieldName().equals(fieldDO.getName())) {
                    current = new ArrayList<String>();
                    for (FieldValueDO value : fieldDO.getValues()) {
                        current.add(value.getValue());
                    }
                }
            }
            // Only non-text fields get ScrumWorks values, so a missing text field is created later
            // with an empty value list.
            if (!FieldDO.FIELD_TYPE_TEXT.equals(field.getFieldType())) {
                // The ScrumWorks endpoint is fetched only once, on the first select field; a
                // missing endpoint or product id aborts the whole read.
                if (endpoint == null) {
                    endpoint = getScrumWorksEndpoint();
                    if (endpoint == null || getProductId() == null) {
                        throw new IllegalStateException(Messages.FixTrackersWizardPage_94);
                    }
                }
                String timezone = getRepositoryMappingDirectionSite().getRepositoryMappingDirection()
                        .getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getTimezone();
                List<String> values = SWPMetaData.getValues(field, endpoint, getProductId(), timezone);
                participantValues.put(field, values);
                // For example, if ScrumWorks gives [A, B, C] and the tracker holds [A], then
                // "name: B" and "name: C" are added as missing values. A field the tracker lacks
                // adds no value entries, since it will be created with all of its values.
                if (current != null) {
                    trackerValues.put(field, current);
                    for (String value : values) {
                        if (!current.contains(value)) {
                            missingValues.add(field.getFieldName() + VALUE_SEPARATOR + value);
                        }
                    }
                }
            }
            if (current == null) {
                missingFields.put(field.getFieldName(), field);
            }
        }
    }

    /**
     * Creates the checked fields with their ScrumWorks values and adds the checked values.
     */
    public boolean performFinish() {
        // Only entries still checked are applied; unchecking a field or value skips it.
        List<String> fields = page.getChecked(0);
        List<String> values = page.getChecked(1);
        try {
            // The first false runs the work on the UI thread and the second makes it not
            // cancelable; any failure ends the remaining steps.
            getContainer().run(false, false, (IProgressMonitor monitor) -> {
                monitor.beginTask(Messages.FixTrackersWizardPage_154, IProgressMonitor.UNKNOWN);
                try {
                    TrackerClient trackerClient = getSoapClient().getConnection().getTrackerClient();
                    for (String name : fields) {
                        TrackerField field = missingFields.get(name);
                        // A text field has no participantValues entry, so it falls back to an
                        // empty value list.
                        List<String> fieldValues = participantValues.getOrDefault(field, new ArrayList<String>());
                        trackerClient.createField(trackerId, name, field.getFieldType(),
                                SWPMetaData.toFieldValues(fieldValues));
                    }
                    // Each existing select field gets its current values plus the checked entries
                    // whose prefix matches its name. For example, current [A] with "name: B"
                    // checked gives [A, B].
                    for (Map.Entry<TrackerField, List<String>> entry : trackerValues.entrySet()) {
                        List<String> newValues = new ArrayList<String>(entry.getValue());
                        String prefix = entry.getKey().getFieldName() + VALUE_SEPARATOR;
                        for (String value : values) {
                            if (value.startsWith(prefix)) {
                                newValues.add(value.substring(prefix.length()));
                            }
                        }
                        // A field is written only when at least one value was added; untouched
                        // fields cause no server call.
                        if (newValues.size() > entry.getValue().size()) {
                            SWPMetaData.setFieldValues(getSoapClient(), trackerId, entry.getKey().getFieldName(), newValues);
                        }
                    }
                } catch (Exception e) {
                    // Wrapped because the runnable may throw only InvocationTargetException or
                    // InterruptedException; the outer catch unwraps it again.
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            });
        } catch (Exception e) {
            // Reports the underlying cause rather than the wrapper; String.valueOf shows "null"
            // when the cause has no message.
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            com.galroto.desktop.Activator.handleError(cause);
            MessageDialog.openError(getShell(), Messages.FixTrackersWizardPage_156, String.valueOf(cause.getMessage()));
            // Returning false keeps the wizard open after the error dialog, so the user can retry.
            // Fields created before the failure remain.
            return false;
        }
        return true;
    }
}
