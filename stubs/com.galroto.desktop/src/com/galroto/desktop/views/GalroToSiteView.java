/* Stand-in for the host desktop plug-in's sites view (not the real product): the tree of every
 * site provider's sites, with context menu, double-click, Delete, drag and drop and properties. */
package com.galroto.desktop.views;

import com.galroto.desktop.Activator;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.GalroToSiteRoot;
import com.galroto.desktop.IDecorator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.Messages;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.desktop.wizards.NewGalroToSiteWizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.DeferredTreeContentManager;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;

/**
 * The sites view.
 */
public class GalroToSiteView extends ViewPart {

    /** The view id. */
    public static final String ID = "com.galroto.desktop.views.GalroToSiteView"; //$NON-NLS-1$

    private static volatile GalroToSiteView view;

    private final Object input = new Object();
    private TreeViewer treeViewer;
    private DeferredTreeContentManager deferredManager;
    private volatile IGalroToSite[] roots = new IGalroToSite[0];
    private Action deleteAction;

    /**
     * @return the open sites view, or <code>null</code> when it is not open; safe on any thread
     */
    public static GalroToSiteView getView() {
        return view;
    }

    /**
     * @return the tree of sites (use it on the UI thread)
     */
    public TreeViewer getTreeViewer() {
        return treeViewer;
    }

    /**
     * @return the selected nodes
     */
    public IStructuredSelection getSelection() {
        AtomicReference<IStructuredSelection> result = new AtomicReference<IStructuredSelection>();
        onUi(() -> result.set(treeViewer.getStructuredSelection()));
        return result.get();
    }

    /**
     * Re-queries an element's subtree (the caller refreshed the element itself). A root site that
     * is not the instance in the tree is matched by class, text and URL.
     *
     * @param element the element, <code>null</code> for the whole tree
     */
    public void refresh(final Object element) {
        onUi(() -> {
            Object target = element;
            if (element != null && treeViewer.testFindItem(element) == null) {
                IGalroToSite root = findRoot(element);
                if (root != null) {
                    root.refresh();
                    target = root;
                }
            }
            if (target == null) {
                treeViewer.refresh();
            } else {
                treeViewer.refresh(target);
            }
        });
    }

    /**
     * Reads the root sites from the providers again and redraws the tree.
     */
    public void refresh() {
        onUi(() -> {
            roots = loadRoots();
            treeViewer.refresh();
        });
    }

    @Override
    public void createPartControl(Composite parent) {
        treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        deferredManager = new DeferredTreeContentManager(treeViewer);
        treeViewer.setContentProvider(new SiteContentProvider());
        treeViewer.setLabelProvider(new SiteLabelProvider());
        treeViewer.setComparator(new SiteViewSorter());
        roots = loadRoots();
        treeViewer.setInput(input);
        getSite().setSelectionProvider(treeViewer);

        treeViewer.addDoubleClickListener(event -> {
            Object element = treeViewer.getStructuredSelection().getFirstElement();
            if (element instanceof GalroToSite) {
                ((GalroToSite) element).doubleClick(treeViewer);
            }
        });
        createActions();
        hookContextMenu();
        hookDragAndDrop();
        view = this;
    }

    private void createActions() {
        deleteAction = new Action() {
            @Override
            public void run() {
                Object element = treeViewer.getStructuredSelection().getFirstElement();
                if (element instanceof GalroToSite) {
                    IActionDelegate delegate = ((GalroToSite) element).getDeleteAction();
                    if (delegate != null) {
                        delegate.run(null);
                    }
                }
            }
        };
        deleteAction.setEnabled(false);
        treeViewer.addSelectionChangedListener(event -> {
            Object element = treeViewer.getStructuredSelection().getFirstElement();
            deleteAction.setEnabled(element instanceof GalroToSite && ((GalroToSite) element).getDeleteAction() != null);
        });
        getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(), deleteAction);

        Action newSiteAction = new Action(Messages.GalroToSiteView_newSite) {
            @Override
            public void run() {
                IGalroToSiteProvider[] providers = Activator.getDefault().getSiteProviders();
                if (providers.length > 0) {
                    new ClosableWizardDialog(getSite().getShell(), new NewGalroToSiteWizard(providers)).open();
                }
            }
        };
        newSiteAction.setToolTipText(Messages.GalroToSiteView_newSite);
        newSiteAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
        Action refreshAction = new Action(Messages.GalroToSiteView_refresh) {
            @Override
            public void run() {
                refresh();
            }
        };
        getViewSite().getActionBars().getToolBarManager().add(newSiteAction);
        getViewSite().getActionBars().getToolBarManager().add(refreshAction);
    }

    private void hookContextMenu() {
        MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(this::fillContextMenu);
        treeViewer.getControl().setMenu(menuManager.createContextMenu(treeViewer.getControl()));
        getSite().registerContextMenu(menuManager, treeViewer);
    }

    private void fillContextMenu(IMenuManager manager) {
        IStructuredSelection selection = treeViewer.getStructuredSelection();
        if (selection.size() == 1 && selection.getFirstElement() instanceof GalroToSiteRoot) {
            final GalroToSiteRoot root = (GalroToSiteRoot) selection.getFirstElement();
            manager.add(new Action(Messages.GalroToSiteView_openInBrowser) {
                @Override
                public void run() {
                    root.openWithWebBrowser();
                }
            });
            manager.add(new Action(Messages.GalroToSiteView_removeSite) {
                @Override
                public void run() {
                    if (MessageDialog.openConfirm(getSite().getShell(), Messages.GalroToSiteView_removeSite,
                            NLS.bind(Messages.GalroToSiteView_removeSiteQuestion, root.getText())) && root.discard()) {
                        refresh();
                    }
                }
            });
        }
        manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
    }

    private void hookDragAndDrop() {
        Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
        int operations = DND.DROP_MOVE | DND.DROP_COPY;
        treeViewer.addDragSupport(operations, transfers, new DragSourceAdapter() {
            @Override
            public void dragStart(DragSourceEvent event) {
                event.doit = selectedSites() != null;
                if (event.doit) {
                    LocalSelectionTransfer.getTransfer().setSelection(treeViewer.getStructuredSelection());
                }
            }

            @Override
            public void dragSetData(DragSourceEvent event) {
                event.data = LocalSelectionTransfer.getTransfer().getSelection();
            }

            @Override
            public void dragFinished(DragSourceEvent event) {
                LocalSelectionTransfer.getTransfer().setSelection(null);
            }
        });
        treeViewer.addDropSupport(operations, transfers, new DropTargetAdapter() {
            @Override
            public void dragOver(DropTargetEvent event) {
                validate(event);
            }

            @Override
            public void dragOperationChanged(DropTargetEvent event) {
                validate(event);
            }

            @Override
            public void drop(DropTargetEvent event) {
                GalroToSite target = target(event);
                IGalroToSite[] sites = selectedSites();
                if (target != null && sites != null) {
                    event.data = sites;
                    if (target.canDrop(event)) {
                        target.drop(event);
                    }
                }
            }
        });
    }

    private void validate(DropTargetEvent event) {
        event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
        GalroToSite target = target(event);
        if (target == null || selectedSites() == null || !target.canDrop(event)) {
            event.detail = DND.DROP_NONE;
        } else if (event.detail == DND.DROP_NONE || event.detail == DND.DROP_DEFAULT) {
            event.detail = DND.DROP_MOVE;
        }
    }

    private static GalroToSite target(DropTargetEvent event) {
        Object element = event.item == null ? null : event.item.getData();
        return element instanceof GalroToSite ? (GalroToSite) element : null;
    }

    private IGalroToSite[] selectedSites() {
        IStructuredSelection selection = treeViewer.getStructuredSelection();
        if (selection.isEmpty()) {
            return null;
        }
        List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
        for (Object element : selection.toList()) {
            if (!(element instanceof IGalroToSite)) {
                return null;
            }
            sites.add((IGalroToSite) element);
        }
        return sites.toArray(new IGalroToSite[sites.size()]);
    }

    private IGalroToSite[] loadRoots() {
        List<IGalroToSite> sites = new ArrayList<IGalroToSite>();
        for (IGalroToSiteProvider provider : Activator.getDefault().getSiteProviders()) {
            try {
                IGalroToSite[] providerSites = provider.getSites();
                if (providerSites != null) {
                    for (IGalroToSite site : providerSites) {
                        sites.add(site);
                    }
                }
            } catch (Exception e) {
                Activator.handleError(e);
            }
        }
        return sites.toArray(new IGalroToSite[sites.size()]);
    }

    private IGalroToSite findRoot(Object element) {
        if (!(element instanceof IGalroToSite)) {
            return null;
        }
        IGalroToSite site = (IGalroToSite) element;
        for (IGalroToSite root : roots) {
            if (root.getClass() == site.getClass() && Objects.equals(root.getText(), site.getText())
                    && Objects.equals(root.getSiteUrl(), site.getSiteUrl())) {
                return root;
            }
        }
        return null;
    }

    private void onUi(Runnable runnable) {
        Display display = treeViewer == null || treeViewer.getControl().isDisposed() ? null : treeViewer.getControl().getDisplay();
        if (display == null) {
            return;
        }
        if (Display.getCurrent() == display) {
            runnable.run();
        } else {
            display.syncExec(() -> {
                if (!treeViewer.getControl().isDisposed()) {
                    runnable.run();
                }
            });
        }
    }

    @Override
    public void setFocus() {
        treeViewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        if (view == this) {
            view = null;
        }
        super.dispose();
    }

    /**
     * Roots from the providers; children from the nodes, deferred when a node is an
     * {@link IDeferredWorkbenchAdapter}.
     */
    private class SiteContentProvider implements ITreeContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {
            return roots;
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            if (parentElement instanceof GalroToSiteRoot) {
                ((GalroToSiteRoot) parentElement).checkCredentials();
            }
            if (parentElement instanceof IDeferredWorkbenchAdapter) {
                return deferredManager.getChildren(parentElement);
            }
            if (parentElement instanceof IGalroToSite) {
                return ((IGalroToSite) parentElement).getChildren();
            }
            return new Object[0];
        }

        @Override
        public Object getParent(Object element) {
            return element instanceof IGalroToSite ? ((IGalroToSite) element).getParent() : null;
        }

        @Override
        public boolean hasChildren(Object element) {
            return element instanceof IGalroToSite && ((IGalroToSite) element).hasChildren();
        }
    }

    /**
     * Text, decorated icon and font of a node.
     */
    private static class SiteLabelProvider extends LabelProvider implements IFontProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof IGalroToSite) {
                String text = ((IGalroToSite) element).getText();
                return text == null ? null : text.replace("%slash%", "/"); // stored site names escape '/' //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (element instanceof IWorkbenchAdapter) {
                return ((IWorkbenchAdapter) element).getLabel(element);
            }
            return super.getText(element);
        }

        @Override
        public Image getImage(Object element) {
            if (!(element instanceof IGalroToSite)) {
                return null;
            }
            Image image = ((IGalroToSite) element).getImage();
            if (image != null && element instanceof GalroToSite) {
                IDecorator decorator = ((GalroToSite) element).getDecorator();
                if (decorator != null) {
                    image = decorator.getImage(image, element);
                }
            }
            return image;
        }

        @Override
        public Font getFont(Object element) {
            return element instanceof GalroToSite ? ((GalroToSite) element).getFont() : null;
        }
    }
}
