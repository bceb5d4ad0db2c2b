/*
 * Edits a landscape site's description, URL, user, password and save-password choice in a
 * resizable JFace dialog. createDialogArea fills four text fields and a check box from the
 * CcfLandscapeSite given to the constructor. It attaches one shared listener that reruns canFinish
 * after every edit to enable or disable the OK button that createButton captures. On OK, okPressed
 * writes the credentials back to the site object and sends all values as Properties to a new
 * CcfSiteProvider. The dialog closes only if that update returns non-null.
 */
package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfSiteProvider;
import com.galroto.ccf.ui.Messages;

import java.util.Properties;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ChangeSiteDialog extends Dialog {

	/**
	 * Site being edited: read to fill the fields, then written back and possibly discarded in
	 * okPressed.
	 */
	CcfLandscapeSite ccfLandscapeSite;

	private Text descriptionText, urlText, userText, passwordText;
	
	private Button savePasswordButton;
	
	/**
	 * Captured in createButton, which JFace calls after createDialogArea, so the listeners below
	 * must not fire before then.
	 */
	private Button okButton;
	
	public ChangeSiteDialog(Shell parentShell, CcfLandscapeSite ccfLandscapeSite) {
		super(parentShell);
		this.ccfLandscapeSite = ccfLandscapeSite;

		// Keeps the parent's style bits and adds resizing.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.ChangeSiteDialog_0);

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);
		
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};

		Group descriptionGroup = new Group(composite, SWT.NONE);
		descriptionGroup.setText(Messages.ChangeSiteDialog_1);
		GridLayout descriptionLayout = new GridLayout();
		descriptionLayout.numColumns = 2;
		descriptionGroup.setLayout(descriptionLayout);
		descriptionGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label descriptionLabel = new Label(descriptionGroup, SWT.NONE);
		descriptionLabel.setText(Messages.ChangeSiteDialog_2);
		descriptionText = new Text(descriptionGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		descriptionText.setLayoutData(data);
		descriptionText.setText(ccfLandscapeSite.getText());
		
		Label urlLabel = new Label(descriptionGroup, SWT.NONE);
		urlLabel.setText("UR&L:"); //$NON-NLS-1$
		urlText = new Text(descriptionGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		urlText.setLayoutData(data);
		urlText.setText(ccfLandscapeSite.getSiteUrl());

		Group userGroup = new Group(composite, SWT.NONE);
		userGroup.setText(Messages.ChangeSiteDialog_5);
		GridLayout userLayout = new GridLayout();
		userLayout.numColumns = 2;
		userGroup.setLayout(userLayout);
		userGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label userLabel = new Label(userGroup, SWT.NONE);
		userLabel.setText(Messages.ChangeSiteDialog_3);
		userText = new Text(userGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		userText.setLayoutData(data);
		// A null user or password is shown as an empty field.
		userText.setText(ccfLandscapeSite.getUser() == null ? "" : ccfLandscapeSite.getUser()); //$NON-NLS-1$

		Label passwordLabel = new Label(userGroup, SWT.NONE);
		passwordLabel.setText(Messages.ChangeSiteDialog_4);
		passwordText = new Text(userGroup, SWT.PASSWORD | SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 300;
		passwordText.setLayoutData(data);
		passwordText.setText(ccfLandscapeSite.getPassword() == null ? "" : ccfLandscapeSite.getPassword()); //$NON-NLS-1$

		savePasswordButton = new Button(userGroup, SWT.CHECK);
		savePasswordButton.setText(Messages.ChangeSiteDialog_6);
		savePasswordButton.setSelection(ccfLandscapeSite.isSavePassword());

		// Modify listeners are attached only after the fields are filled, because setText fires
		// modify events while okButton is still null.
		descriptionText.addModifyListener(modifyListener);
		urlText.addModifyListener(modifyListener);
		userText.addModifyListener(modifyListener);
		passwordText.addModifyListener(modifyListener);

		FocusListener focusListener = new FocusAdapter() {
			// Selecting everything on focus lets typing replace the current value at once.
			public void focusGained(FocusEvent e) {
				((Text)e.getSource()).selectAll();
			}
			public void focusLost(FocusEvent e) {
				((Text)e.getSource()).setText(((Text)e.getSource()).getText());
			}
		};

		descriptionText.addFocusListener(focusListener);
		urlText.addFocusListener(focusListener);
		userText.addFocusListener(focusListener);
		passwordText.addFocusListener(focusListener);
		
		// Starts the user in the user field when no user name is stored yet.
		if (userText.getText().trim().length() == 0) {
			userText.setFocus();
		}
		
		return composite;
	}

	@Override
	protected void okPressed() {
		// The site object gets the trimmed credentials before the provider update runs.
		ccfLandscapeSite.setUser(userText.getText().trim());
		ccfLandscapeSite.setPassword(passwordText.getText().trim());
		ccfLandscapeSite.setSavePassword(savePasswordButton.getSelection());

		CcfSiteProvider siteProvider = new CcfSiteProvider();
		Properties properties = new Properties();
		// Slashes in the description are stored encoded
		properties.setProperty("description", descriptionText.getText().trim().replaceAll("/", "%slash%")); //$NON-NLS-1$ //$NON-NLS-2$
		properties.setProperty("url", urlText.getText().trim()); //$NON-NLS-1$
		properties.setProperty("user", userText.getText().trim()); //$NON-NLS-1$
		properties.setProperty("password", passwordText.getText().trim()); //$NON-NLS-1$
		properties.setProperty("savePassword", Boolean.toString(savePasswordButton.getSelection())); //$NON-NLS-1$
		// A null result returns before super.okPressed, so the dialog stays open; the site object
		// keeps the values set above.
		if (siteProvider.updateSite(properties) == null) {
			return;
		}
		// The site is discarded when the trimmed description differs from its current text; for
		// example, " Prod " against "Prod" compares equal and keeps it.
		if (!descriptionText.getText().trim().equals(ccfLandscapeSite.getText())) {
			ccfLandscapeSite.discard();
		}

		super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// The initial OK state checks only the stored user and password; description and URL
			// are checked from the first edit on through canFinish.
			if (ccfLandscapeSite.getUser() == null ||
				ccfLandscapeSite.getUser().trim().length() == 0 ||
				ccfLandscapeSite.getPassword() == null ||
				ccfLandscapeSite.getPassword().trim().length() == 0) {
				okButton.setEnabled(false);
			}
		}
		return button;
	}
	
	/**
	 * True only when all four trimmed fields are non-empty; a password of only spaces keeps OK
	 * disabled.
	 */
	private boolean canFinish() {
		if ((descriptionText.getText().trim().length() > 0) &&
			(urlText.getText().trim().length() > 0) &&
			(userText.getText().trim().length() > 0) &&
			(passwordText.getText().trim().length() > 0)) {
			return true;
		}
		return false;
	}
}
