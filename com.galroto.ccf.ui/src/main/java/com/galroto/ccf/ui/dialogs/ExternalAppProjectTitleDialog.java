/*
 * Dialog that lets the user choose an external app project title from three options: the project's
 * title, its path, or custom text. Only the custom text field is editable, and each radio enables
 * just its own field. okPressed stores the chosen value in title, which callers read with getTitle
 * after the dialog closes.
 */
package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExternalAppProjectTitleDialog extends CcfDialog {

    /**
     * An existing custom title; when non-null it pre-selects the custom option, otherwise the
     * project title option is pre-selected.
     */
    private String externalAppProjectTitle;
    private String projectPath;
    private String projectTitle;
    private String title;
    private Button projectTitleButton;
    private Button projectPathButton;
    private Button customTitleButton;
    private Text projectTitleText;
    private Text projectPathText;
    private Text customTitleText;
    private Button okButton;

    public ExternalAppProjectTitleDialog(Shell shell, String externalAppProjectTitle,
            String projectPath, String projectTitle) {
        super(shell, "ExternalAppProjectTitleDialog"); //$NON-NLS-1$
        this.externalAppProjectTitle = externalAppProjectTitle;
        this.projectPath = projectPath;
        this.projectTitle = projectTitle;
    }
    
    @Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(Messages.ExternalAppProjectTitleDialog_1);
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
	    Group titleGroup = new Group(composite, SWT.NONE);
		titleGroup.setText(Messages.ExternalAppProjectTitleDialog_2);
		GridLayout groupLayout = new GridLayout();
		groupLayout.numColumns = 2;
		titleGroup.setLayout(groupLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		titleGroup.setLayoutData(gd);
		
		projectTitleButton = new Button(titleGroup, SWT.RADIO);
		projectTitleButton.setText(Messages.ExternalAppProjectTitleDialog_3);
		projectTitleText = new Text(titleGroup, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		projectTitleText.setLayoutData(gd);
		// SWT's Text.setText rejects null, so projectTitle and projectPath must be non-null when
		// the dialog opens.
		projectTitleText.setText(projectTitle);
		projectPathButton = new Button(titleGroup, SWT.RADIO);
		projectPathButton.setText(Messages.ExternalAppProjectTitleDialog_4);
		projectPathText = new Text(titleGroup, SWT.BORDER | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		projectPathText.setLayoutData(gd);
		projectPathText.setText(projectPath);
		customTitleButton = new Button(titleGroup, SWT.RADIO);
		customTitleButton.setText(Messages.ExternalAppProjectTitleDialog_5);
		customTitleText = new Text(titleGroup, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		customTitleText.setLayoutData(gd);
		if (externalAppProjectTitle != null) {
			customTitleText.setText(externalAppProjectTitle);
			customTitleText.selectAll();
			customTitleText.setFocus();
			customTitleButton.setSelection(true);
		}
		else {
			// With no existing custom title, the custom field is pre-filled with the project title
			// so switching to custom starts from that text.
			customTitleText.setText(projectTitle);
			projectTitleButton.setSelection(true);
		}
		
		SelectionListener selectionListener = new SelectionAdapter() {
		    @Override
			public void widgetSelected(SelectionEvent e) {
		    	setEnablement();
		    	okButton.setEnabled(canFinish());
		    	// Only the custom radio becoming selected moves focus and selects its text; the
		    	// other radios leave focus alone.
		    	if (e.getSource() == customTitleButton &&
		    			customTitleButton.getSelection()) {
		        	customTitleText.selectAll();
		        	customTitleText.setFocus();
		    	}
		    }
		};
		projectTitleButton.addSelectionListener(selectionListener);
		projectPathButton.addSelectionListener(selectionListener);
		customTitleButton.addSelectionListener(selectionListener);

		setEnablement();
        return composite;
	}
	
    @Override
	protected void okPressed() {
		if (projectTitleButton.getSelection()) {
			// The stored title is the value given to the constructor, not the read-only field's
			// text.
			title = projectTitle;
		}
		else if (projectPathButton.getSelection()) {
			title = projectPath;
		}
		else {
			// Custom text is trimmed; canFinish already kept a blank custom title from reaching
			// here through the radio path.
			title = customTitleText.getText().trim();
		}
    	super.okPressed();
	}

	@Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			// OK is not disabled at creation: both initial selections start with a usable value.
			okButton = button;
		}
		
		return button;
	}

	/**
	 * Null until OK is pressed, so a cancelled dialog yields null.
	 */
	public String getTitle() {
		return title;
	}
    
    private void setEnablement() {
        projectTitleText.setEnabled(projectTitleButton.getSelection());
        projectPathText.setEnabled(projectPathButton.getSelection());
        customTitleText.setEnabled(customTitleButton.getSelection());
    }

    private boolean canFinish() {
    	// Example: custom selected with text "   " trims to empty and returns false. This check is
    	// re-run only from the radio listener, not on typing.
    	if (customTitleButton.getSelection() && 
    			customTitleText.getText().trim().length() <= 0) {
    		return false;
    	}
    	return true;
    }

}
