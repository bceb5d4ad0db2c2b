/*
 * Builds and saves a form page that edits one system's connection settings for a landscape: URL,
 * timezone, user and password, plus a second resync account on the "SWP" page. The page id picks
 * the branch everywhere: createControls calls the matching initialize method to load the fields
 * url, user, password and timezone from the config arrays, then builds widgets pre-filled with
 * those values. isDirty compares the widgets against those fields. doSave runs the matching set
 * method, which writes the timezone to the participant and updates or creates landscape and
 * participant config entries through the master client. It then reloads the arrays and reruns the
 * initialize method, so the saved values become the new baseline. If the server reports a midair
 * collision, the user is asked whether to refresh the editor's pages and save again.
 */
package com.galroto.ccf.ui.editors;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.IConnectionTester;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.qc.QualityCenterConnectionTester;
import com.galroto.ccf.ui.tf.TeamForgeConnectionTester;

import java.util.Arrays;
import java.util.TimeZone;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class CcfSystemEditorPage extends CcfEditorPage {
    /**
     * Scrolled form that owns the page body; set in createFormContent and reflowed whenever a
     * section expands or collapses so the layout picks up the new height.
     */
    private ScrolledForm form;

    /**
     * Editor-wide toolkit, taken from the editor in createFormContent before createControls uses
     * it to create sections, labels and texts.
     */
    private FormToolkit    toolkit;

    /**
     * Error image and the text label below are hidden at creation and shown only while the URL
     * field is blank, driven by the modify listener through canLeaveThePage.
     */
    private Label          errorImageLabel;

    private Label          errorTextLabel;

    // system properties
    private Text           urlText;

    private Text           userText;

    private Text           passwordText;

    // resync properties for Software Planner
    private Text           resyncUserText;

    private Text           resyncPasswordText;

    /**
     * Read-only combo, so only zones from the loaded list can be chosen; its text is written to
     * the participant on save and compared with the timezone field in isDirty.
     */
    private Combo          timeZonesCombo;

    /**
     * These string fields hold the last loaded or saved values, never null after an initialize
     * method runs, and act as the baseline isDirty compares the widgets against.
     */
    private String         url;

    private String         user;

    private String         password;

    private String         resyncUser;

    private String         resyncPassword;

    private String         timezone;

    private CcfEditorInput editorInput;

    /**
     * Config snapshots taken from the editor input at construction, then replaced with fresh
     * server copies by getConfigs after each save and by refreshPage; the initialize and set
     * methods read and mutate these arrays.
     */
    private LandscapeConfig[]    landscapeConfigs;

    private ParticipantConfig[]  participantConfigs;

    private DirectionConfig[]    directionConfigs;

    private String         participantPrefix;

    /**
     * Stays null unless the page id is "TF", or "QC" with the right platform or preference; when
     * null, no test button is created.
     */
    private IConnectionTester connectionTester;

    /**
     * Integer codes 0, 1 and 2; the page itself picks its behaviour by comparing the string page
     * id, not these values.
     */
    public static final int      TF        = 0;

    public static final int      QC        = 1;

    public static final int      SWP       = 2;

    /**
     * Dialog-settings keys under which each section's expansion state is stored as "E" or "C"; a
     * missing key restores the section expanded.
     */
    public static final String   SYSTEM_SECTION_STATE       = "CcfSystemEditorPage.systemSectionExpanded";
    
    public static final String   CREDENTIALS_SECTION_STATE  = "CcfSystemEditorPage.credentialsSectionExpanded";

    public static final String   RESYNC_SECTION_STATE       = "CcfSystemEditorPage.resyncSectionExpanded";

    /**
     * Takes the page title from the input's name and copies the three config arrays and the
     * participant's prefix out of the input, so the landscape and its participant must already be
     * set on the input.
     */
    public CcfSystemEditorPage(FormEditor editor, String id,
            CcfEditorInput editorInput) {
        super(editor, id, editorInput.getName());
        this.editorInput = editorInput;
        this.landscapeConfigs = editorInput.getLandscapeConfigs();
        this.participantConfigs = editorInput.getParticipantConfigs();
        this.directionConfigs = editorInput.getDirectionConfigs();
        this.participantPrefix = editorInput.getLandscape()
                .getParticipant().getPrefix();
    }

    /**
     * Blocks leaving the page only when the URL is empty after trimming, so a URL of spaces alone
     * also counts as missing; urlText must already exist when this is called.
     */
    @Override
    public boolean canLeaveThePage() {
        if (this.urlText.getText().trim().length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Lays out the whole page into the four-column body. The first row holds the header image,
     * header label, error image and error text, one per column, and each section below spans all
     * four columns. Field values must be loaded before the text widgets are created, because they
     * are created with those values.
     */
    private void createControls(Composite composite) {

        Label headerImageLabel = new Label(composite, SWT.NULL);
        // Picks a header icon by page id; any id other than the three known ones falls back to the
        // generic landscape image.
        if (getId().equals("TF")) {
            headerImageLabel.setImage(Activator.getDefault().getImage(
                    "ctf-16.png"));
        } else if (getId().equals("QC")) {
            headerImageLabel.setImage(Activator.getDefault().getImage(
                    "hp16.png"));
        } else if (getId().equals("SWP")) {
            headerImageLabel.setImage(Activator.getDefault().getImage(
                    "swp16.png"));
        } else {
            headerImageLabel.setImage(Activator.getDefault().getImage(
                    "landscape.gif"));
        }
        headerImageLabel.setBackground(getEditor().getToolkit().getColors()
                .getBackground());

        Label headerLabel = new Label(composite, SWT.NULL);
        headerLabel.setBackground(getEditor().getToolkit().getColors()
                .getBackground());
        headerLabel.setFont(JFaceResources.getHeaderFont());
        TableWrapData td = new TableWrapData(TableWrapData.FILL);
        headerLabel.setLayoutData(td);

        // Each branch loads the field values for its system before any widget is built, and only
        // the "TF" and "QC" branches may set a connection tester.
        if (getId().equals("TF")) {
            headerLabel.setText(Messages.CcfSystemEditorPage_3);
            initializeTeamForgeValues();
            connectionTester = new TeamForgeConnectionTester();
        } else if (getId().equals("QC")) {
            headerLabel.setText(Messages.CcfSystemEditorPage_4);
            initializeQcValues();
            
            // The QC connection tester is only offered on Windows or when scripts run on the server
            boolean runOnServer = Activator.getDefault().getPreferenceStore().getBoolean("pref_run_scripts_on_server");
            // Same rule as the comment above: Windows, or the run-scripts-on-server preference
            // set. Otherwise the QC page gets no tester and no test button.
            if (runOnServer || "win32".equals(SWT.getPlatform())) {
            	connectionTester = new QualityCenterConnectionTester(
            			((CcfEditor) getEditor()).getCcfMasterClient(),
            			((CcfEditor) getEditor()).getLandscape());
            }
        } else if (getId().equals("SWP")) {
            headerLabel.setText(Messages.CcfSystemEditorPage_5);
            initializeSwValues();
        } else {
            // Generic pages have no fixed title, so the header is built from the participant's
            // system id plus a shared message suffix.
            headerLabel.setText(editorInput.getLandscape().getParticipant()
                    .getSystemId()
                    + Messages.CcfEditor_4);
            initializeGenericValues();
        }
        
        // Error widgets start hidden; on a page that loads with an empty URL they stay hidden
        // until the first edit triggers the modify listener.
        errorImageLabel = new Label(composite, SWT.NULL);
        errorImageLabel.setImage(Activator.getDefault().getImage("error.gif"));
        errorImageLabel.setBackground(getEditor().getToolkit().getColors()
                .getBackground());
        errorImageLabel.setVisible(false);

        errorTextLabel = new Label(composite, SWT.NULL);
        errorTextLabel.setText(Messages.CcfSystemEditorPage_6);
        errorTextLabel.setBackground(getEditor().getToolkit().getColors()
                .getBackground());
        errorTextLabel.setVisible(false);
        td = new TableWrapData(TableWrapData.FILL);
        td.align = 64;
        errorTextLabel.setLayoutData(td);

        // The system section holds the URL and timezone in a two-column grid of label and control
        // pairs; colspan 4 makes it span the whole body row.
        Section systemSection = toolkit.createSection(composite,
                ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED
                        | ExpandableComposite.TITLE_BAR);
        td = new TableWrapData(TableWrapData.FILL_GRAB);
        td.colspan = 4;
        systemSection.setLayoutData(td);
        systemSection.setText(Messages.CcfSystemEditorPage_7);

        Composite systemSectionClient = toolkit.createComposite(systemSection);
        GridLayout systemLayout = new GridLayout();
        systemLayout.numColumns = 2;
        systemLayout.verticalSpacing = 10;
        systemSectionClient.setLayout(systemLayout);
        systemSection.setClient(systemSectionClient);
        // Reflows the form so the surrounding scroll area resizes, and records the new state so
        // the page reopens the same way next time.
        systemSection.addExpansionListener(new ExpansionAdapter() {
            public void expansionStateChanged(ExpansionEvent e) {
                form.reflow(true);
                if (e.getState()) {
                    getDialogSettings().put(SYSTEM_SECTION_STATE, "E"); //$NON-NLS-1$
                } else {
                    getDialogSettings().put(SYSTEM_SECTION_STATE, "C"); //$NON-NLS-1$
                }
            }
        });

        toolkit.createLabel(systemSectionClient, "UR&L:"); //$NON-NLS-1$
        // URL text starts with the loaded url value, which is never null here because the
        // initialize method replaced null with an empty string.
        urlText = toolkit.createText(systemSectionClient, url);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        urlText.setLayoutData(gd);

        toolkit.createLabel(systemSectionClient, Messages.CcfSystemEditorPage_9);
        // Zone ids come from the master client when it answers, otherwise from the local JVM, and
        // are listed in sorted order.
        timeZonesCombo = new Combo(systemSectionClient, SWT.READ_ONLY);
        String[] timeZoneIds = null;
        // Any failure reaching the server is swallowed, leaving timeZoneIds null so the local list
        // below is used instead.
        try {
            timeZoneIds = getCcfMasterClient().getTimezones();
        } catch (Exception e) {
            // Ignore as we'll reuse local timezone ids
        }
        // Covers both a thrown exception and a server that returns null.
        if (timeZoneIds == null) {
            timeZoneIds = TimeZone.getAvailableIDs();
        }
        // Sorting gives an alphabetical list whatever order the source returned, so the same zone
        // appears in the same place.
        Arrays.sort(timeZoneIds);
        for (String zone : timeZoneIds) {
            timeZonesCombo.add(zone);
        }
        // If the stored zone is not in the list, indexOf returns -1, which Combo.select ignores,
        // so the combo shows no selection and its text is empty.
        if (timezone != null) {
            timeZonesCombo.select(timeZonesCombo.indexOf(timezone));
        }

        // The credentials section mirrors the system section's layout and keeps its own expansion
        // state under a separate key.
        Section credentialsSection = toolkit.createSection(composite,
                ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED
                        | ExpandableComposite.TITLE_BAR);
        td = new TableWrapData(TableWrapData.FILL_GRAB);
        td.colspan = 4;
        credentialsSection.setLayoutData(td);
        credentialsSection.setText(Messages.CcfSystemEditorPage_11);

        Composite credentialsSectionClient = toolkit
                .createComposite(credentialsSection);
        GridLayout credentialsLayout = new GridLayout();
        credentialsLayout.numColumns = 2;
        credentialsLayout.verticalSpacing = 10;
        credentialsSectionClient.setLayout(credentialsLayout);
        credentialsSection.setClient(credentialsSectionClient);
        credentialsSection.addExpansionListener(new ExpansionAdapter() {
            public void expansionStateChanged(ExpansionEvent e) {
                form.reflow(true);
                if (e.getState()) {
                    getDialogSettings().put(
                            CcfSystemEditorPage.CREDENTIALS_SECTION_STATE, "E");
                } else {
                    getDialogSettings().put(
                            CcfSystemEditorPage.CREDENTIALS_SECTION_STATE, "C");
                }
            }
        });

        toolkit.createLabel(credentialsSectionClient, Messages.CcfSystemEditorPage_12);
        userText = toolkit.createText(credentialsSectionClient, user);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        userText.setLayoutData(gd);

        toolkit.createLabel(credentialsSectionClient, Messages.CcfSystemEditorPage_13);
        passwordText = toolkit.createText(credentialsSectionClient, password);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        passwordText.setLayoutData(gd);
        // Masks typed characters; the field still holds the decoded password loaded by the
        // initialize method.
        passwordText.setEchoChar('*');

        Button testButton = null;
        // The button exists only when a tester was chosen; it spans both grid columns so it sits
        // on its own row.
        if (connectionTester != null) {
            testButton = toolkit.createButton(credentialsSectionClient,
                    Messages.CcfSystemEditorPage_14, SWT.PUSH);
            gd = new GridData();
            gd.horizontalSpan = 2;
            gd.horizontalAlignment = 64;
            testButton.setLayoutData(gd);
            testButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent se) {
                    // Tests the values currently typed, trimmed the same way doSave trims them,
                    // not the last saved values.
                    testConnection(urlText.getText().trim(), userText.getText()
                            .trim(), passwordText.getText().trim());
                }
            });
        }

        Composite resyncSectionClient = null;
        Section resyncSection = null;
        // The resync section is built only for "SWP", so resyncUserText and resyncPasswordText
        // stay null on every other page; isDirty and the listener code below depend on that.
        if (getId().equals("SWP")) {
            resyncSection = toolkit.createSection(composite,
                    ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED
                            | ExpandableComposite.TITLE_BAR);
            td = new TableWrapData(TableWrapData.FILL_GRAB);
            td.colspan = 4;
            resyncSection.setLayoutData(td);
            resyncSection.setText(Messages.CcfSystemEditorPage_15);

            resyncSectionClient = toolkit.createComposite(resyncSection);
            GridLayout resyncLayout = new GridLayout();
            resyncLayout.numColumns = 2;
            resyncLayout.verticalSpacing = 10;
            resyncSectionClient.setLayout(resyncLayout);
            resyncSection.setClient(resyncSectionClient);
            resyncSection.addExpansionListener(new ExpansionAdapter() {
                public void expansionStateChanged(ExpansionEvent e) {
                    form.reflow(true);
                    if (e.getState()) {
                        getDialogSettings().put(
                                CcfSystemEditorPage.RESYNC_SECTION_STATE, "E");
                    } else {
                        getDialogSettings().put(
                                CcfSystemEditorPage.RESYNC_SECTION_STATE, "C");
                    }
                }
            });

            toolkit.createLabel(resyncSectionClient, Messages.CcfSystemEditorPage_16);
            // Pre-filled with the resync account loaded by initializeSwValues, which is the only
            // method that sets resyncUser and resyncPassword.
            resyncUserText = toolkit.createText(resyncSectionClient,
                    resyncUser);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            resyncUserText.setLayoutData(gd);

            toolkit.createLabel(resyncSectionClient, Messages.CcfSystemEditorPage_17);
            resyncPasswordText = toolkit.createText(resyncSectionClient,
                    resyncPassword);
            gd = new GridData(GridData.FILL_HORIZONTAL);
            resyncPasswordText.setLayoutData(gd);
            resyncPasswordText.setEchoChar('*');

            if (connectionTester != null) {
                testButton = toolkit.createButton(resyncSectionClient,
                        Messages.CcfSystemEditorPage_18, SWT.PUSH);
                gd = new GridData();
                gd.horizontalSpan = 2;
                gd.horizontalAlignment = 64;
                testButton.setLayoutData(gd);
                testButton.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent se) {
                        // The resync test reuses the main URL with the resync account's
                        // credentials.
                        testConnection(urlText.getText().trim(),
                                resyncUserText.getText().trim(),
                                resyncPasswordText.getText().trim());
                    }
                });
            }
        }

        // Form-toolkit text widgets need their parent painted to show borders; resyncSectionClient
        // is null outside "SWP", hence the guard.
        toolkit.paintBordersFor(systemSectionClient);
        toolkit.paintBordersFor(credentialsSectionClient);
        if (getId().equals("SWP")) {
            toolkit.paintBordersFor(resyncSectionClient);
        }

        // Expansion
        String expansionState = getDialogSettings().get(
                SYSTEM_SECTION_STATE);
        // A missing setting means the page has never recorded a state, so the section defaults to
        // expanded; only a stored "C" collapses it.
        systemSection.setExpanded(expansionState == null
                || expansionState.equals("E"));

        expansionState = getDialogSettings().get(
        		CREDENTIALS_SECTION_STATE);
        credentialsSection.setExpanded(expansionState == null
                || expansionState.equals("E"));

        // Guarded because resyncSection is null on non-"SWP" pages, and calling setExpanded on it
        // would throw.
        if (getId().equals("SWP")) {
            expansionState = getDialogSettings().get(
                    RESYNC_SECTION_STATE);
            resyncSection.setExpanded(expansionState == null
                    || expansionState.equals("E"));
        }

        // Add listeners
        ModifyListener modifyListener = new ModifyListener() {
            // Every keystroke in a text field rechecks the URL rule to show or hide the error
            // widgets, and marks the editor dirty even if the text ends up equal to the saved
            // value.
            public void modifyText(ModifyEvent me) {
                errorImageLabel.setVisible(!canLeaveThePage());
                errorTextLabel.setVisible(!canLeaveThePage());
                ((CcfEditor) getEditor()).setDirty();
            }
        };
        // Resync fields get the same listener only on "SWP", because they exist only there.
        urlText.addModifyListener(modifyListener);
        userText.addModifyListener(modifyListener);
        passwordText.addModifyListener(modifyListener);
        if (getId().equals("SWP")) {
            resyncUserText.addModifyListener(modifyListener);
            resyncPasswordText.addModifyListener(modifyListener);
        }
        // Picking a timezone marks the editor dirty; the combo is read-only, so there is no text
        // modify event to listen for.
        SelectionListener selectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent se) {
                ((CcfEditor) getEditor()).setDirty();
            }
        };
        timeZonesCombo.addSelectionListener(selectionListener);

        // Selecting all text on focus lets a tabbed-into field be overwritten in one step; the
        // listener casts the source to Text, so it must only be attached to Text widgets.
        FocusListener focusListener = new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                ((Text) e.getSource()).selectAll();
            }

            @Override
            public void focusLost(FocusEvent e) {
                ((Text) e.getSource()).setText(((Text) e.getSource()).getText());
            }
        };
        urlText.addFocusListener(focusListener);
        userText.addFocusListener(focusListener);
        passwordText.addFocusListener(focusListener);
        if (getId().equals("SWP")) {
            resyncUserText.addFocusListener(focusListener);
            resyncPasswordText.addFocusListener(focusListener);
        }
        // Puts the cursor in the URL field, the one field the page requires.
        urlText.setFocus();
    }

    /**
     * The tester reports failure by returning the exception rather than throwing, so null means
     * success; on failure its localized message is appended to the error text. The call runs
     * synchronously on the UI thread.
     */
    private void testConnection(String url, String user, String password) {
        Exception connectionError = connectionTester.testConnection(url, user,
                password);
        if (connectionError == null) {
            MessageDialog.openInformation(Display.getDefault()
                    .getActiveShell(), Messages.CcfSystemEditorPage_18,
                    Messages.CcfSystemEditorPage_20);
        } else {
            MessageDialog.openError(Display.getDefault().getActiveShell(),
                    Messages.CcfSystemEditorPage_18,
                    Messages.CcfSystemEditorPage_22 + connectionError.getLocalizedMessage());
        }
    }

    /**
     * Sets up the form and toolkit fields before createControls, which uses both, and gives the
     * body the four-column layout that the first-row widgets and colspan-4 sections depend on.
     */
    @Override
    protected void createFormContent(IManagedForm managedForm) {
        form = managedForm.getForm();
        toolkit = getEditor().getToolkit();
        TableWrapLayout formLayout = new TableWrapLayout();
        formLayout.numColumns = 4;
        form.getBody().setLayout(formLayout);

        createControls(form.getBody());
    }

    /**
     * Writes the page to the server through the set method for its id, then refreshes the config
     * arrays and reloads the fields so isDirty becomes false. Errors cancel the monitor and show a
     * dialog; a midair collision instead offers to refresh and retry.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        // A page whose controls were never created has nothing to save and reads as not dirty.
        if (urlText == null) {
            return;
        }
        try {
            if (getId().equals("TF")) {
                setTeamForgeProperties(landscapeConfigs,
                        participantConfigs, directionConfigs);
                // The set methods have already written to the server, so the arrays are re-fetched
                // first and the initialize method then reads the stored values, including the
                // trimmed texts and encoded passwords, back into the baseline fields.
                getConfigs();
                initializeTeamForgeValues();
            } else if (getId().equals("QC")) {
                setQcProperties(landscapeConfigs, participantConfigs,
                        directionConfigs);
                getConfigs();
                initializeQcValues();
            } else if (getId().equals("SWP")) {
                setSwProperties(landscapeConfigs, participantConfigs,
                        directionConfigs);
                getConfigs();
                initializeSwValues();
            } else {
                setGenericProperties(landscapeConfigs,
                        participantConfigs, directionConfigs);
                getConfigs();
                initializeGenericValues();
            }
            // Overwrites the timezone reloaded from the participant with the combo's text, so the
            // baseline matches the combo exactly and isDirty reads false right after a save.
            timezone = timeZonesCombo.getText();
        } catch (Exception e) {
            // A collision is detected from the exception by the master client; any other exception
            // goes straight to error handling below.
            if (CcfMasterClient.isMidairCollision(e)) {
                // syncExec runs the prompt on the UI thread and blocks until the user answers, so
                // the save does not return before the retry or the cancellation.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        if (MessageDialog.openQuestion(Display.getDefault()
                                .getActiveShell(), Messages.CcfSystemEditorPage_23,
                                Messages.CcfSystemEditorPage_24)) {
                            try {
                                ((CcfEditor) getEditor()).refreshPages();
                                // After all pages are refreshed from the server, the save is
                                // retried recursively; a second collision takes the same prompt
                                // path again.
                                doSave(monitor);
                            } catch (Exception saveError) {
                                com.galroto.desktop.Activator.handleError(saveError);
                                monitor.setCanceled(true);
                                showSaveError(saveError);
                            }
                        } else {
                            // Declining the retry cancels the monitor so the caller knows the save
                            // did not complete.
                            monitor.setCanceled(true);
                        }
                    }
                });
            } else {
                // Non-collision failures are reported to the shared handler, then the monitor is
                // cancelled and the user sees the error.
                com.galroto.desktop.Activator.handleError(e);
                monitor.setCanceled(true);
                showSaveError(e);
            }
        }
    }

    /**
     * Replaces the three config arrays with server copies and re-fetches both the TeamForge
     * participant and the landscape's participant by id, storing them back on the landscape. It
     * does not reload the fields or widgets, and any failure propagates to the caller.
     */
    @Override
    public void refreshPage() throws Exception {
        landscapeConfigs = getCcfMasterClient()
                .getLandscapeConfigs(true);
        participantConfigs = getCcfMasterClient()
                .getParticipantConfigs(true);
        directionConfigs = getCcfMasterClient()
                .getDirectionConfigs(true);
        // The TeamForge participant is fetched by the id of the copy currently held, then swapped
        // in on the landscape.
        Participant participant = getCcfMasterClient().getParticipant(
                getLandscape().getTeamForge().getId());
        getLandscape().setTeamForge(participant);
        participant = getCcfMasterClient().getParticipant(
                getLandscape().getParticipant().getId());
        getLandscape().setParticipant(participant);
    }

    /**
     * Re-fetches only the three config arrays, not the participants, which the set methods have
     * already refreshed themselves.
     */
    private void getConfigs() throws Exception {
        landscapeConfigs = getCcfMasterClient()
                .getLandscapeConfigs(true);
        participantConfigs = getCcfMasterClient()
        		.getParticipantConfigs(true);
        directionConfigs = getCcfMasterClient()
        		.getDirectionConfigs(true);
    }

    /**
     * Loads fields for a page whose system is named by the participant's prefix, building key
     * names from templates. The fields are not cleared first, so a key absent from the arrays
     * leaves whatever value the field already held, and any remaining null becomes an empty string
     * at the end.
     */
    private void initializeGenericValues() {
        String prefix = editorInput.getLandscape().getParticipant().getPrefix();
        // For example, prefix "ABC" gives "ccf.participant.abc.url", "ccf.landscape.abc.username"
        // and "ccf.landscape.abc.password"; the whole result is lower-cased, so key names always
        // use a lower-case prefix.
        String urlCfgName = "ccf.participant.{0}.url".replace("{0}",
                prefix).toLowerCase();
        String userCfgName = "ccf.landscape.{0}.username".replace(
                "{0}", prefix).toLowerCase();
        String passwordCfgName = "ccf.landscape.{0}.password".replace(
                "{0}", prefix).toLowerCase();
        // User and password live in landscape configs; when a name appears more than once, the
        // last matching entry wins.
        for (LandscapeConfig landscapeConfig : landscapeConfigs) {
            if (landscapeConfig.getName().equals(userCfgName)) {
                user = landscapeConfig.getVal();
                if (user == null) {
                    user = "";
                }
            } else if (landscapeConfig.getName().equals(passwordCfgName)) {
                String pwd = landscapeConfig.getVal();
                if (pwd == null) {
                    pwd = "";
                }
                // Stored passwords go through Activator.decodePassword, and an empty string is
                // decoded when the stored value is null; setGenericProperties writes it back
                // through encodePassword.
                password = Activator.decodePassword(pwd);
            }
        }
        // The URL is a participant-level config, unlike the landscape-level credentials.
        for (ParticipantConfig participantConfig : participantConfigs) {
            if (participantConfig.getName().equals(urlCfgName)) {
                url = participantConfig.getVal();
                if (url == null) {
                    url = "";
                }
            }
        }
        // Any exception reading the participant's timezone is ignored, leaving the previous value,
        // which is then defaulted to empty if still null.
        try {
            timezone = getLandscape().getParticipant().getTimezone();
        } catch (Exception e) {
            // Ignore
        }
        if (timezone == null) {
            timezone = "";
        }
        // These null checks cover keys that were never found, so widget creation and the equals
        // calls in isDirty always get non-null strings.
        if (user == null) {
            user = "";
        }
        if (password == null) {
            password = "";
        }
        if (url == null) {
            url = "";
        }
    }

    /**
     * Loads the fields for the "QC" page from fixed key names instead of the prefix template, with
     * the same null-to-empty rules and timezone source as the generic loader.
     */
    private void initializeQcValues() {
        for (LandscapeConfig landscapeConfig : landscapeConfigs) {
            if (landscapeConfig.getName().equals(
                    "ccf.landscape.qc.username")) {
                user = landscapeConfig.getVal();
                if (user == null) {
                    user = "";
                }
            } else if (landscapeConfig.getName().equals(
                    "ccf.landscape.qc.password")) {
                String pwd = landscapeConfig.getVal();
                if (pwd == null) {
                    pwd = "";
                }
                // Decoded the same way as in the generic loader; setQcProperties encodes it again
                // on save.
                password = Activator.decodePassword(pwd);
            }
        }
        for (ParticipantConfig participantConfig : participantConfigs) {
            if (participantConfig.getName().equals("ccf.participant.qc.url")) {
                url = participantConfig.getVal();
                if (url == null) {
                    url = "";
                }
            }
        }
        // The timezone comes from the landscape's participant, which setQcProperties replaces with
        // the server's copy before this method runs again after a save.
        try {
            timezone = getLandscape().getParticipant().getTimezone();
        } catch (Exception e) {
            // Ignore
        }
        if (timezone == null) {
            timezone = "";
        }
        if (user == null) {
            user = "";
        }
        if (password == null) {
            password = "";
        }
        if (url == null) {
            url = "";
        }
    }

    /**
     * Loads the fields for the "TF" page from fixed "tf" key names; it differs from the other
     * loaders by reading the timezone from the landscape's TeamForge participant rather than its
     * participant.
     */
    private void initializeTeamForgeValues() {
        for (LandscapeConfig landscapeConfig : landscapeConfigs) {
            if (landscapeConfig.getName().equals(
                    "ccf.landscape.tf.username")) {
                user = landscapeConfig.getVal();
                if (user == null) {
                    user = "";
                }
            } else if (landscapeConfig.getName().equals(
                    "ccf.landscape.tf.password")) {
                String pwd = landscapeConfig.getVal();
                if (pwd == null) {
                    pwd = "";
                }
                password = Activator.decodePassword(pwd);
            }
        }
        for (ParticipantConfig participantConfig : participantConfigs) {
            if (participantConfig.getName().equals("ccf.participant.tf.url")) {
                url = participantConfig.getVal();
                if (url == null) {
                    url = "";
                }
            }
        }
        try {
            // Reads from getTeamForge, matching setTeamForgeProperties, which writes the timezone
            // to that same participant.
            timezone = getLandscape().getTeamForge().getTimezone();
        } catch (Exception e) {
            // Ignore
        }
        if (timezone == null) {
            timezone = "";
        }
        if (user == null) {
            user = "";
        }
        if (password == null) {
            password = "";
        }
        if (url == null) {
            url = "";
        }
    }

    /**
     * Loads the "SWP" fields, including the separate resync user and password stored under their
     * own landscape keys; all five string fields end up non-null.
     */
    private void initializeSwValues() {
        for (LandscapeConfig landscapeConfig : landscapeConfigs) {
            if (landscapeConfig.getName().equals(
                    "ccf.landscape.swp.username")) {
                user = landscapeConfig.getVal();
                if (user == null) {
                    user = "";
                }
            } else if (landscapeConfig.getName().equals(
                    "ccf.landscape.swp.password")) {
                String pwd = landscapeConfig.getVal();
                if (pwd == null) {
                    pwd = "";
                }
                password = Activator.decodePassword(pwd);
            } else if (landscapeConfig.getName().equals(
                    "ccf.landscape.swp.resync.username")) {
                // The resync account is matched by its own key names, so it never overwrites the
                // main user or password.
                resyncUser = landscapeConfig.getVal();
                if (resyncUser == null) {
                    resyncUser = "";
                }
            } else if (landscapeConfig.getName().equals(
                    "ccf.landscape.swp.resync.password")) {
                String pwd = landscapeConfig.getVal();
                if (pwd == null) {
                    pwd = "";
                }
                resyncPassword = Activator.decodePassword(pwd);
            }
        }
        for (ParticipantConfig participantConfig : participantConfigs) {
            if (participantConfig.getName().equals("ccf.participant.swp.url")) {
                url = participantConfig.getVal();
                if (url == null) {
                    url = "";
                }
            }
        }
        try {
            timezone = getLandscape().getParticipant().getTimezone();
        } catch (Exception e) {
            // Ignore
        }
        if (timezone == null) {
            timezone = "";
        }
        if (user == null) {
            user = "";
        }
        if (resyncUser == null) {
            resyncUser = "";
        }
        if (password == null) {
            password = "";
        }
        if (resyncPassword == null) {
            resyncPassword = "";
        }
        if (url == null) {
            url = "";
        }
    }

    /**
     * Reports unsaved edits by comparing trimmed widget texts with the baseline fields; before the
     * controls exist it reports clean. Resync texts take part only when they were created, which
     * happens only on "SWP".
     */
    public boolean isDirty() {
        if (urlText == null) {
            return false;
        }
        if (urlText.getText().trim().equals(url)
                && timeZonesCombo.getText().equals(timezone)
                && userText.getText().trim().equals(user)
                && passwordText.getText().trim().equals(password)
                && (resyncUserText == null || resyncUserText
                        .getText().trim().equals(resyncUser))
                && (resyncPasswordText == null || resyncPasswordText
                        .getText().trim().equals(resyncPassword))) {
            return false;
        }
        return true;
    }

    /**
     * Saves the generic page: first the timezone on the participant, then the user and password
     * landscape configs, then the URL participant config. Each key is updated in place when found
     * in the passed arrays and created otherwise, and any client failure aborts the remaining
     * steps.
     */
    private void setGenericProperties(LandscapeConfig[] landscapeConfigs,
            ParticipantConfig[] participantConfigs,
            DirectionConfig[] directionConfigs) throws Exception {
        
    	// Key names are rebuilt with the same template and lower-casing as
    	// initializeGenericValues, so save and load address identical keys.
    	String prefix = editorInput.getLandscape().getParticipant().getPrefix();
        String urlCfgName = "ccf.participant.{0}.url".replace("{0}",
                prefix).toLowerCase();
        String userCfgName = "ccf.landscape.{0}.username".replace(
                "{0}", prefix).toLowerCase();
        String passwordCfgName = "ccf.landscape.{0}.password".replace(
                "{0}", prefix).toLowerCase();

        // Timezone
        getLandscape().getParticipant().setTimezone(timeZonesCombo.getText());

        // After the update, the participant is re-fetched and stored on the landscape, so the
        // configs created below attach to the server's copy.
        getCcfMasterClient().updateParticipant(getLandscape().getParticipant());
        Participant updatedParticipant = getCcfMasterClient().getParticipant(
                getLandscape().getParticipant().getId());
        getLandscape().setParticipant(updatedParticipant);

        // Generic user and password
        boolean genericUserConfigFound = false;
        boolean genericPasswordConfigFound = false;
        // Every entry with a matching name is changed and sent with updateLandscapeConfig, so
        // duplicates are all overwritten; the flags record which keys existed.
        for (LandscapeConfig landscapeConfig : landscapeConfigs) {
            if (landscapeConfig.getName().equals(userCfgName)
                    || landscapeConfig.getName().equals(passwordCfgName)) {
                if (landscapeConfig.getName().equals(userCfgName)) {
                    landscapeConfig.setVal(userText.getText().trim());
                    genericUserConfigFound = true;
                } else if (landscapeConfig.getName().equals(passwordCfgName)) {
                    landscapeConfig.setVal(Activator.encodePassword(passwordText
                            .getText().trim()));
                    genericPasswordConfigFound = true;
                }
                // One update call per matching entry; an exception here leaves earlier updates
                // already applied on the server.
                getCcfMasterClient().updateLandscapeConfig(landscapeConfig);
            }
        }
        // A missing user or password key is created as a new landscape config bound to the current
        // landscape, carrying the trimmed or encoded value.
        if (!genericUserConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig
                    .setName(userCfgName);
            landscapeConfig.setVal(userText.getText().trim());
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }
        if (!genericPasswordConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig
                    .setName(passwordCfgName);
            landscapeConfig.setVal(Activator.encodePassword(passwordText
                    .getText().trim()));
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }

        // Generic URL
        boolean genericUrlConfigFound = false;
        // The URL uses the participant config API; a missing key is created below, attached to the
        // refreshed participant.
        for (ParticipantConfig participantConfig : participantConfigs) {
            if (participantConfig.getName().equals(urlCfgName)) {
                participantConfig.setVal(urlText.getText().trim());
                getCcfMasterClient().updateParticipantConfig(
                        participantConfig);
                genericUrlConfigFound = true;
            }
        }
        // Creation happens only when no entry matched, so calling save twice without a reload
        // would create a second entry on the server.
        if (!genericUrlConfigFound) {
            ParticipantConfig participantConfig = new ParticipantConfig();
            participantConfig.setParticipant(getLandscape()
                    .getParticipant());
            participantConfig.setName(urlCfgName);
            participantConfig.setVal(urlText.getText().trim());
            getCcfMasterClient().createParticipantConfig(
                    participantConfig);
        }
    }

    /**
     * Same sequence as the generic save, with fixed "qc" key names: timezone and participant
     * refresh, then credentials, then URL, each updated when present and created when absent.
     */
    private void setQcProperties(LandscapeConfig[] landscapeConfigs,
            ParticipantConfig[] participantConfigs,
            DirectionConfig[] directionConfigs) throws Exception {
        // Timezone
        getLandscape().getParticipant().setTimezone(timeZonesCombo.getText());

        // Sends the changed participant, then replaces the landscape's copy with the one just
        // fetched by id.
        getCcfMasterClient().updateParticipant(getLandscape().getParticipant());
        Participant updatedParticipant = getCcfMasterClient().getParticipant(
                getLandscape().getParticipant().getId());
        getLandscape().setParticipant(updatedParticipant);

        // QC user and password
        boolean qcUserConfigFound = false;
        boolean qcPasswordConfigFound = false;
        // The outer test limits the loop to the two QC credential keys; the inner test decides
        // which field supplies the value.
        for (LandscapeConfig landscapeConfig : landscapeConfigs) {
            if (landscapeConfig.getName().equals("ccf.landscape.qc.username")
                    || landscapeConfig.getName().equals(
                            "ccf.landscape.qc.password")) {
                if (landscapeConfig.getName().equals(
                        "ccf.landscape.qc.username")) {
                    landscapeConfig.setVal(userText.getText().trim());
                    qcUserConfigFound = true;
                } else if (landscapeConfig.getName().equals(
                        "ccf.landscape.qc.password")) {
                    landscapeConfig.setVal(Activator.encodePassword(passwordText
                            .getText().trim()));
                    qcPasswordConfigFound = true;
                }
                getCcfMasterClient().updateLandscapeConfig(landscapeConfig);
            }
        }
        // Each credential key missing from the array is created once, with the password encoded as
        // in the update path.
        if (!qcUserConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig
                    .setName("ccf.landscape.qc.username");
            landscapeConfig.setVal(userText.getText().trim());
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }
        if (!qcPasswordConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig
                    .setName("ccf.landscape.qc.password");
            landscapeConfig.setVal(Activator.encodePassword(passwordText
                    .getText().trim()));
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }

        // QC URL
        boolean qcUrlConfigFound = false;
        // New URL entries are attached to the landscape's participant, the same object
        // initializeQcValues later reads.
        for (ParticipantConfig participantConfig : participantConfigs) {
            if (participantConfig.getName().equals("ccf.participant.qc.url")) {
                participantConfig.setVal(urlText.getText().trim());
                getCcfMasterClient().updateParticipantConfig(
                        participantConfig);
                qcUrlConfigFound = true;
            }
        }
        if (!qcUrlConfigFound) {
            ParticipantConfig participantConfig = new ParticipantConfig();
            participantConfig.setParticipant(getLandscape()
                    .getParticipant());
            participantConfig.setName("ccf.participant.qc.url");
            participantConfig.setVal(urlText.getText().trim());
            getCcfMasterClient().createParticipantConfig(
                    participantConfig);
        }
    }

    /**
     * Same sequence with fixed "tf" keys, except that the timezone and the URL config belong to
     * the landscape's TeamForge participant rather than its participant.
     */
    private void setTeamForgeProperties(LandscapeConfig[] landscapeConfigs,
            ParticipantConfig[] participantConfigs,
            DirectionConfig[] directionConfigs) throws Exception {
        // Timezone
        getLandscape().getTeamForge().setTimezone(timeZonesCombo.getText());

        // Updates and re-fetches the TeamForge participant and stores it back with setTeamForge,
        // keeping it in step with what initializeTeamForgeValues reads.
        getCcfMasterClient().updateParticipant(getLandscape().getTeamForge());
        Participant updatedParticipant = getCcfMasterClient().getParticipant(
                getLandscape().getTeamForge().getId());
        getLandscape().setTeamForge(updatedParticipant);

        // TeamForge user and password
        boolean tfUserConfigFound = false;
        boolean tfPasswordConfigFound = false;
        for (LandscapeConfig landscapeConfig : landscapeConfigs) {
            if (landscapeConfig.getName().equals("ccf.landscape.tf.username")
                    || landscapeConfig.getName().equals(
                            "ccf.landscape.tf.password")) {
                if (landscapeConfig.getName().equals(
                        "ccf.landscape.tf.username")) {
                    landscapeConfig.setVal(userText.getText().trim());
                    tfUserConfigFound = true;
                } else if (landscapeConfig.getName().equals(
                        "ccf.landscape.tf.password")) {
                    landscapeConfig.setVal(Activator.encodePassword(passwordText
                            .getText().trim()));
                    tfPasswordConfigFound = true;
                }
                getCcfMasterClient().updateLandscapeConfig(landscapeConfig);
            }
        }
        // Missing TeamForge credential keys are created as landscape configs, the password encoded
        // like every stored password.
        if (!tfUserConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig.setName("ccf.landscape.tf.username");
            landscapeConfig.setVal(userText.getText().trim());
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }
        if (!tfPasswordConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig.setName("ccf.landscape.tf.password");
            landscapeConfig.setVal(Activator.encodePassword(passwordText
                    .getText().trim()));
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }

        // TeamForge URL
        boolean tfUrlConfigFound = false;
        for (ParticipantConfig participantConfig : participantConfigs) {
            if (participantConfig.getName().equals("ccf.participant.tf.url")) {
                participantConfig.setVal(urlText.getText().trim());
                getCcfMasterClient().updateParticipantConfig(
                        participantConfig);
                tfUrlConfigFound = true;
            }
        }
        // A new URL config is attached to the TeamForge participant, consistent with the timezone
        // written above.
        if (!tfUrlConfigFound) {
            ParticipantConfig participantConfig = new ParticipantConfig();
            participantConfig.setParticipant(getLandscape()
                    .getTeamForge());
            participantConfig.setName("ccf.participant.tf.url");
            participantConfig.setVal(urlText.getText().trim());
            getCcfMasterClient().createParticipantConfig(
                    participantConfig);
        }
    }

    /**
     * Saves the "SWP" page: the timezone on the participant, then four landscape keys (main and
     * resync user and password), then the URL, creating any key not found. It reads resyncUserText
     * and resyncPasswordText, which exist only on the "SWP" page.
     */
    private void setSwProperties(LandscapeConfig[] landscapeConfigs,
            ParticipantConfig[] participantConfigs,
            DirectionConfig[] directionConfigs) throws Exception {
        // Timezone
        getLandscape().getParticipant().setTimezone(timeZonesCombo.getText());

        getCcfMasterClient().updateParticipant(getLandscape().getParticipant());
        Participant updatedParticipant = getCcfMasterClient().getParticipant(
                getLandscape().getParticipant().getId());
        getLandscape().setParticipant(updatedParticipant);

        // SW Planner user and password
        boolean swUserConfigFound = false;
        boolean swPasswordConfigFound = false;
        boolean swResyncUserConfigFound = false;
        boolean swResyncPasswordConfigFound = false;
        // One pass handles all four keys; the chain picks the widget that supplies each value, and
        // both passwords go through encodePassword.
        for (LandscapeConfig landscapeConfig : landscapeConfigs) {
            if (landscapeConfig.getName().equals("ccf.landscape.swp.username")
                    || landscapeConfig.getName().equals(
                            "ccf.landscape.swp.password")
                    || landscapeConfig.getName().equals(
                            "ccf.landscape.swp.resync.username")
                    || landscapeConfig.getName().equals(
                            "ccf.landscape.swp.resync.password")) {
                if (landscapeConfig.getName().equals(
                        "ccf.landscape.swp.username")) {
                    landscapeConfig.setVal(userText.getText().trim());
                    swUserConfigFound = true;
                } else if (landscapeConfig.getName().equals(
                        "ccf.landscape.swp.password")) {
                    landscapeConfig.setVal(Activator.encodePassword(passwordText
                            .getText().trim()));
                    swPasswordConfigFound = true;
                } else if (landscapeConfig.getName().equals(
                        "ccf.landscape.swp.resync.username")) {
                    landscapeConfig.setVal(resyncUserText
                            .getText().trim());
                    swResyncUserConfigFound = true;
                } else if (landscapeConfig.getName().equals(
                        "ccf.landscape.swp.resync.password")) {
                    landscapeConfig.setVal(Activator.encodePassword(resyncPasswordText
                            .getText().trim()));
                    swResyncPasswordConfigFound = true;
                }
                getCcfMasterClient().updateLandscapeConfig(landscapeConfig);
            }
        }
        // Each of the four flags creates its key independently, so a server holding only some of
        // them ends up with all four after one save.
        if (!swUserConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig.setName("ccf.landscape.swp.username");
            landscapeConfig.setVal(userText.getText().trim());
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }
        if (!swPasswordConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig.setName("ccf.landscape.swp.password");
            landscapeConfig.setVal(Activator.encodePassword(passwordText
                    .getText().trim()));
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }
        // The resync user and password are created from the resync widgets, not the main
        // credential fields.
        if (!swResyncUserConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig.setName("ccf.landscape.swp.resync.username");
            landscapeConfig.setVal(resyncUserText.getText()
                    .trim());
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }
        if (!swResyncPasswordConfigFound) {
            LandscapeConfig landscapeConfig = new LandscapeConfig();
            landscapeConfig.setLandscape(getLandscape());
            landscapeConfig.setName("ccf.landscape.swp.resync.password");
            landscapeConfig.setVal(Activator.encodePassword(resyncPasswordText
                    .getText().trim()));
            getCcfMasterClient().createLandscapeConfig(
                    landscapeConfig);
        }

        // SW Planner URL
        boolean swUrlConfigFound = false;
        // The URL is shared by both accounts and stored once under the "swp" participant key.
        for (ParticipantConfig participantConfig : participantConfigs) {
            if (participantConfig.getName().equals("ccf.participant.swp.url")) {
                participantConfig.setVal(urlText.getText().trim());
                getCcfMasterClient().updateParticipantConfig(
                        participantConfig);
                swUrlConfigFound = true;
            }
        }
        // A new URL entry is attached to the landscape's participant, refreshed at the start of
        // this method.
        if (!swUrlConfigFound) {
            ParticipantConfig participantConfig = new ParticipantConfig();
            participantConfig.setParticipant(getLandscape()
                    .getParticipant());
            participantConfig.setName("ccf.participant.swp.url");
            participantConfig.setVal(urlText.getText().trim());
            getCcfMasterClient().createParticipantConfig(
                    participantConfig);
        }
    }
}
