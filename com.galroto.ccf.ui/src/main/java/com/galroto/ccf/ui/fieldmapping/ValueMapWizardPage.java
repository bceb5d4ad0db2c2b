/*
 * Edits one value map of a ValueMapWizard through a name field, a table of source-to-target
 * entries and a set of default controls. createControl reads the wizard's map and copies its
 * entries into a list that the table shows. The Add, Edit and Remove buttons and
 * ValueMapEntryDialog change only that list. Every change calls validate, which updates the
 * buttons and the page's completeness. getValueMap writes the page's state back at the end.
 * setTargetValues must come before createControl to fill the default combo.
 */
package com.galroto.ccf.ui.fieldmapping;

import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.api.model.FieldMappingValueMapEntry;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Page of {@link ValueMapWizard}: name, entries (source value to target value) and default of one
 * value map. It works on a copy; {@link #getValueMap()} writes the copy into the edited map, or
 * into a new one when the wizard creates a map.
 */
public class ValueMapWizardPage extends WizardPage {

    /**
     * Passed to every ValueMapEntryDialog as it opens, so changes still take effect later;
     * targetValues also fills the default combo, but only once, in createControl.
     */
    private String[] sourceValues;
    private String[] targetValues;
    /**
     * Holds copies of the map's entries and is the table's input, so dialog edits never touch the
     * map's own entry objects until getValueMap.
     */
    private final List<FieldMappingValueMapEntry> entries = new ArrayList<FieldMappingValueMapEntry>();
    private Text nameText;
    private TableViewer entryViewer;
    private Button editButton;
    private Button removeButton;
    private Button hasDefaultButton;
    private Button sourceDefaultButton;
    private Button fixedDefaultButton;
    private Combo defaultCombo;

    /**
     * @param pageName the page name, null for "valueMap"
     */
    public ValueMapWizardPage(String pageName) {
        super(pageName == null ? "valueMap" : pageName, Messages.ValueMapWizardPage_0, //$NON-NLS-1$
                Activator.getDefault().getImageDescriptor(Activator.IMG_EDIT_FIELD_MAPPINGS_WIZBAN));
    }

    /**
     * @param sourceValues the selectable source values, null for free text
     */
    public void setSourceValues(String[] sourceValues) {
        this.sourceValues = sourceValues;
    }

    /**
     * @param targetValues the selectable target values, null for free text
     */
    public void setTargetValues(String[] targetValues) {
        this.targetValues = targetValues;
    }

    /**
     * Builds name, entry table with Add/Edit/Remove and the default choice, filled from the
     * wizard's value map (empty for a new map).
     */
    public void createControl(Composite parent) {
        // The page only works inside a ValueMapWizard; getValueMap returns null there when a new
        // map is being created.
        ValueMapWizard wizard = (ValueMapWizard) getWizard();
        FieldMappingValueMap valueMap = wizard.getValueMap();
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));

        new Label(composite, SWT.NONE).setText(Messages.ValueMapWizardPage_3);
        nameText = new Text(composite, SWT.BORDER);
        nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Multi-selection lets Remove delete several entries at once, while Edit needs exactly
        // one.
        entryViewer = new TableViewer(composite, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 200;
        entryViewer.getTable().setLayoutData(data);
        entryViewer.getTable().setHeaderVisible(true);
        entryViewer.getTable().setLinesVisible(true);
        addColumn(Messages.ValueMapWizardPage_4, true);
        addColumn(Messages.ValueMapWizardPage_5, false);
        entryViewer.setContentProvider(ArrayContentProvider.getInstance());
        // The list itself is the input, so every change to it must be followed by refresh() for
        // the table to show it.
        entryViewer.setInput(entries);

        Composite buttons = new Composite(composite, SWT.NONE);
        buttons.setLayout(new GridLayout());
        buttons.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        Button addButton = createButton(buttons, Messages.ValueMapWizardPage_6);
        editButton = createButton(buttons, Messages.ValueMapWizardPage_7);
        removeButton = createButton(buttons, Messages.ValueMapWizardPage_8);

        hasDefaultButton = new Button(composite, SWT.CHECK);
        hasDefaultButton.setText(Messages.ValueMapWizardPage_9);
        data = new GridData();
        data.horizontalSpan = 2;
        hasDefaultButton.setLayoutData(data);
        sourceDefaultButton = new Button(composite, SWT.RADIO);
        sourceDefaultButton.setText(Messages.ValueMapWizardPage_10);
        data = new GridData();
        data.horizontalSpan = 2;
        data.horizontalIndent = 20;
        sourceDefaultButton.setLayoutData(data);
        // This radio takes only the first grid column, so the default combo below sits beside it
        // on the same row.
        fixedDefaultButton = new Button(composite, SWT.RADIO);
        fixedDefaultButton.setText(Messages.ValueMapWizardPage_11);
        data = new GridData();
        data.horizontalIndent = 20;
        fixedDefaultButton.setLayoutData(data);
        // DROP_DOWN keeps the combo editable, so a default can be typed even when targetValues
        // supplies items.
        defaultCombo = new Combo(composite, SWT.DROP_DOWN | SWT.BORDER);
        defaultCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        if (targetValues != null) {
            defaultCombo.setItems(targetValues);
        }

        if (valueMap != null) {
            nameText.setText(valueMap.getName() == null ? "" : valueMap.getName()); //$NON-NLS-1$
            for (FieldMappingValueMapEntry entry : valueMap.getEntries()) {
                FieldMappingValueMapEntry copy = new FieldMappingValueMapEntry();
                copy.setSource(entry.getSource());
                copy.setTarget(entry.getTarget());
                entries.add(copy);
            }
            entryViewer.refresh();
            hasDefaultButton.setSelection(valueMap.hasDefault());
            if (valueMap.getDefaultValue() != null) {
                defaultCombo.setText(valueMap.getDefaultValue());
            }
        }
        // A stored default value selects the fixed option, otherwise the source option, e.g. a new
        // map starts with the source option; if hasDefault is false, validate disables both
        // anyway.
        fixedDefaultButton.setSelection(valueMap != null && valueMap.getDefaultValue() != null);
        sourceDefaultButton.setSelection(!fixedDefaultButton.getSelection());

        // Listeners are attached only after the initial filling, and the initial state is checked
        // once by the validate call at the end.
        Listener validator = e -> validate();
        nameText.addListener(SWT.Modify, validator);
        hasDefaultButton.addListener(SWT.Selection, validator);
        sourceDefaultButton.addListener(SWT.Selection, validator);
        fixedDefaultButton.addListener(SWT.Selection, validator);
        entryViewer.addSelectionChangedListener(e -> validate());
        entryViewer.addDoubleClickListener(e -> editEntry());
        addButton.addListener(SWT.Selection, e -> openEntryDialog(null));
        editButton.addListener(SWT.Selection, e -> editEntry());
        removeButton.addListener(SWT.Selection, e -> {
            // Removes every selected entry; edit and remove stay disabled until something is
            // selected.
            entries.removeAll(((IStructuredSelection) entryViewer.getSelection()).toList());
            entryViewer.refresh();
            validate();
        });

        setDescription(wizard.getMessage() != null ? wizard.getMessage() : Messages.ValueMapWizardPage_1);
        setControl(composite);
        // Sets the initial enabled state of the buttons and the completeness, since no listener
        // has fired yet.
        validate();
    }

    /**
     * Writes name, entries and default into the wizard's value map, or into a new one.
     *
     * @return the edited or new value map
     */
    public FieldMappingValueMap getValueMap() {
        FieldMappingValueMap valueMap = ((ValueMapWizard) getWizard()).getValueMap();
        if (valueMap == null) {
            valueMap = new FieldMappingValueMap();
        }
        // Trimmed the same way validate checks the name, so the stored name is the one that passed
        // the checks.
        valueMap.setName(nameText.getText().trim());
        // A new list, so the map does not share the page's working list.
        valueMap.setEntries(new ArrayList<FieldMappingValueMapEntry>(entries));
        valueMap.setHasDefault(hasDefaultButton.getSelection());
        // Only a fixed default keeps a value, e.g. hasDefault with the source option stores null
        // as the default value.
        valueMap.setDefaultValue(hasDefaultButton.getSelection() && fixedDefaultButton.getSelection()
                ? defaultCombo.getText() : null);
        return valueMap;
    }

    private void addColumn(String text, final boolean source) {
        TableViewerColumn column = new TableViewerColumn(entryViewer, SWT.NONE);
        column.getColumn().setText(text);
        column.getColumn().setWidth(180);
        column.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                FieldMappingValueMapEntry entry = (FieldMappingValueMapEntry) element;
                // The same provider class serves both columns; the flag picks the source or the
                // target of the entry.
                return source ? entry.getSource() : entry.getTarget();
            }
        });
    }

    private Button createButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        return button;
    }

    private void editEntry() {
        IStructuredSelection selection = (IStructuredSelection) entryViewer.getSelection();
        // A double click or Edit with zero or several rows selected does nothing.
        if (selection.size() == 1) {
            openEntryDialog((FieldMappingValueMapEntry) selection.getFirstElement());
        }
    }

    /** Adds (entry null) or edits an entry; the dialog updates the list and the table itself. */
    private void openEntryDialog(FieldMappingValueMapEntry entry) {
        ValueMapEntryDialog dialog = new ValueMapEntryDialog(getShell(), entry, entries,
                new StructuredViewer[] { entryViewer });
        dialog.setSourceValues(sourceValues);
        dialog.setTargetValues(targetValues);
        dialog.open();
        validate();
    }

    /**
     * Complete when the name is given, valid and not the name of another value map.
     */
    private void validate() {
        int selected = ((IStructuredSelection) entryViewer.getSelection()).size();
        editButton.setEnabled(selected == 1);
        removeButton.setEnabled(selected > 0);
        sourceDefaultButton.setEnabled(hasDefaultButton.getSelection());
        fixedDefaultButton.setEnabled(hasDefaultButton.getSelection());
        // The combo is usable only when a default is wanted and the fixed option is chosen.
        defaultCombo.setEnabled(hasDefaultButton.getSelection() && fixedDefaultButton.getSelection());

        // Cleared first so an error from an earlier check does not stay after the input changes.
        setErrorMessage(null);
        String name = nameText.getText().trim();
        if (name.length() == 0) {
            // An empty name is a plain message rather than an error, so a fresh page shows no
            // error but cannot finish.
            setMessage(Messages.ValueMapWizardPage_12);
            setPageComplete(false);
            return;
        }
        setMessage(null);
        if (!Activator.isValid(name, Activator.REGEXP_TEMPLATE_NAME)) {
            setErrorMessage(Messages.NewFieldMappingWizardMainPage_6);
            setPageComplete(false);
            return;
        }
        ValueMapWizard wizard = (ValueMapWizard) getWizard();
        if (wizard.getExistingValueMaps() != null) {
            for (FieldMappingValueMap other : wizard.getExistingValueMaps()) {
                // The identity check skips the edited map itself, so keeping its own name passes;
                // for a new map getValueMap is null and every existing map is compared.
                if (other != wizard.getValueMap() && name.equals(other.getName())) {
                    setErrorMessage(Messages.ValueMapWizardPage_13);
                    setPageComplete(false);
                    return;
                }
            }
        }
        setPageComplete(true);
    }
}
