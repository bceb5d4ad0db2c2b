/* Stand-in for the host's TeamForge part (not the real product): a document folder node. */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.Connection;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.docman.DocumentDO;
import com.galroto.teamforge.api.docman.DocumentFolderDO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;

/**
 * A document folder; its children are its sub-folders and its documents.
 */
public class DocumentFolderSite extends AbstractSourceForgeSite {
    private final DocumentFolderDO folder;

    /**
     * @param parent the parent node
     * @param folder the folder
     */
    public DocumentFolderSite(IGalroToSite parent, DocumentFolderDO folder) {
        setParent(parent);
        this.folder = folder;
        setText(folder.getTitle());
    }

    /** @return the folder id */
    public String getId() {
        return folder.getId();
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public Image getImage() {
        return DocumentsSite.sharedImage(ISharedImages.IMG_OBJ_FOLDER);
    }

    @Override
    protected IGalroToSite[] getChildSites() {
        try {
            Connection connection = SoapClient.getSoapClient(getSourceForgeSite()).getConnection();
            List<IGalroToSite> children = new ArrayList<>();
            for (DocumentFolderDO child : connection.getDocumentClient().getDocumentFolderList(folder.getProjectId(),
                    folder.getId())) {
                children.add(new DocumentFolderSite(this, child));
            }
            for (DocumentDO document : connection.getDocumentClient().getDocumentList(folder.getId())) {
                children.add(new DocumentFileSite(this, document));
            }
            return children.toArray(new IGalroToSite[0]);
        } catch (RemoteException e) {
            return failed(e);
        }
    }
}
