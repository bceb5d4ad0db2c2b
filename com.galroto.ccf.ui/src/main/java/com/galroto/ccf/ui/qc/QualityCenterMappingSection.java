/*
 * Lets the user pick a Quality Center domain, a project and either defects or one requirement
 * type, and turns those choices into the participant repository id of a mapping direction, or back
 * into fields. getComposite builds the widgets and must run before the other methods, which read
 * them. Every edit or radio switch asks the project page to recheck completeness through
 * notifyPage. validate first checks the names locally, then gets the Quality Center URL and
 * credentials through the master client, and asks Quality Center, through the master or the local
 * scripts, whether the names exist.
 */
package com.galroto.ccf.ui.qc;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Credentials;
import com.galroto.ccf.ui.MappingSection;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.ParticipantCredentialsDialog;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.desktop.IGalroToSite;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Mapping section for Quality Center: a domain and a project, and either the defects or the
 * requirements of one type. The repository id is domain-project or domain-project-type.
 * {@link #validate} checks the names with Quality Center, through the bundled scripts or, with
 * the preference "pref_run_scripts_on_server", through the CCF Master.
 */
public class QualityCenterMappingSection extends MappingSection {

    /**
     * Credentials entered by the user, per Quality Center URL, for landscapes whose configuration
     * cannot be read. Shared with the participant.
     */
    public static Map<String, Credentials> credentialsMap = new HashMap<String, Credentials>();

    /**
     * Joins the parts of the repository id in updateFields, and validate rejects any domain or
     * project that contains it.
     */
    private static final String DELIMITER = QualityCenterCcfParticipant.PARAM_DELIMITER;

    /**
     * These stay null until getComposite runs; isPageComplete checks domainText for that case.
     */
    private Text domainText;
    private Text projectText;
    private Button defectsButton;
    private Button requirementsButton;
    private Text requirementTypeText;

    /**
     * Builds the section. In change mode the values may be changed as well.
     */
    public Composite getComposite(Composite parent, TFSoapClient tfClient,
            CcfMasterClient ccfMasterClient, String scopedToProjectId, boolean changeMode) {
        // Two columns: each label sits left of its text field, the defects radio spans both
        // columns, and the requirements radio shares its row with the type field.
        Group qcGroup = new Group(parent, SWT.NONE);
        qcGroup.setLayout(new GridLayout(2, false));
        qcGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        qcGroup.setText(Messages.QualityCenterMappingSection_0);

        new Label(qcGroup, SWT.NONE).setText(Messages.QualityCenterMappingSection_4);
        domainText = new Text(qcGroup, SWT.BORDER);
        domainText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        new Label(qcGroup, SWT.NONE).setText(Messages.QualityCenterMappingSection_5);
        projectText = new Text(qcGroup, SWT.BORDER);
        projectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        defectsButton = new Button(qcGroup, SWT.RADIO);
        defectsButton.setText(Messages.QualityCenterMappingSection_6);
        GridData data = new GridData();
        data.horizontalSpan = 2;
        defectsButton.setLayoutData(data);
        // Defects is the default, so the type field starts disabled below and a new mapping is
        // complete with only a domain and a project.
        defectsButton.setSelection(true);
        requirementsButton = new Button(qcGroup, SWT.RADIO);
        requirementsButton.setText(Messages.QualityCenterMappingSection_8);
        requirementTypeText = new Text(qcGroup, SWT.BORDER);
        requirementTypeText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        ModifyListener modifyListener = new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                notifyPage();
            }
        };
        domainText.addModifyListener(modifyListener);
        projectText.addModifyListener(modifyListener);
        requirementTypeText.addModifyListener(modifyListener);
        // SWT notifies both the radio that gains the selection and the one that loses it, so this
        // single listener sees every switch between defects and requirements and keeps the type
        // field enabled only for requirements.
        defectsButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                requirementTypeText.setEnabled(requirementsButton.getSelection());
                notifyPage();
            }
        });
        requirementTypeText.setEnabled(false);
        return qcGroup;
    }

    /**
     * Fills the fields from the direction's participant repository id.
     */
    public void initializeComposite(RepositoryMappingDirection repositoryMappingDirection,
            int type, String scopedToProjectId) {
        String repositoryId = repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId();
        // A direction without an id keeps the defaults: empty names and defects selected.
        if (repositoryId == null) {
            return;
        }
        domainText.setText(QualityCenterCcfParticipant.getDomain(repositoryId));
        projectText.setText(QualityCenterCcfParticipant.getProject(repositoryId));
        String requirementType = QualityCenterCcfParticipant.getRequirementType(repositoryId);
        // A null requirement type marks a defect id. Setting a radio's selection in code fires no
        // selection event, so the type field's enablement is set here by hand rather than through
        // the listener.
        defectsButton.setSelection(requirementType == null);
        requirementsButton.setSelection(requirementType != null);
        requirementTypeText.setEnabled(requirementType != null);
        if (requirementType != null) {
            requirementTypeText.setText(requirementType);
        }
    }

    /**
     * Complete when domain, project and, for requirements, the type are filled in.
     */
    public boolean isPageComplete() {
        if (domainText == null) {
            return false;
        }
        // Values are trimmed, so blanks alone leave the page incomplete. With domain "D", project
        // "P" and an empty type, the page is complete with defects selected but not with
        // requirements.
        return getDomain().length() > 0 && getProject().length() > 0
            && (defectsButton.getSelection() || getRequirementType().length() > 0);
    }

    /**
     * Domain and project must not contain the id delimiter; then Quality Center must know them
     * (and the requirement type). Shows an error and returns false otherwise.
     */
    public boolean validate(CcfMasterClient ccfMasterClient, IGalroToSite site) {
        String domain = getDomain();
        String project = getProject();
        // Checked first and without any remote call, because updateFields joins domain, project
        // and type with this delimiter. A name holding it would give an id whose parts split in
        // the wrong places.
        if (domain.contains(DELIMITER) || project.contains(DELIMITER)) {
            return showError(Messages.QualityCenterMappingSection_10);
        }
        String url = null;
        try {
            // Takes the first participant setting with this name. A failed call shows the error
            // with the exception's message, and a missing setting shows the same error without
            // one.
            for (ParticipantConfig participantConfig : ccfMasterClient.getParticipantConfigs(true)) {
                if (participantConfig.getName().equals("ccf.participant.qc.url")) { //$NON-NLS-1$
                    url = participantConfig.getVal();
                    break;
                }
            }
        } catch (Exception e) {
            return showError(Messages.QualityCenterMappingSection_11 + "\n" + e.getMessage()); //$NON-NLS-1$
        }
        if (url == null) {
            return showError(Messages.QualityCenterMappingSection_11);
        }
        // Null means either that no credentials came from the dialog or that the landscape lacks
        // the user or the password setting.
        Credentials credentials = getCredentials(ccfMasterClient, url);
        if (credentials == null) {
            return showError(Messages.QualityCenterMappingSection_13);
        }
        try {
            // The master gets the password in encoded form, while the local scripts below get it
            // decoded.
            boolean runOnServer = Activator.getDefault().getPreferenceStore().getBoolean(Activator.PREFERENCES_RUN_SCRIPTS_ON_SERVER);
            if (runOnServer) {
                Landscape landscape = ccfMasterClient.getLandscape();
                String encodedPassword = Activator.encodePassword(credentials.getPassword());
                String[] domains = ccfMasterClient.getQualityCenterDomains(landscape, credentials.getUser(),
                    encodedPassword);
                // The match is exact and case sensitive, because List.contains compares with
                // equals.
                if (!Arrays.asList(domains).contains(domain)) {
                    return showError(Messages.QualityCenterMappingSection_14 + domain);
                }
                // fails when the project or requirement type is unknown
                ccfMasterClient.getQualityCenterFields(landscape, credentials.getUser(), encodedPassword,
                    domain, project, defectsButton.getSelection() ? null : getRequirementType());
            } else if (defectsButton.getSelection()) {
                // Defects need only a domain and a project. The requirement check also needs the
                // type and the core version check result from Activator.
                VbsScriptUtility.validateDomainAndProject(url, credentials.getUser(),
                    credentials.getPassword(), domain, project);
            } else {
                VbsScriptUtility.validateDomainAndProjectAndRequirementType(url, credentials.getUser(),
                    credentials.getPassword(), domain, project, getRequirementType(),
                    Activator.isCcfCoreVersion23orGreater(ccfMasterClient));
            }
        } catch (Exception e) {
            // Any exception from either path ends here, with its message appended to the error
            // text.
            return showError(Messages.QualityCenterMappingSection_14 + e.getMessage());
        }
        return true;
    }

    /**
     * Quality Center as the source: direction REVERSE.
     */
    public void updateSourceFields(RepositoryMappingDirection repositoryMappingDirection) {
        updateFields(repositoryMappingDirection, Directions.REVERSE);
    }

    /**
     * Quality Center as the target: direction FORWARD.
     */
    public void updateTargetFields(RepositoryMappingDirection repositoryMappingDirection) {
        updateFields(repositoryMappingDirection, Directions.FORWARD);
    }

    /**
     * Sets the direction and rewrites the id. Domain "D", project "P" and type "T" give D,
     * delimiter, P, delimiter, T, while defects give only D, delimiter, P. The type text is read
     * only when requirements are selected, so a leftover type is not written for defects.
     */
    private void updateFields(RepositoryMappingDirection repositoryMappingDirection, Directions direction) {
        repositoryMappingDirection.setDirection(direction);
        String repositoryId = getDomain() + DELIMITER + getProject();
        if (requirementsButton.getSelection()) {
            repositoryId += DELIMITER + getRequirementType();
        }
        repositoryMappingDirection.getRepositoryMapping().setParticipantRepositoryId(repositoryId);
    }

    /**
     * The landscape's Quality Center user and decoded password; when the landscape configuration
     * cannot be read, the credentials cached for the URL or, failing that, asked from the user.
     */
    private Credentials getCredentials(CcfMasterClient ccfMasterClient, String url) {
        LandscapeConfig[] landscapeConfigs = null;
        try {
            landscapeConfigs = ccfMasterClient.getLandscapeConfigs(true);
        } catch (Exception e) {
            // not permitted: ask below
        }
        // Null either because reading failed, for example when the user lacks permission, or
        // because the call returned none. The landscape settings are then bypassed, and the cache
        // or the user supplies the credentials.
        if (landscapeConfigs == null) {
            Credentials credentials = credentialsMap.get(url);
            if (credentials == null) {
                ParticipantCredentialsDialog dialog = new ParticipantCredentialsDialog(
                    Display.getDefault().getActiveShell(), "Quality Center", null); //$NON-NLS-1$
                // Only non-null credentials are cached, so if the dialog returns none, the user is
                // asked again at the next validation.
                dialog.open();
                credentials = dialog.getCredentials();
                if (credentials != null) {
                    // The map is static, so credentials entered once serve every section and the
                    // participant for the same URL as long as the map holds them.
                    credentialsMap.put(url, credentials);
                }
            }
            return credentials;
        }
        String user = null;
        String password = null;
        // A null value becomes an empty string, so a setting that is present but blank still
        // counts as found, and if a name repeats, the last entry wins. Null is returned only when
        // a setting is absent altogether. The stored password is decoded here.
        for (LandscapeConfig landscapeConfig : landscapeConfigs) {
            if (landscapeConfig.getName().equals("ccf.landscape.qc.username")) { //$NON-NLS-1$
                user = landscapeConfig.getVal() == null ? "" : landscapeConfig.getVal(); //$NON-NLS-1$
            } else if (landscapeConfig.getName().equals("ccf.landscape.qc.password")) { //$NON-NLS-1$
                password = Activator.decodePassword(landscapeConfig.getVal() == null ? "" : landscapeConfig.getVal()); //$NON-NLS-1$
            }
        }
        if (user == null || password == null) {
            return null;
        }
        return new Credentials(user, password);
    }

    private String getDomain() {
        return domainText.getText().trim();
    }

    private String getProject() {
        return projectText.getText().trim();
    }

    private String getRequirementType() {
        return requirementTypeText.getText().trim();
    }

    private void notifyPage() {
        // not set yet while the dialog or page is being built
        if (getProjectPage() != null) {
            getProjectPage().setPageComplete();
        }
    }

    /**
     * Always returns false, so validate can end a check with return showError(...). The error
     * dialog blocks until the user closes it.
     */
    private boolean showError(String message) {
        MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.QualityCenterMappingSection_9, message);
        return false;
    }
}
