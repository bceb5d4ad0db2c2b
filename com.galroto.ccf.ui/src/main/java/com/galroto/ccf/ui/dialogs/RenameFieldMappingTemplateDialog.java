/*
 * Renames a field mapping template on the server and, optionally, renames the field mappings that
 * refer to it by its old name. The user edits the name, which canFinish checks on each change, and
 * okPressed runs the work in a cancelable ProgressMonitorDialog on a separate thread. That worker
 * sets the new name on the template object, fetches candidate mappings, saves the template, then
 * updates each matching mapping, recording the outcome in the exception, fieldMappingsError and
 * templateSaved fields. Once the progress dialog returns, okPressed reads those fields to show an
 * error or close.
 */
package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.desktop.GalroToSite;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RenameFieldMappingTemplateDialog extends CcfDialog {

    private FieldMappingTemplateSite fieldMappingTemplateSite;
    private Text nameText;
    private Composite errorGroup;
    private Button updateFieldMappingsButton;
    /**
     * Set by the worker only for failures other than fetching mappings, and cleared at the start
     * of each OK press so an earlier failure does not show again.
     */
    private Exception exception;
    /**
     * True when fetching linked mappings failed; such a failure skips the generic error handling
     * and is reported with its own message.
     */
    private boolean fieldMappingsError;
    /**
     * Becomes true right after the server accepts the template update; it decides both whether the
     * old name is restored and whether the dialog closes.
     */
    private boolean templateSaved;
    private Button okButton;

    public static final String DIALOG_TITLE = "Rename Field Mapping Template";

    public RenameFieldMappingTemplateDialog(Shell parentShell, FieldMappingTemplateSite fieldMappingTemplateSite) {
        super(parentShell, "RenameFieldMappingTemplate");
        this.fieldMappingTemplateSite = fieldMappingTemplateSite;
    }

    protected Control createDialogArea(Composite parent) {
        getShell().setText(DIALOG_TITLE);

        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label nameLabel = new Label(composite, SWT.NONE);
        nameLabel.setText("Name:");
        nameText = new Text(composite, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 300;
        nameText.setLayoutData(data);
        // Pre-filled with the current name and fully selected so typing replaces it; OK stays
        // disabled until the text differs.
        nameText.setText(fieldMappingTemplateSite.getFieldMappingTemplate().getName());
        nameText.selectAll();
        nameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                okButton.setEnabled(canFinish());
            }
        });

        // The error row spans both columns and stays hidden until canFinish sees a non-empty name
        // that fails the pattern.
        errorGroup = new Composite(composite, SWT.NONE);
        GridLayout errorLayout = new GridLayout();
        errorLayout.numColumns = 2;
        errorGroup.setLayout(errorLayout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        errorGroup.setLayoutData(data);
        Label errorLabel = new Label(errorGroup, SWT.NONE);
        errorLabel.setImage(Activator.getDefault().getImage("error.gif"));
        Label errorMessageLabel = new Label(errorGroup, SWT.NONE);
        errorMessageLabel.setText(Messages.CopyFieldMappingTemplateDialog_9);
        errorGroup.setVisible(false);

        Composite updateGroup = new Composite(composite, SWT.NONE);
        GridLayout updateLayout = new GridLayout();
        updateLayout.numColumns = 1;
        updateGroup.setLayout(updateLayout);
        data = new GridData(GridData.FILL_BOTH);
        data.horizontalSpan = 2;
        updateGroup.setLayoutData(data);
        // Checked by default; when cleared, no mappings are fetched, fieldMappings stays null and
        // only the template itself is renamed.
        updateFieldMappingsButton = new Button(updateGroup, SWT.CHECK);
        updateFieldMappingsButton.setText("Update linked field mappings");
        updateFieldMappingsButton.setSelection(true);
        Label updateFieldMappingsLabel = new Label(updateGroup, SWT.WRAP);
        updateFieldMappingsLabel.setText("Field mappings that are linked to the renamed template will no longer be functional if they are not updated to match the new template name.  However, checking for linked field mappings can be a long running operation, so you should deselect this option if you are certain that there are no field mappings linked to the template that you are renaming.");
        data = new GridData(GridData.FILL_BOTH);
        data.widthHint = 400;
        updateFieldMappingsLabel.setLayoutData(data);

        return composite;
    }

    @Override
    protected void okPressed() {
        exception = null;
        // The name and check box are read here on the UI thread, because the runnable runs on a
        // worker thread where SWT widgets cannot be accessed.
        final String newName = nameText.getText().trim();
        final boolean updateFieldMappings = updateFieldMappingsButton.getSelection();
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                monitor.beginTask("Renaming Field Mapping Template", IProgressMonitor.UNKNOWN);
                // The old name is kept both to match linked mappings and to restore the template
                // if it is not saved.
                String oldName = fieldMappingTemplateSite.getFieldMappingTemplate().getName();
                // The template object is renamed before the update call that sends it to the
                // server.
                fieldMappingTemplateSite.getFieldMappingTemplate().setName(newName);
                fieldMappingsError = false;
                templateSaved = false;
                try {
                    monitor.subTask("Renaming...");
                    FieldMapping[] fieldMappings = null;
                    // A landscape template is checked against every field mapping; any other
                    // template is cast to an external-app template and only the mappings under its
                    // parent are fetched.
                    if (fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate) {
                        if (updateFieldMappings) {
                            monitor.subTask("Looking for linked field mappings...");
                            try {
                                fieldMappings = fieldMappingTemplateSite.getCcfMasterClient().getFieldMappings();
                            } catch (Exception e) {
                                fieldMappingsError = true;
                                throw e;
                            }
                        }
                        // Cancelling here returns before the save; the finally block restores the
                        // old name and no flag is set, so the dialog stays open without a message.
                        if (monitor.isCanceled()) return;

                        fieldMappingTemplateSite.getCcfMasterClient().updateFieldMappingLandscapeTemplate((FieldMappingLandscapeTemplate)fieldMappingTemplateSite.getFieldMappingTemplate());
                        templateSaved = true;
                        if (monitor.isCanceled()) return;
                    } else {
                        if (updateFieldMappings) {
                            FieldMappingExternalAppTemplate template = (FieldMappingExternalAppTemplate)fieldMappingTemplateSite.getFieldMappingTemplate();
                            monitor.subTask("Looking for linked field mappings...");
                            try {
                                fieldMappings = fieldMappingTemplateSite.getCcfMasterClient().getFieldMappings(template.getParent());
                            } catch (Exception e) {
                                fieldMappingsError = true;
                                throw e;
                            }
                        }
                        if (monitor.isCanceled()) return;

                        fieldMappingTemplateSite.getCcfMasterClient().updateFieldMappingExternalAppTemplate((FieldMappingExternalAppTemplate)fieldMappingTemplateSite.getFieldMappingTemplate());
                        templateSaved = true;
                        if (monitor.isCanceled()) return;
                    }

                    if (monitor.isCanceled()) return;

                    // Null when the update box was cleared, so no mapping is touched.
                    if (fieldMappings != null) {
                        for (FieldMapping fieldMapping : fieldMappings) {
                            // A mapping is renamed only when its scope matches the template kind
                            // and its name equals the old name; renaming a landscape template
                            // "Defects" to "Bugs" updates LANDSCAPE-scoped mappings named
                            // "Defects" and leaves EXTERNAL_APP mappings of that name alone.
                            if ( ((fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingExternalAppTemplate) &&
                                  fieldMapping.getScope().equals(FieldMappingScope.EXTERNAL_APP) && fieldMapping.getName().equals(oldName)) ||
                                 ((fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate) &&
                                  fieldMapping.getScope().equals(FieldMappingScope.LANDSCAPE) && fieldMapping.getName().equals(oldName)) ) {
                                monitor.subTask("Updating " + new RepositoryMappingDirectionSite(fieldMapping.getParent(),
                                                                                                 (GalroToSite)fieldMappingTemplateSite.getLandscapeSite(), 0).getTextWithoutHospitalEntries() + "...");
                                fieldMapping.setName(newName);
                                // Each matching mapping is saved with its own server call, and a
                                // cancel is checked after each one.
                                fieldMappingTemplateSite.getCcfMasterClient().updateFieldMapping(fieldMapping);
                                if (monitor.isCanceled()) return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Fetch failures already flagged are neither passed to handleError nor stored,
                    // so only the dedicated message is shown for them.
                    if (!fieldMappingsError) {
                        com.galroto.desktop.Activator.handleError(e);
                        exception = e;
                    }
                } finally {
                    // A template the server did not take keeps its old name, so a retry finds the
                    // mappings linked to it.
                    if (!templateSaved) {
                        fieldMappingTemplateSite.getFieldMappingTemplate().setName(oldName);
                    }
                    monitor.done();
                }
            }
        };

        try {
            ProgressMonitorDialog progressDialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
            // Forking runs the runnable on a worker thread and the second flag shows a Cancel
            // button; run returns only after the runnable finishes, so the fields read below hold
            // their final values. Exceptions thrown by run are swallowed, and the outcome is taken
            // only from those fields.
            progressDialog.run(true, true, runnable);
        } catch (Exception e) {
        }
        // After a failure, or a cancel before the template was saved, the dialog stays open so the
        // user can retry. Once the template is saved it closes, even if a cancel stopped the
        // renaming of the linked mappings.
        if (exception != null) {
            BrowserErrorDialog errorDialog = new BrowserErrorDialog(getShell(), "Rename Field Mapping Template", exception);
            errorDialog.open();
        } else if (fieldMappingsError) {
            MessageDialog.openError(getShell(), "Rename Field Mapping Template", "'Rename' operation has failed since it couldn't determine if there are any mappings linked to this template.\n\nPlease make sure that you have enough permissions to view the field mappings.");
        } else if (templateSaved) {
            super.okPressed();
        }
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button =  super.createButton(parent, id, label, defaultButton);
        // OK starts disabled because the name field initially holds the template's current name.
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            okButton.setEnabled(false);
        }
        return button;
    }

    /**
     * Runs on every name edit. It shows the error row for a non-empty name that fails the pattern,
     * and returns true only for a non-empty name that differs from the template's current name and
     * passes the same pattern; an empty or unchanged name disables OK without showing the error.
     */
    private boolean canFinish() {
        // A name can consist of alphabetic chars, numbers, whitespace and underscores.
        errorGroup.setVisible((nameText.getText().trim().length() > 0) &&
                              !Activator.isValid(nameText.getText().trim(), "[\\w\\s]+"));
        // Names are compared after trimming, so adding only trailing spaces to the current name
        // does not enable OK.
        if ( (nameText.getText().trim().length() != 0) &&
             !nameText.getText().trim().equals(fieldMappingTemplateSite.getFieldMappingTemplate().getName()) &&
             Activator.isValid(nameText.getText().trim(), "[\\w\\s]+")) {
            return true;
        } else {
            return false;
        }
    }
}
