/*
 * Shows a dialog that edits one repository mapping direction and writes the result back through
 * the CCF master client. The constructor resolves the TeamForge participant and the external
 * participant. createDialogArea assigns them to the source and target sides by direction, lets
 * each participant's mapping section build its own controls, and adds a configuration table and a
 * conflict-resolution combo. The sections report completeness through setPageComplete, which
 * drives the OK button. On OK the direction is reloaded from the server, paused if needed and
 * filled from the sections, then re-pointed at a found or newly created external app and
 * repository mapping when the project or repository ids changed, and finally saved together with
 * any updated field mapping.
 */
package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionConfig;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfConnectorSite;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.IMappingSection;
import com.galroto.ccf.ui.IPageCompleteListener;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.ProjectRepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.generic.GenericCcfParticipant;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.ccf.ui.tf.TeamForgeCcfParticipant;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.ProjectSite;
import com.galroto.teamforge.api.main.ProjectDO;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Dialog for editing the configuration of a CCF repository mapping
 */
public class ChangeRepositoryMappingDialog extends CcfDialog implements IPageCompleteListener {
    /**
     * The direction being edited. okPressed replaces the site's direction object first with a
     * fresh server copy and at the end with the saved result.
     */
    private RepositoryMappingDirectionSite repositoryMappingDirectionSite;
    /**
     * Participant resolved for type "TF". It is the source side unless the direction is REVERSE.
     */
    private ICcfParticipant teamForgeParticipant;
    /**
     * Participant resolved from the landscape's system kind. It takes whichever side the TeamForge
     * participant does not.
     */
    private ICcfParticipant participant;
    /**
     * Source and target are assigned in createDialogArea from the direction. Either may be null
     * when the participant lookup in getCcfParticipants failed.
     */
    private ICcfParticipant sourceParticipant;
    private ICcfParticipant targetParticipant;
    /**
     * Mapping sections supplied by the participants. A section is null when its side has no
     * participant or the participant offers no section, and every use checks for that.
     */
    private IMappingSection sourceMappingSection;
    private IMappingSection targetMappingSection;
    private Combo conflictResolutionCombo;
    /**
     * Captured in createButton. It starts disabled and is enabled only through canFinish.
     */
    private Button okButton;
    /**
     * Set inside the busy runnable when saving fails, so okPressed keeps the dialog open.
     */
    private boolean changeError;
    /**
     * True when the direction was not PAUSED on opening. In that case a delay notice is shown and
     * the status is set to PAUSED before saving.
     */
    private boolean needsPause;
    /**
     * Set when the ignore-locks choice is downgraded for a non-QC target, so that a warning
     * follows a successful save.
     */
    private boolean conflictResolutionChanged;
    /**
     * Passed to the mapping sections and used in okPressed to look up TeamForge projects. It stays
     * null if neither the connector site nor the participant lookup yields one.
     */
    private TFSoapClient soapClient;

    public ChangeRepositoryMappingDialog(Shell shell, RepositoryMappingDirectionSite repositoryMappingDirectionSite) {
        // The id joins whether the direction has config names with the participant system kind,
        // for example "ChangeRepositoryMappingDialog.id.false.GENERIC", so each combination gets
        // its own id.
        super(shell, "ChangeRepositoryMappingDialog.id." +
            (repositoryMappingDirectionSite.getRepositoryMappingDirection().
            getRepositoryMappingDirectionConfigNames().length > 0) + "." +
            repositoryMappingDirectionSite.getRepositoryMappingDirection().
            getRepositoryMapping().getExternalApp().getLandscape().getParticipant().
            getSystemKind());
        this.repositoryMappingDirectionSite = repositoryMappingDirectionSite;
        if (!repositoryMappingDirectionSite.getRepositoryMappingDirection().
            getStatus().equals(RepositoryMappingDirectionStatus.PAUSED)) {
            needsPause = true;
        }
        // Resolved here, before createDialogArea runs, because the dialog area reads both
        // participant fields.
        getCcfParticipants();
    }

    protected Control createDialogArea(Composite parent) {
        getShell().setText(Messages.ChangeRepositoryMappingDialog_1);
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_BOTH |
            GridData.HORIZONTAL_ALIGN_FILL);
        composite.setLayoutData(gd);
        // The notice embeds the "pref_reset_delay" preference. IPreferenceStore.getInt returns 0
        // when no value or default is stored.
        if (needsPause) {
            IPreferenceStore preferenceStore = Activator.getDefault().
            getPreferenceStore();
            int delay = preferenceStore.getInt("pref_reset_delay");
            Label label = new Label(composite, SWT.WRAP);
            label.setText(Messages.ChangeRepositoryMappingDialog_2 + delay +
                Messages.ChangeRepositoryMappingDialog_3);
        }
        // In REVERSE the external participant is the source and TeamForge the target. Every other
        // direction runs from TeamForge to the participant.
        if (repositoryMappingDirectionSite.getRepositoryMappingDirection().getDirection().equals(Directions.REVERSE)) {
            sourceParticipant = participant;
            targetParticipant = teamForgeParticipant;
        } else {
            targetParticipant = participant;
            sourceParticipant = teamForgeParticipant;
        }
        // projectId stays null unless the site is project-scoped and has a project site. The
        // sections receive it in either case.
        String projectId = null;
        if (repositoryMappingDirectionSite instanceof ProjectRepositoryMappingDirectionSite) {
            ProjectRepositoryMappingDirectionSite projectRepositoryMappingDirectionSite =
                (ProjectRepositoryMappingDirectionSite)repositoryMappingDirectionSite;
            ProjectSite projectSite =
                projectRepositoryMappingDirectionSite.getProjectSite();
            if (projectSite != null) {
                projectId = projectSite.getProjectId();
            }
        }
        // first try to get client information from a connector site
        soapClient = null;
        CcfConnectorSite ccfConnectorSite = null;
        ILandscapeSite landscapeSite =
            repositoryMappingDirectionSite.getLandscapeSite();
        // A connector site carries its own site URL and credentials, and these take precedence
        // over the master-client lookup.
        if (landscapeSite instanceof CcfConnectorSite) {
            ccfConnectorSite = (CcfConnectorSite)landscapeSite;
        }
        if (ccfConnectorSite == null) {
            // next try to use the participant (for teamforge)
            try {
                // A failure here is reported and soapClient stays null, so the sections and the
                // project lookups get no client.
                soapClient = TeamForgeCcfParticipant.
                getTFSoapClient(repositoryMappingDirectionSite.getCcfMasterClient(), repositoryMappingDirectionSite);
            } catch (Exception ex) {
                com.galroto.desktop.Activator.handleError(ex);
                // continue building the dialog without a client
            }
        } else {
            soapClient = TFSoapClient.getSoapClient(ccfConnectorSite.getSourceForgeSite().getSiteUrl(), ccfConnectorSite
                .getSourceForgeSite().getUser(), ccfConnectorSite
                .getSourceForgeSite().getPassword());
        }
        // populate the source and/or target sides
        if (sourceParticipant != null) {
            // The section first builds its controls into the shared composite, then loads the
            // current values for its role. Finally it registers this dialog so that its
            // completeness changes reach setPageComplete.
            sourceMappingSection = sourceParticipant.getMappingSection();
            if (sourceMappingSection != null) {
                sourceMappingSection.getComposite(composite, soapClient, repositoryMappingDirectionSite.getCcfMasterClient(), projectId, true);
                sourceMappingSection.initializeComposite(repositoryMappingDirectionSite.getRepositoryMappingDirection(), IMappingSection.TYPE_SOURCE, projectId);
                sourceMappingSection.setProjectPage(this);
            }
        }
        if (targetParticipant != null) {
            // Same sequence as the source side, but with the target role.
            targetMappingSection = targetParticipant.getMappingSection();
            if (targetMappingSection != null) {
                targetMappingSection.getComposite(composite, soapClient, repositoryMappingDirectionSite.getCcfMasterClient(), projectId, true);
                targetMappingSection.initializeComposite(repositoryMappingDirectionSite.getRepositoryMappingDirection(), IMappingSection.TYPE_TARGET, projectId);
                targetMappingSection.setProjectPage(this);
            }
        }
        // show configuration parameters if any
        if (repositoryMappingDirectionSite.getRepositoryMappingDirection().
            getRepositoryMappingDirectionConfigNames().length > 0) {
            // The group is created only when the direction has config names; otherwise no table
            // appears at all.
            Group configGroup = new Group(composite, SWT.NONE);
            layout = new GridLayout();
            layout.numColumns = 1;
            configGroup.setLayout(layout);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            configGroup.setLayoutData(gd);
            configGroup.setText(Messages.ChangeRepositoryMappingDialog_8);
            // The viewer only lists the configs through ConfigContentProvider and
            // ConfigLabelProvider. Nothing in the table is edited or read back on OK.
            Table configTable = new Table(configGroup, SWT.H_SCROLL |
                SWT.V_SCROLL);
            configTable.setLinesVisible(true);
            gd = new GridData(GridData.FILL_BOTH |
                GridData.HORIZONTAL_ALIGN_FILL);
            gd.widthHint = 500;
            gd.heightHint = 200;
            configTable.setLayoutData(gd);
            TableLayout tableLayout = new TableLayout();
            configTable.setLayout(tableLayout);
            configTable.setHeaderVisible(false);
            TableViewer viewer = new TableViewer(configTable);
            viewer.setContentProvider(new ConfigContentProvider());
            viewer.setLabelProvider(new ConfigLabelProvider());
            // Both arrays hold two entries, so this builds a name column and a value column, each
            // with weight 250 and minimum width 250. With the 500-pixel width hint, each column
            // gets about half the width. The header row is hidden, so the header texts do not
            // show.
            for (int i = 0; i < columnHeaders.length; i++) {
                tableLayout.addColumnData(columnLayouts[i]);
                TableColumn tc = new TableColumn(configTable, SWT.NONE, i);
                tc.setResizable(columnLayouts[i].resizable);
                tc.setText(columnHeaders[i]);
            }
            // ConfigContentProvider ignores this input and reads the configs from the site
            // directly; setting the input only triggers the fill.
            viewer.setInput(this);
        }
        // create additional fields
        Group conflictGroup = new Group(composite, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        conflictGroup.setLayout(layout);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        conflictGroup.setLayoutData(gd);
        conflictGroup.setText(Messages.ChangeRepositoryMappingDialog_4);
        // The chosen text is turned back into a policy in okPressed through
        // getConflictResolutionByDescription.
        conflictResolutionCombo = new Combo(conflictGroup, SWT.READ_ONLY);
        conflictResolutionCombo.add("Do not update target artifact");
        conflictResolutionCombo.add("Overwrite target artifact");
        // The ignore-locks option is offered only when the target participant's type is "QC".
        if (targetParticipant != null && targetParticipant.getType().equals("QC")) {
            conflictResolutionCombo.add("Overwrite target artifact and ignore locks");
        }
        conflictResolutionCombo.add("Store artifact in hospital");
        // Preselects the current policy by converting it to its description text.
        conflictResolutionCombo.setText(RepositoryMappingDirectionSite.
            getConflictResolutionDescription(repositoryMappingDirectionSite.
            getRepositoryMappingDirection().getConflictResolutionPolicy().toString()));
        // Changing the policy re-evaluates section completeness. This is one of the two ways OK
        // becomes enabled; the other is a section calling setPageComplete.
        conflictResolutionCombo.addSelectionListener(new SelectionAdapter(){
            public void widgetSelected(SelectionEvent se) {
                okButton.setEnabled(canFinish());
            }
        });
        conflictResolutionCombo.setFocus();
        return composite;
    }
    
    protected void okPressed() {
        // The sections validate before anything is sent to the server. A failure leaves the dialog
        // open with nothing changed.
        if (!validate()) {
            return;
        }
        // Both flags are reset because the runnable only ever sets them, and OK can be pressed
        // again after an error.
        changeError = false;
        conflictResolutionChanged = false;
        // BusyIndicator runs the block synchronously on the UI thread, so the flags it sets can be
        // read right after it returns.
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            public void run() {
                try {
                    // reload the repository mapping direction from the server
                    repositoryMappingDirectionSite.setRepositoryMappingDirection(
                        repositoryMappingDirectionSite.getCcfMasterClient().
                        getRepositoryMappingDirection(repositoryMappingDirectionSite.getRepositoryMappingDirection().getId()));
                    // The old path and ids are taken from the fresh server copy before the
                    // sections write their fields. As a result, the comparisons below see only
                    // this dialog's changes.
                    String oldProjectPath = null;
                    ProjectDO project = Activator.getProject(soapClient, repositoryMappingDirectionSite.
                        getRepositoryMappingDirection().getRepositoryMapping().getTeamForgeRepositoryId());
                    if (project != null) {
                        oldProjectPath = project.getPath();
                    }
                    String oldTeamForgeRepositoryId =
                        repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getTeamForgeRepositoryId();
                    String oldParticipantRepositoryId =
                        repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getParticipantRepositoryId();
                    // if pause in effect, set status to paused
                    if (needsPause) {
                        // The saved status becomes PAUSED; needsResume reports that this happened.
                        repositoryMappingDirectionSite.getRepositoryMappingDirection().
                        setStatus(RepositoryMappingDirectionStatus.PAUSED);
                    }
                    // update repositoryMappingDirection object with fields specific to participant;
                    // a side without a mapping section has no fields to update
                    if (sourceMappingSection != null) {
                        sourceMappingSection.updateSourceFields(repositoryMappingDirectionSite.
                            getRepositoryMappingDirection());
                    }
                    if (targetMappingSection != null) {
                        targetMappingSection.updateTargetFields(repositoryMappingDirectionSite.
                            getRepositoryMappingDirection());
                    }
                    // The project is looked up again from the TeamForge repository id, which the
                    // sections may have changed. An id with no project leaves the new path null.
                    String newProjectPath = null;
                    project = Activator.getProject(soapClient, repositoryMappingDirectionSite.
                        getRepositoryMappingDirection().getRepositoryMapping().getTeamForgeRepositoryId());
                    if (project != null) {
                        newProjectPath = project.getPath();
                    }
                    String newTeamForgeRepositoryId =
                        repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getTeamForgeRepositoryId();
                    String newParticipantRepositoryId =
                        repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getParticipantRepositoryId();
                    // A different project path means a different external app; a new project that
                    // cannot be found leaves the external app as it is. An existing external app
                    // for this landscape and path is looked up first and a new one is created only
                    // when none exists; the same goes for its repository mapping.
                    if (newProjectPath != null && !newProjectPath.equals(oldProjectPath)) {
                        // we have to create a new external app and repositoryMapping
                        ExternalApp externalApp = Activator.getExternalApp(repositoryMappingDirectionSite.getCcfMasterClient(), repositoryMappingDirectionSite.
                            getRepositoryMappingDirection().getRepositoryMapping().getExternalApp().getLandscape(), newProjectPath);
                        // Example: the old path is a/b and the new path is a/c. If this landscape
                        // has no app for a/c, an app for a/c is created, and the direction is
                        // moved to a mapping under that app.
                        if (externalApp == null) {
                            externalApp = new ExternalApp();
                            externalApp.setLandscape(repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getExternalApp().getLandscape());
                            externalApp.setProjectPath(newProjectPath);
                            // make sure to return the created object in order to have the ID set
                            externalApp = repositoryMappingDirectionSite.getCcfMasterClient().createExternalApp(externalApp);
                        }
                        // The mapping is searched under the chosen external app with both new ids,
                        // so a direction that moves to another project never keeps a mapping from
                        // the old app.
                        RepositoryMapping newRepositoryMapping = Activator.getRepositoryMapping(repositoryMappingDirectionSite.getCcfMasterClient(),
                            externalApp, newTeamForgeRepositoryId, newParticipantRepositoryId);
                        if (newRepositoryMapping == null) {
                            newRepositoryMapping = new RepositoryMapping();
                            // The description joins the two ids with a slash, for example
                            // "tracker2/REQ".
                            newRepositoryMapping.setDescription(newTeamForgeRepositoryId + "/" + newParticipantRepositoryId);
                            newRepositoryMapping.setExternalApp(externalApp);
                            newRepositoryMapping.setTeamForgeRepositoryId(newTeamForgeRepositoryId);
                            newRepositoryMapping.setParticipantRepositoryId(newParticipantRepositoryId);
                            // make sure to return the created object in order to have the ID set
                            newRepositoryMapping = repositoryMappingDirectionSite.getCcfMasterClient().createRepositoryMapping(newRepositoryMapping);
                        }
                        // now update the repositoryMapping reference in the existing repositoryMappingDirection
                        repositoryMappingDirectionSite.getRepositoryMappingDirection().setRepositoryMapping(newRepositoryMapping);
                    } else if (!newTeamForgeRepositoryId.equals(oldTeamForgeRepositoryId) ||
                        !newParticipantRepositoryId.equals(oldParticipantRepositoryId)) {
                        // we have to create a new repository mapping
                        RepositoryMapping repositoryMapping = Activator.
                            getRepositoryMapping(repositoryMappingDirectionSite.getCcfMasterClient(),
                            repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getExternalApp(),
                            newTeamForgeRepositoryId, newParticipantRepositoryId);
                        // Reached when the path is unchanged or unresolved but a repository id
                        // differs, for example a TeamForge id changing from tracker1 to tracker2.
                        // The lookup and any new mapping stay under the current external app.
                        if (repositoryMapping == null) {
                            repositoryMapping = new RepositoryMapping();
                            repositoryMapping.setDescription(newTeamForgeRepositoryId + "/" + newParticipantRepositoryId);
                            repositoryMapping.setExternalApp(repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getExternalApp());
                            repositoryMapping.setTeamForgeRepositoryId(newTeamForgeRepositoryId);
                            repositoryMapping.setParticipantRepositoryId(newParticipantRepositoryId);
                            // make sure to return the created object in order to have the ID set
                            repositoryMapping = repositoryMappingDirectionSite.getCcfMasterClient().
                                createRepositoryMapping(repositoryMapping);
                        }
                        // now update the repositoryMapping reference in the existing repositoryMappingDirection
                        repositoryMappingDirectionSite.getRepositoryMappingDirection().setRepositoryMapping(repositoryMapping);
                    }
                    // If ignore-locks is selected while the target is not QC, the choice is
                    // downgraded to plain overwrite and the user is warned after saving.
                    if (conflictResolutionCombo.getText().equals("Overwrite target artifact and ignore locks") &&
                        !targetParticipant.getType().equals("QC")) {
                        conflictResolutionCombo.setText("Overwrite target artifact");
                        conflictResolutionChanged = true;
                    }
                    // Converts the combo text, possibly downgraded, back to a policy value.
                    repositoryMappingDirectionSite.getRepositoryMappingDirection().
                    setConflictResolutionPolicy(RepositoryMappingDirectionSite.
                    getConflictResolutionByDescription(conflictResolutionCombo.getText()));
                    // update repositoryMappingDirection both locally and remotely
                    RepositoryMappingDirection updatedRepositoryMappingDirection =
                        repositoryMappingDirectionSite.getCcfMasterClient().
                        updateRepositoryMappingDirection(repositoryMappingDirectionSite.getRepositoryMappingDirection());
                    // now update field mapping if need be
                    IMappingSection participantMappingSection;
                    // The participant side is the source in REVERSE and the target otherwise,
                    // matching the assignment in createDialogArea.
                    if (repositoryMappingDirectionSite.getRepositoryMappingDirection().
                        getDirection().equals(Directions.REVERSE)) {
                        participantMappingSection = sourceMappingSection;
                    } else {
                        participantMappingSection = targetMappingSection;
                    }
                    // get the updated field mapping from the participant side
                    FieldMapping fieldMapping = participantMappingSection == null ? null : participantMappingSection.
                        getUpdatedFieldMapping(updatedRepositoryMappingDirection);
                    // A null field mapping means the participant side has no section or nothing to
                    // change, so the direction is not updated a second time.
                    if (fieldMapping != null) {
                        // tie mapping to repository mapping direction
                        fieldMapping.setParent(updatedRepositoryMappingDirection);
                        // if missing it's a new field mapping so create it, or update if not
                        if (fieldMapping.getId() == 0L) {
                            // An id of 0 marks a field mapping that was never stored. The create
                            // call returns it with its assigned id, which the direction then
                            // references.
                            fieldMapping = repositoryMappingDirectionSite.getCcfMasterClient().createFieldMapping(fieldMapping);
                        } else {
                            fieldMapping = repositoryMappingDirectionSite.getCcfMasterClient().updateFieldMapping(fieldMapping);
                        }
                        // push field mapping in repository mapping direction object and update on remote side
                        updatedRepositoryMappingDirection.
                        setActiveFieldMapping(fieldMapping);
                        // A second update stores the active field mapping reference on the server.
                        // The returned copy is what the site receives.
                        updatedRepositoryMappingDirection = repositoryMappingDirectionSite.
                            getCcfMasterClient().updateRepositoryMappingDirection(updatedRepositoryMappingDirection);
                    }
                    // set the result in the dependent site
                    repositoryMappingDirectionSite.
                        setRepositoryMappingDirection(updatedRepositoryMappingDirection);
                } catch (Exception e) {
                    // Any failure in the chain is reported and shown in a BrowserErrorDialog with
                    // the exception.
                    com.galroto.desktop.Activator.handleError(e);
                    BrowserErrorDialog dialog = new BrowserErrorDialog(Display.getDefault().getActiveShell(),
                        Messages.ChangeRepositoryMappingDialog_7,
                        e);
                    dialog.open();
                    // Prevents okPressed from closing the dialog, so the user can retry or cancel.
                    changeError = true;
                }
            }
        });
        // The tree is refreshed even after an error, because the site's direction may already have
        // been replaced by the reload.
        if (GalroToSiteView.getView() != null) {
            GalroToSiteView.getView().getTreeViewer().refresh(
                    repositoryMappingDirectionSite);
        }
        // check to see if there was an error
        if (changeError) {
            return;
        }
        // The warning appears only after a save without error, before the dialog closes.
        if (conflictResolutionChanged) {
            MessageDialog.openWarning(getShell(), Messages.ChangeRepositoryMappingDialog_1,
                Messages.ChangeRepositoryMappingDialog_9);
        }
        // Closes the dialog only after a save without error.
        super.okPressed();
    }
    
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);
        // JFace creates the buttons after createDialogArea. OK starts disabled and is enabled only
        // by setPageComplete or a combo selection.
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            this.okButton.setEnabled(false);
        }
        return button;
    }
    
    /**
     * A side without a mapping section counts as complete, so with no sections at all the result
     * is true.
     */
    private boolean canFinish() {
        if (sourceMappingSection != null && !sourceMappingSection.isPageComplete()) {
            return false;
        }
        if (targetMappingSection != null && !targetMappingSection.isPageComplete()) {
            return false;
        }
        return true;
    }
    
    /**
     * Each section validates against the master client and the site. The source side is checked
     * first, and if it fails the target is not checked.
     */
    private boolean validate() {
        if (sourceMappingSection != null && !sourceMappingSection.
            validate(repositoryMappingDirectionSite.getCcfMasterClient(), repositoryMappingDirectionSite)) {
            return false;
        }
        if (targetMappingSection != null && !targetMappingSection.
            validate(repositoryMappingDirectionSite.getCcfMasterClient(), repositoryMappingDirectionSite)) {
            return false;
        }
        return true;
    }
    
    private void getCcfParticipants() {
        // determine types of participants
        try {
            // Lookups may throw. In that case the error is reported and the affected fields stay
            // null, and createDialogArea skips a side whose participant is null.
            teamForgeParticipant =
                Activator.getCcfParticipantForType("TF");
            participant = Activator.getCcfParticipantForType(
                repositoryMappingDirectionSite.getRepositoryMappingDirection().
                getRepositoryMapping().getExternalApp().getLandscape().
                getParticipant().getSystemKind());
            // if generic, get full description of system
            if (participant != null && repositoryMappingDirectionSite.getRepositoryMappingDirection().
                getRepositoryMapping().getExternalApp().getLandscape().
                getParticipant().getSystemKind().equals("GENERIC")) {
                String id = repositoryMappingDirectionSite.getRepositoryMappingDirection().
                getRepositoryMapping().getExternalApp().getLandscape().
                getParticipant().getSystemId();
                participant.setDescription(GenericCcfParticipant.getDescription(id));
            }
        } catch (Exception e) {
            com.galroto.desktop.Activator.handleError(e);
            // even if there's an error, we try to continue
        }
    }
    
    /**
     * Callback from the mapping sections, registered through setProjectPage. It requires
     * createButton to have already stored the OK button.
     */
    public void setPageComplete() {
        this.okButton.setEnabled(canFinish());
    }
    
    /**
     * True when the direction was not paused on opening, which means a successful OK saved it as
     * PAUSED. This value is set in the constructor and is not changed by cancelling.
     */
    public boolean needsResume() {
        return this.needsPause;
    }
    
    /**
     * Provides the configuration entries of the repository mapping direction
     * to the table viewer.
     */
    class ConfigContentProvider implements IStructuredContentProvider {
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }
        public void dispose() {
        }
        /**
         * Ignores the viewer input and returns the direction's configs each time the viewer asks.
         */
        public Object[] getElements(Object obj) {
            return repositoryMappingDirectionSite.getRepositoryMappingDirection().
            getRepositoryMappingDirectionConfigs();
        }
    }
    
    /**
     * Provides the name and value columns for configuration entries; no
     * images are shown.
     */
    static class ConfigLabelProvider extends LabelProvider implements
        ITableLabelProvider {
        /**
         * Column 0 shows the config name, column 1 its value, and any other index an empty string.
         * The cast relies on the content provider supplying config objects.
         */
        public String getColumnText(Object obj, int index) {
            RepositoryMappingDirectionConfig repositoryMappingDirectionConfig = (RepositoryMappingDirectionConfig)obj;
            switch (index) {
            case 0:
                return repositoryMappingDirectionConfig.getName();
            case 1:
                return repositoryMappingDirectionConfig.getVal();
            default:
                return "";
            }
        }
        
        public Image getColumnImage(Object obj, int index) {
            return null;
        }
    }
    
    /**
     * These fields are initialized before the constructor body runs, so createDialogArea can use
     * them. The loop indexes both arrays with the header count, so the two arrays must stay the
     * same length.
     */
    private String[] columnHeaders = { "Name", "Val" };
    private ColumnLayoutData[] columnLayouts = {
        new ColumnWeightData(250, 250, true),
        new ColumnWeightData(250, 250, true) };
}
