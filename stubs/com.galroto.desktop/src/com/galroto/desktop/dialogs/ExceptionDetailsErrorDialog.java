/* Stand-in for the host desktop plug-in's error dialog (not the real product): an ErrorDialog
 * whose details show the exception's stack trace, with extra buttons. */
package com.galroto.desktop.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * An error dialog with the stack trace as details and custom buttons.
 */
public class ExceptionDetailsErrorDialog extends ErrorDialog {

    /**
     * An extra button of the dialog.
     */
    public static class CustomButton {
        private final int id;
        private final String label;
        private final boolean closeDialog;
        private final Runnable action;

        /**
         * @param id the button id (also the dialog's return code when it closes the dialog)
         * @param label the button label
         * @param closeDialog whether the dialog closes after the action ran
         * @param action what the button does
         */
        public CustomButton(int id, String label, boolean closeDialog, Runnable action) {
            this.id = id;
            this.label = label;
            this.closeDialog = closeDialog;
            this.action = action;
        }
    }

    private final CustomButton[] customButtons;

    /**
     * @param parentShell the parent shell
     * @param dialogTitle the title
     * @param message the message, or <code>null</code> for the status message
     * @param status the error; its exception's stack trace becomes the details
     * @param displayMask the severities to show (see {@link ErrorDialog})
     * @param customButtons extra buttons, or <code>null</code>
     */
    public ExceptionDetailsErrorDialog(Shell parentShell, String dialogTitle, String message, IStatus status,
            int displayMask, CustomButton[] customButtons) {
        super(parentShell, dialogTitle, message, withStackTrace(status), displayMask);
        this.customButtons = customButtons == null ? new CustomButton[0] : customButtons;
    }

    private static IStatus withStackTrace(IStatus status) {
        Throwable exception = status.getException();
        if (exception == null || status.isMultiStatus()) {
            return status;
        }
        MultiStatus multi = new MultiStatus(status.getPlugin(), status.getCode(), status.getMessage(), exception);
        StringWriter writer = new StringWriter();
        exception.printStackTrace(new PrintWriter(writer));
        for (String line : writer.toString().split("\\r?\\n")) { //$NON-NLS-1$
            multi.add(new Status(status.getSeverity(), status.getPlugin(), line.replace("\t", "    "))); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return multi;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        for (CustomButton button : customButtons) {
            createButton(parent, button.id, button.label, false);
        }
        super.createButtonsForButtonBar(parent);
    }

    @Override
    protected void buttonPressed(int id) {
        for (CustomButton button : customButtons) {
            if (button.id == id) {
                if (button.action != null) {
                    button.action.run();
                }
                if (button.closeDialog) {
                    setReturnCode(id);
                    close();
                }
                return;
            }
        }
        super.buttonPressed(id);
    }
}
