/*
 * Presents field mapping templates in a two-level tree: category strings sit under the page
 * itself, and templates sit under each category. The user then either names a new mapping or links
 * it to the chosen template. createControl builds the check box, tree and name field, then records
 * the existing mappings of the wizard's repository mapping direction site. Each check box toggle,
 * tree selection, name edit and double-click runs canFinish, which checks the selection, the name
 * and duplicates and sets the error message. The content provider matches categories by reference
 * against the three constant strings, so the tree elements must be those exact instances.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.desktop.IGalroToSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class NewFieldMappingWizardMainPage extends WizardPage {

	private Button linkToTemplateButton;
	private TreeViewer treeViewer;
	private Group nameGroup;
	private Text nameText;
	/**
	 * Keys made of a mapping scope's string form followed by the mapping name, filled once in
	 * createControl; canFinish builds its lookup key the same way.
	 */
	private List<String> currentMappings = new ArrayList<String>();
	/**
	 * Read once at construction; when true the tree shows a third category for mapping rules
	 * templates.
	 */
	private boolean graphicalMappingAvailable;


	/**
	 * Category nodes of the tree; TemplateContentProvider compares them with ==, so they must be
	 * handed out as these same instances.
	 */
	private static final String MAPFORCE_TEMPLATES = Messages.NewFieldMappingWizardMainPage_12; 
	private static final String HANDWRITTEN_TEMPLATES = Messages.NewFieldMappingWizardMainPage_13; 
	private static final String MAPPING_RULES_TEMPLATES = Messages.NewFieldMappingWizardMainPage_14; 

	public NewFieldMappingWizardMainPage() {
		super("main", Messages.NewFieldMappingWizardMainPage_1,  //$NON-NLS-1$ //$NON-NLS-2$
				Activator.getDefault().getImageDescriptor("edit_field_mappings_wizban.png")); //$NON-NLS-1$
		graphicalMappingAvailable= Activator.getDefault().getPreferenceStore().getBoolean(
		        "pref_graphical_mapping_available"); //$NON-NLS-1$
	}

	public void createControl(Composite parent) {
		Composite outerContainer = new Composite(parent, SWT.NONE);
		outerContainer.setLayout(new GridLayout());
		outerContainer
				.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		linkToTemplateButton = new Button(outerContainer, SWT.CHECK);
		linkToTemplateButton.setText(Messages.NewFieldMappingWizardMainPage_2); 
		linkToTemplateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// In link mode the name field is hidden and canFinish skips name validation, but
				// the duplicate check still reads nameText, which tree selections fill with the
				// template name.
				nameGroup.setVisible(!linkToTemplateButton.getSelection());
				setPageComplete(canFinish());
			}
		});

		Group templateGroup = new Group(outerContainer, SWT.NONE);
		templateGroup.setLayout(new GridLayout());
		templateGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		templateGroup.setText(Messages.NewFieldMappingWizardMainPage_15); 

		treeViewer = new TreeViewer(templateGroup, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 175;
		treeViewer.getTree().setLayoutData(data);
		treeViewer.setContentProvider(new TemplateContentProvider());
		treeViewer.setLabelProvider(new TemplateLabelProvider());
		// The page is the root input, so getElements receives this page and returns the category
		// strings.
		treeViewer.setInput(this);
		treeViewer.expandAll();
		ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				// A category selection yields null and leaves the typed name unchanged; a template
				// selection overwrites whatever the user typed.
				IFieldMappingTemplate template = getSelectedTemplate();
				if (template != null) {
					nameText.setText(template.getName());
				}
				setPageComplete(canFinish());
			}
		};
		treeViewer.addSelectionChangedListener(selectionChangedListener);
		setMessage(Messages.NewFieldMappingWizardMainPage_5); 
		MouseListener mouseListener = new MouseAdapter() {
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Finishes straight from a double-click only when the page is valid and the
				// container is a CustomWizardDialog; other containers ignore the double-click.
				if (canFinish()) {
					IWizardContainer wizardContainer = getWizard().getContainer();
					if (wizardContainer instanceof CustomWizardDialog) {
						getWizard().performFinish();
						((CustomWizardDialog)wizardContainer).finish();
					}
				}
			}
			
		};
		treeViewer.getTree().addMouseListener(mouseListener);

		nameGroup = new Group(outerContainer, SWT.NONE);
		nameGroup.setLayout(new GridLayout());
		nameGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		nameGroup.setText(Messages.NewFieldMappingWizardMainPage_0); 

		nameText = new Text(nameGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		nameText.setLayoutData(data);
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(canFinish());
			}
		});

		// Assumes the owning wizard is a NewFieldMappingWizard; any other wizard type fails the
		// cast.
		RepositoryMappingDirectionSite repositoryMappingDirectionSite = ((NewFieldMappingWizard) getWizard())
				.getRepositoryMappingDirectionSite();
		for (IGalroToSite child : repositoryMappingDirectionSite.getChildren()) {
			if (child instanceof FieldMappingSite) {
				FieldMappingSite fieldMappingSite = (FieldMappingSite) child;
				// Same key shape canFinish uses, e.g. the LANDSCAPE scope's string form followed
				// by "Orders".
				currentMappings.add(fieldMappingSite.getFieldMapping()
						.getScope()
						+ fieldMappingSite.getFieldMapping().getName());
			}
		}

		// Runs after currentMappings is filled; with no tree selection yet it returns false, so
		// the page starts incomplete.
		setPageComplete(canFinish());
		setControl(outerContainer);
	}

	public boolean getLinkToTemplate() {
		return linkToTemplateButton.getSelection();
	}

	public String getName() {
		return nameText.getText().trim();
	}

	/**
	 * Returns null when nothing is selected or when the selection is a category string rather than
	 * a template.
	 */
	public IFieldMappingTemplate getSelectedTemplate() {
		IFieldMappingTemplate template = null;
		IStructuredSelection selection = (IStructuredSelection) treeViewer
				.getSelection();
		Object selectedItem = selection.getFirstElement();
		if (selectedItem instanceof IFieldMappingTemplate) {
			template = (IFieldMappingTemplate) selectedItem;
		}
		return template;
	}
	
	/**
	 * Clears any earlier error first so a resolved problem stops showing. A missing template or
	 * blank name returns false without a message; a name rejected by the pattern or a duplicate
	 * key returns false with a message.
	 */
	private boolean canFinish() {
		setErrorMessage(null);
		if (getSelectedTemplate() == null) {
			return false;
		}
		FieldMappingScope checkScope = null;
		if (!linkToTemplateButton.getSelection()) {
			if (nameText.getText().trim().length() == 0) {
				return false;
			}
			// The trimmed name is passed to Activator.isValid together with a pattern of word
			// characters and whitespace.
			if (!Activator.isValid(nameText.getText().trim(), "[\\w\\s]+")) { //$NON-NLS-1$
				this.setErrorMessage(Messages.NewFieldMappingWizardMainPage_6); 
				return false;
			}
			// The scope decides which existing mappings can clash. An unlinked mapping is checked
			// against the repository mapping direction scope; a linked one is checked against
			// EXTERNAL_APP for external application templates and LANDSCAPE for all other
			// templates.
			checkScope = FieldMappingScope.REPOSITORY_MAPPING_DIRECTION;
		} else {
			IFieldMappingTemplate template = getSelectedTemplate();
			if (template instanceof FieldMappingExternalAppTemplate) {
				checkScope = FieldMappingScope.EXTERNAL_APP;
			} else {
				checkScope = FieldMappingScope.LANDSCAPE;
			}
		}
		// Rebuilds the key as in createControl. For example, linking to a non-external "Orders"
		// template is blocked when a LANDSCAPE-scoped "Orders" mapping already exists.
		if (currentMappings.contains(checkScope + nameText.getText().trim())) { 
			if (linkToTemplateButton.getSelection()) {
				setErrorMessage(Messages.NewFieldMappingWizardMainPage_8); 
			} else {
				setErrorMessage(Messages.NewFieldMappingWizardMainPage_7); 
			}
			return false;
		}
		return true;
	}

	/**
	 * Builds the tree label. External application templates get their parent's project title in
	 * parentheses, falling back to the project path when the title is null, e.g. "Orders (Sales)".
	 */
	private String getTemplateText(IFieldMappingTemplate template) {
		StringBuffer templateText = new StringBuffer(template.getName());
		if (template instanceof FieldMappingExternalAppTemplate) {
			String project = ((FieldMappingExternalAppTemplate) template)
					.getParent().getProjectTitle();
			if (project == null) {
				project = ((FieldMappingExternalAppTemplate) template)
						.getParent().getProjectPath();
			}
			templateText.append(" (").append(project).append(")");
		}
		return templateText.toString();
	}

	private class TemplateLabelProvider extends LabelProvider implements IFontProvider {

	    @Override
		public Image getImage(Object element) {
			if (element instanceof IFieldMappingTemplate) {
			    IFieldMappingTemplate template = (IFieldMappingTemplate) element;
			    // Picks the icon by template kind; any kind other than MAPFORCE or MAPPING_RULES
			    // gets the XSLT icon.
			    if (template.getKind().equals(FieldMappingKind.MAPFORCE)) {
			        return Activator.getDefault().getImage("mapforce16.png"); //$NON-NLS-1$
			    } else if (template.getKind().equals(FieldMappingKind.MAPPING_RULES)) {
                    return Activator.getDefault().getImage("custom_mapping.gif"); //$NON-NLS-1$

                }
				return Activator.getDefault().getImage("xslt16.png"); //$NON-NLS-1$
			}
			return null;
		}

		@Override
		public String getText(Object element) {
			if (element instanceof IFieldMappingTemplate) {
				return getTemplateText((IFieldMappingTemplate) element);
			}
			// Non-template elements are the category strings, so the cast holds for the elements
			// this content provider supplies.
			return (String) element;
		}

		public Font getFont(Object element) {
			if (element instanceof String) { // it's a category, display bold
				return Activator.getDefault().getBoldFont();
			}
			return null;
		}
	}

	private class TemplateContentProvider implements ITreeContentProvider {

		/**
		 * Resolves children by reference: the page gives the categories, and each category
		 * constant gives the matching template array from the wizard.
		 */
		public Object[] getChildren(Object parentElement) {
			if (parentElement == NewFieldMappingWizardMainPage.this) {
			    if (graphicalMappingAvailable) {
			        return new String[] { MAPFORCE_TEMPLATES, HANDWRITTEN_TEMPLATES, MAPPING_RULES_TEMPLATES};
			    } else {
			        return new String[] { MAPFORCE_TEMPLATES, HANDWRITTEN_TEMPLATES};
			    }
			} else if (parentElement == MAPFORCE_TEMPLATES) {
				return ((NewFieldMappingWizard) getWizard())
						.getMapForceTemplates();
			} else if (parentElement == HANDWRITTEN_TEMPLATES) {
				return ((NewFieldMappingWizard) getWizard())
						.getCustomXsltTemplates();
			} else if (parentElement == MAPPING_RULES_TEMPLATES) {
				return ((NewFieldMappingWizard) getWizard())
						.getMappingRulesTemplates();
			}
			// Unknown parents get null, including templates, for which hasChildren already returns
			// false.
			return null;
		}

		public Object getParent(Object element) {
			return null;
		}

		/**
		 * Categories and the root always report children, so a category shows an expand arrow even
		 * when its template array is empty.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof IFieldMappingTemplate) {
				return false;
			}
			return true;
		}

		/**
		 * Delegating here makes the root input follow the same page-to-categories branch of
		 * getChildren.
		 */
		public Object[] getElements(Object element) {
			return getChildren(element);
		}

		public void dispose() {
			// ignored
		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {
			// ignored
		}
	}
}
