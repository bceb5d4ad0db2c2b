/*
 * Asks the user what to do when no existing connector site is a compatible migration target, and
 * shows each incompatible site with its mismatch message. Two radio buttons choose between
 * cancelling and overriding the warning. Only the override choice enables the per-site check
 * boxes, and these act as a single choice because checking one clears the rest. The OK button is
 * enabled only while cancel is chosen, or while override is chosen and a site is checked. After
 * OK, getSelectedConnector returns the checked site, or null when cancel was chosen.
 */
package com.galroto.ccf.ui.migration;

import com.galroto.ccf.ui.CcfLandscapeSite;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MigrationWarningDialog extends Dialog {
    private List<InvalidMigrationTarget> invalidTargets;
    /**
     * Site of the currently checked box, or null when no box is checked. okPressed also sets it to
     * null when cancel is the chosen radio.
     */
    private CcfLandscapeSite selectedConnector;
    private Button cancelMigrationButton;
    private Button useSelectedButton;
    /**
     * Maps each 'ignore warning' check box to its landscape site, with one entry added per invalid
     * target in createDialogArea. Its keys are the boxes that the listeners enable, disable and
     * uncheck.
     */
    private Map<Button, CcfLandscapeSite> connectorMap = new HashMap<Button, CcfLandscapeSite>();
    /**
     * Set in createButton. The listeners use it, and that works because Dialog.createContents
     * builds the button bar after the dialog area, and listeners fire only when the user clicks.
     */
    private Button okButton;

    public MigrationWarningDialog(Shell parentShell, List<InvalidMigrationTarget> invalidTargets) {
        super(parentShell);
        this.invalidTargets = invalidTargets;
        // Adds SWT.RESIZE so the user can enlarge the dialog and its scrolled connector list.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }
    
    protected Control createDialogArea(Composite parent) {
        getShell().setText("TeamForge Connector Migration");
        
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);
        
        Label headerLabel = new Label(composite, SWT.WRAP);
        headerLabel.setText("No existing Connector site is a compatible migration target for the selected external app.");
        data = new GridData();
        // The width hint makes the wrapping label break at 800 pixels instead of stretching into
        // one long line.
        data.widthHint = 800;
        headerLabel.setLayoutData(data);
        
        Group confirmationGroup = new Group(composite, SWT.NONE);
        confirmationGroup.setText("What do you want to do?");
        layout = new GridLayout();
        layout.numColumns = 1;
        confirmationGroup.setLayout(layout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        confirmationGroup.setLayoutData(data);
        
        cancelMigrationButton = new Button(confirmationGroup, SWT.RADIO);
        cancelMigrationButton.setText("Cancel migration");
        
        useSelectedButton = new Button(confirmationGroup, SWT.RADIO);
        useSelectedButton.setText("I know what I am doing.  Go ahead and migrate to the Connector selected below");
        
        // Cancel is the initial choice, so canFinish starts out true and every check box starts
        // out disabled.
        cancelMigrationButton.setSelection(true);
        
        SelectionListener selectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Both radio buttons share this listener. Box enablement follows the override
                // radio, and then OK is evaluated again. Disabling the boxes does not uncheck
                // them, so selectedConnector can stay set while cancel is chosen; okPressed clears
                // it in that case.
                setConnectorButtonEnablement(useSelectedButton.getSelection());
                okButton.setEnabled(canFinish());
            }
        };
        cancelMigrationButton.addSelectionListener(selectionListener);
        useSelectedButton.addSelectionListener(selectionListener);
        
        // Only the connector list scrolls; the header and the radio buttons stay fixed above it.
        final ScrolledComposite scrolledComposite = new ScrolledComposite(composite, SWT.BORDER | SWT.V_SCROLL);
        scrolledComposite.setLayout(new FillLayout());
        Composite outerComposite = new Composite(scrolledComposite, SWT.NONE);
        layout = new GridLayout();
        layout.numColumns = 1;
        outerComposite.setLayout(layout);
        data = new GridData(GridData.FILL_BOTH);
        outerComposite.setLayoutData(data);

        Group selectionGroup = new Group(outerComposite, SWT.NONE);
        selectionGroup.setText("Select Connector:");
        layout = new GridLayout();
        layout.numColumns = 1;
        selectionGroup.setLayout(layout);
        data = new GridData(GridData.FILL_HORIZONTAL);
        selectionGroup.setLayoutData(data);

        // The check boxes behave like radio buttons. Checking one records its site and unchecks
        // every other box, and unchecking the current box leaves no site chosen. Calling
        // setSelection in code fires no selection event in SWT, so this runs once per click.
        SelectionListener connectorSelectionListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                Button selectedButton = (Button)e.getSource();
                if (selectedButton.getSelection()) {
                    selectedConnector = connectorMap.get(selectedButton);
                    for (Button button : connectorMap.keySet()) {
                        if (button != selectedButton) {
                            button.setSelection(false);
                        }
                    }
                } else {
                    selectedConnector = null;
                }
                okButton.setEnabled(canFinish());
            }
        };
        
        for (InvalidMigrationTarget invalidTarget : invalidTargets) {
            Group invalidTargetGroup = new Group(selectionGroup, SWT.NONE);
            invalidTargetGroup.setText(invalidTarget.getLandscapeSite().getText() + ":");
            layout = new GridLayout();
            layout.numColumns = 1;
            invalidTargetGroup.setLayout(layout);
            data = new GridData(GridData.FILL_HORIZONTAL);
            invalidTargetGroup.setLayoutData(data);
            
            Label targetProblemLabel = new Label(invalidTargetGroup, SWT.WRAP);
            data = new GridData();
            data.widthHint = 800;
            targetProblemLabel.setLayoutData(data);
            targetProblemLabel.setText(invalidTarget.getMismatchMessage());
            
            Button ignoreButton = new Button(invalidTargetGroup, SWT.CHECK);
            ignoreButton.setText("Ignore warning and migrate to this Connector");
            // Starts disabled because cancel is the initial radio choice.
            ignoreButton.setEnabled(false);
            connectorMap.put(ignoreButton, invalidTarget.getLandscapeSite());
            
            ignoreButton.addSelectionListener(connectorSelectionListener);
        }
        
        scrolledComposite.setContent(outerComposite);
        // The minimum size comes from the selection group's preferred size, so a scroll bar
        // appears once the viewport is shorter than the full list.
        scrolledComposite.setMinSize(selectionGroup.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
        
        return composite;
    }
    
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);
        // Keeps the OK button so the listeners can toggle it. Every other button passes through
        // unchanged.
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
        }
        return button;
    }
    
    /**
     * With "Cancel migration" chosen, a connector checked earlier is no choice.
     */
    protected void okPressed() {
        if (cancelMigrationButton.getSelection()) {
            selectedConnector = null;
        }
        super.okPressed();
    }
    
    public CcfLandscapeSite getSelectedConnector() {
        return selectedConnector;
    }
    
    /**
     * Cancel can always finish. Override needs its radio selected and a site checked; for example,
     * override with no box checked returns false and disables OK.
     */
    private boolean canFinish() {
        if (cancelMigrationButton.getSelection()) {
            return true;
        } else {
            if (useSelectedButton.getSelection() && getSelectedConnector() != null) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    /**
     * Enables or disables every check box in the connector map; their checked state is left
     * unchanged.
     */
    private void setConnectorButtonEnablement(boolean enabled) {
        for (Button button : connectorMap.keySet()) {
            button.setEnabled(enabled);
        }
    }
}
