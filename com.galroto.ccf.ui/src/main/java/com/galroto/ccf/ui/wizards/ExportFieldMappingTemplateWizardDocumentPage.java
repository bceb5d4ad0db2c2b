/*
 * Wizard page for storing the exported XML as a document on the server. The user picks a target
 * folder in a tree and fills in name, description, comment, status, lock and encoding, which the
 * wizard reads through the getters when it finishes. The tree shows the site's projects, then the
 * document folders under each project and the nested folders below them, all loaded by the inner
 * content provider. Selecting a node rechecks completeness and rebuilds the status choices from
 * the status field of that node's project, fetched over SOAP unless the project already has it
 * cached.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.ui.Messages;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentsSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.tracker.core.model.TrackerReportElement;
import com.galroto.ee.webclient.SoapClient;

import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ExportFieldMappingTemplateWizardDocumentPage extends WizardPage {
	private SourceForgeSite sourceForgeSite;
	private String defaultFileName;
	private TreeViewer treeViewer;
	private Text nameText;
	private Text commentText;
	private Text descriptionText;
	private Combo statusCombo;
	private Button lockButton;
	private Combo encodingCombo;
	/**
	 * Last status field found by getStatusField; the selection listener works with its own local
	 * variable of the same name instead.
	 */
	private Field statusField;

	public final static String PAGE_NAME = "documentPage"; //$NON-NLS-1$

	public ExportFieldMappingTemplateWizardDocumentPage(
			SourceForgeSite sourceForgeSite, String defaultFileName) {
		super(PAGE_NAME, Messages.ExportFieldMappingTemplateWizardDocumentPage_0, null);
		this.sourceForgeSite = sourceForgeSite;
		this.defaultFileName = defaultFileName;
		setMessage(Messages.ExportFieldMappingTemplateWizardDocumentPage_1);
		// Starts incomplete; only the selection and modify listeners update it, through canFinish.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		// folderGroup
		Group folderGroup = new Group(composite, SWT.NONE);
		folderGroup.setText(Messages.ExportFieldMappingTemplateWizardDocumentPage_2);
		GridLayout folderLayout = new GridLayout();
		folderLayout.numColumns = 1;
		folderGroup.setLayout(folderLayout);
		folderGroup.setLayoutData(new GridData(GridData.FILL_BOTH));

		// treeViewer
		treeViewer = new TreeViewer(folderGroup, SWT.SINGLE | SWT.BORDER);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.heightHint = 175;
		treeViewer.getTree().setLayoutData(data);

		treeViewer.setContentProvider(new DocumentContentProvider());
		treeViewer.setLabelProvider(new DocumentLabelProvider());
		treeViewer.setSorter(new SiteViewSorter());

		// The site is the tree root; getElements turns it into its project children.
		treeViewer.setInput(sourceForgeSite);

		ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Completeness is rechecked first, because a change in selection alone can meet or
				// break the last finishing rule.
				setPageComplete(canFinish());
				IStructuredSelection selection = (IStructuredSelection) event
						.getSelection();
				Object selectedObject = selection.getFirstElement();
				Field statusField = null;
				// Anything that is not a site, including an empty selection, leaves the status
				// field null, which disables the combo.
				if (selectedObject instanceof AbstractSourceForgeSite) {
				    statusField = getStatusField((AbstractSourceForgeSite) selectedObject);
				}
				
				// The text is saved before removeAll so that a status chosen earlier can be kept
				// when the new field offers it.
				String currentStatus = statusCombo.getText();
				statusCombo.removeAll();

				if (statusField != null) {
					statusCombo.setEnabled(true);
					Field.FieldValue[] values = statusField.getValues();

					String defaultValue = null;
					String selectedStatus = null;

					for (Field.FieldValue fv : values) {
						// The first value becomes the fallback and is replaced by each value
						// marked default, so the last default wins; for example, values Draft and
						// Final with Final marked default give Final.
						if (defaultValue == null || fv.isDefault()) {
							defaultValue = fv.getValue();
						}
						statusCombo.add(fv.getValue());
						// The match ignores case but keeps the field's own spelling: a saved
						// "draft" against the values Draft and Final selects Draft.
						if (currentStatus != null
								&& fv.getValue().equalsIgnoreCase(
										currentStatus)) {
							selectedStatus = fv.getValue();
						}
					}

					statusCombo.setText(selectedStatus == null ? defaultValue
							: selectedStatus);
				} else {
					statusCombo.setEnabled(false);
				}
			}
		};

		treeViewer.addSelectionChangedListener(selectionChangedListener);

		// detailsGroup
		Group detailsGroup = new Group(composite, SWT.NONE);
		detailsGroup.setText(Messages.ExportFieldMappingTemplateWizardDocumentPage_3);
		GridLayout detailsLayout = new GridLayout();
		detailsLayout.numColumns = 2;
		detailsGroup.setLayout(detailsLayout);
		detailsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// name
		Label nameLabel = new Label(detailsGroup, SWT.NONE);
		nameLabel.setText(Messages.ExportFieldMappingTemplateWizardDocumentPage_4);
		nameText = new Text(detailsGroup, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		nameText.setLayoutData(data);
		// The name starts as the default file name; canFinish requires it to end in .xml.
		nameText.setText(defaultFileName);

		// description
		Label descriptionLabel = new Label(detailsGroup, SWT.NONE);
		descriptionLabel.setText(Messages.ExportFieldMappingTemplateWizardDocumentPage_5);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		descriptionLabel.setLayoutData(data);
		descriptionText = new Text(detailsGroup, SWT.MULTI | SWT.WRAP
				| SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 50;
		data.widthHint = 250;
		descriptionText.setLayoutData(data);
		// The description is prefilled because canFinish rejects an empty one.
		descriptionText.setText(Messages.ExportFieldMappingTemplateWizardDocumentPage_6);

		// comment
		Label commentLabel = new Label(detailsGroup, SWT.NONE);
		commentLabel.setText(Messages.ExportFieldMappingTemplateWizardDocumentPage_7);
		data = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		commentLabel.setLayoutData(data);
		commentText = new Text(detailsGroup, SWT.MULTI | SWT.WRAP
				| SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 50;
		data.widthHint = 250;
		commentText.setLayoutData(data);

		// status
		Label statusLabel = new Label(detailsGroup, SWT.NONE);
		statusLabel.setText(Messages.ExportFieldMappingTemplateWizardDocumentPage_8);
		statusCombo = new Combo(detailsGroup, SWT.READ_ONLY);
		// Stays disabled until a selection yields a status field.
		statusCombo.setEnabled(false);

		// lock
		lockButton = new Button(detailsGroup, SWT.CHECK);
		lockButton.setText(Messages.ExportFieldMappingTemplateWizardDocumentPage_10);
		data = new GridData();
		data.horizontalSpan = 2;
		lockButton.setLayoutData(data);

		// encodingGroup
		Group encodingGroup = new Group(composite, SWT.NONE);
		encodingGroup.setText(Messages.ExportFieldMappingTemplateWizardDocumentPage_11);
		GridLayout encodingLayout = new GridLayout();
		encodingLayout.numColumns = 1;
		encodingGroup.setLayout(encodingLayout);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 2;
		encodingGroup.setLayoutData(data);

		// encodingCombo
		encodingCombo = new Combo(encodingGroup, SWT.READ_ONLY | SWT.BORDER);
		encodingCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Lists every charset the JVM offers, by display name; the chosen name is passed to the
		// wizard's writer as the charset name.
		for (Charset value : Charset.availableCharsets().values()) {
			encodingCombo.add(value.displayName());
		}
		encodingCombo.setText("UTF-8"); //$NON-NLS-1$

		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(canFinish());
			}
		};

		// Only name and description feed canFinish, so only they get this listener; comment,
		// status, lock and encoding never change completeness.
		nameText.addModifyListener(modifyListener);
		descriptionText.addModifyListener(modifyListener);

		setControl(composite);
	}

	public String getFileName() {
		return nameText.getText().trim();
	}

	public String getDescription() {
		return descriptionText.getText().trim();
	}

	public String getComment() {
		return commentText.getText().trim();
	}

	public String getStatus() {
		return statusCombo.getText();
	}

	public boolean getLock() {
		return lockButton.getSelection();
	}

	public String getEncoding() {
		return encodingCombo.getText();
	}

	/**
	 * A selected folder gives its own id, while a selected project gives its root document folder
	 * id, fetched over SOAP, which is why RemoteException can escape; any other selection yields
	 * null.
	 */
	public String getDocumentFolderId() throws RemoteException {
		String id = null;
		IStructuredSelection selection = (IStructuredSelection) treeViewer
				.getSelection();
		if (selection.getFirstElement() instanceof DocumentFolderSite) {
			id = ((DocumentFolderSite) selection.getFirstElement()).getId();
		} else if (selection.getFirstElement() instanceof ProjectSite) {
			ProjectSite projectSite = (ProjectSite) selection.getFirstElement();
			SoapClient soapClient = SoapClient.getSoapClient(sourceForgeSite);
			id = soapClient.getProjectRootFolderId(projectSite.getProjectId());
		}
		return id;
	}

	/**
	 * Requires a trimmed, non-empty name ending in .xml (case-sensitive, so map.XML fails), a
	 * non-empty description and a tree selection.
	 */
	private boolean canFinish() {
		if (nameText.getText().trim().length() == 0
				|| !nameText.getText().trim().endsWith(".xml") //$NON-NLS-1$
				|| descriptionText.getText().trim().length() == 0) {
			return false;
		}

		IStructuredSelection selection = (IStructuredSelection) treeViewer
				.getSelection();
		return !selection.isEmpty();
	}

	/**
	 * Finds the project by walking up from the parent of the given site and stopping at the first
	 * ProjectSite. The site itself is not tested, so a selected project is found only through an
	 * ancestor; otherwise the project-id branch below is taken.
	 */
	private Field getStatusField(final AbstractSourceForgeSite site) {
		Project prj = null;
		IGalroToSite aSite = site==null?null:site.getParent();
		while (aSite != null && prj==null) {
			if( aSite instanceof ProjectSite) {
				prj = ((ProjectSite)aSite).getProject();
				aSite = null;
			}
			else {
				aSite = aSite.getParent();
			}
		}
		// Cached document folder fields are read directly; otherwise the server is queried under a
		// busy cursor.
		if( prj!=null && prj.isDocumentFolderFieldsCached() ) {
			statusField = prj.getDocumentFolder().getFieldByName( TrackerReportElement.STATUS.getTagName() );
		}
		else {
			final Project project = prj;
			final SoapClient connector = SoapClient.getSoapClient(sourceForgeSite);			
			BusyIndicator.showWhile(Display.getDefault(),
					new Runnable() {
						public void run() {
							try {
								if( project!=null ){
								    // Refreshes the project's document folder field data, then
								    // reads the status field from it.
								    connector.updateDocumentFolderFieldData(project);
								    statusField = project.getDocumentFolder().getFieldByName( TrackerReportElement.STATUS.getTagName() );
								}
								else {
								    Field[] fields = connector.getDocumentFolderFields(site.getProjectId());
								    // Without a project, the fields are fetched by the site's
								    // project id, and the first one whose name equals the status
								    // tag is taken, or null if none does.
								    statusField = Arrays.stream(fields).filter(f -> TrackerReportElement.STATUS.getTagName().equals(f.getName())).findFirst().orElse(null);
								    
								}
							} 
							catch (RemoteException e) {
								// No status field is known for this selection, so none is offered.
								statusField = null;
								Activator.handleError(e);
							}
						}
					});			
		}
		// Returns whatever the chosen branch stored, which also stays in the field.
		return statusField;
	}

	/**
	 * TreeViewer label provider.
	 */
	private class DocumentLabelProvider extends LabelProvider {
		// @see
		// org.eclipse.jface.viewers.ILabelProvider#getImage(java.lang.Object)
		public Image getImage(Object element) {
			// The cast holds because every element comes from the content provider below, which
			// returns only IGalroToSite instances.
			return ((IGalroToSite) element).getImage();
		}

		// @see org.eclipse.jface.viewers.ILabelProvider#getText(java.lang.Object)
		public String getText(Object element) {
			return ((IGalroToSite) element).getText();
		}
	}

	/**
	 * TreeViewer content provider.
	 */
	private class DocumentContentProvider implements ITreeContentProvider {
		// @see
		// org.eclipse.jface.viewers.ITreeContentProvider#getChildren(java.lang.Object)
		public Object[] getChildren(final Object parentElement) {
			// Collects children for the tree: projects under the site, and folders under a project
			// or a folder; any other parent gets an empty array.
			final List<IGalroToSite> documentSites = new ArrayList<IGalroToSite>();
			if (parentElement instanceof SourceForgeSite) {
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						for (IGalroToSite site : sourceForgeSite
								.getChildren()) {
							if (site instanceof ProjectSite) {
								documentSites.add(site);
							}
						}
					}
				});
			} else if (parentElement instanceof ProjectSite) {
				final ProjectSite projectSite = (ProjectSite) parentElement;
				// A fresh DocumentsSite parented to the project supplies that project's document
				// folders.
				final DocumentsSite documentsSite = new DocumentsSite();
				documentsSite.setParent(projectSite);
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						for (IGalroToSite document : documentsSite
								.getChildren()) {
							if (document instanceof DocumentFolderSite) {
								documentSites.add(document);
							}
						}
						final Project project = projectSite.getProject();
						// While the project's folders load, its document folder field data is
						// refreshed when the project reports it as not cached. A failure is
						// logged, and the folders are still returned.
						if( !project.isDocumentFolderFieldsCached() ) {
							SoapClient connection = SoapClient.getSoapClient(sourceForgeSite);
							try {
								connection.updateDocumentFolderFieldData(project);
							} 
							catch (RemoteException e) {
								Activator.handleError(e);
							}
						}
					}
				});
			} else if (parentElement instanceof DocumentFolderSite) {
				final DocumentFolderSite documentFolderSite = (DocumentFolderSite) parentElement;
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						for (IGalroToSite document : documentFolderSite
								.getChildren()) {
							if (document instanceof DocumentFolderSite) {
								documentSites.add(document);
							}
						}
					}
				});
			}
			IGalroToSite[] documentSiteArray = new IGalroToSite[documentSites
					.size()];
			documentSites.toArray(documentSiteArray);
			return documentSiteArray;
		}

		// @see
		// org.eclipse.jface.viewers.ITreeContentProvider#getParent(java.lang.Object)
		public Object getParent(Object element) {
			return ((IGalroToSite) element).getParent();
		}

		// @see
		// org.eclipse.jface.viewers.ITreeContentProvider#hasChildren(java.lang.Object)
		public boolean hasChildren(Object element) {
			// Files report no children; every other node is shown as expandable, even if expanding
			// it later yields nothing.
			if (element instanceof DocumentFileSite) {
				return false;
			}
			return true;
		}

		// @see
		// org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
		public Object[] getElements(Object element) {
			// Roots are the children of the input site, which are its projects.
			return getChildren(element);
		}

		// @see org.eclipse.jface.viewers.IContentProvider#dispose()
		public void dispose() {
		}

		// @see
		// org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
		// java.lang.Object, java.lang.Object)
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
}
