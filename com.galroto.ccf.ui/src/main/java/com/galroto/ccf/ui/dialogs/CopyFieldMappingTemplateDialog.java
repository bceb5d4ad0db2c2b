/*
 * Copies a field mapping template under a new name, either into the landscape or into a chosen
 * project's external app. The constructor calls getExternalApps, which finds the source template's
 * landscape and loads its external apps before any widgets exist. createDialogArea then shows the
 * source read-only, lists those apps in a combo in array order, and preselects a target scope and
 * project. canFinish drives the OK button that createButton captures. okPressed builds the new
 * template from the source's direction, kind, rules and value maps, creates it through the master
 * client, and keeps the dialog open on failure.
 */
package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingExternalAppTemplatesSite;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.FieldMappingTemplatesSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.desktop.IGalroToSite;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CopyFieldMappingTemplateDialog extends CcfDialog {

	private FieldMappingTemplateSite fieldMappingTemplateSite;
	
	/**
	 * Set by getExternalApps and used as the parent of a landscape-scope copy.
	 */
	private Landscape landscape;
	
	/**
	 * Combo entry i stands for externalApps[i]; this is an empty array after a failed load.
	 */
	private ExternalApp[] externalApps;
	
	private Text nameText;

	/**
	 * Row holding the error icon and message, shown or hidden by canFinish.
	 */
	private Composite errorGroup;
	
	private Button projectButton, landscapeButton;
	
	private Combo projectCombo;
	
	private Group projectGroup;
	
	/**
	 * Carries a failure out of a BusyIndicator runnable to the code that called it; reset before
	 * each run.
	 */
	private Exception exception;
	
	private Button okButton;

	public static final String DIALOG_TITLE = Messages.CopyFieldMappingTemplateDialog_0;
	
	public CopyFieldMappingTemplateDialog(Shell shell, FieldMappingTemplateSite fieldMappingTemplateSite) {
		super(shell, "CopyFieldMappingTemplate2"); //$NON-NLS-1$
		
		this.fieldMappingTemplateSite = fieldMappingTemplateSite;
		// Loaded here so that createDialogArea can fill the project combo.
		getExternalApps();
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(DIALOG_TITLE);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Group fromGroup = new Group(composite, SWT.NONE);
		fromGroup.setText(Messages.CopyFieldMappingTemplateDialog_2);
		GridLayout fromLayout = new GridLayout();
		fromLayout.numColumns = 2;
		fromGroup.setLayout(fromLayout);
		fromGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label fromTemplateLabel = new Label(fromGroup, SWT.NONE);
		fromTemplateLabel.setText(Messages.CopyFieldMappingTemplateDialog_3);
		Text fromTemplateText = new Text(fromGroup, SWT.READ_ONLY | SWT.BORDER);
		fromTemplateText.setText(fieldMappingTemplateSite.getFieldMappingTemplate().getName());
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		fromTemplateText.setLayoutData(data);

		Group fromScopeGroup = new Group(fromGroup, SWT.NONE);
		fromScopeGroup.setText(Messages.CopyFieldMappingTemplateDialog_4);
		GridLayout fromScopeLayout = new GridLayout();
		fromScopeGroup.setLayout(fromScopeLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		fromScopeGroup.setLayoutData(data);

		Button fromLandscapeButton = new Button(fromScopeGroup, SWT.RADIO);
		fromLandscapeButton.setText(Messages.CopyFieldMappingTemplateDialog_5);
		// The source scope radios are disabled and only show whether the source is a landscape
		// template.
		fromLandscapeButton.setEnabled(false);
		Button fromProjectButton = new Button(fromScopeGroup, SWT.RADIO);
		fromProjectButton.setText(Messages.CopyFieldMappingTemplateDialog_6);
		fromProjectButton.setEnabled(false);
		
		if (fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate) {
			fromLandscapeButton.setSelection(true);
		} else {
			fromProjectButton.setSelection(true);
		}

		Group toGroup = new Group(composite, SWT.NONE);
		toGroup.setText(Messages.CopyFieldMappingTemplateDialog_7);
		GridLayout toLayout = new GridLayout();
		toLayout.numColumns = 2;
		toGroup.setLayout(toLayout);
		toGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label nameLabel = new Label(toGroup, SWT.NONE);
		nameLabel.setText(Messages.CopyFieldMappingTemplateDialog_8);
		nameText = new Text(toGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		nameText.setLayoutData(data);

		// Empty label fills the first column so the error row lines up under the name field.
		new Label(toGroup, SWT.NONE);
		errorGroup = new Composite(toGroup, SWT.NONE);
		GridLayout errorLayout = new GridLayout();
		errorLayout.numColumns = 2;
		errorGroup.setLayout(errorLayout);
		errorGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label errorLabel = new Label(errorGroup, SWT.NONE);
		errorLabel.setImage(Activator.getDefault().getImage("error.gif")); //$NON-NLS-1$
		Label errorMessageLabel = new Label(errorGroup, SWT.NONE);
		errorMessageLabel.setText(Messages.CopyFieldMappingTemplateDialog_9);
		errorGroup.setVisible(false);

		Group toScopeGroup = new Group(toGroup, SWT.NONE);
		toScopeGroup.setText(Messages.CopyFieldMappingTemplateDialog_10);
		GridLayout toScopeLayout = new GridLayout();
		toScopeGroup.setLayout(toScopeLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		toScopeGroup.setLayoutData(data);

		landscapeButton = new Button(toScopeGroup, SWT.RADIO);
		landscapeButton.setText(Messages.CopyFieldMappingTemplateDialog_11);
		// Only a super user can pick the landscape as target.
		landscapeButton.setEnabled(fieldMappingTemplateSite.isSuperUser());
		projectButton = new Button(toScopeGroup, SWT.RADIO);
		projectButton.setText(Messages.CopyFieldMappingTemplateDialog_12);

		// Shared by both radios and the combo: the project group is visible only with project
		// scope, and OK is re-evaluated on every change.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				projectGroup.setVisible(projectButton.getSelection());
				okButton.setEnabled(canFinish());
			}
		};
		landscapeButton.addSelectionListener(selectionListener);
		projectButton.addSelectionListener(selectionListener);

		projectGroup = new Group(toScopeGroup, SWT.NONE);
		projectGroup.setText(Messages.CopyFieldMappingTemplateDialog_13);
		GridLayout projectLayout = new GridLayout();
		projectGroup.setLayout(projectLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 1;
		projectGroup.setLayoutData(data);

		projectCombo = new Combo(projectGroup, SWT.READ_ONLY);
		data = new GridData(GridData.FILL_HORIZONTAL);
		projectCombo.setLayoutData(data);
		// One entry per app in array order, so getSelectionIndex indexes externalApps in
		// okPressed; the project title is used, or the path when the title is null.
		for (ExternalApp externalApp: externalApps) {
			String project = externalApp.getProjectTitle();
			if (project == null) {
				project = externalApp.getProjectPath();
			}
			projectCombo.add(project);
		}
		projectCombo.addSelectionListener(selectionListener);

		// Landscape scope is preselected only for a landscape source and a super user; otherwise
		// project scope is used, so a non-super user copying a landscape template gets project
		// scope with a project looked up from the site tree.
		if (fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate &&
			fieldMappingTemplateSite.isSuperUser()) {
			landscapeButton.setSelection(true);
			projectGroup.setVisible(false);
		} else {
			projectButton.setSelection(true);
			if (fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingExternalAppTemplate) {
				String project = ((FieldMappingExternalAppTemplate)fieldMappingTemplateSite.getFieldMappingTemplate()).getParent().getProjectTitle();
				if (project == null) {
					project = ((FieldMappingExternalAppTemplate)fieldMappingTemplateSite.getFieldMappingTemplate()).getParent().getProjectPath();
				}
				// indexOf returns -1 when the name is not in the combo, and SWT ignores an
				// out-of-range select, so nothing is selected and canFinish keeps OK disabled.
				projectCombo.select(projectCombo.indexOf(project));
			} else {
				String project = getProject();
				if (project != null) {
					projectCombo.select(projectCombo.indexOf(project));
				}
			}
		}

		// Added after the preselection; OK stays disabled until the first edit or selection reruns
		// canFinish.
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		});
		
		nameText.setFocus();
		
		return composite;
	}

	/**
	 * Walks up from the site's parent to the nearest FieldMappingTemplatesSite and returns the
	 * text of its first FieldMappingExternalAppTemplatesSite child. It returns null when there is
	 * no such ancestor or child, and it stops at the first templates ancestor without searching
	 * higher.
	 */
	private String getProject() {
		String project = null;
		IGalroToSite parentSite = fieldMappingTemplateSite.getParent();
		while (parentSite != null) {
			if (parentSite instanceof FieldMappingTemplatesSite) {
				for (IGalroToSite child: parentSite.getChildren()) {
					if (child instanceof FieldMappingExternalAppTemplatesSite) {
						project = child.getText();
						return project;
					}
				}
				break;
			}
			parentSite = parentSite.getParent();
		}
		return project;
	}

	@Override
	protected void okPressed() {
		// Cleared so that a failure from an earlier attempt or from loading does not block this
		// one.
		exception = null;
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			@Override
			public void run() {
				IFieldMappingTemplate newFieldMappingTemplate;
				// The parent depends on the scope: the loaded landscape, or the external app at
				// the combo's selected index.
				if (landscapeButton.getSelection()) {
					newFieldMappingTemplate = new FieldMappingLandscapeTemplate();
					((FieldMappingLandscapeTemplate)newFieldMappingTemplate).setParent(landscape);
				} else {
					newFieldMappingTemplate = new FieldMappingExternalAppTemplate();
					((FieldMappingExternalAppTemplate)newFieldMappingTemplate).setParent(externalApps[projectCombo.getSelectionIndex()]);
				}
				newFieldMappingTemplate.setName(nameText.getText().trim());
				newFieldMappingTemplate.setDirection(fieldMappingTemplateSite.getFieldMappingTemplate().getDirection());
				newFieldMappingTemplate.setKind(fieldMappingTemplateSite.getFieldMappingTemplate().getKind());
				// Rules and value maps are passed straight from the source template's getters to
				// the new one.
				newFieldMappingTemplate.setRules(fieldMappingTemplateSite.getFieldMappingTemplate().getRules());
				newFieldMappingTemplate.setValueMaps(fieldMappingTemplateSite.getFieldMappingTemplate().getValueMaps());
				
				try {
					if (landscapeButton.getSelection()) {
						fieldMappingTemplateSite.getCcfMasterClient().createFieldMappingLandscapeTemplate((FieldMappingLandscapeTemplate)newFieldMappingTemplate);
					} else {
						fieldMappingTemplateSite.getCcfMasterClient().createFieldMappingExternalAppTemplate((FieldMappingExternalAppTemplate)newFieldMappingTemplate);
					}
				} catch (Exception e) {
					com.galroto.desktop.Activator.handleError(e);
					exception = e;
				}
			}
		});
		// A failed create shows the error and returns without super.okPressed, leaving the dialog
		// open with its inputs.
		if (exception != null) {
			BrowserErrorDialog errorDialog = new BrowserErrorDialog(getShell(), DIALOG_TITLE, exception);
			errorDialog.open();
			return;
		}
		super.okPressed();
	}
	
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// Disabled at first because the name field starts empty.
			okButton.setEnabled(false);
		}
		return button;
	}

	private boolean canFinish() {
		// The error row appears only for a non-empty name that fails Activator.isValid with
		// [\w\s]+, a pattern of word characters and whitespace; an empty name disables OK without
		// showing the error.
		errorGroup.setVisible((nameText.getText().trim().length() > 0) &&
				!Activator.isValid(nameText.getText().trim(), "[\\w\\s]+")); //$NON-NLS-1$
		if ((nameText.getText().trim().length() == 0) ||
				!Activator.isValid(nameText.getText().trim(), "[\\w\\s]+")) { //$NON-NLS-1$
			return false;
		}
		// Project scope also needs a combo selection, which is missing, for example, when the app
		// list failed to load and the combo is empty.
		if (projectButton.getSelection() && projectCombo.getSelectionIndex() == -1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Finds the landscape from a landscape template directly or from an external-app template's
	 * parent app, then asks the master client for that landscape's external apps. For any other
	 * template type, landscape stays null and is passed as null.
	 */
	private void getExternalApps() {
		exception = null;
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			@Override
			public void run() {
				try {
					if (fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate) {
						landscape = ((FieldMappingLandscapeTemplate)fieldMappingTemplateSite.getFieldMappingTemplate()).getParent();
					} else if (fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingExternalAppTemplate) {
						landscape = ((FieldMappingExternalAppTemplate)fieldMappingTemplateSite.getFieldMappingTemplate()).getParent().getLandscape();
					}
					externalApps = fieldMappingTemplateSite.getCcfMasterClient().getExternalApps(landscape, false);
				} catch (Exception e) {
					exception = e;
					externalApps = new ExternalApp[0];
				}
			}
		});
		
		// The error dialog is opened from the constructor, before this dialog is shown.
		if (exception != null) {
			BrowserErrorDialog errorDialog = new BrowserErrorDialog(getShell(), DIALOG_TITLE, exception);
			errorDialog.open();
		}
	}
	
}
