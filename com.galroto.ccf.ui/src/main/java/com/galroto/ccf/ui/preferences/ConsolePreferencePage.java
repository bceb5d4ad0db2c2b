/*
 * Builds a grid-style preference page over the plugin's preference store, with four groups of
 * field editors: polling, output limit, bring-to-front flags and five message colors. Each editor
 * is keyed by a preference name and registered with addField, so the base page loads, validates
 * and stores it. The interval and buffer-size fields start enabled according to their stored
 * checkbox values and are re-synced in propertyChange whenever an editor reports a change. On OK
 * the instance preferences are flushed before the base class stores the editors.
 */
package com.galroto.ccf.ui.preferences;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.service.prefs.BackingStoreException;

public class ConsolePreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	private ColorFieldEditor infoColorEditor;
	private ColorFieldEditor statusColorEditor;
	private ColorFieldEditor warningColorEditor;
	private ColorFieldEditor errorColorEditor;
	private ColorFieldEditor fatalColorEditor;
	/**
	 * Kept as fields because setEnabled needs the same parent composite the editors were created
	 * in, both here and in propertyChange.
	 */
	private Group pollingGroup;
	private Group limitGroup;
	private BooleanFieldEditor pollingActiveEditor;
	private IntegerFieldEditor pollingIntervalEditor;
	private IntegerFieldEditor maxLinesEditor;
	private BooleanFieldEditor limitOutputEditor;
	private IntegerFieldEditor bufferSizeEditor;
	private BooleanFieldEditor showOnErrorEditor;
	private BooleanFieldEditor showOnWarningEditor;

	public ConsolePreferencePage() {
		super(GRID);
		setPreferenceStore(Activator.getDefault().getPreferenceStore());
	}

	public void init(IWorkbench workbench) {
	}

	protected void createFieldEditors() {
		IPreferenceStore store = getPreferenceStore();
		Composite composite = getFieldEditorParent();

		Composite prefComposite = new Composite(composite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		prefComposite.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// Spans two columns of the field editor parent's grid so the nested groups use the full
		// page width.
		gd.horizontalSpan = 2;
		prefComposite.setLayoutData(gd);

		// polling preferences
		pollingGroup = new Group(prefComposite, SWT.NONE);
		GridLayout pollingLayout = new GridLayout();
		pollingLayout.numColumns = 1;
		pollingGroup.setLayout(pollingLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		pollingGroup.setLayoutData(gd);
		pollingGroup.setText(Messages.ConsolePreferencePage_0);

		// The key must equal the one passed to store.getBoolean below, or the interval field's
		// initial enabled state would come from a different preference.
		pollingActiveEditor = new BooleanFieldEditor(
				"pref_polling_active", Messages.ConsolePreferencePage_1, //$NON-NLS-1$
				pollingGroup);
		addField(pollingActiveEditor);
		pollingIntervalEditor = new IntegerFieldEditor(
				"pref_polling_interval", //$NON-NLS-1$
				Messages.ConsolePreferencePage_2, pollingGroup);
		addField(pollingIntervalEditor);
		// Shared by the three integer fields: gaining focus selects the whole number so typing
		// replaces it, and losing focus writes the same text back into the control.
		FocusListener focusListener = new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				((Text) e.getSource()).selectAll();
			}

			public void focusLost(FocusEvent e) {
				((Text) e.getSource()).setText(((Text) e.getSource())
						.getText());
			}
		};
		pollingIntervalEditor.getTextControl(pollingGroup).addFocusListener(
				focusListener);
		// The initial state is read from the store rather than the checkbox editor, because the
		// base page loads editor values only after createFieldEditors returns.
		pollingIntervalEditor.setEnabled(
				store.getBoolean("pref_polling_active"), pollingGroup); //$NON-NLS-1$
		maxLinesEditor = new IntegerFieldEditor("pref_max_lines", //$NON-NLS-1$
				Messages.ConsolePreferencePage_3, pollingGroup);
		addField(maxLinesEditor);
		maxLinesEditor.getTextControl(pollingGroup).addFocusListener(
				focusListener);

		// console_limit_preferences;
		limitGroup = new Group(prefComposite, SWT.NONE);
		GridLayout limitLayout = new GridLayout();
		limitLayout.numColumns = 1;
		limitGroup.setLayout(limitLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		limitGroup.setLayoutData(gd);
		limitGroup.setText(Messages.ConsolePreferencePage_4);

		limitOutputEditor = new BooleanFieldEditor(
				"pref_limit_console_output", //$NON-NLS-1$
				Messages.ConsolePreferencePage_5, limitGroup);
		addField(limitOutputEditor);
		bufferSizeEditor = new IntegerFieldEditor(
				"pref_console_buffer_size", //$NON-NLS-1$
				Messages.ConsolePreferencePage_6, limitGroup);
		addField(bufferSizeEditor);
		// Values under 1001 fail validation, so 1000 marks the field invalid and the page shows an
		// error, while 1001 is accepted; the upper bound stops one below Integer.MAX_VALUE.
		bufferSizeEditor.setValidRange(1001, Integer.MAX_VALUE - 1);
		bufferSizeEditor.getTextControl(limitGroup).addFocusListener(
				focusListener);
		bufferSizeEditor.setEnabled(
				store.getBoolean("pref_limit_console_output"), //$NON-NLS-1$
				limitGroup);

		// console front preferences
		Group showGroup = new Group(prefComposite, SWT.NONE);
		GridLayout showLayout = new GridLayout();
		showLayout.numColumns = 1;
		showGroup.setLayout(showLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		showGroup.setLayoutData(gd);
		showGroup.setText(Messages.ConsolePreferencePage_7);

		showOnErrorEditor = new BooleanFieldEditor(
				"pref_front_error", Messages.ConsolePreferencePage_8, //$NON-NLS-1$
				showGroup);
		addField(showOnErrorEditor);
		showOnWarningEditor = new BooleanFieldEditor(
				"pref_front_warning", //$NON-NLS-1$
				Messages.ConsolePreferencePage_9, showGroup);
		addField(showOnWarningEditor);

		// color preferences;
		Group colorGroup = new Group(prefComposite, SWT.NONE);
		GridLayout colorLayout = new GridLayout();
		colorLayout.numColumns = 1;
		colorGroup.setLayout(colorLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		colorGroup.setLayoutData(gd);
		colorGroup.setText(Messages.ConsolePreferencePage_10);

		// The '&' in each label marks the next letter as the keyboard mnemonic, e.g. N in I&NFO.
		infoColorEditor = createColorFieldEditor("pref_info_color", //$NON-NLS-1$
				"I&NFO", colorGroup); //$NON-NLS-1$
		addField(infoColorEditor);
		statusColorEditor = createColorFieldEditor("pref_status_color", //$NON-NLS-1$
				"&STATUS", colorGroup); //$NON-NLS-1$
		addField(statusColorEditor);
		warningColorEditor = createColorFieldEditor("pref_warn_color", //$NON-NLS-1$
				"WA&RN", colorGroup); //$NON-NLS-1$
		addField(warningColorEditor);
		errorColorEditor = createColorFieldEditor("pref_error_color", //$NON-NLS-1$
				"ERR&OR", colorGroup); //$NON-NLS-1$
		addField(errorColorEditor);
		fatalColorEditor = createColorFieldEditor("pref_fatal_color", //$NON-NLS-1$
				"&FATAL", colorGroup); //$NON-NLS-1$
		addField(fatalColorEditor);
	}
	
	@Override
	public boolean performOk() {
		try {
			// Writes the plugin's instance preferences to their backing store. A
			// BackingStoreException goes to the desktop Activator's handler, and the page still
			// continues to the base performOk, which stores every field editor's value.
			Activator.getDefault().getInstancePreferences().flush();
		} catch (BackingStoreException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
		return super.performOk();
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);
		pollingIntervalEditor.setEnabled(pollingActiveEditor.getBooleanValue(),
				pollingGroup);
		bufferSizeEditor.setEnabled(limitOutputEditor.getBooleanValue(),
				limitGroup);
	}

	/**
	 * Gives the editor this page for error messages and the page's store, so it reads and writes
	 * the same store as the other fields.
	 */
	private ColorFieldEditor createColorFieldEditor(String preferenceName,
			String label, Composite parent) {
		ColorFieldEditor editor = new ColorFieldEditor(preferenceName, label,
				parent);
		editor.setPage(this);
		editor.setPreferenceStore(getPreferenceStore());
		return editor;
	}
}
