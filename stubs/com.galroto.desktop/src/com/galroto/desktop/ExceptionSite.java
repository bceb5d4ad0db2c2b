/* Stand-in for the host desktop plug-in's error node (not the real product): a leaf shown in the
 * site tree where loading children failed. */
package com.galroto.desktop;

import com.galroto.desktop.dialogs.ExceptionDetailsErrorDialog;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * A leaf labelled with an exception's message; a double-click shows its details.
 */
public class ExceptionSite extends GalroToSite {

    private final Exception exception;

    /**
     * @param e the failure
     */
    public ExceptionSite(Exception e) {
        this.exception = e;
        setText(e.getMessage() == null ? e.toString() : e.getMessage());
    }

    @Override
    public Image getImage() {
        return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
    }

    @Override
    public void doubleClick(StructuredViewer viewer) {
        new ExceptionDetailsErrorDialog(viewer.getControl().getShell(), Messages.ExceptionSite_errorDetails, null,
                new Status(IStatus.ERROR, Activator.PLUGIN_ID, getText(), exception),
                IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR, null).open();
    }
}
