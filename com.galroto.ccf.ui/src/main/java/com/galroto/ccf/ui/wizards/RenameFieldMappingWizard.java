/*
 * Runs a one-page wizard that renames an existing field mapping. performFinish reloads the mapping
 * by id through the master client and sets the name typed on the page. It then saves the mapping
 * and refreshes the parent node and the site view, all under a busy cursor. A failure shows an
 * error dialog and keeps the wizard open.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.desktop.views.GalroToSiteView;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class RenameFieldMappingWizard extends Wizard
{

	private FieldMappingSite fieldMappingSite;
	private RenameFieldMappingWizardPage mainPage;
	/**
	 * Carries a failure out of the Runnable, whose run method cannot throw checked exceptions.
	 */
	private Exception exception;
	private static final String DIALOG_TITLE = Messages.RenameFieldMappingWizard_0;

	public RenameFieldMappingWizard(FieldMappingSite fieldMappingSite)
	{
		this.fieldMappingSite = fieldMappingSite;
	}

	public void addPages()
	{
		super.addPages();
		setWindowTitle(DIALOG_TITLE);
		mainPage = new RenameFieldMappingWizardPage();
		addPage(mainPage);
	}

	public boolean performFinish()
	{
		// Cleared on each attempt so an error from an earlier failed finish is not reported again.
		exception = null;
		BusyIndicator.showWhile(Display.getDefault(), new Runnable()
		{
			public void run()
			{
				try
				{
					// Reloads the mapping by id and renames that copy, not the object held by the
					// site.
					FieldMapping fieldMapping = fieldMappingSite
							.getCcfMasterClient().getFieldMapping(
									fieldMappingSite.getFieldMapping().getId(),
									false);
					fieldMapping.setName(mainPage.getName());
					fieldMappingSite.getCcfMasterClient().updateFieldMapping(
							fieldMapping);
					fieldMappingSite.getParent().refresh();
					GalroToSiteView.getView().refresh(
							fieldMappingSite.getParent());
				}
				catch (Exception e)
				{
					exception = e;
				}
			}
		});
		// Returning false keeps the wizard open after the error dialog so the user can try again.
		if (exception != null)
		{
			BrowserErrorDialog dialog = new BrowserErrorDialog(getShell(),
					DIALOG_TITLE, exception);
			dialog.open();
			return false;
		}
		return true;
	}

	public FieldMappingSite getFieldMappingSite()
	{
		return fieldMappingSite;
	}
}
