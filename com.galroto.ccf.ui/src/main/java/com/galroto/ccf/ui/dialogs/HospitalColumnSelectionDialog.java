package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user pick one hospital column for a log message template. The columns offered are the
 * placeholders of the default log message template; the choice is returned as a placeholder
 * ({@code <NAME>}), ready to be inserted into a template.
 */
public class HospitalColumnSelectionDialog extends CcfDialog {

    private static final Pattern PLACEHOLDER = Pattern.compile("<([A-Z_]+)>"); //$NON-NLS-1$

    private List columnList;

    private String column;

    /**
     * @param parentShell the parent shell, may be null
     */
    public HospitalColumnSelectionDialog(Shell parentShell) {
        super(parentShell, "HospitalColumnSelectionDialog"); //$NON-NLS-1$
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages.HospitalColumnSelectionDialog_1);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        columnList = new List(area, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 300;
        data.widthHint = 300;
        columnList.setLayoutData(data);
        Matcher matcher = PLACEHOLDER.matcher(Activator.DEFAULT_LOG_MESSAGE_TEMPLATE);
        while (matcher.find()) {
            columnList.add(matcher.group(1));
        }
        columnList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                okPressed();
            }
        });
        return area;
    }

    @Override
    protected void okPressed() {
        if (columnList.getSelectionIndex() != -1) {
            column = "<" + columnList.getItem(columnList.getSelectionIndex()) + ">"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        super.okPressed();
    }

    /**
     * @return the chosen column as a placeholder such as {@code <ERROR_CODE>}, or null when none
     *         was chosen
     */
    public String getColumn() {
        return column;
    }
}
