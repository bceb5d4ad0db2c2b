/*
 * Reports the outcome of migrating an external site's repository mappings to a target landscape
 * site. The constructor sorts the results into failures and into mappings that were moved before
 * the failure. createDialogArea shows the failures in one table and, when any mappings moved,
 * lists them in a checked table with select-all and deselect-all buttons. Pressing OK captures the
 * checked mappings, and callers read them afterwards through getRepositoryMappingsToDelete. Both
 * tables use this dialog as viewer input, and their content providers read the two lists directly.
 */
package com.galroto.ccf.ui.migration;

import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MigrateRepositoryMappingsResultsDialog extends Dialog {

	private ExternalAppSite externalAppSite;
	private CcfLandscapeSite targetLandscapeSite;
    private RepositoryMappingMigrationResult[] migrationResults;
    /**
     * Filled by the constructor with failed results; ErrorsContentProvider turns it into the rows
     * of the error table.
     */
    private List<RepositoryMappingMigrationResult> errors =
    									new ArrayList<RepositoryMappingMigrationResult>();
    /**
     * Mappings already moved to the target; whether this is empty decides if the checked table
     * appears and if OK is relabelled.
     */
    private List<RepositoryMapping> successfullyMapped =
					new ArrayList<RepositoryMapping>();
    /**
     * Stays null until OK is pressed or the getter is first called; after that the array is cached
     * and returned unchanged.
     */
    private RepositoryMapping[] mappingsToDelete;
    
    private Table errorTable;
    private TableViewer errorViewer;
    private Table mappedTable;
    private TableViewer mappedViewer;
    private Button selectAllButton;
    private Button deselectAllButton;
    /**
     * Headers and layouts are parallel arrays indexed by column: the creation loop walks the
     * headers and reads the layout at the same index, so both need the same length.
     */
    private String[] errorColumnHeaders = new String[] {
    								"Error"};
    /**
     * Weight 650 with a minimum width of 650 pixels, resizable; with one column it takes the whole
     * table width.
     */
    private ColumnLayoutData errorColumnLayouts[] = new ColumnLayoutData[] {
    								new ColumnWeightData(650, 650, true)};
    private String[] mappedColumnHeaders = new String[] {
			"Repository Mapping"};
    private ColumnLayoutData mappedColumnLayouts[] = new ColumnLayoutData[] {
			new ColumnWeightData(650, 650, true)};
    
	public MigrateRepositoryMappingsResultsDialog(Shell parentShell,
			ExternalAppSite externalAppSite,
			CcfLandscapeSite targetLandscapeSite,
			RepositoryMappingMigrationResult[] migrationResults) {
		super(parentShell);
		this.externalAppSite = externalAppSite;
		this.targetLandscapeSite = targetLandscapeSite;
		this.migrationResults = migrationResults;
		// RESIZE is added to the default shell style so the user can enlarge the dialog and its
		// tables.
		setShellStyle(super.getShellStyle() | SWT.RESIZE);
		// A result with status 1 goes to errors even if it is a moved result; a result that is
		// neither failed nor a moved result lands in neither list and is not shown.
		for (RepositoryMappingMigrationResult migrationResult : migrationResults) {
			// status 1 marks a failed migration
			if (migrationResult.getStatus() == 1) {
				errors.add(migrationResult);
			}
			else if (migrationResult instanceof RepositoryMappingMovedMigrationResult) {
				successfullyMapped.add(((RepositoryMappingMovedMigrationResult) migrationResult).
						getRepositoryMapping());
			}
		}
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText("TeamForge Connector Migration");
		
		Composite composite = new Composite(parent, SWT.NULL);
		GridLayout layout = new GridLayout();
		// Two columns hold the error icon beside the wrapped message; the tables, labels and
		// buttons below span both columns.
		layout.numColumns = 2;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(data);
		
		Label errorIconLabel = new Label(composite, SWT.NONE);
		errorIconLabel.setImage(Activator.getDefault().getImage("error.gif"));

		Label errorInfoLabel = new Label(composite, SWT.WRAP);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 650;
		errorInfoLabel.setLayoutData(data);
		errorInfoLabel.setText("The following errors occurred while attempting to migrate '" + 
								externalAppSite.getText() + "' repository mappings to '" +
								targetLandscapeSite.getText() + "':");

		// The error table is always built, even when no result failed.
		errorTable = new Table(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		errorTable.setLinesVisible(true);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 650;
		data.heightHint = 200;
		data.horizontalSpan = 2;
		errorTable.setLayoutData(data);
		
		TableLayout errorTableLayout = new TableLayout();
		errorTable.setLayout(errorTableLayout);
		errorTable.setHeaderVisible(true);
		errorViewer = new TableViewer(errorTable);
		errorViewer.setContentProvider(new ErrorsContentProvider());
		errorViewer.setLabelProvider(new ErrorsLabelProvider());
		for (int i = 0; i < errorColumnHeaders.length; i++) {
            errorTableLayout.addColumnData(errorColumnLayouts[i]);
            TableColumn column = new TableColumn(errorTable, SWT.NONE, i);
            column.setResizable(errorColumnLayouts[i].resizable);
            column.setText(errorColumnHeaders[i]);
        }
		// The input is only a token: ErrorsContentProvider ignores it and returns the errors list.
		errorViewer.setInput(this);
		errorViewer.addOpenListener(new IOpenListener() {
			public void open(OpenEvent event) {
				IStructuredSelection selection = (IStructuredSelection) errorViewer.getSelection();
				// An open event, such as a double-click, acts on the first selected result only.
				RepositoryMappingMigrationResult migrationResult = (RepositoryMappingMigrationResult) selection.getFirstElement();
				// Results without an exception open nothing; otherwise BrowserErrorDialog shows
				// the result's message together with its exception.
				if ( migrationResult.getException() != null ) {
					BrowserErrorDialog	errorDialog	= new BrowserErrorDialog(Display.getDefault().getActiveShell(), migrationResult.getMessage(), migrationResult.getException());
					errorDialog.open();
				}
			}
		});
		
		// The checked table, its hint labels and the buttons exist only when at least one mapping
		// moved; otherwise mappedTable stays null.
		if (successfullyMapped.size() > 0) {
			Label mappedInfoLabel1 = new Label(composite, SWT.WRAP);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 650;
			data.horizontalSpan = 2;
			mappedInfoLabel1.setLayoutData(data);
			mappedInfoLabel1.setText("The following repository mappings were successfully " +
										"migrated before encountering errors.");

			Label mappedInfoLabel2 = new Label(composite, SWT.WRAP);
			data = new GridData(GridData.FILL_HORIZONTAL);
			data.widthHint = 650;
			data.horizontalSpan = 2;
			mappedInfoLabel2.setLayoutData(data);
			mappedInfoLabel2.setText("It is recommended that they be deleted from the target.");
			
			// CHECK gives each row a checkbox that marks the mapping for deletion.
			mappedTable = new Table(composite, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | 
					SWT.FULL_SELECTION | SWT.CHECK);
			mappedTable.setLinesVisible(true);
			data = new GridData(GridData.FILL_BOTH);
			data.widthHint = 650;
			data.heightHint = 200;
			data.horizontalSpan = 2;
			mappedTable.setLayoutData(data);
			
			TableLayout mappedTableLayout = new TableLayout();
			mappedTable.setLayout(mappedTableLayout);
			mappedTable.setHeaderVisible(true);
			mappedViewer = new TableViewer(mappedTable);
			mappedViewer.setContentProvider(new MappedContentProvider());
			mappedViewer.setLabelProvider(new MappedLabelProvider());
			for (int i = 0; i < mappedColumnHeaders.length; i++) {
	            mappedTableLayout.addColumnData(mappedColumnLayouts[i]);
	            TableColumn column = new TableColumn(mappedTable, SWT.NONE, i);
	            column.setResizable(mappedColumnLayouts[i].resizable);
	            column.setText(mappedColumnHeaders[i]);
	        }
			mappedViewer.setInput(this);
			// This runs after setInput so the items exist; every moved mapping starts checked, so
			// by default all of them are proposed for deletion.
			for (TableItem item : mappedTable.getItems()) {
				item.setChecked(true);
			}
			
			Composite buttonGroup = new Composite(composite, SWT.NONE);
			GridLayout buttonLayout = new GridLayout();
			buttonLayout.numColumns = 2;
			buttonLayout.makeColumnsEqualWidth = true;
			buttonGroup.setLayout(buttonLayout);
			data = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
			data.horizontalSpan = 2;
			buttonGroup.setLayoutData(data);

			selectAllButton = new Button(buttonGroup, SWT.PUSH);
			selectAllButton.setText("Select All");
			selectAllButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			
			deselectAllButton = new Button(buttonGroup, SWT.PUSH);
			deselectAllButton.setText("Deselect All");
			deselectAllButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// One listener serves both buttons: the event source decides the state, so Select All
			// checks every row and Deselect All clears every row.
			SelectionListener selectionListener = new SelectionAdapter() {
									public void widgetSelected(SelectionEvent e) {
										for (TableItem item : mappedTable.getItems()) {
											item.setChecked(e.getSource() == selectAllButton);
										}
									}
							};
			selectAllButton.addSelectionListener(selectionListener);
			deselectAllButton.addSelectionListener(selectionListener);
		}

		return composite;
	}
	
    protected void okPressed() {
    	// The checks are read before super.okPressed closes the dialog, while the table items can
    	// still be read; the cached array then serves later calls.
    	mappingsToDelete = getRepositoryMappingsToDelete();
    	super.okPressed();
      }

    /**
     * Before OK this reads the current checks and caches the result. With no moved mappings it
     * returns an empty array, for example length 0 when only failures occurred.
     */
    public RepositoryMapping[] getRepositoryMappingsToDelete() {
    	// if the OK button was pressed then fill in the list
    	// of checked mappings now
    	if (mappingsToDelete == null) {
    		List<RepositoryMapping> deleteList = new ArrayList<RepositoryMapping>();
    		if (mappedTable != null) {
    			for (TableItem item : mappedTable.getItems()) {
    				if (item.getChecked()) {
    					// The viewer stores each row's RepositoryMapping element as the item's
    					// data, so the cast recovers the mapping itself.
    					deleteList.add((RepositoryMapping) item.getData());
    				}
    			}
    		}
    		mappingsToDelete = new RepositoryMapping[deleteList.size()];
    		deleteList.toArray(mappingsToDelete);
    	}
		return mappingsToDelete;
	}

	/*
     * (non-Javadoc) Method declared on Dialog.
     */
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        String customLabel = label;
        // OK is relabelled only when moved mappings exist, which makes pressing it a delete
        // action; all other buttons keep their labels.
        if (id == IDialogConstants.OK_ID && successfullyMapped.size() > 0) {
            customLabel = "Delete Selected Mappings";
        }
        return super.createButton(parent, id, customLabel, defaultButton);
    }
	
	/**
	 * Column 0 shows the result message next to the error icon; any other column index gets empty
	 * text and no image.
	 */
	static class ErrorsLabelProvider extends LabelProvider implements
	ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			RepositoryMappingMigrationResult migrationResult = (RepositoryMappingMigrationResult) element;
			switch (columnIndex) {
				case 0: return migrationResult.getMessage();
			}
			return "";
		}

		public Image getColumnImage(Object element, int columnIndex) {
			if ( columnIndex == 0 )
				return Activator.getDefault().getImage("error.gif");
			return null;
		}
	}

	/**
	 * A non-static inner class, so it can read the dialog's errors list; every call returns a
	 * fresh array copy.
	 */
	class ErrorsContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object obj) {
			RepositoryMappingMigrationResult[] errorArray =
								new RepositoryMappingMigrationResult[errors.size()];
			errors.toArray(errorArray);
			return errorArray;
		}
	}

	/**
	 * Column 0 joins the TeamForge repository ID and the participant repository ID around the
	 * escaped symbol, with a space on each side; any other column is blank.
	 */
	static class MappedLabelProvider extends LabelProvider implements
	ITableLabelProvider {

		public String getColumnText(Object element, int columnIndex) {
			RepositoryMapping repositoryMapping = (RepositoryMapping) element;
			switch (columnIndex) {
				case 0: return repositoryMapping.getTeamForgeRepositoryId() +
										" " + "\u21d4" + " " +
										repositoryMapping.getParticipantRepositoryId();
			}
			return "";
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * Like ErrorsContentProvider, it ignores the viewer input and copies the successfullyMapped
	 * list into a new array on each call.
	 */
	class MappedContentProvider implements IStructuredContentProvider {
		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object obj) {
			RepositoryMapping[] repositoryMappingArray =
								new RepositoryMapping[successfullyMapped.size()];
			successfullyMapped.toArray(repositoryMappingArray);
			return repositoryMappingArray;
		}
	}
}
