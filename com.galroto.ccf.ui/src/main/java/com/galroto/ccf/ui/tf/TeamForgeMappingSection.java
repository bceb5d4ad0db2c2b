package com.galroto.ccf.ui.tf;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.MappingSection;
import com.galroto.ccf.ui.Messages;
import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.main.ProjectDO;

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
import org.eclipse.swt.widgets.Text;

/**
 * Mapping section for the TeamForge side: either a tracker (repository id "tracker...", with an
 * optional "-MetaData" suffix) or the planning folders of a project (repository id
 * "proj...-planningFolders"). When the mapping is scoped to a project, that project is fixed and
 * a tracker must belong to it. {@link #validate} checks the id's form and asks TeamForge for the
 * tracker and project.
 */
public class TeamForgeMappingSection extends MappingSection {

    private static final String TRACKER_ID_PATTERN = "tracker[^-\\s]+(-MetaData)?"; //$NON-NLS-1$
    private static final String PROJECT_ID_PATTERN = "proj[^-\\s]+"; //$NON-NLS-1$
    private static final String PLANNING_FOLDERS_SUFFIX = "-planningFolders"; //$NON-NLS-1$

    private TFSoapClient soapClient;
    private String scopedToProjectId;
    private Group teamForgeGroup;
    private Button trackerButton;
    private Text trackerText;
    private Button planningFoldersButton;
    private Text projectText;

    /**
     * Builds the section. In change mode the tracker and, unless the mapping is scoped to a
     * project, the project may be changed as well.
     */
    public Composite getComposite(Composite parent, TFSoapClient tfClient,
            CcfMasterClient ccfMasterClient, String scopedToProjectId, boolean changeMode) {
        this.soapClient = tfClient;
        this.scopedToProjectId = scopedToProjectId;
        teamForgeGroup = new Group(parent, SWT.NONE);
        teamForgeGroup.setLayout(new GridLayout(2, false));
        teamForgeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        teamForgeGroup.setText(Messages.TeamForgeMappingSection_7);

        trackerButton = new Button(teamForgeGroup, SWT.RADIO);
        trackerButton.setText(Messages.TeamForgeMappingSection_8);
        trackerButton.setSelection(true);
        trackerText = new Text(teamForgeGroup, SWT.BORDER);
        trackerText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        planningFoldersButton = new Button(teamForgeGroup, SWT.RADIO);
        planningFoldersButton.setText(Messages.TeamForgeMappingSection_9);
        projectText = new Text(teamForgeGroup, SWT.BORDER);
        projectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (scopedToProjectId != null) {
            projectText.setText(scopedToProjectId);
            projectText.setEditable(false);
        }

        ModifyListener modifyListener = new ModifyListener() {
            public void modifyText(ModifyEvent event) {
                notifyPage();
            }
        };
        trackerText.addModifyListener(modifyListener);
        projectText.addModifyListener(modifyListener);
        trackerButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                updateEnablement();
                notifyPage();
            }
        });
        updateEnablement();
        return teamForgeGroup;
    }

    /**
     * Selects the kind and fills the fields from the direction's TeamForge repository id.
     */
    public void initializeComposite(RepositoryMappingDirection repositoryMappingDirection,
            int type, String scopedToProjectId) {
        String repositoryId = repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId();
        if (repositoryId == null) {
            return;
        }
        boolean tracker = repositoryId.startsWith("tracker"); //$NON-NLS-1$
        trackerButton.setSelection(tracker);
        planningFoldersButton.setSelection(!tracker);
        if (tracker) {
            trackerText.setText(repositoryId);
        } else {
            projectText.setText(Activator.getProjectOrTrackerId(repositoryId));
        }
        updateEnablement();
    }

    /**
     * Complete once the chosen kind has a non-blank id.
     */
    public boolean isPageComplete() {
        if (trackerText == null) {
            return false;
        }
        Text text = trackerButton.getSelection() ? trackerText : projectText;
        return text.getText().trim().length() > 0;
    }

    /**
     * Checks the form of the id, then that TeamForge knows the tracker or project and, for a
     * scoped mapping, that it belongs to the scoped project. Shows an error and returns false
     * otherwise.
     */
    public boolean validate(CcfMasterClient ccfMasterClient, IGalroToSite site) {
        boolean tracker = trackerButton.getSelection();
        String repositoryId = getRepositoryId();
        if (tracker && !repositoryId.matches(TRACKER_ID_PATTERN)) {
            return showError(Messages.TeamForgeMappingSection_11);
        }
        if (!tracker && !projectText.getText().trim().matches(PROJECT_ID_PATTERN)) {
            return showError(Messages.TeamForgeMappingSection_13);
        }
        TFSoapClient client = soapClient;
        if (client == null) {
            try {
                client = TeamForgeCcfParticipant.getTFSoapClient(ccfMasterClient, site);
            } catch (Exception e) {
                return showError(Messages.TeamForgeMappingSection_14 + "\n" + e.getMessage()); //$NON-NLS-1$
            }
            if (client == null) {
                return showError(Messages.TeamForgeMappingSection_14);
            }
        }
        ProjectDO project;
        try {
            project = Activator.getProject(client, repositoryId);
        } catch (Exception e) {
            return showError(Messages.TeamForgeMappingSection_18 + repositoryId + "\n" + e.getMessage()); //$NON-NLS-1$
        }
        if (project == null) {
            return showError(Messages.TeamForgeMappingSection_18 + repositoryId);
        }
        if (scopedToProjectId != null && !scopedToProjectId.equals(project.getId())) {
            return showError(Messages.TeamForgeMappingSection_19 + scopedToProjectId);
        }
        return true;
    }

    /**
     * TeamForge as the source: direction FORWARD.
     */
    public void updateSourceFields(RepositoryMappingDirection repositoryMappingDirection) {
        updateFields(repositoryMappingDirection, Directions.FORWARD);
    }

    /**
     * TeamForge as the target: direction REVERSE.
     */
    public void updateTargetFields(RepositoryMappingDirection repositoryMappingDirection) {
        updateFields(repositoryMappingDirection, Directions.REVERSE);
    }

    private void updateFields(RepositoryMappingDirection repositoryMappingDirection, Directions direction) {
        repositoryMappingDirection.setDirection(direction);
        repositoryMappingDirection.getRepositoryMapping().setTeamForgeRepositoryId(getRepositoryId());
    }

    private String getRepositoryId() {
        if (trackerButton.getSelection()) {
            return trackerText.getText().trim();
        }
        return projectText.getText().trim() + PLANNING_FOLDERS_SUFFIX;
    }

    private void updateEnablement() {
        trackerText.setEnabled(trackerButton.getSelection());
        projectText.setEnabled(planningFoldersButton.getSelection());
    }

    private void notifyPage() {
        // not set yet while the dialog or page is being built
        if (getProjectPage() != null) {
            getProjectPage().setPageComplete();
        }
    }

    private boolean showError(String message) {
        MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.TeamForgeMappingSection_10, message);
        return false;
    }
}
