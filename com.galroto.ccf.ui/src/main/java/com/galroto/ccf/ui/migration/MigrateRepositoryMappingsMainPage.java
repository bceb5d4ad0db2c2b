/*
 * Builds the first page of the repository-mapping migration wizard: a read-only combo of the
 * wizard's target candidate sites, plus a wrapped information label about the migration.
 * createControl adds combo entries in candidate order, so getTargetLandscapeSite can map the
 * selected combo index straight back into the same candidates array. The page is marked complete
 * from the start because createControl preselects an entry.
 */
package com.galroto.ccf.ui.migration;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MigrateRepositoryMappingsMainPage extends WizardPage {
	private Combo targetCombo;
	private MigrateRepositoryMappingsWizard wizard;

	public MigrateRepositoryMappingsMainPage() {
		super("mainPage", "Target Connector Site", Activator.getDefault()
				.getImageDescriptor("new_repository_mapping_wizban.png"));
		setPageComplete(true);
	}

	public void createControl(Composite parent) {
		// The wizard is read from the page here, so createControl must run after the page is added
		// to a MigrateRepositoryMappingsWizard.
		wizard = (MigrateRepositoryMappingsWizard) getWizard();
		Composite outerContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		outerContainer.setLayout(layout);
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The array needs at least one site, because index 0 is read when the wizard has no target
		// yet.
		CcfLandscapeSite[] targetCandidates = wizard.getTargetCandidates();

		setMessage("Select the target Connector site.");
		Label targetLabel = new Label(outerContainer, SWT.NONE);
		targetLabel.setText("Target Connector site:");

		targetCombo = new Combo(outerContainer, SWT.BORDER | SWT.READ_ONLY);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 500;
		targetCombo.setLayoutData(data);		

		// Each entry reads as the site text followed by its URL in parentheses, and setText below
		// must build the same format to select an existing entry.
		for (CcfLandscapeSite site : targetCandidates) {
			targetCombo.add(site.getText() + " (" + site.getSiteUrl() + ")");
		}
		// With no prior choice the first candidate is preselected; otherwise the wizard's current
		// target is shown again, for example when the user returns to this page.
		if (wizard.getTargetLandscapeSite() == null) {
			targetCombo.setText(targetCandidates[0].getText() + " (" +
					targetCandidates[0].getSiteUrl() + ")");
		}
		else {
			targetCombo.setText(wizard.getTargetLandscapeSite().getText() + " (" +
					wizard.getTargetLandscapeSite().getSiteUrl() + ")");
		}
		
		Label infoLabel = new Label(outerContainer, SWT.WRAP);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalIndent = 10;
		data.widthHint = 650;
		data.horizontalSpan = 2;
		infoLabel.setLayoutData(data);
		infoLabel.setText(RepositoryMappingMigrationUtility.getMigrationInformationMessage(wizard.getExternalAppSite()));
		
		setControl(outerContainer);
	}

	public CcfLandscapeSite getTargetLandscapeSite() {
		CcfLandscapeSite[] targetCandidates = ((MigrateRepositoryMappingsWizard)
				getWizard()).getTargetCandidates();
		// The combo index is used directly as an array index, which relies on entries being added
		// in the same order as targetCandidates.
		return targetCandidates[targetCombo.getSelectionIndex()];
	}
}
