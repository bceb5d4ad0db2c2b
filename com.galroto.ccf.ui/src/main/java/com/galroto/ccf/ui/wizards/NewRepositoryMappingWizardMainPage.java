/*
 * Builds the first page of the new-mapping wizard. On it the user picks a sync direction, a
 * conflict-resolution choice for each direction, and a starting template for each direction with a
 * copy-or-link mode. createControl builds every widget in one pass. Each direction radio then
 * saves the current choice to the plugin's dialog settings and calls setComboEnablement, which
 * turns on only the controls for the directions the choice covers. The page is complete from
 * construction. The template and link getters read the widgets, so they work only after
 * createControl has run.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class NewRepositoryMappingWizardMainPage extends WizardPage {

	private Landscape landscape;
	/**
	 * -1 means the caller never called setDirection; createControl then falls back to the
	 * direction saved in the dialog settings.
	 */
	private int direction = -1;
	protected Button teamForgeToParticipantButton;
	protected Button participantToTeamForgeButton;
	protected Button bothButton;
	private Label teamForgeToParticipantConflictResolutionLabel;
	protected Combo teamForgeToParticipantConflictResolutionCombo;
	private Label participantToTeamForgeConflictResolutionLabel;
	protected Combo participantToTeamForgeConflictResolutionCombo;
	private Label teamForgeToParticipantTemplateLabel;
	private Combo teamForgeToParticipantTemplateCombo;
	private Button teamForgeToParticipantLinkButton;
	private Button teamForgeToParticipantCopyButton;
	private Label participantToTeamForgeTemplateLabel;
	private Combo participantToTeamForgeTemplateCombo;
	private Button participantToTeamForgeLinkButton;
	private Button participantToTeamForgeCopyButton;
	/**
	 * Plugin-wide dialog settings, read and written under PREVIOUS_DIRECTION, so a direction
	 * choice outlives this page and seeds the next wizard.
	 */
	private IDialogSettings settings = Activator.getDefault().getDialogSettings();
	private static final String PREVIOUS_DIRECTION = "NewRepositoryMapping.direction";
	/**
	 * Direction codes that setDirection accepts, the settings store, and the switch in
	 * createControl matches.
	 */
	public static final int FORWARD = 0;
	public static final int REVERSE = 1;
	public static final int BOTH = 2;
	/**
	 * When true, each template combo gets one more fixed entry at the front, so the template
	 * getters subtract 2 instead of 1.
	 */
	private boolean graphicalMappingAvailable = Activator.getDefault()
			.getPreferenceStore().getBoolean("pref_graphical_mapping_available"); //$NON-NLS-1$

	public NewRepositoryMappingWizardMainPage(Landscape landscape) {
		super("mainPage", //$NON-NLS-1$
				Messages.NewRepositoryMappingWizardMainPage_2,
				Activator.getDefault().getImageDescriptor("new_repository_mapping_wizban.png")); //$NON-NLS-1$
		this.landscape = landscape;
		// Complete from the start because every combo and radio gets a default selection in
		// createControl.
		super.setPageComplete(true);
	}

	/**
	 * Takes effect only if called before createControl. A caller's FORWARD or REVERSE locks the
	 * radio group to that direction.
	 */
	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void createControl(Composite parent) {
		Composite outerContainer = new Composite(parent, SWT.NONE);
		outerContainer.setLayout(new GridLayout());
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Group directionGroup = new Group(outerContainer, SWT.NONE);
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		directionGroup.setLayout(gl);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		directionGroup.setLayoutData(gd);
		directionGroup.setText(Messages.NewRepositoryMappingWizardMainPage_3);
		teamForgeToParticipantButton = new Button(directionGroup, SWT.RADIO);
		participantToTeamForgeButton = new Button(directionGroup, SWT.RADIO);
		// Picks the participant's display name. The "SWP" and "QC" system kinds get fixed names;
		// other kinds use the participant description if it is non-null and non-empty, else a
		// fixed fallback. Any exception thrown while reading the landscape is reported and
		// replaced by a message text.
		String participantDescription = ""; //$NON-NLS-1$
		try {
			if (landscape.getParticipant().getSystemKind().equals("SWP")) {
				participantDescription = "ScrumWorks Pro";
			} else if (landscape.getParticipant().getSystemKind().equals("QC")) {
				participantDescription = "Quality Center";
			} else if (landscape.getParticipant().getDescription() != null
					&& landscape.getParticipant().getDescription().length() != 0) {
				participantDescription = landscape.getParticipant().getDescription();
			} else {
				participantDescription = "Generic";
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			participantDescription = Messages.NewRepositoryMappingWizardMainPage_6;
		}
		teamForgeToParticipantButton.setText("TeamForge" + " => " + participantDescription); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		participantToTeamForgeButton.setText(participantDescription + " => " + "TeamForge"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		bothButton = new Button(directionGroup, SWT.RADIO);
		bothButton.setText(Messages.NewRepositoryMappingWizardMainPage_9);

		// Captured before direction is overwritten below, so the switch can tell a caller's choice
		// (false) from a remembered or default one (true).
		boolean fromSettings = direction == -1;
		if (direction == -1) {
			try {
				// getInt throws when the key was never stored or holds no integer, so a first run
				// falls back to FORWARD.
				direction = settings.getInt(PREVIOUS_DIRECTION);
			} catch (Exception e) {
				direction = FORWARD;
			}
		}
		// FORWARD and REVERSE set by the caller disable the other two buttons, so only that
		// direction can be chosen. BOTH, or a direction from the settings, leaves all three open.
		// Any other value selects forward and leaves all three enabled.
		switch (direction) {
		default: {
			teamForgeToParticipantButton.setSelection(true);
			break;
		}
		case FORWARD: {
			teamForgeToParticipantButton.setSelection(true);
			participantToTeamForgeButton.setEnabled(fromSettings);
			bothButton.setEnabled(fromSettings);
			break;
		}
		case REVERSE: {
			participantToTeamForgeButton.setSelection(true);
			teamForgeToParticipantButton.setEnabled(fromSettings);
			bothButton.setEnabled(fromSettings);
			break;
		}
		case BOTH: {
			bothButton.setSelection(true);
			break;
		}
		}

		// Runs on every radio selection change. It stores whichever radio is now selected, then
		// refreshes which per-direction controls are enabled.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				if (teamForgeToParticipantButton.getSelection()) {
					settings.put(PREVIOUS_DIRECTION, FORWARD);
				} else if (participantToTeamForgeButton.getSelection()) {
					settings.put(PREVIOUS_DIRECTION, REVERSE);
				} else if (bothButton.getSelection()) {
					settings.put(PREVIOUS_DIRECTION, BOTH);
				}
				setComboEnablement();
			}
		};

		teamForgeToParticipantButton.addSelectionListener(selectionListener);
		participantToTeamForgeButton.addSelectionListener(selectionListener);
		bothButton.addSelectionListener(selectionListener);

		Group conflictGroup = new Group(outerContainer, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 2;
		conflictGroup.setLayout(gl);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		conflictGroup.setLayoutData(gd);
		conflictGroup.setText(Messages.NewRepositoryMappingWizardMainPage_10);
		teamForgeToParticipantConflictResolutionLabel = new Label(conflictGroup, SWT.NONE);
		// Each conflict row reuses its radio's text as its label, so the row names its direction.
		teamForgeToParticipantConflictResolutionLabel.setText(teamForgeToParticipantButton.getText());
		teamForgeToParticipantConflictResolutionCombo = new Combo(conflictGroup, SWT.READ_ONLY);
		teamForgeToParticipantConflictResolutionCombo.add("Do not update target artifact");
		teamForgeToParticipantConflictResolutionCombo.add("Overwrite target artifact");
		// The lock-ignoring option is added only when this direction's text ends with the "QC"
		// participant name. It is inserted before the hospital entry, so that entry's index
		// differs by system kind.
		if (teamForgeToParticipantButton.getText().endsWith("Quality Center")) {
			teamForgeToParticipantConflictResolutionCombo.add("Overwrite target artifact and ignore locks");
		}
		teamForgeToParticipantConflictResolutionCombo.add("Store artifact in hospital");
		// On a read-only combo, setText selects the item with that text, making overwrite the
		// default.
		teamForgeToParticipantConflictResolutionCombo.setText("Overwrite target artifact");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		teamForgeToParticipantConflictResolutionCombo.setLayoutData(gd);
		participantToTeamForgeConflictResolutionLabel = new Label(conflictGroup, SWT.NONE);
		participantToTeamForgeConflictResolutionLabel.setText(participantToTeamForgeButton.getText());
		participantToTeamForgeConflictResolutionCombo = new Combo(conflictGroup, SWT.READ_ONLY);
		participantToTeamForgeConflictResolutionCombo.add("Do not update target artifact");
		participantToTeamForgeConflictResolutionCombo.add("Overwrite target artifact");
		if (participantToTeamForgeButton.getText().endsWith("Quality Center")) {
			participantToTeamForgeConflictResolutionCombo.add("Overwrite target artifact and ignore locks");
		}
		participantToTeamForgeConflictResolutionCombo.add("Store artifact in hospital");
		participantToTeamForgeConflictResolutionCombo.setText("Overwrite target artifact");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		participantToTeamForgeConflictResolutionCombo.setLayoutData(gd);

		Group templateGroup = new Group(outerContainer, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 2;
		templateGroup.setLayout(gl);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		templateGroup.setLayoutData(gd);
		templateGroup.setText(Messages.NewRepositoryMappingWizardMainPage_13);
		teamForgeToParticipantTemplateLabel = new Label(templateGroup, SWT.NONE);
		teamForgeToParticipantTemplateLabel.setText(teamForgeToParticipantButton.getText());
		teamForgeToParticipantTemplateCombo = new Combo(templateGroup, SWT.READ_ONLY);
		if (graphicalMappingAvailable) {
			teamForgeToParticipantTemplateCombo.add(Messages.NewRepositoryMappingWizardMainPage_0);
		}
		teamForgeToParticipantTemplateCombo.add(Messages.NewRepositoryMappingWizardMainPage_1);
		// getWizard must return a NewRepositoryMappingWizard, or the cast throws. Template names
		// go after the fixed entries in list order, which is the order the getter's index refers
		// to.
		for (IFieldMappingTemplate template: ((NewRepositoryMappingWizard)getWizard()).getTeamForgeToParticipantTemplates()) {
			teamForgeToParticipantTemplateCombo.add(template.getName());
		}
		gd = new GridData(GridData.FILL_HORIZONTAL);
		teamForgeToParticipantTemplateCombo.setLayoutData(gd);
		// Index 0 is the graphical entry when graphicalMappingAvailable is true, otherwise the
		// other fixed entry.
		teamForgeToParticipantTemplateCombo.select(0);
		// An empty label fills the first cell of the two-column grid, so the copy/link group lines
		// up under the combo.
		new Label(templateGroup, SWT.NONE);

		Group teamForgeToParticipantGroup = new Group(templateGroup, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 1;
		teamForgeToParticipantGroup.setLayout(gl);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		teamForgeToParticipantGroup.setLayoutData(gd);
		teamForgeToParticipantCopyButton = new Button(
				teamForgeToParticipantGroup, SWT.RADIO);
		teamForgeToParticipantCopyButton.setText(Messages.NewRepositoryMappingWizardMainPage_15);
		teamForgeToParticipantLinkButton = new Button(
				teamForgeToParticipantGroup, SWT.RADIO);
		teamForgeToParticipantLinkButton.setText(Messages.NewRepositoryMappingWizardMainPage_16);
		// Copy is the default mode; linkTeamForgeToParticipantTemplate returns false until the
		// link radio is chosen.
		teamForgeToParticipantCopyButton.setSelection(true);

		participantToTeamForgeTemplateLabel = new Label(templateGroup, SWT.NONE);
		participantToTeamForgeTemplateLabel.setText(participantToTeamForgeButton.getText());
		participantToTeamForgeTemplateCombo = new Combo(templateGroup, SWT.READ_ONLY);
		if (graphicalMappingAvailable) {
			participantToTeamForgeTemplateCombo.add(Messages.NewRepositoryMappingWizardMainPage_0);
		}
		participantToTeamForgeTemplateCombo.add(Messages.NewRepositoryMappingWizardMainPage_1);
		for (IFieldMappingTemplate template: ((NewRepositoryMappingWizard)getWizard()).getParticipantToTeamForgeTemplates()) {
			participantToTeamForgeTemplateCombo.add(template.getName());
		}
		gd = new GridData(GridData.FILL_HORIZONTAL);
		participantToTeamForgeTemplateCombo.setLayoutData(gd);
		participantToTeamForgeTemplateCombo.select(0);
		new Label(templateGroup, SWT.NONE);

		Group participantToTeamForgeGroup = new Group(templateGroup, SWT.NONE);
		gl = new GridLayout();
		gl.numColumns = 1;
		participantToTeamForgeGroup.setLayout(gl);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		participantToTeamForgeGroup.setLayoutData(gd);
		participantToTeamForgeCopyButton = new Button(
				participantToTeamForgeGroup, SWT.RADIO);
		participantToTeamForgeCopyButton.setText(Messages.NewRepositoryMappingWizardMainPage_18);
		participantToTeamForgeLinkButton = new Button(
				participantToTeamForgeGroup, SWT.RADIO);
		participantToTeamForgeLinkButton.setText(Messages.NewRepositoryMappingWizardMainPage_19);
		participantToTeamForgeCopyButton.setSelection(true);

		// For the "SWP" kind the template group is built but hidden, so the template getters still
		// return the defaults.
		if (landscape.getParticipant().getSystemKind().equals("SWP")) {
			templateGroup.setVisible(false);
		}
		
		// The radios were selected before the listener was attached, so this call sets the first
		// enablement state.
		setComboEnablement();
		
		setMessage(Messages.NewRepositoryMappingWizardMainPage_20);
		setControl(outerContainer);
	}

	/**
	 * Enables each direction's label, conflict combo, template combo and copy/link radios when
	 * that direction's radio or bothButton is selected. Example: with REVERSE chosen, only the
	 * participantToTeamForge rows stay enabled.
	 */
	private void setComboEnablement() {
		teamForgeToParticipantConflictResolutionLabel.setEnabled(teamForgeToParticipantButton.getSelection() || bothButton.getSelection());
		teamForgeToParticipantConflictResolutionCombo.setEnabled(teamForgeToParticipantButton.getSelection() || bothButton.getSelection());
		participantToTeamForgeConflictResolutionLabel.setEnabled(participantToTeamForgeButton.getSelection() || bothButton.getSelection());
		participantToTeamForgeConflictResolutionCombo.setEnabled(participantToTeamForgeButton.getSelection() || bothButton.getSelection());
		teamForgeToParticipantTemplateLabel.setEnabled(teamForgeToParticipantButton.getSelection() || bothButton.getSelection());
		teamForgeToParticipantTemplateCombo.setEnabled(teamForgeToParticipantButton.getSelection() || bothButton.getSelection());
		teamForgeToParticipantCopyButton.setEnabled(teamForgeToParticipantButton.getSelection() || bothButton.getSelection());
		teamForgeToParticipantLinkButton.setEnabled(teamForgeToParticipantButton.getSelection() || bothButton.getSelection());
		participantToTeamForgeTemplateLabel.setEnabled(participantToTeamForgeButton.getSelection() || bothButton.getSelection());
		participantToTeamForgeTemplateCombo.setEnabled(participantToTeamForgeButton.getSelection() || bothButton.getSelection());
		participantToTeamForgeCopyButton.setEnabled(participantToTeamForgeButton.getSelection() || bothButton.getSelection());
		participantToTeamForgeLinkButton.setEnabled(participantToTeamForgeButton.getSelection() || bothButton.getSelection());		
	}

	/**
	 * Converts the combo index into an index into the wizard's template list. A negative result
	 * means a fixed entry is selected. With graphicalMappingAvailable true, selection 0 gives -2,
	 * 1 gives -1, and 3 gives 1 (the second template); without it, 0 gives -1 and 1 gives 0.
	 */
	public int getSelectedTeamForgeToParticipantTemplate() {
		if (graphicalMappingAvailable) {
			return teamForgeToParticipantTemplateCombo.getSelectionIndex() - 2;
		}
		return teamForgeToParticipantTemplateCombo.getSelectionIndex() - 1;
	}

	public int getSelectedParticipantToTeamForgeTemplate() {
		if (graphicalMappingAvailable) {
			return participantToTeamForgeTemplateCombo.getSelectionIndex() - 2;
		}
		return participantToTeamForgeTemplateCombo.getSelectionIndex() - 1;
	}

	/**
	 * True only when the link radio is selected rather than the default copy radio.
	 */
	public boolean linkTeamForgeToParticipantTemplate() {
		return teamForgeToParticipantLinkButton.getSelection();
	}

	public boolean linkParticipantToTeamForgeTemplate() {
		return participantToTeamForgeLinkButton.getSelection();
	}
}
