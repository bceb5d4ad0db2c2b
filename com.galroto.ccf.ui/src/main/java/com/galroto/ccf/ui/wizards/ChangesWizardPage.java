package com.galroto.ccf.ui.wizards;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page of the tracker and user wizards: a few read-only facts (product, tracker, field), one or
 * more lists of changes, each item with a check box, and options below them. The page is complete
 * when an item is checked.
 */
public class ChangesWizardPage extends WizardPage {

    private final List<String[]> infos = new ArrayList<String[]>();
    private final List<String> listLabels = new ArrayList<String>();
    private final List<List<String>> lists = new ArrayList<List<String>>();
    private final List<Boolean> checkedLists = new ArrayList<Boolean>();
    private final List<CheckboxTableViewer> viewers = new ArrayList<CheckboxTableViewer>();
    private final List<String> optionLabels = new ArrayList<String>();
    private final List<Boolean> options = new ArrayList<Boolean>();
    private final String noChangesMessage;

    /**
     * @param noChangesMessage shown when every list is empty
     */
    public ChangesWizardPage(String pageName, String title, String description, String noChangesMessage) {
        super(pageName, title, null);
        setDescription(description);
        this.noChangesMessage = noChangesMessage;
        setPageComplete(false);
    }

    /**
     * Adds a read-only fact; call before the page is shown.
     */
    public void addInfo(String label, String value) {
        infos.add(new String[] { label, String.valueOf(value) });
    }

    /**
     * Adds a list of changes; call before the page is shown.
     *
     * @param checked whether the items start checked
     */
    public void addList(String label, List<String> items, boolean checked) {
        listLabels.add(label);
        lists.add(items);
        checkedLists.add(checked);
    }

    /**
     * Adds a check box option below the lists; call before the page is shown.
     *
     * @param selected whether it starts selected
     */
    public void addOption(String label, boolean selected) {
        optionLabels.add(label);
        options.add(selected);
    }

    /**
     * Returns whether an option is selected.
     *
     * @param index the option's index, in the order of {@link #addOption}
     */
    public boolean isOptionSelected(int index) {
        return options.get(index);
    }

    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        for (String[] info : infos) {
            new Label(composite, SWT.NONE).setText(info[0]);
            Text text = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
            text.setText(info[1]);
            text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        boolean empty = true;
        for (int i = 0; i < lists.size(); i++) {
            Label label = new Label(composite, SWT.NONE);
            label.setText(listLabels.get(i));
            label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
            CheckboxTableViewer viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER | SWT.V_SCROLL);
            GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
            data.heightHint = 100;
            viewer.getTable().setLayoutData(data);
            viewer.setContentProvider(ArrayContentProvider.getInstance());
            viewer.setInput(lists.get(i));
            viewer.setAllChecked(checkedLists.get(i));
            viewer.addCheckStateListener(event -> updatePageComplete());
            viewers.add(viewer);
            empty &= lists.get(i).isEmpty();
        }
        for (int i = 0; i < optionLabels.size(); i++) {
            int index = i;
            Button button = new Button(composite, SWT.CHECK);
            button.setText(optionLabels.get(i));
            button.setSelection(options.get(i));
            button.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
            button.addListener(SWT.Selection, event -> options.set(index, button.getSelection()));
        }
        if (empty && getErrorMessage() == null) {
            setMessage(noChangesMessage);
        }
        setControl(composite);
        updatePageComplete();
    }

    /**
     * Returns the checked items of a list, in the list's order.
     *
     * @param index the list's index, in the order of {@link #addList}
     */
    public List<String> getChecked(int index) {
        List<String> result = new ArrayList<String>();
        for (Object element : viewers.get(index).getCheckedElements()) {
            result.add((String) element);
        }
        return result;
    }

    private void updatePageComplete() {
        boolean complete = false;
        for (CheckboxTableViewer viewer : viewers) {
            complete |= viewer.getCheckedElements().length > 0;
        }
        setPageComplete(complete && getErrorMessage() == null);
    }
}
