/*
 * Builds the wizard's first page, where the user types an optional description and picks one
 * participant from a read-only combo, shown beside the fixed TF participant. createControl fills
 * the combo through getCcfParticipants, which asks the enclosing NewLandscapeWizard for the
 * participant list, so the page must belong to that wizard before it is shown. The last choice is
 * saved in the plugin's dialog settings and offered as the default on the next run. Each combo
 * change rebuilds the image and text area through createDescriptionArea, and the getters then
 * report the final selection and description.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewLandscapeWizardMainPage extends WizardPage {

	private String description;
	private Composite outerContainer;
	private Text descriptionText;
	private Combo participantCombo;
	/**
	 * Stays null until the first call to createDescriptionArea, because createControl builds its
	 * text-field group in a local variable of the same name. createDescriptionArea uses that null
	 * to tell the first build from a rebuild.
	 */
	private Group descriptionGroup;
	private Composite imageGroup;
	private Label teamForgeImage;
	private Label arrowImage;
	private Label participantImage;
	private Label descriptionLabel;
	private ICcfParticipant selectedParticipant;
	/**
	 * Never offered in the combo; it is the fixed side shown first in the group title, the
	 * description text and the default description.
	 */
	private ICcfParticipant teamForgeParticipant;
	private ICcfParticipant[] ccfParticipants;
	private IDialogSettings settings;
	
	/**
	 * Dialog-settings key holding the name of the last chosen participant.
	 */
	private static final String LAST_CCF_PARTICIPANT = "NewLandscapeWizardMainPage.lastCcfParticipant"; //$NON-NLS-1$
	
	public NewLandscapeWizardMainPage(String description) {
		super("main", Messages.NewLandscapeWizardMainPage_1, //$NON-NLS-1$
				Activator.getDefault().getImageDescriptor("new_landscape_wizban.png")); //$NON-NLS-1$
		this.description = description;
		// Read once here; both the restore in getCcfParticipants and the save in the selection
		// listener go through this object.
		this.settings = Activator.getDefault().getDialogSettings();
	}

	@Override
	public void createControl(Composite parent) {
		outerContainer = new Composite(parent, SWT.NONE);
		outerContainer.setLayout(new GridLayout());
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Group descriptionGroup = new Group(outerContainer, SWT.NONE);
		descriptionGroup.setText(Messages.NewLandscapeWizardMainPage_2);
		GridLayout descriptionLayout = new GridLayout();
		descriptionLayout.numColumns = 1;
		descriptionGroup.setLayout(descriptionLayout);
		descriptionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		descriptionText = new Text(descriptionGroup, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		descriptionText.setLayoutData(gd);
		// A null description leaves the field empty, so getDescription falls back to its default.
		if (description != null) {
			descriptionText.setText(description);
		}
		
		Group landscapeGroup = new Group(outerContainer, SWT.NONE);
		landscapeGroup.setText(Messages.NewLandscapeWizardMainPage_3);
		GridLayout landscapeLayout = new GridLayout();
		landscapeLayout.numColumns = 1;
		landscapeGroup.setLayout(landscapeLayout);
		landscapeGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		participantCombo = new Combo(landscapeGroup, SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		participantCombo.setLayoutData(gd);
		
		// Must run before createDescriptionArea, which reads the teamForgeParticipant and
		// selectedParticipant values set here.
		getCcfParticipants();
		createDescriptionArea();
		
		setMessage(Messages.NewLandscapeWizardMainPage_4);

		setControl(outerContainer);
	}
	
	/**
	 * fill the participant combo box with the participants known to the wizard
	 */
	private void getCcfParticipants() {
		ccfParticipants = ((NewLandscapeWizard)getWizard()).getCcfParticipants();
		
		String lastParticipantSelection = settings.get(LAST_CCF_PARTICIPANT);

		ICcfParticipant defaultParticipant = null;
		
		// The default is the first offered participant in array order; if a stored name matches an
		// offered participant, selectedParticipant is set to that one instead.
		for (ICcfParticipant ccfParticipant : ccfParticipants) {
			if (ccfParticipant.getType().equals("TF")) { //$NON-NLS-1$
				teamForgeParticipant = ccfParticipant;
			} else if (ccfParticipant.getType().equals("GENERIC")) { //$NON-NLS-1$
				// generic participants are not offered
			} else {
				participantCombo.add(ccfParticipant.getName());
				if (ccfParticipant.getName().equals(lastParticipantSelection)) {
					selectedParticipant = ccfParticipant;
				}
				if (defaultParticipant == null) {
					defaultParticipant = ccfParticipant;
				}
			}
		}
		
		// The stored name is used only if it is still one of the combo items; if it names a
		// participant no longer offered, the first offered participant is selected instead.
		if (lastParticipantSelection != null && participantCombo.indexOf(lastParticipantSelection) != -1) {
			participantCombo.setText(lastParticipantSelection);
		} else {
			participantCombo.setText(defaultParticipant.getName());
			selectedParticipant = defaultParticipant;
		}
		
		SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Maps the combo text back to a participant by name and takes the first match, so
				// two participants with the same name resolve to the earlier one.
				for (ICcfParticipant ccfParticipant : ccfParticipants) {
					if (ccfParticipant.getName().equals(participantCombo.getText())) {
						selectedParticipant = ccfParticipant;
						break;
					}
				}
				// Saving on each change means the next run of the wizard opens with this
				// participant.
				settings.put(LAST_CCF_PARTICIPANT, selectedParticipant.getName());
				createDescriptionArea();
				
				setPageComplete(true);
			}
		};

		participantCombo.addSelectionListener(selectionListener);
	}

	/**
	 * adds or updates the area showing participant images and description
	 */
	private void createDescriptionArea() {
		// True only on rebuilds, when the group already exists and has been laid out once.
		boolean needsRedraw = descriptionGroup != null;
		
		if (descriptionGroup == null) {
			// group for image and description
			descriptionGroup = new Group(outerContainer, SWT.NONE);
			GridLayout descriptionLayout = new GridLayout();
			descriptionLayout.numColumns = 1;
			descriptionGroup.setLayout(descriptionLayout);
			descriptionGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		}
		
		descriptionGroup.setText(teamForgeParticipant.getName() + "/" + selectedParticipant.getName());
		
		// dispose all subelements - we will install fresh ones
		if (descriptionLabel != null && !descriptionLabel.isDisposed()) {
			descriptionLabel.dispose();
		}
		if (teamForgeImage != null && !teamForgeImage.isDisposed()) {
			teamForgeImage.dispose();
		}
		if (arrowImage != null && !arrowImage.isDisposed()) {
			arrowImage.dispose();
		}
		if (participantImage != null && !participantImage.isDisposed()) {
			participantImage.dispose();
		}

		// The image composite is created once and reused; only its labels are replaced.
		if (imageGroup == null) {
			// group for the two small images and the arrow
			imageGroup = new Composite(descriptionGroup, SWT.NONE);
			GridLayout imageLayout = new GridLayout();
			imageLayout.numColumns = 3;
			imageGroup.setLayout(imageLayout);
			GridData data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
			imageGroup.setLayoutData(data);
		}
		
		// A participant without an image gets no label, so that row then holds fewer than three
		// cells.
		if (teamForgeParticipant.getImage() != null) {
			teamForgeImage = new Label(imageGroup, SWT.NONE);
			teamForgeImage.setImage(teamForgeParticipant.getImage());
		}
		
		arrowImage = new Label(imageGroup, SWT.NONE);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		arrowImage.setLayoutData(data);
		arrowImage.setImage(Activator.getDefault().getImage("arrows.png")); //$NON-NLS-1$
		
		if (selectedParticipant.getImage() != null) {
			participantImage = new Label(imageGroup, SWT.NONE);
			participantImage.setImage(selectedParticipant.getImage());
		}

		descriptionLabel = new Label(descriptionGroup, SWT.WRAP);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 500;
		data.horizontalSpan = 3;
		descriptionLabel.setLayoutData(data);
		descriptionLabel.setText(Messages.NewLandscapeWizardMainPage_6 + teamForgeParticipant.getName() + Messages.NewLandscapeWizardMainPage_7 +
				selectedParticipant.getName() + " synchronizations"); //$NON-NLS-1$
		
		if (needsRedraw) {
			// layout(true, true) recomputes sizes for the newly created children, also those in
			// the image composite, whose own size may stay the same.
			descriptionGroup.layout(true, true);
			descriptionGroup.redraw();
		}
	}
	
	/**
	 * @return the description field from the first page of this wizard, or a
	 * 		   default description if the field is empty.
	 */
	public String getDescription() {
		// For example, participant names A and B with a blank field give "A/B", the same text as
		// the group title.
		if (descriptionText.getText().trim().length() == 0) {
			// return default description if given field is empty
			return teamForgeParticipant.getName() + "/" + selectedParticipant.getName(); //$NON-NLS-1$
		} else {
			return descriptionText.getText().trim();
		}
	}
	
	public ICcfParticipant getSelectedParticipant() {
		return selectedParticipant;
	}
	
	public ICcfParticipant getTeamforgeParticipant() {
		return teamForgeParticipant;
	}

}
