/*
 * Lists the field mapping templates in a checkbox table so the user can choose which ones to
 * export. The content provider gives the viewer a sorted copy of the templates, every row starts
 * checked, and the two buttons check or uncheck every row. After each change, setPageComplete()
 * requires at least one checked row and no two checked templates with the same name; it reports
 * the first duplicate as an error. getSelectedTemplates rebuilds the templates field from the
 * checked rows once the table exists.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.Messages;
import com.galroto.desktop.IGalroToSite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ExportFieldMappingTemplateWizardSelectionPage extends WizardPage {

	/**
	 * Read by getElements to fill the viewer; getSelectedTemplates overwrites it with the checked
	 * subset.
	 */
	private List<IFieldMappingTemplate> templates;
	/**
	 * Only its text is used, as the group title; it may be null.
	 */
	private IGalroToSite templateContainer;
	private Table table;
	private TableViewer tableViewer;
	/**
	 * Parallel to columnLayouts and indexed together in createControl, so both arrays must have
	 * the same length.
	 */
	private String[] columnHeaders = { Messages.ExportFieldMappingTemplateWizardSelectionPage_0 };
	/**
	 * Weight 100 with a minimum width of 100 pixels, resizable.
	 */
	private ColumnLayoutData[] columnLayouts = { new ColumnWeightData(100, 100,
			true) };
	private Button selectAllButton;
	private Button deselectAllButton;
	
	public final static String PAGE_NAME = "selectionPage";

	/**
	 * Create the wizard page
	 */
	public ExportFieldMappingTemplateWizardSelectionPage(
			List<IFieldMappingTemplate> templates, IGalroToSite templateContainer) {
		super(PAGE_NAME, Messages.ExportFieldMappingTemplateWizardSelectionPage_1, null);
		this.templates = templates;
		this.templateContainer = templateContainer;
        setMessage(Messages.ExportFieldMappingTemplateWizardSelectionPage_2);
        // Recomputed from the check states once createControl runs.
        setPageComplete(true);
	}

	/**
	 * Create contents of the wizard page
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Group templateGroup = new Group(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		templateGroup.setLayout(layout);
		templateGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		// A null container leaves the group untitled.
		if (templateContainer != null) {
			templateGroup.setText(templateContainer.getText());
		}
		
		table = new Table(templateGroup, SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.CHECK | SWT.FULL_SELECTION);
		GridData gd= new GridData(GridData.FILL_BOTH);
		gd.heightHint = 300;
		gd.widthHint = 500;
		table.setLayoutData(gd);

		TableLayout tableLayout = new TableLayout();
		table.setLayout(tableLayout);
		table.setHeaderVisible(true);

		// The viewer stores each template as its TableItem's data; getSelectedTemplates and
		// setPageComplete() cast it back.
		tableViewer = new TableViewer(table);
		tableViewer
				.setContentProvider(new ExportFieldMappingTemplateContentProvider());
		tableViewer
				.setLabelProvider(new ExportFieldMappingTemplateLabelProvider());

		// Each header gets a layout entry and a column, which TableLayout sizes by weight when the
		// table is laid out.
		for (int i = 0; i < columnHeaders.length; i++) {
			tableLayout.addColumnData(columnLayouts[i]);
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(columnLayouts[i].resizable);
			tc.setText(columnHeaders[i]);
		}

		// getElements ignores its argument and reads the templates field, so this page serves only
		// as a non-null input that triggers population.
		tableViewer.setInput(this);
		
		// All templates start out checked.
		for (TableItem item : table.getItems()) {
			item.setChecked(true);
		}

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(SelectionChangedEvent event) {
				setPageComplete();
			}
		});
				
		Composite buttonGroup = new Composite(templateGroup, SWT.NONE);
		layout = new GridLayout();
		layout.numColumns = 2;
		layout.makeColumnsEqualWidth = true;
		buttonGroup.setLayout(layout);
		gd= new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		buttonGroup.setLayoutData(gd);

		selectAllButton = new Button(buttonGroup, SWT.PUSH);
		selectAllButton.setText(Messages.ExportFieldMappingTemplateWizardSelectionPage_3);
		gd= new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		selectAllButton.setLayoutData(gd);
		
		deselectAllButton= new Button(buttonGroup, SWT.PUSH);
		deselectAllButton.setText(Messages.ExportFieldMappingTemplateWizardSelectionPage_4);
		gd= new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		deselectAllButton.setLayoutData(gd);
		
		// One listener serves both buttons; any source other than selectAllButton is treated as
		// deselect.
		SelectionListener buttonListener= new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == selectAllButton) {
					selectAll();
				} else {
					deselectAll();
				}
				setPageComplete();
			}
		};
		
		selectAllButton.addSelectionListener(buttonListener);
		deselectAllButton.addSelectionListener(buttonListener);
		
		// Evaluates the initial all-checked state. An empty template list leaves the page
		// incomplete.
		setPageComplete();
		setControl(templateGroup);
	}

	private void selectAll() {
	    for (TableItem item : table.getItems()) {
	        item.setChecked(true);
	    }
	}

	private void deselectAll() {
	    for (TableItem item : table.getItems()) {
	        item.setChecked(false);
	    }
	}
	
	/**
	 * Before createControl the table is null, and the constructor's list is returned unchanged.
	 * Afterwards it returns a new list of the checked rows in sorted table order.
	 */
	public List<IFieldMappingTemplate> getSelectedTemplates() {
		if (table != null) {
			this.templates = new ArrayList<IFieldMappingTemplate>();
	        for (TableItem item : table.getItems()) {
	            if (item.getChecked()) {
	                this.templates.add((IFieldMappingTemplate)item.getData());
	            }
	        }
		}
		return this.templates;
	}
	
	/**
	 * For checked names "A", "B", "A", the third row hits contains, the error reads "(A)" and the
	 * page is incomplete. With nothing checked, the page is incomplete without an error message.
	 */
	private void setPageComplete() {
		// Clears the previous error so that a resolved duplicate no longer shows.
		setErrorMessage(null);
		List<String> selectedNames = new ArrayList<String>();
		boolean itemSelected = false;
		boolean duplicateSelected = false;
	    for (TableItem item : table.getItems()) {
	        if (item.getChecked()) {
				itemSelected = true;
	        	IFieldMappingTemplate template = (IFieldMappingTemplate) item.getData();
				// Matching uses equals on names, so names that differ only in case are not treated
				// as duplicates.
				if (selectedNames.contains(template.getName())) {
					setErrorMessage("Selected templates cannot have the same name (" + template.getName() + ")");
					duplicateSelected = true;
					break;
				}
				selectedNames.add(template.getName());
			}
		}
	    setPageComplete(itemSelected && !duplicateSelected);
	}
	
	/**
	 * Provides the sorted field mapping templates shown in the viewer.
	 * The elements are of type <code>IFieldMappingTemplate</code>.
	 */
	class ExportFieldMappingTemplateContentProvider implements
			IStructuredContentProvider {

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		/**
		 * Sorts a copy so the templates list keeps its order. Arrays.sort needs mutually
		 * Comparable elements or it throws ClassCastException.
		 */
		public Object[] getElements(Object obj) {
			IFieldMappingTemplate[] templateArray = new IFieldMappingTemplate[templates.size()];
			templates.toArray(templateArray);
			Arrays.sort(templateArray);
			return templateArray;
		}
	}

	/**
	 * Displays the name of a field mapping template, followed by the
	 * project for external app templates.
	 */
	class ExportFieldMappingTemplateLabelProvider extends LabelProvider
			implements ITableLabelProvider {

		/**
		 * The table has one column, so columnIndex is ignored. For example, an external app
		 * template "Default" whose parent has a null title and project path "/p" shows as "Default
		 * (/p)".
		 */
		public String getColumnText(Object element, int columnIndex) {
			IFieldMappingTemplate template = (IFieldMappingTemplate) element;
			if (template instanceof FieldMappingExternalAppTemplate) {
				FieldMappingExternalAppTemplate externalAppTemplate =
					(FieldMappingExternalAppTemplate)template;
				String project;
				if (externalAppTemplate.getParent().getProjectTitle() == null) {
					project = externalAppTemplate.getParent().getProjectPath();
				} else {
					project = externalAppTemplate.getParent().getProjectTitle();
				}
				return template.getName() + " (" + project + ")";
			}
			return template.getName();
		}

		/**
		 * No icons are shown.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}
	
}
