/* Stand-in for the host's TeamForge part (not the real product): a document node. */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.docman.DocumentDO;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;

/**
 * A document (a leaf).
 */
public class DocumentFileSite extends AbstractSourceForgeSite {
    private final DocumentDO document;

    /**
     * @param parent the parent folder node
     * @param document the document
     */
    public DocumentFileSite(IGalroToSite parent, DocumentDO document) {
        setParent(parent);
        this.document = document;
        setText(document.getTitle());
    }

    /** @return the document */
    public DocumentDO getDocument() {
        return document;
    }

    @Override
    public Image getImage() {
        return DocumentsSite.sharedImage(ISharedImages.IMG_OBJ_FILE);
    }
}
