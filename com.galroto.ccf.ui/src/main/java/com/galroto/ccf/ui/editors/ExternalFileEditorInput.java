package com.galroto.ccf.ui.editors;

import com.galroto.ccf.api.model.CcfEntity;

import java.util.Objects;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.ide.FileStoreEditorInput;

/**
 * Input for editing a temporary file that holds content of a master entity (e.g. the custom XSLT
 * of a field mapping). Inputs with the same name and the same parent id are equal whatever file
 * they point to, so opening the content again re-activates the editor that is already open.
 */
public class ExternalFileEditorInput extends FileStoreEditorInput {

    private final CcfEntity parent;

    private final String name;

    /**
     * Creates the input.
     *
     * @param fileStore
     *            the file to edit
     * @param parent
     *            the entity the content belongs to
     * @param name
     *            editor name
     */
    public ExternalFileEditorInput(IFileStore fileStore, CcfEntity parent, String name) {
        super(fileStore);
        this.parent = parent;
        this.name = name;
    }

    /**
     * Returns the editor name given to the constructor, not the file name.
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns the editor name.
     */
    @Override
    public String getToolTipText() {
        return name;
    }

    /**
     * Returns the entity the content belongs to.
     */
    public CcfEntity getParent() {
        return parent;
    }

    /**
     * Returns null: the temporary file does not outlive the session, so the editor is not
     * restored.
     */
    @Override
    public IPersistableElement getPersistable() {
        return null;
    }

    /**
     * Inputs with the same name and parent id are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ExternalFileEditorInput)) {
            return false;
        }
        ExternalFileEditorInput other = (ExternalFileEditorInput) obj;
        return Objects.equals(name, other.name) && parent.getId() == other.parent.getId();
    }

    /**
     * Hash of name and parent id.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, Long.valueOf(parent.getId()));
    }
}
