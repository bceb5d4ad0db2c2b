package com.galroto.ccf.ui;

import com.galroto.ccf.ui.core.GenericArtifact;
import com.galroto.ccf.ui.core.IRepositoryLayoutExtractor;
import com.galroto.ccf.ui.schemageneration.CCFSchemaAndXSLTFileGenerator;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;

/**
 * Base of the participants: holds the registry attributes and gives the defaults that the
 * participants override where they differ.
 */
public abstract class CcfParticipant implements ICcfParticipant {

    private String id;

    private String name;

    private String type;

    private String repositoryKind;

    private String description;

    private Image image;

    private int sequence;

    /**
     * Sets the extension id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the display name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the display name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the system kind.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the system kind.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the repository kind attribute.
     */
    public void setRepositoryKind(String repositoryKind) {
        this.repositoryKind = repositoryKind;
    }

    /**
     * Sets the description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the image.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Returns the image given by {@link #setImage(Image)}.
     */
    public Image getImage() {
        return image;
    }

    /**
     * Sets the sort position.
     */
    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Returns the sort position.
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Orders participants by ascending sequence.
     */
    public int compareTo(ICcfParticipant other) {
        return Integer.compare(sequence, other.getSequence());
    }

    /**
     * Allows every repository as a source.
     */
    public boolean allowAsSourceRepository(String repositoryId) {
        return true;
    }

    /**
     * Allows every repository as a target.
     */
    public boolean allowAsTargetRepository(String repositoryId) {
        return true;
    }

    /**
     * Allows field mapping editing against every type.
     */
    public boolean enableFieldMappingEditing(String toType) {
        return true;
    }

    /**
     * Returns the repository id unchanged.
     */
    public String getFriendlyName(String siteUrl, String repositoryId, Object helperObject) {
        return repositoryId;
    }

    /**
     * Returns null: the participant cannot read repository layouts.
     */
    public GenericArtifact getRepositoryLayout(RepositoryMappingDirectionSite site,
            IProgressMonitor monitor) throws Exception {
        return null;
    }

    /**
     * Does nothing: the participant writes no schema or XSLT files.
     */
    public void extract(RepositoryMappingDirectionSite site,
            CCFSchemaAndXSLTFileGenerator generator, IProgressMonitor monitor) throws Exception {
    }

    /**
     * Reads the repository's layout with the extractor and has the generator write the repository
     * schema and the two XSLTs between the generic artifact format and that schema.
     *
     * @param extractor
     *            reads the layout
     * @param repositoryId
     *            the repository on this participant's side
     * @param generator
     *            writes the files
     * @param artifactToSchemaXsl
     *            target of the generic artifact to repository schema XSLT
     * @param schemaToArtifactXsl
     *            target of the repository schema to generic artifact XSLT
     * @param repositorySchemaXsd
     *            target of the repository schema
     * @param isSourceSystem
     *            whether the repository is the source of the direction
     * @param monitor
     *            progress monitor, may be null
     * @throws Exception
     *             if the layout cannot be read or the files cannot be written
     */
    protected void outputSchemaAndXSLTFiles(IRepositoryLayoutExtractor extractor,
            String repositoryId, CCFSchemaAndXSLTFileGenerator generator,
            File artifactToSchemaXsl, File schemaToArtifactXsl, File repositorySchemaXsd,
            boolean isSourceSystem, IProgressMonitor monitor) throws Exception {
        SubMonitor subMonitor = SubMonitor.convert(monitor, Messages.CcfParticipant_0, 2);
        GenericArtifact layout = extractor.getRepositoryLayout(repositoryId);
        if (layout == null) {
            throw new Exception(NLS.bind(Messages.CcfParticipant_1, repositoryId));
        }
        subMonitor.worked(1);
        if (subMonitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        generator.generate(layout, artifactToSchemaXsl, schemaToArtifactXsl,
                repositorySchemaXsd, isSourceSystem);
        subMonitor.worked(1);
    }
}
