/*
 * Adds or edits source-to-target value entries in a two-column dialog. A null entry passed to the
 * constructor means add mode. The setters must run before the dialog area is built, because
 * createDialogArea reads them to choose a combo or a text field for each side and to prefill the
 * fields. Text and combo listeners re-run canFinish, which disables OK while the input matches
 * another entry's source. okPressed writes into the entry, appends new entries to the shared list
 * and refreshes every viewer; with "add more" checked, it keeps the dialog open for the next
 * entry.
 */
package com.galroto.ccf.ui.fieldmapping;

import com.galroto.ccf.api.model.FieldMappingValueMapEntry;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.CcfDialog;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ValueMapEntryDialog extends CcfDialog {
	private FieldMappingValueMapEntry valueMapEntry;
	/**
	 * List shared with the caller: okPressed appends to it in add mode, and the duplicate checks
	 * scan it.
	 */
	private List<FieldMappingValueMapEntry> existingEntries;
	/**
	 * Each viewer is refreshed after every save so the new or changed entry shows at once.
	 */
	private StructuredViewer[] viewers;
	private String source;
	private String target;
	private String[] sourceValues;
	private String[] targetValues;
	private boolean addMode;
	private Text inputText;
	private Text outputText;
	private Combo inputCombo;
	private Combo outputCombo;
	private Button addMoreButton;
	private Button okButton;

	public ValueMapEntryDialog(Shell parentShell, FieldMappingValueMapEntry valueMapEntry,
			List<FieldMappingValueMapEntry> existingEntries, StructuredViewer[] viewers) {
		super(parentShell, "ValueMapEntryDialog"); //$NON-NLS-1$
		this.valueMapEntry = valueMapEntry;
		this.existingEntries = existingEntries;
		this.viewers = viewers;
		// A null entry fixes add mode for the dialog's whole life: OK then creates a fresh entry
		// instead of editing one.
		this.addMode = valueMapEntry == null;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public void setSourceValues(String[] sourceValues) {
		this.sourceValues = sourceValues;
	}

	public void setTargetValues(String[] targetValues) {
		this.targetValues = targetValues;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		if (this.valueMapEntry == null) {
			this.getShell().setText(Messages.ValueMapEntryDialog_1);
		} else {
			this.getShell().setText(Messages.ValueMapEntryDialog_2);
		}
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label inputLabel = new Label(composite, SWT.NONE);
		inputLabel.setText(Messages.ValueMapEntryDialog_3);

		// Given source values, the input becomes an editable combo whose list leaves out sources
		// already used by other entries; without them it is a plain text field.
		if (this.sourceValues == null) {
			inputText = new Text(composite, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 300;
			this.inputText.setLayoutData(data);
		} else {
			inputCombo = new Combo(composite, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 300;
			inputCombo.setLayoutData(data);
			populateInputValues();
		}

		Label outputLabel = new Label(composite, SWT.NONE);
		outputLabel.setText(Messages.ValueMapEntryDialog_4);

		// Unlike the input side, the target combo lists every target value, unfiltered.
		if (targetValues != null) {
			outputCombo = new Combo(composite, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 300;
			this.outputCombo.setLayoutData(data);
			for (String value : targetValues) {
				this.outputCombo.add(value);
			}
		} else {
			outputText = new Text(composite, SWT.BORDER);
			GridData data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 300;
			this.outputText.setLayoutData(data);
		}

		// Editing prefills both sides from the entry; adding prefills from setSource/setTarget and
		// moves focus to the side still to be filled.
		if (valueMapEntry != null) {
			if (inputText != null) {
				this.inputText.setText(valueMapEntry.getSource());
			}
			if (outputText != null) {
				this.outputText.setText(valueMapEntry.getTarget());
			}
			if (inputCombo != null) {
				this.inputCombo.setText(valueMapEntry.getSource());
			}
			if (outputCombo != null) {
				this.outputCombo.setText(valueMapEntry.getTarget());
			}
		} else {
			if (source != null) {
				if (inputText != null) {
					this.inputText.setText(source);
				}
				if (inputCombo != null) {
					this.inputCombo.setText(source);
				}
				if (outputText != null) {
					this.outputText.setFocus();
				}
				if (outputCombo != null) {
					this.outputCombo.setFocus();
				}
			}
			if (target != null) {
				if (outputText != null) {
					this.outputText.setText(target);
				}
				if (outputCombo != null) {
					this.outputCombo.setText(target);
				}
				if (inputCombo != null) {
					this.inputCombo.setFocus();
				}
			}
		}

		// Listeners are attached only after the prefill above, so those setText calls trigger none
		// of them.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
		};

		if (inputText != null || outputText != null) {
			FocusListener focusListener = new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					((Text) e.getSource()).selectAll();
				}

				public void focusLost(FocusEvent e) {
					((Text) e.getSource()).setText(((Text) e.getSource()).getText());
				}
			};
			if (inputText != null) {
				this.inputText.addModifyListener(modifyListener);
				this.inputText.addFocusListener(focusListener);
			}
			if (outputText != null) {
				this.outputText.addModifyListener(modifyListener);
				this.outputText.addFocusListener(focusListener);
			}
		}

		if (inputCombo != null || outputCombo != null) {
			SelectionListener selectionListener = new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					okButton.setEnabled(canFinish());
				}
			};
			if (inputCombo != null) {
				this.inputCombo.addSelectionListener(selectionListener);
				this.inputCombo.addModifyListener(modifyListener);
			}
			if (outputCombo != null) {
				this.outputCombo.addSelectionListener(selectionListener);
				this.outputCombo.addModifyListener(modifyListener);
			}
		}

		// Only add mode shows this check box, selected by default; okPressed reads it to decide
		// whether the dialog stays open.
		if (this.addMode) {
			addMoreButton = new Button(composite, SWT.CHECK);
			addMoreButton.setText(Messages.ValueMapEntryDialog_5);
			GridData data = new GridData();
			data.horizontalSpan = 2;
			this.addMoreButton.setLayoutData(data);
			addMoreButton.setSelection(true);
		}

		return composite;
	}

	/**
	 * Rebuilds the combo list from scratch: with sourceValues {A,B,C} and an existing entry
	 * sourced A, the list is B,C; after B is added, it shrinks to C.
	 */
	private void populateInputValues() {
		this.inputCombo.removeAll();
		for (String value : sourceValues) {
			if (includeInputValue(value)) {
				this.inputCombo.add(value);
			}
		}
	}

	/**
	 * OK starts disabled and is enabled only by the listeners, so in edit mode it stays off until
	 * a field changes.
	 */
	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			okButton.setEnabled(false);
		}
		return button;
	}

	/**
	 * Text input is trimmed before it is stored, but combo input is stored as typed.
	 */
	@Override
	protected void okPressed() {
		if (addMode) {
			valueMapEntry = new FieldMappingValueMapEntry();
		}
		if (inputText != null) {
			valueMapEntry.setSource(inputText.getText().trim());
		}
		if (inputCombo != null) {
			valueMapEntry.setSource(inputCombo.getText());
		}
		if (outputText != null) {
			valueMapEntry.setTarget(outputText.getText().trim());
		}
		if (outputCombo != null) {
			valueMapEntry.setTarget(outputCombo.getText());
		}
		if (addMode) {
			existingEntries.add(valueMapEntry);
		}
		for (StructuredViewer viewer : viewers) {
			viewer.refresh();
		}
		// Add mode resets the input for the next entry; the output combo keeps its text, and
		// deselectAll does not clear text typed into the input combo.
		if (addMode) {
			if (inputText != null) {
				inputText.setText(""); //$NON-NLS-1$
				inputText.setFocus();
			}
			if (outputText != null) {
				outputText.setText(""); //$NON-NLS-1$
			}
			if (inputCombo != null) {
				inputCombo.deselectAll();
				inputCombo.setFocus();
			}
			// Returning here skips super.okPressed, so the dialog stays open after each addition.
			if (addMoreButton.getSelection()) {
				if (inputCombo != null) {
					populateInputValues();
				}
				return;
			}
		}
		super.okPressed();
	}

	/**
	 * Only the input side is checked; targets may repeat. In edit mode, the entry being edited is
	 * skipped by identity, so with sources X and Y and X being edited, typing Y gives false but X
	 * gives true. An empty input passes unless some entry has an empty source.
	 */
	private boolean canFinish() {
		String input;
		if (inputText != null) {
			input = inputText.getText().trim();
		} else {
			if (inputCombo != null) {
				input = inputCombo.getText();
			} else {
				input = ""; //$NON-NLS-1$
			}
		}
		for (FieldMappingValueMapEntry vme : existingEntries) {
			if (addMode || vme != valueMapEntry) {
				if (input.equals(vme.getSource())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Applies the same identity-based duplicate rule as canFinish to each candidate combo value.
	 */
	private boolean includeInputValue(String value) {
		for (FieldMappingValueMapEntry vme : existingEntries) {
			if (addMode || vme != valueMapEntry) {
				if (value.equals(vme.getSource())) {
					return false;
				}
			}
		}
		return true;
	}
}
