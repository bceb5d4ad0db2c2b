/* Stand-in for the host's TeamForge part (not the real product): the documents node of a project. */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.docman.DocumentFolderDO;

import java.rmi.RemoteException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * The documents of the parent project: its top-level {@link DocumentFolderSite}s.
 */
public class DocumentsSite extends AbstractSourceForgeSite {

    /**
     * Creates the node; the parent project is set with {@link #setParent(IGalroToSite)}.
     */
    public DocumentsSite() {
        setText(Messages.DocumentsSite_text);
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public Image getImage() {
        return sharedImage(ISharedImages.IMG_OBJ_FOLDER);
    }

    @Override
    protected IGalroToSite[] getChildSites() {
        try {
            DocumentFolderDO[] folders = SoapClient.getSoapClient(getSourceForgeSite()).getConnection()
                    .getDocumentClient().getDocumentFolderList(getProjectId(), null);
            IGalroToSite[] children = new IGalroToSite[folders.length];
            for (int i = 0; i < folders.length; i++) {
                children[i] = new DocumentFolderSite(this, folders[i]);
            }
            return children;
        } catch (RemoteException e) {
            return failed(e);
        }
    }

    /**
     * @param key an {@link ISharedImages} key
     * @return the workbench image, or null outside a running workbench
     */
    static Image sharedImage(String key) {
        return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getSharedImages().getImage(key) : null;
    }
}
