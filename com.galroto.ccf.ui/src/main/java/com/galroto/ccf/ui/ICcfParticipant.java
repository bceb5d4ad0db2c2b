package com.galroto.ccf.ui;

import com.galroto.ccf.ui.core.GenericArtifact;

import java.sql.Timestamp;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/**
 * A participant system kind contributed through the extension point
 * {@link Activator#CCF_PARTICIPANTS}. The registry attributes are copied onto each instance with
 * the setters; participants sort by their sequence.
 */
public interface ICcfParticipant extends Comparable<ICcfParticipant> {

    /**
     * Sets the extension id.
     */
    public void setId(String id);

    /**
     * Sets the display name.
     */
    public void setName(String name);

    /**
     * Returns the display name.
     */
    public String getName();

    /**
     * Sets the system kind, e.g. "TF", "QC", "SWP" or "GENERIC".
     */
    public void setType(String type);

    /**
     * Returns the system kind; it equals the landscape participant's system kind.
     */
    public String getType();

    /**
     * Sets the repository kind attribute.
     */
    public void setRepositoryKind(String repositoryKind);

    /**
     * Sets the description.
     */
    public void setDescription(String description);

    /**
     * Returns the description.
     */
    public String getDescription();

    /**
     * Sets the image.
     */
    public void setImage(Image image);

    /**
     * Returns the participant's image.
     */
    public Image getImage();

    /**
     * Sets the sort position.
     */
    public void setSequence(int sequence);

    /**
     * Returns the sort position.
     */
    public int getSequence();

    /**
     * Returns the section of the repository mapping page for this participant.
     */
    public IMappingSection getMappingSection();

    /**
     * Returns the entity type of the given repository, e.g. "Defect" or "TrackerItem".
     */
    public String getEntityType(String repositoryId);

    /**
     * Returns the last source artifact version a new repository mapping direction starts with.
     */
    public String getNewRepositoryMappingVersion();

    /**
     * Returns the version a direction is reset to for the given reset date.
     */
    public String getResetRepositoryMappingVersion(Timestamp resetDate);

    /**
     * Says whether the reset dialog asks for a date.
     */
    public boolean showResetDate();

    /**
     * Says whether the reset dialog asks for a version.
     */
    public boolean showResetVersion();

    /**
     * Says whether the repository may be the source of a mapping.
     */
    public boolean allowAsSourceRepository(String repositoryId);

    /**
     * Says whether the repository may be the target of a mapping.
     */
    public boolean allowAsTargetRepository(String repositoryId);

    /**
     * Says whether field mappings may be edited when the other side is of the given type.
     */
    public boolean enableFieldMappingEditing(String toType);

    /**
     * Returns a display name for the repository.
     *
     * @param siteUrl
     *            URL of the site the repository belongs to
     * @param repositoryId
     *            repository id
     * @param helperObject
     *            optional helper, e.g. a TFSoapClient, or null
     */
    public String getFriendlyName(String siteUrl, String repositoryId, Object helperObject);

    /**
     * Returns the field layout of the direction's repository on this participant's side, or null
     * if it cannot be read.
     */
    public GenericArtifact getRepositoryLayout(RepositoryMappingDirectionSite site,
            IProgressMonitor monitor) throws Exception;
}
