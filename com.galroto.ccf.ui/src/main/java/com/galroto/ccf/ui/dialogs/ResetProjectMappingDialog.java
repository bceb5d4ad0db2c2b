package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.ui.Messages;

import java.sql.Timestamp;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Asks from which point the selected repository mapping directions synchronize again: the last
 * source artifact modification date and/or version, as far as the participants support them.
 * The values are read after the dialog closed with OK.
 */
public class ResetProjectMappingDialog extends CcfDialog {

    /**
     * The date used when none is asked for; the same initial value a new direction gets.
     */
    private static final String INITIAL_DATE = "1999-01-01 00:00:00.0"; //$NON-NLS-1$

    private final boolean needsPause;
    private final boolean showDate;
    private final boolean showVersion;
    private DateTime dateField;
    private DateTime timeField;
    private Text versionText;
    private Timestamp resetDate = Timestamp.valueOf(INITIAL_DATE);
    private String resetVersion;

    /**
     * @param parentShell the parent shell, may be null
     * @param needsPause whether some selected direction is running and will be paused for the reset
     * @param showDate whether to ask for the last source artifact modification date
     * @param showVersion whether to ask for the last source artifact version
     */
    public ResetProjectMappingDialog(Shell parentShell, boolean needsPause, boolean showDate, boolean showVersion) {
        super(parentShell, "ResetProjectMappingDialog"); //$NON-NLS-1$
        this.needsPause = needsPause;
        this.showDate = showDate;
        this.showVersion = showVersion;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText(Messages.ResetProjectMappingDialog_1);
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginWidth = 10;
        layout.marginHeight = 10;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        if (needsPause) {
            createWrappedLabel(composite, Messages.ResetProjectMappingDialog_2);
        }
        if (!showDate && !showVersion) {
            createWrappedLabel(composite, Messages.ResetProjectMappingDialog_7);
            return composite;
        }
        createWrappedLabel(composite, Messages.ResetProjectMappingDialog_3);
        if (showDate) {
            new Label(composite, SWT.NONE).setText(Messages.ResetProjectMappingDialog_4);
            dateField = new DateTime(composite, SWT.DATE | SWT.DROP_DOWN | SWT.BORDER);
            timeField = new DateTime(composite, SWT.TIME | SWT.BORDER);
            // starts at midnight of today
            timeField.setTime(0, 0, 0);
        }
        if (showVersion) {
            new Label(composite, SWT.NONE).setText(Messages.ResetProjectMappingDialog_5);
            versionText = new Text(composite, SWT.BORDER);
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = 2;
            data.widthHint = 200;
            versionText.setLayoutData(data);
            createWrappedLabel(composite, Messages.ResetProjectMappingDialog_6);
        }
        return composite;
    }

    private void createWrappedLabel(Composite composite, String text) {
        Label label = new Label(composite, SWT.WRAP);
        label.setText(text);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 3;
        data.widthHint = 400;
        label.setLayoutData(data);
    }

    /**
     * Copies the input into fields, because the widgets are disposed once the dialog closes.
     */
    @Override
    protected void okPressed() {
        if (dateField != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(dateField.getYear(), dateField.getMonth(), dateField.getDay(),
                timeField.getHours(), timeField.getMinutes(), timeField.getSeconds());
            resetDate = new Timestamp(calendar.getTimeInMillis());
        }
        if (versionText != null && versionText.getText().trim().length() > 0) {
            resetVersion = versionText.getText().trim();
        }
        super.okPressed();
    }

    /**
     * The chosen date and time, or 1999-01-01 00:00 (everything) when no date was asked for.
     */
    public Timestamp getResetDate() {
        return resetDate;
    }

    /**
     * The version entered, or null when none was entered or asked for; the caller then derives
     * the version from the date.
     */
    public String getResetVersion() {
        return resetVersion;
    }
}
