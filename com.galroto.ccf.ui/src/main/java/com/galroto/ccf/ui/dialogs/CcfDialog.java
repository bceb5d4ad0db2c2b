package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.ui.Activator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of the plug-in's dialogs: resizable, with size and location remembered in the plug-in's
 * dialog settings under the id each subclass passes. A new id (e.g. a version suffix) starts
 * again from the default size.
 */
public abstract class CcfDialog extends Dialog {

    private final String dialogId;

    /**
     * @param parentShell the parent shell, may be null
     * @param dialogId the dialog settings section that keeps this dialog's bounds
     */
    protected CcfDialog(Shell parentShell, String dialogId) {
        super(parentShell);
        this.dialogId = dialogId;
    }

    /**
     * The section named by the dialog id, created on first use.
     */
    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        return DialogSettings.getOrCreateSection(Activator.getDefault().getDialogSettings(), dialogId);
    }

    /**
     * The remembered size, but never smaller than what this opening's contents need.
     */
    @Override
    protected Point getInitialSize() {
        Point size = super.getInitialSize();
        Point needed = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        return new Point(Math.max(size.x, needed.x), Math.max(size.y, needed.y));
    }

    /**
     * Every dialog of the plug-in can be resized.
     */
    @Override
    protected boolean isResizable() {
        return true;
    }
}
