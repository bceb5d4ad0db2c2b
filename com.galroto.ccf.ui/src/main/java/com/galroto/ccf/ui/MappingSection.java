package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;

/**
 * Base of the repository mapping page sections. It keeps the page to notify and changes no field
 * mapping; the sections implement the rest of {@link IMappingSection}.
 */
public abstract class MappingSection implements IMappingSection {

    private IPageCompleteListener projectPage;

    /**
     * Sets the page this section notifies when its input changes.
     */
    public void setProjectPage(IPageCompleteListener projectPage) {
        this.projectPage = projectPage;
    }

    /**
     * Returns the page this section notifies, null if not set.
     */
    public IPageCompleteListener getProjectPage() {
        return projectPage;
    }

    /**
     * Returns null: the section leaves the direction's field mapping as it is.
     */
    public FieldMapping getUpdatedFieldMapping(RepositoryMappingDirection direction) {
        return null;
    }
}
