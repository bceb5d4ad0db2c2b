package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.ui.Messages;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.SiteViewSorter;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.DocumentFolderSite;
import com.galroto.ee.DocumentsSite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Picks the project document to import templates from: a tree of the site's projects, their
 * document folders and the documents in them. The page is complete when a document is selected.
 */
public class ImportFieldMappingTemplateWizardDocumentPage extends WizardPage {

    private static final String PAGE_NAME = "documentPage"; //$NON-NLS-1$

    private final SourceForgeSite sourceForgeSite;
    private TreeViewer treeViewer;

    /**
     * Creates the page, incomplete until a document is selected.
     *
     * @param sourceForgeSite the site whose documents are listed
     */
    public ImportFieldMappingTemplateWizardDocumentPage(SourceForgeSite sourceForgeSite) {
        super(PAGE_NAME, Messages.ImportFieldMappingTemplateWizardDocumentPage_0, null);
        this.sourceForgeSite = sourceForgeSite;
        setMessage(Messages.ImportFieldMappingTemplateWizardDocumentPage_1);
        setPageComplete(false);
    }

    /**
     * Creates the document tree; its nodes are fetched when they are expanded.
     *
     * @param parent the parent composite
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        treeViewer = new TreeViewer(composite, SWT.SINGLE | SWT.BORDER);
        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = 250;
        data.widthHint = 400;
        treeViewer.getTree().setLayoutData(data);
        treeViewer.setContentProvider(new DocumentContentProvider());
        treeViewer.setLabelProvider(new LabelProvider() {
            public Image getImage(Object element) {
                return ((IGalroToSite) element).getImage();
            }

            public String getText(Object element) {
                return ((IGalroToSite) element).getText();
            }
        });
        treeViewer.setSorter(new SiteViewSorter());
        treeViewer.setInput(sourceForgeSite);
        treeViewer.addSelectionChangedListener(e -> setPageComplete(getDocument() != null));

        setControl(composite);
    }

    /**
     * @return the selected document, null when no document is selected
     */
    public DocumentFileSite getDocument() {
        Object selected = treeViewer.getStructuredSelection().getFirstElement();
        return selected instanceof DocumentFileSite ? (DocumentFileSite) selected : null;
    }

    /**
     * Lists projects below the site, document folders below a project, and folders and documents
     * below a folder.
     */
    private class DocumentContentProvider implements ITreeContentProvider {

        public Object[] getChildren(Object parentElement) {
            List<IGalroToSite> children = new ArrayList<IGalroToSite>();
            BusyIndicator.showWhile(Display.getDefault(), () -> {
                IGalroToSite[] sites;
                if (parentElement instanceof ProjectSite) {
                    // A documents node of the project lists its top-level folders.
                    DocumentsSite documentsSite = new DocumentsSite();
                    documentsSite.setParent((ProjectSite) parentElement);
                    sites = documentsSite.getChildren();
                } else {
                    sites = ((IGalroToSite) parentElement).getChildren();
                }
                for (IGalroToSite site : sites) {
                    if (site instanceof ProjectSite || site instanceof DocumentFolderSite
                            || site instanceof DocumentFileSite) {
                        children.add(site);
                    }
                }
            });
            return children.toArray();
        }

        public Object getParent(Object element) {
            return ((IGalroToSite) element).getParent();
        }

        public boolean hasChildren(Object element) {
            return !(element instanceof DocumentFileSite);
        }

        public Object[] getElements(Object inputElement) {
            return getChildren(inputElement);
        }

        public void dispose() {
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
}
