/* Stand-in for the host's TeamForge part (not the real product): the credentials page of the New Site wizard. */
package com.galroto.ee;

import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * User, password and "save password" of a new TeamForge site.
 */
public class NewSourceForgeSiteWizardPage extends NewGalroToSiteWizardPage {
    private String user = ""; //$NON-NLS-1$
    private String password = ""; //$NON-NLS-1$
    private boolean savePassword = true;

    /**
     * Creates the page.
     */
    public NewSourceForgeSiteWizardPage() {
        super("teamForgeSite", Messages.NewSourceForgeSiteWizardPage_title, null); //$NON-NLS-1$
        setMessage(Messages.NewSourceForgeSiteWizardPage_message);
        setPageComplete(false);
    }

    @Override
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        new Label(composite, SWT.NONE).setText(Messages.NewSourceForgeSiteWizardPage_user);
        Text userText = new Text(composite, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        userText.setLayoutData(data);
        new Label(composite, SWT.NONE).setText(Messages.NewSourceForgeSiteWizardPage_password);
        Text passwordText = new Text(composite, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button saveButton = new Button(composite, SWT.CHECK);
        saveButton.setText(Messages.NewSourceForgeSiteWizardPage_savePassword);
        saveButton.setSelection(savePassword);
        data = new GridData();
        data.horizontalSpan = 2;
        saveButton.setLayoutData(data);
        userText.addModifyListener(e -> {
            user = userText.getText().trim();
            setPageComplete(user.length() > 0);
        });
        passwordText.addModifyListener(e -> password = passwordText.getText());
        saveButton.addListener(SWT.Selection, e -> savePassword = saveButton.getSelection());
        setControl(composite);
    }

    /**
     * @return {@code user}, {@code password} and {@code savePassword} ({@code "true"}/{@code "false"})
     */
    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("user", user); //$NON-NLS-1$
        properties.setProperty("password", password); //$NON-NLS-1$
        properties.setProperty("savePassword", Boolean.toString(savePassword)); //$NON-NLS-1$
        return properties;
    }
}
