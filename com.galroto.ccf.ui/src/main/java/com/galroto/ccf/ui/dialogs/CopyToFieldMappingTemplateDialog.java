/*
 * Dialog that copies the current field mapping's rules and value maps into a field mapping
 * template. The template is either a new one under the external app or its landscape, or an
 * existing one picked from a filtered tree. createDialogArea builds the widgets and wires
 * listeners that call setEnablement and canFinish to keep the OK button in step with the inputs.
 * okPressed runs createOrUpdateTemplate under a busy cursor; that method reports failure through
 * the shared exception field, which okPressed then checks to either show an error or close.
 * okButton is set only by createButton, which JFace calls after createDialogArea.
 */
package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingLandscapeTemplatesSite;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.FieldMappingTemplatesSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.model.WorkbenchContentProvider;

/**
 * The "project" radio produces a FieldMappingExternalAppTemplate parented to the external app, and
 * the "landscape" radio produces a FieldMappingLandscapeTemplate parented to that app's landscape.
 */
public class CopyToFieldMappingTemplateDialog extends CcfDialog {

    public static final String DIALOG_TITLE = Messages.CopyToFieldMappingTemplateDialog_0;
    
    private FieldMappingSite fieldMappingSite;
    private RepositoryMappingDirectionSite repositoryMappingDirectionSite;
    private List<FieldMappingRule> fieldMappingRules;
    private Button copyToNewButton;
    private Group newTemplateGroup;
    private Text nameText;
    private Composite errorGroup;
    private Label errorMessageLabel;
    private Button projectButton;
    private Button landscapeButton;
    private Button copyToExistingButton;
    private Group existingTemplateGroup;
    private TreeViewer treeViewer;
    private Button linkButton;
    /**
     * Names of existing templates for each scope, used only by canFinish to reject a duplicate
     * name for a new template.
     */
    private List<String> projectTemplateNames;
    private List<String> connectorTemplateNames;
    /**
     * Written by createOrUpdateTemplate when it fails and read by okPressed after the busy
     * indicator returns; null means success.
     */
    private Exception exception;
    /**
     * Null until createButton runs for the OK id, so listeners that fire before the button bar
     * exists must not touch it.
     */
    private Button okButton;
    
    /**
     * The field mapping site's parent must be a RepositoryMappingDirectionSite, or the cast throws
     * ClassCastException; direction and external app are read from it later.
     */
    public CopyToFieldMappingTemplateDialog(Shell shell, FieldMappingSite fieldMappingSite, 
            List<FieldMappingRule> fieldMappingRules,
            List<String> projectTemplateNames, List<String> connectorTemplateNames) {
        super(shell, "CopyToFieldMappingTemplate2");
        this.fieldMappingSite = fieldMappingSite;
        this.fieldMappingRules = fieldMappingRules;
        this.projectTemplateNames = projectTemplateNames;
        this.connectorTemplateNames = connectorTemplateNames;
        repositoryMappingDirectionSite = (RepositoryMappingDirectionSite)fieldMappingSite.getParent();
    }
    
    @Override
	protected Control createDialogArea(Composite parent) {
		getShell().setText(DIALOG_TITLE);
		
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// copyToNewButton and copyToExistingButton share the same parent composite, so SWT makes
		// them one mutually exclusive radio pair; linkButton is a check box and stays independent
		// of them.
		copyToNewButton = new Button(composite, SWT.RADIO);
		copyToNewButton.setText(Messages.CopyToFieldMappingTemplateDialog_2);
		newTemplateGroup = new Group(composite, SWT.NONE);
		GridLayout newTemplateLayout = new GridLayout();
		newTemplateLayout.numColumns = 2;
	    newTemplateGroup.setLayout(newTemplateLayout);
	    newTemplateGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    
	    Label nameLabel = new Label(newTemplateGroup, SWT.NONE);
	    nameLabel.setText(Messages.CopyToFieldMappingTemplateDialog_3);
	    nameText = new Text(newTemplateGroup, SWT.BORDER);
	    GridData data = new GridData(GridData.FILL_HORIZONTAL);
	    data.widthHint = 300;
	    nameText.setLayoutData(data);
	    
	    // Empty filler cell so that, in the two-column grid, the error row sits under the name
	    // field rather than under its label.
	    new Label(newTemplateGroup, SWT.NONE);
	    errorGroup = new Composite(newTemplateGroup, SWT.NONE);
	    GridLayout errorLayout = new GridLayout();
	    errorLayout.numColumns = 2;
	    errorGroup.setLayout(errorLayout);
	    errorGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    Label errorLabel = new Label(errorGroup, SWT.NONE);
	    errorLabel.setImage(Activator.getDefault().getImage("error.gif")); //$NON-NLS-1$
	    errorMessageLabel = new Label(errorGroup, SWT.NONE);
	    errorMessageLabel.setText(Messages.CopyToFieldMappingTemplateDialog_4);
	    // Hidden until canFinish finds a duplicate or an invalid name.
	    errorGroup.setVisible(false);
	    
	    Group scopeGroup = new Group(newTemplateGroup, SWT.NONE);
	    scopeGroup.setText(Messages.CopyToFieldMappingTemplateDialog_5);
	    GridLayout scopeLayout = new GridLayout();
	    scopeGroup.setLayout(scopeLayout);
	    data = new GridData(GridData.FILL_HORIZONTAL);
	    data.horizontalSpan = 2;
	    scopeGroup.setLayoutData(data);
	    // projectButton and landscapeButton live in their own group, so they form a second,
	    // separate radio pair.
	    projectButton = new Button(scopeGroup, SWT.RADIO);
	    projectButton.setText(Messages.CopyToFieldMappingTemplateDialog_6);
	    landscapeButton = new Button(scopeGroup, SWT.RADIO);
	    landscapeButton.setText(Messages.CopyToFieldMappingTemplateDialog_7);
	    projectButton.setSelection(true);
	    
	    copyToExistingButton = new Button(composite, SWT.RADIO);
	    copyToExistingButton.setText(Messages.CopyToFieldMappingTemplateDialog_8);

	    existingTemplateGroup = new Group(composite, SWT.NONE);
	    existingTemplateGroup.setText(Messages.CopyToFieldMappingTemplateDialog_10);
	    GridLayout existingTemplateLayout = new GridLayout();
	    existingTemplateLayout.numColumns = 1;
	    existingTemplateGroup.setLayout(existingTemplateLayout);
	    existingTemplateGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

	    // Create a tree viewer for the IGalroToSites
	    treeViewer = new TreeViewer(existingTemplateGroup, SWT.SINGLE | SWT.BORDER);
	    treeViewer.setLabelProvider(new TemplateLabelProvider());
	    treeViewer.setContentProvider(new TemplateContentProvider());
	    // Hash lookup lets the viewer find items by element equality, which matters because the
	    // content provider creates fresh child arrays on each call.
	    treeViewer.setUseHashlookup(true);
	    GridData layoutData = new GridData();
	    layoutData.grabExcessHorizontalSpace = true;
	    layoutData.grabExcessVerticalSpace = true;
	    layoutData.horizontalAlignment = GridData.FILL;
	    layoutData.verticalAlignment = GridData.FILL;
	    layoutData.minimumHeight = 350;
	    layoutData.minimumWidth = 400;
	    treeViewer.getControl().setLayoutData(layoutData);
	    	    
	    // The tree's input is a templates folder built from the landscape site; getElements shows
	    // its children, not the folder itself.
	    ILandscapeSite landscapeSite = fieldMappingSite.getLandscapeSite();      	    
    	FieldMappingTemplatesSite fieldMappingTemplatesSite = null;
    	// The input requires the landscape site to be a GalroToSite.
    	fieldMappingTemplatesSite = new FieldMappingTemplatesSite(
    			(GalroToSite)landscapeSite, 0);
    	if (fieldMappingTemplatesSite != null) {
    		treeViewer.setInput(fieldMappingTemplatesSite);
    	}

	    treeViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent e) {
				// Gating on the OK button means a double-click only submits when canFinish already
				// accepted the selection, so double-clicking a folder does nothing.
				if (okButton.isEnabled()) {
					okPressed();
				}
			}
	    	
	    });
	    
	    treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// Selection events can arrive while okButton is still null, because the button bar
				// is created after this method returns.
				if (okButton != null) {
					okButton.setEnabled(canFinish());
				}
			}
	    	
	    });
	    
	    nameText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				okButton.setEnabled(canFinish());
			}
	    	
	    });
	    
	    copyToNewButton.setSelection(true);
	    // One listener serves all four radios: any change can alter which widgets are enabled and
	    // whether the dialog can finish.
	    SelectionListener selectionListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setEnablement();
				okButton.setEnabled(canFinish());
			}
	    	
	    };
	    projectButton.addSelectionListener(selectionListener);
	    landscapeButton.addSelectionListener(selectionListener);
	    copyToNewButton.addSelectionListener(selectionListener);
	    copyToExistingButton.addSelectionListener(selectionListener);
	    
	    linkButton = new Button(composite, SWT.CHECK);
	    linkButton.setText(Messages.CopyToFieldMappingTemplateDialog_1);
	    // Linking is on by default, so the mapping is re-scoped and renamed to the template unless
	    // the user clears it.
	    linkButton.setSelection(true);

	    // Applies the initial state: new-template mode is active, the tree is disabled, and the
	    // landscape radio is enabled only for a superuser.
	    setEnablement();
	    nameText.setFocus();

        return composite;
    }
    
	@Override
    protected void okPressed() {
		// Cleared first so an error from an earlier attempt does not block this one.
		exception = null;
		// The work runs synchronously on the UI thread with a busy cursor, so the exception check
		// below sees its outcome.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			public void run() {
				createOrUpdateTemplate();
				// When the mapping was linked, its scope and name changed on the server, so the
				// parent site and the site view are refreshed to show that.
				if (linkButton.getSelection()) {
					fieldMappingSite.getParent().refresh();
					GalroToSiteView.getView().refresh(fieldMappingSite.getParent());
				}
			}
			
		});
		
		if (exception != null) {
			// On failure the dialog stays open after the error is shown, so the user can change
			// the input and retry.
			BrowserErrorDialog errorDialog = new BrowserErrorDialog(getShell(), DIALOG_TITLE, exception);
			errorDialog.open();
		}
		else {
    		super.okPressed();
		}
	}

    @Override
	protected Button createButton(Composite parent, int id, String label,
			boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (id == IDialogConstants.OK_ID) {
			okButton = button;
			// OK starts disabled because the name field starts empty, which canFinish rejects.
			okButton.setEnabled(false);
		}
		
		return button;
	}

	private void setEnablement() {
    	newTemplateGroup.setEnabled(copyToNewButton.getSelection());
    	projectButton.setEnabled(copyToNewButton.getSelection());
    	// Landscape scope needs both new-template mode and superuser rights; a non-superuser can
    	// only create a project template.
    	landscapeButton.setEnabled(copyToNewButton.getSelection() && fieldMappingSite.isSuperUser());
    	existingTemplateGroup.setEnabled(copyToExistingButton.getSelection());
    	treeViewer.getTree().setEnabled(copyToExistingButton.getSelection());
    	// Returning to new-template mode puts the cursor in the name field with its text selected
    	// for quick replacement.
    	if (copyToNewButton.getSelection()) {
	    	nameText.setFocus();
	    	nameText.selectAll();
    	}
    }
    
    /**
     * Decides whether OK can be pressed and, as a side effect, sets the text and visibility of the
     * name error row.
     */
    private boolean canFinish() {
    	boolean alreadyExists = false;
    	// The duplicate check runs only in new-template mode with a non-blank name, against the
    	// list for the chosen scope; List.contains uses String.equals, so the match is exact and
    	// case-sensitive.
    	if (copyToNewButton.getSelection() && nameText.getText().trim().length() > 0) {
    		if (projectButton.getSelection()) {
	    		alreadyExists = projectTemplateNames.contains(nameText.getText().trim());
	    	}
	    	else if (landscapeButton.getSelection()) { 
	    		alreadyExists = connectorTemplateNames.contains(nameText.getText().trim());
	    	}
    		// Example: project scope, name "Defects", and projectTemplateNames containing
    		// "Defects" set the duplicate message, show the error row, and return false below.
    		if (alreadyExists) {
    	    	errorMessageLabel.setText(Messages.CopyToFieldMappingTemplateDialog_9);
    		}
    		else {
    	    	errorMessageLabel.setText(Messages.CopyToFieldMappingTemplateDialog_4);
    		}
    	}
    	// The row shows for a duplicate, or for a non-blank name that fails the
    	// word-and-whitespace pattern; for example "a-b" shows the default message set above. A
    	// blank name hides the row but still returns false.
    	errorGroup.setVisible(alreadyExists ||
    			(copyToNewButton.getSelection() && nameText.getText().trim().length() > 0 && 
    			!Activator.isValid(nameText.getText().trim(), "[\\w\\s]+"))); //$NON-NLS-1$
    	if (alreadyExists) {
    		return false;
    	}
    	if (copyToNewButton.getSelection()) {
    		if (nameText.getText().trim().length() > 0 && 
    				Activator.isValid(nameText.getText().trim(), "[\\w\\s]+")) { //$NON-NLS-1$
    			return true;
    		}
    		return false;
    	}
    	
    	// In existing-template mode only a leaf template site counts; selecting a folder such as a
    	// templates site, or nothing at all, returns false.
    	IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
    	Object firstElement = selection.getFirstElement();
    	if (firstElement != null && 
    			firstElement instanceof FieldMappingTemplateSite) {
    		return true;
    	}
    	return false;
    }

    /**
     * Builds or fetches the template, fills it from this mapping, and saves it through the client.
     * When linking is on, it also re-scopes and renames the mapping and saves that too. Each
     * server call is separate, so a failure in updateFieldMapping leaves the template already
     * created or updated.
     */
    private void createOrUpdateTemplate() {
    	try {
    	    FieldMapping fieldMapping = fieldMappingSite.getFieldMapping();
    	    CcfMasterClient ccfMasterClient = fieldMappingSite.getCcfMasterClient();
    	    // Refresh field mapping to make sure we have the most recent one
    	    fieldMapping = ccfMasterClient.getFieldMapping(fieldMapping.getId());      	    
    	    IFieldMappingTemplate fieldMappingTemplate;
    	    // canFinish guaranteed that the selection is a FieldMappingTemplateSite, so the cast
    	    // holds; the existing template keeps its own name, direction and kind.
    	    if (copyToExistingButton.getSelection()) {
    	    	IStructuredSelection selection = (IStructuredSelection)treeViewer.getSelection();
    	    	FieldMappingTemplateSite fieldMappingTemplateSite = 
    	    		(FieldMappingTemplateSite)selection.getFirstElement();
    	    	fieldMappingTemplate = fieldMappingTemplateSite.getFieldMappingTemplate();
    	    }
    	    else {
    	    	// A new template takes its parent, name, direction and kind from the current
    	    	// mapping context; the tree filter gives existing templates the same kind and
    	    	// direction.
    	    	if (landscapeButton.getSelection()) {
    	    		fieldMappingTemplate = new FieldMappingLandscapeTemplate();
         	    	((FieldMappingLandscapeTemplate)fieldMappingTemplate).setParent(
         	    			repositoryMappingDirectionSite.getRepositoryMappingDirection().
        	    			getRepositoryMapping().getExternalApp().getLandscape());
        	    }
        	    else {
        	    	fieldMappingTemplate = new FieldMappingExternalAppTemplate();
        	    	((FieldMappingExternalAppTemplate)fieldMappingTemplate).setParent(
        	    			repositoryMappingDirectionSite.getRepositoryMappingDirection().
        	    			getRepositoryMapping().getExternalApp());
        	    }
    	    	fieldMappingTemplate.setName(nameText.getText().trim());
    	    	fieldMappingTemplate.setDirection(repositoryMappingDirectionSite.
    	    			getRepositoryMappingDirection().getDirection());
    	    	fieldMappingTemplate.setKind(fieldMapping.getKind());
    	    }
    	    // Rules come from the list passed to the constructor, while value maps come from the
    	    // freshly fetched mapping; on update both replace what the template held.
    	    fieldMappingTemplate.setRules(fieldMappingRules);
    	    fieldMappingTemplate.setValueMaps(fieldMapping.getValueMaps());
    	    // Create or update is chosen by the template's class and the mode radio; an existing
    	    // template's class is whatever the selected tree site holds.
    	    if (fieldMappingTemplate instanceof FieldMappingLandscapeTemplate) {
    	    	if (copyToNewButton.getSelection()) {
    	    		ccfMasterClient.createFieldMappingLandscapeTemplate(
    	    				(FieldMappingLandscapeTemplate)fieldMappingTemplate); 
    	    	}
    	    	else if (copyToExistingButton.getSelection()) {
    	    		ccfMasterClient.updateFieldMappingLandscapeTemplate(
    	    				(FieldMappingLandscapeTemplate)fieldMappingTemplate); 
    	    	}
    	    	if (linkButton.getSelection()) {
    	    		// Linking sets the mapping's scope to match where the template lives:
    	    		// landscape here, external app in the other branch.
    	    		fieldMapping.setScope(FieldMappingScope.LANDSCAPE);
    	    	}
    	    }
    	    else {
    	    	if (copyToNewButton.getSelection()) {
    	    		ccfMasterClient.createFieldMappingExternalAppTemplate(
    	    				(FieldMappingExternalAppTemplate)fieldMappingTemplate); 
    	    	}
    	    	else {
    	    		ccfMasterClient.updateFieldMappingExternalAppTemplate(
    	    				(FieldMappingExternalAppTemplate)fieldMappingTemplate); 
    	    	}
    	    	if (linkButton.getSelection()) {
    	    		fieldMapping.setScope(FieldMappingScope.EXTERNAL_APP);
    	    	}
    	    }
    	    if (linkButton.getSelection()) {
        	    // A linked mapping takes the template's name, then one update call saves that name
        	    // together with the scope set above.
        	    fieldMapping.setName(fieldMappingTemplate.getName());
    	    	ccfMasterClient.updateFieldMapping(fieldMapping);
    	    }
    	}
    	catch (Exception e) {
    		// The error goes to the desktop error handler and is stored so okPressed can show it
    		// and keep the dialog open.
    		com.galroto.desktop.Activator.handleError(e);
    		exception = e;
    	}
    }
    
    /**
     * Site elements supply their own image and text; anything else gets no image and the default
     * label text.
     */
    class TemplateLabelProvider extends LabelProvider {
    	@Override
	    public Image getImage(Object element) {
    		if (element instanceof IGalroToSite) {
	    		return ((IGalroToSite)element).getImage();
    		}
    		
    		return null;
    	}
    	
    	@Override
	    public String getText(Object element) {
    		if (element instanceof IGalroToSite) {
	    		return ((IGalroToSite)element).getText();
    		}
    		
    		return super.getText(element);
    	}
    }

    /**
     * Filters each site's children so the tree offers only templates usable for this mapping, and
     * hides the landscape templates folder from non-superusers.
     */
    class TemplateContentProvider extends WorkbenchContentProvider {
    	@Override
	    public Object[] getChildren(Object element) {
        	if (element instanceof IGalroToSite) {
	            List<Object> childList = new ArrayList<Object>();
	            Object[] children = ((IGalroToSite) element).getChildren();
	            for (Object child : children) {
	            	if (child instanceof FieldMappingTemplateSite) {
	            		FieldMappingTemplateSite fieldMappingTemplateSite =
	            			(FieldMappingTemplateSite)child;
	            		// Don't add field mapping templates to the list that don't
	            		// have either the same kind of field mapping or the same direction
	            		if ((fieldMappingTemplateSite.getFieldMappingTemplate().
	            				getKind().equals(
	            					fieldMappingSite.getFieldMapping().getKind())) &&
	            			(fieldMappingTemplateSite.getFieldMappingTemplate().
		            				getDirection().equals(
		            					repositoryMappingDirectionSite.
		            					getRepositoryMappingDirection().getDirection()))) {
	            			childList.add(child);
	            		}
	            	}
	            	// For the Landscape Templates folder, only add it for a superuser
	                else if (!(child instanceof FieldMappingLandscapeTemplatesSite) ||
	                		fieldMappingSite.isSuperUser()) {
               			childList.add(child);
	                }
	            }
	            
	            // The filtered list is copied into an array sized to fit, as the viewer expects.
	            Object[] childArray = new Object[childList.size()];
	            childList.toArray(childArray);
	            return childArray;
	        }
	        // Elements that are not sites fall back to the workbench provider's default behaviour.
	        return super.getChildren(element);
	    }
	    
    	@Override
	    public Object[] getElements(Object element) {
	        // The tree roots are the input's own filtered children, so the input folder itself is
	        // not shown.
	        return getChildren(element);
	    }
	    
    	@Override
	    public boolean hasChildren(Object element) {
	        // Every element except a template site reports children, so folders show an expander
	        // even if filtering leaves them empty.
	        if (element instanceof FieldMappingTemplateSite) {
	            return false;
	        }
	        return true;
	    }
	}
    
}
