/*
 * Migration result for a mapping that was created on the target. It keeps the mapping and builds
 * its message from the TeamForge and participant repository ids, joined by a two-way arrow
 * character and followed by "mapping created.".
 */
package com.galroto.ccf.ui.migration;

import com.galroto.ccf.api.model.RepositoryMapping;

public class RepositoryMappingMovedMigrationResult extends RepositoryMappingMigrationResult {
    private RepositoryMapping repositoryMapping;
    
    public RepositoryMappingMovedMigrationResult(RepositoryMapping repositoryMapping) {
        // The message is built before super runs, so a null mapping throws NullPointerException
        // here.
        super(repositoryMapping.getTeamForgeRepositoryId() + " " + '\u21D4' + " " + repositoryMapping.getParticipantRepositoryId() + " mapping created.");
        this.repositoryMapping = repositoryMapping;
    }
    
    public RepositoryMapping getRepositoryMapping() {
        return repositoryMapping;
    }
}
