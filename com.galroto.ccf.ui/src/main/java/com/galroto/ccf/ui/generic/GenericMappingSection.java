/*
 * Builds the mapping-wizard group where the user types the participant's repository ID, and moves
 * that ID between the widget and a RepositoryMappingDirection. getComposite must run before
 * initializeComposite or either update method, because they all use the repositoryIdText it
 * creates; only isPageComplete copes with that field still being null. In change mode the controls
 * are disabled and get no listener, so the loaded ID cannot be edited. Otherwise every edit asks
 * the project page to recheck completion, which in turn consults isPageComplete.
 */
package com.galroto.ccf.ui.generic;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.MappingSection;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.desktop.IGalroToSite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class GenericMappingSection extends MappingSection {
	
	private Text repositoryIdText;
	private Group genericGroup;

	private GenericCcfParticipant participant;
	
	public GenericMappingSection(GenericCcfParticipant participant) {
		this.participant = participant;
	}
	
	public Composite getComposite(Composite parent,
			TFSoapClient soapClient, CcfMasterClient ccfMasterClient, String scopedToProjectId, boolean changeMode) {

		genericGroup = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		genericGroup.setLayout(layout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		genericGroup.setLayoutData(gridData);
		// The group title is the participant's description followed by a colon.
		genericGroup.setText(participant.getDescription() + ":");

		Label repositoryIdLabel = new Label(genericGroup, SWT.NONE);
		repositoryIdLabel.setText("Repository ID:");
		repositoryIdText = new Text(genericGroup, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		repositoryIdText.setLayoutData(gridData);

		// Disabling the group, the label and the text together greys out the whole section, not
		// only the input.
		if (changeMode) {
			genericGroup.setEnabled(false);
			repositoryIdLabel.setEnabled(false);
			repositoryIdText.setEnabled(false);
		} else {
			ModifyListener modifyListener = new ModifyListener() {
				public void modifyText(ModifyEvent event) {
					// The null check skips the recheck when no project page is attached yet.
					if (getProjectPage() != null) {
						getProjectPage().setPageComplete();
					}
				}
			};

			repositoryIdText.addModifyListener(modifyListener);
		}
		return genericGroup;
	}

	public void initializeComposite(
			RepositoryMappingDirection repositoryMappingDirection, int pageFlags,
			String scopedToProjectId) {
		String repositoryId = repositoryMappingDirection.getRepositoryMapping()
				.getParticipantRepositoryId();
		// A null ID leaves the field empty, which keeps isPageComplete false until the user types
		// one.
		if (repositoryId != null)
			repositoryIdText.setText(repositoryId);
	}

	public boolean isPageComplete() {
		// Whitespace-only input counts as empty: for example "  " trims to length 0 and the page
		// stays incomplete.
		if (repositoryIdText == null || repositoryIdText.getText().trim().length() <= 0) 
			return false;
		return true;
	}
	
	public boolean validate(CcfMasterClient ccfMasterClient,
			IGalroToSite galroToSite) {
		// No remote check is made, so any non-blank ID the page accepted passes validation.
		return true;
	}

	public void updateSourceFields(
			RepositoryMappingDirection repositoryMappingDirection) {
		// The source side is recorded as REVERSE and the target side as FORWARD; both sides write
		// the same repository ID.
		updateFields(repositoryMappingDirection, Directions.REVERSE);
	}

	public void updateTargetFields(
			RepositoryMappingDirection repositoryMappingDirection) {
		updateFields(repositoryMappingDirection, Directions.FORWARD);
	}
	
    private void updateFields(
            RepositoryMappingDirection repositoryMappingDirection,
            Directions direction) {
        repositoryMappingDirection.setDirection(direction);
        // The ID is trimmed so the stored value matches what isPageComplete judged non-empty.
        repositoryMappingDirection.getRepositoryMapping().setParticipantRepositoryId(repositoryIdText.getText().trim());
    }
}
