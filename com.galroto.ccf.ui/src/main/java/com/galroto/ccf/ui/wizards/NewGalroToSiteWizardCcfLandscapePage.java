/*
 * Wizard page that collects the user name, password and save-password choice for connecting a new
 * site to a CCF landscape. The page counts as complete only while both text fields hold non-blank
 * text, and this is checked again on every edit. getProperties returns these values as properties.
 * When the main page's description is still just its URL with slashes encoded, getProperties also
 * connects to the server under a busy cursor and adds a description of its own: the landscape's
 * name, or a fixed message when the server returns no landscape.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;
import com.galroto.desktop.wizards.NewGalroToSiteWizardMainPage;
import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;

import java.util.Properties;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewGalroToSiteWizardCcfLandscapePage extends NewGalroToSiteWizardPage {

	private Text userText;
	private Text passwordText;
	private Button savePasswordButton;
	
	/**
	 * The page starts incomplete because both fields are empty until the user types.
	 */
	public NewGalroToSiteWizardCcfLandscapePage(String pageName) {
		super(pageName);
		setPageComplete(false);
	}

	public NewGalroToSiteWizardCcfLandscapePage(String pageName, String title,
			ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite outerContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		outerContainer.setLayout(layout);
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Group userGroup = new Group(outerContainer, SWT.NONE);
		userGroup.setText(Messages.NewGalroToSiteWizardCcfLandscapePage_0);
		GridLayout userLayout = new GridLayout();
		userLayout.numColumns = 2;
		userGroup.setLayout(userLayout);
		userGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label userLabel = new Label(userGroup, SWT.NONE);
		userLabel.setText(Messages.NewGalroToSiteWizardCcfLandscapePage_1);
		userText = new Text(userGroup, SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		userText.setLayoutData(gd);
		
		Label passwordLabel = new Label(userGroup, SWT.NONE);
		passwordLabel.setText(Messages.NewGalroToSiteWizardCcfLandscapePage_2);
		passwordText = new Text(userGroup, SWT.BORDER | SWT.PASSWORD);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 300;
		passwordText.setLayoutData(gd);
		
		// Checked by default; getProperties passes the choice on as the string "true" or "false"
		// under "savePassword".
		savePasswordButton = new Button(userGroup, SWT.CHECK);
		savePasswordButton.setText(Messages.NewGalroToSiteWizardCcfLandscapePage_4);
		savePasswordButton.setSelection(true);
		
		// One listener serves both fields, so editing either one re-evaluates whether the page is
		// complete.
		ModifyListener modifyListener = new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				setPageComplete(canFinish());
			}
			
		};
		userText.addModifyListener(modifyListener);
		passwordText.addModifyListener(modifyListener);
		
		userText.setFocus();
		setMessage(Messages.NewGalroToSiteWizardCcfLandscapePage_3);
		setControl(outerContainer);
	}
	
	/**
	 * Must be called after createControl, because it reads the widgets directly. The wizard also
	 * needs a page named "main" of type NewGalroToSiteWizardMainPage.
	 */
	public Properties getProperties() {
		Properties properties = new Properties();
		properties.setProperty("user", userText.getText().trim()); //$NON-NLS-1$
		properties.setProperty("password", passwordText.getText().trim()); //$NON-NLS-1$
		properties.setProperty("savePassword", Boolean.toString(savePasswordButton.getSelection())); //$NON-NLS-1$
		NewGalroToSiteWizardMainPage mainPage = (NewGalroToSiteWizardMainPage) getWizard().getPage("main");	 //$NON-NLS-1$
		final Properties mainPageProperties = mainPage.getProperties();
		final String url = mainPageProperties.getProperty("url");
		String description = mainPageProperties.getProperty("description");
		if (description.equals(url.replaceAll("/", "%slash%"))) {
			
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

				public void run() {
					// Any failure while connecting is swallowed, and the returned properties then
					// carry no "description" key.
					try {
						CcfMasterClient ccfMasterClient = CcfMasterClient.getClient(Activator.getPlatformProxy(url), url, null, userText.getText().trim(), passwordText.getText().trim());
						ccfMasterClient.setErrorHandler(Activator.getDefault());
						Landscape landscape = ccfMasterClient.getLandscape(true);
						if (landscape == null) {
							properties.setProperty("description", Messages.NewGalroToSiteWizardCcfLandscapePage_10); //$NON-NLS-1$
						} else {
							// Slashes in the landscape name are encoded the same way as in the URL
							// form the description is compared against.
							properties.setProperty("description", landscape.getName().replaceAll("/", "%slash%")); //$NON-NLS-1$ //$NON-NLS-2$
						}
					} catch (Exception e) {
					}
				}
				
			});
			
		}
		
		
		return properties;
	}
	
	/**
	 * A field that is not yet created or is already disposed counts as empty, and so does
	 * whitespace-only input because of the trim, so in those cases the page stays incomplete.
	 */
	private boolean canFinish() {
		String userName = null, password = null;
		if (userText != null && !userText.isDisposed()) {
			userName = userText.getText().trim();
		}
		if (passwordText != null && !passwordText.isDisposed()) {
			password = passwordText.getText().trim();
		}
		if (userName != null && userName.length() > 0 && password != null && password.length() > 0) {
			return true;
		}
		return false;
	}
	
}
