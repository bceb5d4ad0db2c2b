package com.galroto.ccf.ui.dialogs;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Modal error dialog for an exception. The exception's message is shown in a browser widget when
 * it is an HTML page (as a server's error page can be), otherwise as text; the Details button
 * shows the stack trace with all causes. The parent shell may be null.
 */
public class BrowserErrorDialog extends IconAndMessageDialog {

    private final String title;
    private final Throwable exception;
    private Composite area;
    private Button detailsButton;
    private Text detailsText;

    /**
     * @param parentShell the parent shell, may be null
     * @param title the window title
     * @param exception the error to show, may be null
     */
    public BrowserErrorDialog(Shell parentShell, String title, Throwable exception) {
        super(parentShell);
        this.title = title;
        this.exception = exception;
        message = getMessageText(exception);
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        if (title != null) {
            shell.setText(title);
        }
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected Image getImage() {
        return getErrorImage();
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        area = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
        layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
        area.setLayout(layout);
        area.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label imageLabel = new Label(area, SWT.NONE);
        imageLabel.setImage(getImage());
        imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BEGINNING, false, false));
        Control messageControl = null;
        if (isHtml(message)) {
            try {
                Browser browser = new Browser(area, SWT.BORDER);
                browser.setText(message);
                messageControl = browser;
            } catch (SWTError e) {
                // no browser available on this platform: the page is shown as text below
            }
        }
        GridData data = new GridData(GridData.FILL_BOTH);
        data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
        if (messageControl == null) {
            Text text = new Text(area, SWT.READ_ONLY | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
            text.setText(message);
            messageControl = text;
        } else {
            data.heightHint = 250;
        }
        messageControl.setLayoutData(data);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createDetailsButton(parent);
    }

    /**
     * Adds the Details button when there is an exception to detail.
     */
    protected void createDetailsButton(Composite parent) {
        if (exception != null) {
            detailsButton = createButton(parent, IDialogConstants.DETAILS_ID,
                IDialogConstants.SHOW_DETAILS_LABEL, false);
        }
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.DETAILS_ID) {
            toggleDetails();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    private void toggleDetails() {
        Point oldSize = getShell().getSize();
        if (detailsText == null) {
            detailsText = new Text(area, SWT.BORDER | SWT.READ_ONLY | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
            StringWriter writer = new StringWriter();
            exception.printStackTrace(new PrintWriter(writer));
            detailsText.setText(writer.toString());
            GridData data = new GridData(GridData.FILL_BOTH);
            data.horizontalSpan = 2;
            data.heightHint = 200;
            detailsText.setLayoutData(data);
            detailsButton.setText(IDialogConstants.HIDE_DETAILS_LABEL);
        } else {
            detailsText.dispose();
            detailsText = null;
            detailsButton.setText(IDialogConstants.SHOW_DETAILS_LABEL);
        }
        Point newSize = getShell().computeSize(oldSize.x, SWT.DEFAULT);
        getShell().setSize(oldSize.x, newSize.y);
        getShell().layout(true, true);
    }

    /**
     * The exception's message, or its class name when it has none.
     */
    private static String getMessageText(Throwable exception) {
        if (exception == null) {
            return ""; //$NON-NLS-1$
        }
        String text = exception.getMessage();
        if (text == null || text.trim().length() == 0) {
            text = exception.getClass().getName();
        }
        return text;
    }

    private static boolean isHtml(String text) {
        String lower = text.toLowerCase();
        return lower.contains("<html") || lower.contains("<body"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
