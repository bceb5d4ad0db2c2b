/*
 * Builds the main page of the field-mapping edit wizard and records the user's choices, which the
 * wizard reads back through the public getters. The controls depend on the mapping's kind and
 * scope. A MapForce mapping gets a schema-generation checkbox and an executable path field. A
 * landscape or external-app mapping gets a choice between editing a local copy and editing the
 * template. If a local copy with the same name already exists, it also gets a replace-or-rename
 * group. Every change calls canFinish, which sets the error message and page completion; canFinish
 * needs fieldMappingSite, so createControl must run before it.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class EditFieldMappingWizardMainPage extends WizardPage {

	private FieldMappingSite fieldMappingSite;
	
	/**
	 * Whether the wizard should generate the schema; forced true when either repository layout
	 * rule is missing.
	 */
	private boolean generate;
	
	private boolean editTemplate;
	
	/**
	 * Repository-mapping-direction siblings used for name clashes; set only for landscape and
	 * external-app scopes, otherwise null.
	 */
	private FieldMapping[] existingRmdMappings;
	
	/**
	 * The MapForce executable; seeded from the preference, then replaced by typed or browsed
	 * paths.
	 */
	private File mapForceFile;


	private Label mapForcePathLabel;
	
	private Text mapForcePathText;
	private Button mapForceBrowseButton;
	
	/* Exists group */
	private Group existsGroup;
	private Button replaceButton;
	private Button renameButton;
	private Text nameText;
	
	public EditFieldMappingWizardMainPage() {
		super("main", Messages.EditFieldMappingWizardMainPage_1,
				Activator.getDefault().getImageDescriptor(
						"edit_field_mappings_wizban.png")); //$NON-NLS-1$
	}

	/*
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		// The MapForce file and site are fetched before any widget is built, because the later
		// canFinish calls read both.
		EditFieldMappingWizard wizard = (EditFieldMappingWizard)getWizard();
		
		// get mapforce file
		mapForceFile = getMapForceFile();
		// get site from the wizard
		fieldMappingSite = ((EditFieldMappingWizard)getWizard()).getFieldMappingSite();

		// Create control on a new Composite
		Composite pageComposite = new Composite(parent, SWT.NONE);
		pageComposite.setLayout(new GridLayout());
		pageComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// For a broken mapping no input controls are built; canFinish then reports the error and
		// the page never completes.
		if (!wizard.isBrokenFieldMapping()) {
			if (fieldMappingSite.getFieldMapping().getKind()
					.equals(FieldMappingKind.MAPFORCE)) {
				final Button generateButton = new Button(pageComposite, SWT.CHECK);
				FieldMappingRule sourceRule = wizard.getFieldMappingRule(FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT);
				FieldMappingRule targetRule = wizard.getFieldMappingRule(FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT);
				// With both layout rules present, generation is optional and unchecked; otherwise
				// it is checked and locked on.
				if (sourceRule != null && targetRule != null) {
					generateButton
							.setText(Messages.EditFieldMappingWizardMainPage_3);
				} else {
					generateButton
							.setText(Messages.EditFieldMappingWizardMainPage_2);
					generateButton.setSelection(true);  // generate by default
					generateButton.setEnabled(false);   // user cannot disable the option
					generate = true;
				}
				generateButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent se) {
						generate = generateButton.getSelection();
					}
				});
	
			}
	
			if (fieldMappingSite.getFieldMapping().getScope().equals(FieldMappingScope.LANDSCAPE) ||
					fieldMappingSite.getFieldMapping().getScope().equals(FieldMappingScope.EXTERNAL_APP)) {
				// This is the only place existingRmdMappings is set, so rename checks elsewhere
				// see an empty list for other scopes.
				existingRmdMappings = wizard.getExistingRmdMappings();
				
				Group linkedMappingGroup = new Group(pageComposite, SWT.NONE);
				GridLayout linkedMappingLayout = new GridLayout();
				linkedMappingLayout.numColumns = 2;
				linkedMappingGroup.setLayout(linkedMappingLayout);
				linkedMappingGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				linkedMappingGroup.setText(Messages.EditFieldMappingWizardMainPage_4);
				
				Label linkedMappingInfoLabel = new Label(linkedMappingGroup, SWT.WRAP);
				GridData gd = new GridData();
				gd.widthHint = 500;
				gd.horizontalSpan = 2;
				linkedMappingInfoLabel.setLayoutData(gd);
				linkedMappingInfoLabel.setText(Messages.EditFieldMappingWizardMainPage_5);
				
				Group templateGroup = new Group(linkedMappingGroup, SWT.NONE);
				GridLayout templateLayout = new GridLayout();
				templateLayout.numColumns = 2;
				templateGroup.setLayout(templateLayout);
				gd = new GridData(GridData.FILL_HORIZONTAL);
				gd.horizontalSpan = 2;
				templateGroup.setLayoutData(gd);
				
				Label linkedTemplateLabel = new Label(templateGroup, SWT.NONE);
				linkedTemplateLabel.setText(Messages.EditFieldMappingWizardMainPage_6);
				Text linkedTemplateText = new Text(templateGroup, SWT.READ_ONLY | SWT.BORDER);
				gd = new GridData(GridData.FILL_HORIZONTAL);
				gd.minimumWidth = 300;
				linkedTemplateText.setLayoutData(gd);
				linkedTemplateText.setText(fieldMappingSite.getFieldMapping().getName());
				
				final Button editLocalButton = new Button(templateGroup, SWT.RADIO);
				Label localLabel = new Label(templateGroup, SWT.NONE);
				localLabel.setText(Messages.EditFieldMappingWizardMainPage_7);

				// The empty label fills the first of the two columns, so the info text sits under
				// its radio's label.
				@SuppressWarnings("unused")
				Label emptyLabel = new Label(templateGroup, SWT.NONE);
				
				Label localInfoLabel = new Label(templateGroup, SWT.WRAP);
				gd = new GridData();
				gd.widthHint = 500;
				localInfoLabel.setLayoutData(gd);
				localInfoLabel.setText(Messages.EditFieldMappingWizardMainPage_8);
				
				final Button editTemplateButton = new Button(templateGroup, SWT.RADIO);
				Label templateLabel = new Label(templateGroup, SWT.NONE);
				templateLabel.setText(Messages.EditFieldMappingWizardMainPage_9);
				// External-app templates need the "Mapping Rule Templates" permission; landscape
				// templates need a super user.
				if (fieldMappingSite.getFieldMapping().getScope().equals(FieldMappingScope.EXTERNAL_APP)) {
					if (!fieldMappingSite.hasPermission("Mapping Rule Templates")) { //$NON-NLS-1$
						editTemplateButton.setEnabled(false);
					}
				} else if (fieldMappingSite.getFieldMapping().getScope().equals(FieldMappingScope.LANDSCAPE) &&
						!fieldMappingSite.isSuperUser()) {
					editTemplateButton.setEnabled(false);
				}
				
				@SuppressWarnings("unused")
				Label emptyLabel2 = new Label(templateGroup, SWT.NONE);
				
				Label templateInfoLabel = new Label(templateGroup, SWT.WRAP);
				gd = new GridData();
				gd.widthHint = 500;
				templateInfoLabel.setLayoutData(gd);
				templateInfoLabel.setText(Messages.EditFieldMappingWizardMainPage_10);
				
				editLocalButton.setSelection(true);
				// Shared by both radios; the exists group is shown only while the local edit is
				// selected.
				SelectionListener selectionListener = new SelectionAdapter() {
					public void widgetSelected(SelectionEvent se) {
						
						editTemplate = editTemplateButton.getSelection();
						
						if (existsGroup != null) {
							existsGroup.setVisible(editLocalButton.getSelection());
						}
						
						setPageComplete(canFinish());
					}
				};
				
				editLocalButton.addSelectionListener(selectionListener);
				editTemplateButton.addSelectionListener(selectionListener);
				
				
				// The replace-or-rename group appears only when a local mapping already carries
				// this name, and rename is preselected.
				if (mappingWithNameAlreadyExists(fieldMappingSite.getFieldMapping().getName())) {
					
					existsGroup = new Group(pageComposite, SWT.NONE);
					GridLayout existsLayout = new GridLayout();
					existsLayout.numColumns = 1;
					existsGroup.setLayout(existsLayout);
					existsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
					existsGroup.setText(Messages.EditFieldMappingWizardMainPage_0 + fieldMappingSite.getFieldMapping().getName() + Messages.EditFieldMappingWizardMainPage_14);

					Label explanationLabel = new Label(existsGroup, SWT.NONE);
					explanationLabel.setText(Messages.EditFieldMappingWizardMainPage_15);
					
					replaceButton = new Button(existsGroup, SWT.RADIO);
					// nameText is still null here, so getFieldMappingName yields the mapping's own
					// name. Replacing is therefore blocked when that same-named mapping is the
					// parent's active one.
					if (isExistingMappingActive()) {
						replaceButton.setText(Messages.EditFieldMappingWizardMainPage_19);
						replaceButton.setEnabled(false);
					} else {
						replaceButton.setText(Messages.EditFieldMappingWizardMainPage_20);
					}
					
					renameButton = new Button(existsGroup, SWT.RADIO);
					renameButton.setText(Messages.EditFieldMappingWizardMainPage_21);
					renameButton.setSelection(true);
					
					nameText = new Text(existsGroup, SWT.BORDER);
					gd = new GridData(GridData.FILL_HORIZONTAL);
					gd.widthHint = 300;
					gd.horizontalIndent = 10;
					nameText.setLayoutData(gd);
					nameText.setText(getSuggestedName());
					nameText.addModifyListener(new ModifyListener() {
						public void modifyText(ModifyEvent e) {
							setPageComplete(canFinish());
						}
					});
					
					SelectionListener existsListener = new SelectionAdapter() {
						public void widgetSelected(SelectionEvent se) {
							
							// The name field is usable only while rename is chosen.
							nameText.setEnabled(renameButton.getSelection());
							
							setPageComplete(canFinish());
						}
					};
					
					replaceButton.addSelectionListener(existsListener);
					renameButton.addSelectionListener(existsListener);
				}
				setPageComplete(canFinish());
			}
	
			// MapForce path selection
			Composite mapForcePathGroup = new Composite(pageComposite, SWT.NONE);
			GridLayout pathLayout = new GridLayout();
			pathLayout.numColumns = 3;
			mapForcePathGroup.setLayout(pathLayout);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.horizontalIndent = 10;
			mapForcePathGroup.setLayoutData(data);
	
			if (fieldMappingSite.getFieldMapping().getKind()
					.equals(FieldMappingKind.MAPFORCE)) {
				mapForcePathLabel = new Label(mapForcePathGroup, SWT.NONE);
				mapForcePathLabel
						.setText(Messages.EditFieldMappingWizardMainPage_11);
				
				// path text
				mapForcePathText = new Text(mapForcePathGroup, SWT.BORDER);
				data = new GridData(GridData.FILL_HORIZONTAL);
				mapForcePathText.setLayoutData(data);
	
				// set mapforce path
				String mapForcePath = Activator.getDefault()
						.getPreferenceStore().getString("pref_mapforce_path"); //$NON-NLS-1$
				if (mapForcePath != null) {
					mapForcePathText.setText(mapForcePath);
				}
				mapForcePathText.addModifyListener(new ModifyListener() {
					@Override
					public void modifyText(ModifyEvent me) {
						// A blank path clears the file, which makes canFinish fail for MapForce
						// mappings.
						if (mapForcePathText.getText().trim().length() == 0) {
							mapForceFile = null;
						} else {
							mapForceFile = new File(mapForcePathText.getText()
									.trim());
						}
						// The preference is written only when the typed file exists.
						setMapForcePath();
						setPageComplete(canFinish());
					}
				});
				
				// browse button
				mapForceBrowseButton = new Button(mapForcePathGroup, SWT.PUSH);
				mapForceBrowseButton
						.setText(Messages.EditFieldMappingWizardMainPage_12);
				mapForceBrowseButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent se) {
						FileDialog d = new FileDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
						d.setText(Messages.EditFieldMappingWizardMainPage_13);
						d.setFileName("MapForce.exe"); //$NON-NLS-1$
						String[] filterExtensions = { "*.exe" }; //$NON-NLS-1$
						d.setFilterExtensions(filterExtensions);
						String file = d.open();
						if (file != null) {
							mapForceFile = new File(file);
							// Path turns the dialog result into the platform's separator form
							// before it is shown.
							IPath p = new Path(file);
							mapForcePathText.setText(p.toOSString());
							setMapForcePath();
							setPageComplete(canFinish());
						}
					}
				});
			}
		}

		// Show description on opening
		setMessage(Messages.EditFieldMappingWizardMainPage_16);
		// Sets the initial error state, for example when the stored MapForce path no longer
		// exists.
		setPageComplete(canFinish());

		setControl(pageComposite);

	}

	public boolean generateSchema() {
		return generate;
	}
	
	public boolean editTemplate() {
		return editTemplate;
	}
	
	/**
	 * False when no exists group was built.
	 */
	public boolean isReplace() {
		if (replaceButton != null && replaceButton.getSelection()) {
			return true;
		}
		return false;
	}
	
	/**
	 * replaceButton and nameText are created together, so a non-null nameText means replaceButton
	 * is set too. Renaming gives the trimmed entered name; otherwise the mapping's own name is
	 * returned.
	 */
	public String getFieldMappingName() {
		if (nameText != null && !replaceButton.getSelection()) {
			return nameText.getText().trim();
		}
		return fieldMappingSite.getFieldMapping().getName();
	}
	
	/**
	 * Usable only for MapForce mappings, since the text field is created only for them.
	 */
	public String getMapForcePath() {
		return mapForcePathText.getText().trim();
	}
	
	
	/**
	 * Checks run in order and the first failure sets its message. A new name must be non-empty,
	 * must not match an existing local mapping, and must match [\w\s]+. For example "Sync 2"
	 * passes but "Sync-2" fails.
	 */
	private boolean canFinish() {

		setErrorMessage(null);

		if (((EditFieldMappingWizard)getWizard()).isBrokenFieldMapping()) {
			setErrorMessage(Messages.EditFieldMappingWizardMainPage_17);
			return false;
		}
		
		if (fieldMappingSite.getFieldMapping().getKind().equals(FieldMappingKind.MAPFORCE) &&
				(mapForceFile == null || !mapForceFile.exists())) {
			setErrorMessage(Messages.EditFieldMappingWizardMainPage_18);
			return false;
		}
		
		if (renameButton != null && renameButton.getSelection()) {
			if ((nameText.getText().trim().length() == 0) || 
					mappingWithNameAlreadyExists(nameText.getText().trim())) {
				setErrorMessage(Messages.EditFieldMappingWizardMainPage_22);
				return false;
			}
			if (!Activator.isValid(nameText.getText().trim(), "[\\w\\s]+")) { //$NON-NLS-1$
				setErrorMessage(Messages.NewFieldMappingWizardMainPage_6);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Finds the first repository-mapping-direction mapping named getFieldMappingName. It returns
	 * true only when that name equals the parent's active mapping name; with no active mapping it
	 * returns false.
	 */
	public boolean isExistingMappingActive() {
		FieldMapping activeMapping = fieldMappingSite.getFieldMapping().getParent().getActiveFieldMapping();
		if (activeMapping != null) {
			for (FieldMapping fieldMapping: existingRmdMappings) {
				if (fieldMapping.getScope().equals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)
						&& fieldMapping.getName().equals(getFieldMappingName())) {
					if (fieldMapping.getName().equals(activeMapping.getName())) {
						return true;
					} else {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Only repository-mapping-direction scoped entries count; a null array means no clash.
	 */
	public boolean mappingWithNameAlreadyExists(String name) {
		if (existingRmdMappings != null) {
			for (FieldMapping fieldMapping: existingRmdMappings) {
				if (fieldMapping.getScope().equals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)
						&& fieldMapping.getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Same lookup as mappingWithNameAlreadyExists, but returns the matching mapping or null.
	 */
	public FieldMapping getExistingFieldMapping(String name) {
		if (existingRmdMappings != null) {
			for (FieldMapping fieldMapping: existingRmdMappings) {
				if (fieldMapping.getScope().equals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)
						&& fieldMapping.getName().equals(name)) {
					return fieldMapping;
				}
			}
			return null;
		}
		return null;
	}
	
	
	/**
	 * Tries "Name 1" up to "Name 998" and returns the first free one; if "Sync 1" exists, "Sync 2"
	 * is returned. If all are taken it returns "", which canFinish then rejects as empty.
	 */
	private String getSuggestedName() {
		for (int i = 1; i < 999; i++) {
			String suggestedName = fieldMappingSite.getFieldMapping().getName() + " " + i; //$NON-NLS-1$
			if (!mappingWithNameAlreadyExists(suggestedName)) {
				return suggestedName;
			}
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * A blank preference leaves the field as it was, which is null on first use.
	 */
	private File getMapForceFile() {
		
		String mapForcePath = Activator.getDefault().getPreferenceStore().getString("pref_mapforce_path"); //$NON-NLS-1$
		if (mapForcePath != null && mapForcePath.trim().length() > 0) {
			mapForceFile = new File(mapForcePath);
		}
		return mapForceFile;
	}
	
	/**
	 * Saves the text field's trimmed path, not mapForceFile itself, so both must agree when this
	 * is called.
	 */
	private void setMapForcePath() {
		if (mapForceFile != null && mapForceFile.exists()) {
			Activator.getDefault().getPreferenceStore().setValue("pref_mapforce_path", mapForcePathText.getText().trim()); //$NON-NLS-1$
		}
	}
}
