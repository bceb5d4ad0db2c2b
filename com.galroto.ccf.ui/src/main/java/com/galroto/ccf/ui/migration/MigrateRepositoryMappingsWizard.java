/*
 * Runs a single-page JFace wizard that migrates the chosen repository mappings of an external app
 * site to a connector landscape site. The caller supplies the mappings, and can also set the
 * target candidates and the mapping count, before the wizard opens. On finish the target is read
 * from the main page and passed with the mappings and count to
 * RepositoryMappingMigrationUtility.migrate, together with the wizard container. The results and
 * the chosen target stay on the wizard so the caller can read them after it closes.
 */
package com.galroto.ccf.ui.migration;

import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.ExternalAppSite;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

public class MigrateRepositoryMappingsWizard extends Wizard {
    private ExternalAppSite externalAppSite;
    private List<RepositoryMapping> selectedRepositoryMappings;
    /**
     * Whether the caller selected every mapping rather than a subset; the wizard only stores it
     * and reports it through isAllRepositoryMappingsSelected.
     */
    private boolean allRepositoryMappingsSelected;
    private MigrateRepositoryMappingsMainPage mainPage;
    
    private CcfLandscapeSite[] targetCandidates;
    private CcfLandscapeSite targetLandscapeSite;
    private RepositoryMappingMigrationResult[] migrationResults;
    /**
     * Stays 0 unless setRepositoryMappingCount is called before finish, and performFinish passes
     * it to migrate unchanged.
     */
    private int repositoryMappingCount;

    public MigrateRepositoryMappingsWizard(ExternalAppSite externalAppSite, List<RepositoryMapping> selectedRepositoryMappings, boolean allRepositoryMappingsSelected) {
        this.externalAppSite = externalAppSite;
        this.selectedRepositoryMappings = selectedRepositoryMappings;
        this.allRepositoryMappingsSelected = allRepositoryMappingsSelected;
    }
    
    public void addPages() {
        super.addPages();
        setWindowTitle("TeamForge Connector Migration");
        mainPage = new MigrateRepositoryMappingsMainPage();
        addPage(mainPage);
    }
    
    /**
     * Returning true makes the wizard dialog reserve a progress monitor area, which the container
     * handed to migrate in performFinish can then use.
     */
    public boolean needsProgressMonitor() {
        return true;
    }
    
    @Override
    public boolean performFinish() {
        // Migration runs inside this call, and its results are stored before the target is
        // recorded. Once migrate returns, performFinish returns true, so the wizard closes
        // whatever the results report.
        migrationResults = RepositoryMappingMigrationUtility.migrate(externalAppSite, selectedRepositoryMappings, mainPage.getTargetLandscapeSite(), repositoryMappingCount, getContainer());
        // Replaces any target set earlier through setTargetLandscapeSite with the page's final
        // choice.
        targetLandscapeSite = mainPage.getTargetLandscapeSite();
        return true;
    }

    public void setTargetCandidates(CcfLandscapeSite[] targetCandidates) {
        this.targetCandidates = targetCandidates;
    }
    
    public CcfLandscapeSite[] getTargetCandidates() {
        return targetCandidates;
    }

    public void setTargetLandscapeSite(CcfLandscapeSite targetLandscapeSite) {
        this.targetLandscapeSite = targetLandscapeSite;
    }
    
    public CcfLandscapeSite getTargetLandscapeSite() {
        return targetLandscapeSite;
    }

    public RepositoryMappingMigrationResult[] getMigrationResults() {
        return migrationResults;
    }
    
    public ExternalAppSite getExternalAppSite() {
        return externalAppSite;
    }

    public void setRepositoryMappingCount(int repositoryMappingCount) {
        this.repositoryMappingCount = repositoryMappingCount;
    }
    
    public boolean isAllRepositoryMappingsSelected() {
        return allRepositoryMappingsSelected;
    }
}
