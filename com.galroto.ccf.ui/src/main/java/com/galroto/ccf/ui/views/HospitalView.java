/*
 * Shows the hospital entries of one node picked in the sites view, which it keeps in a static
 * field so actions and later opened instances reach it. createPartControl builds the table's
 * columns from the preference, then subscribes to the sites view's selection and pulls the current
 * one, so the table is filled at once. selectionChanged stores the node and calls refresh, which
 * asks that node's master client for the entries under a busy cursor. Each cell's text comes from
 * getColumnText, which both the label provider and the sorting comparator call, so what is shown
 * and what is sorted always agree. dispose unsubscribes and clears the static view reference.
 */
package com.galroto.ccf.ui.views;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.ccf.ui.ISiteWithHospitalEntries;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

/**
 * Table of the hospital entries of the external app, repository mapping or direction selected in
 * the sites view. The columns come from the {@code hospital_columns} preference; a click on a
 * column header sorts by it. The view provides the selected entries to the workbench, so the
 * hospital entry actions contributed to its context menu work on them, and a double click opens an
 * entry's payload.
 */
public class HospitalView extends ViewPart implements ISelectionListener {

    /**
     * The view ID
     */
    public static final String ID = "com.galroto.ccf.ui.views.HospitalView"; //$NON-NLS-1$

    /**
     * The node whose entries are shown. Static, like the view, so actions reach its client.
     */
    private static ISiteWithHospitalEntries site;
    /**
     * Set by the constructor and cleared in dispose().
     */
    private static HospitalView view;

    /**
     * Rebuilt in createPartControl; its columns array is what keeps column ids and table column
     * indexes aligned.
     */
    private TableViewer viewer;
    private String[] columns;
    /**
     * -1 means no header was clicked yet, and the comparator then returns 0 for every pair, so
     * entries keep the order the master returned.
     */
    private int sortColumn = -1;
    private boolean ascending = true;

    /**
     * Constructor
     */
    public HospitalView() {
        super();
        // Overwritten by every new instance, so getView returns the most recently constructed view
        // until dispose clears it.
        view = this;
    }

    /**
     * @return the open view, null when it is closed
     */
    public static HospitalView getView() {
        return view;
    }

    /**
     * @return the client of the master whose entries are shown, null before a node was chosen
     */
    public static CcfMasterClient getCcfMasterClient() {
        // A null site fails instanceof, so this returns null both before any node was chosen and
        // for a node that is not an AbstractCcfSite.
        if (site instanceof AbstractCcfSite) {
            return ((AbstractCcfSite) site).getCcfMasterClient();
        }
        return null;
    }

    @Override
    public void createPartControl(Composite parent) {
        // MULTI lets several entries be selected at once, and the contributed context-menu actions
        // then act on all of them.
        viewer = new TableViewer(parent, SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        // Column ids the view has no title for are left out.
        List<String> shown = new ArrayList<String>();
        // The preference holds a comma-separated list of column ids; an unset key reads as an
        // empty string, which falls back to the default list.
        String preference = Activator.getDefault().getPreferenceStore().getString(
                Activator.PREFERENCES_HOSPITAL_COLUMNS);
        if (preference.length() == 0) {
            preference = Activator.DEFAULT_HOSPITAL_COLUMNS;
        }
        // Ids are trimmed before lookup, and ids without a title are dropped rather than shown as
        // blank columns; for example, three ids of which one is unknown give two columns at
        // indexes 0 and 1.
        for (String column : preference.split(",")) { //$NON-NLS-1$
            if (getColumnTitle(column.trim()) != null) {
                shown.add(column.trim());
            }
        }
        // Index i of this array is table column i; the label provider and the comparator both
        // index it by column position.
        columns = shown.toArray(new String[shown.size()]);
        for (int i = 0; i < columns.length; i++) {
            final TableColumn tableColumn = new TableColumn(table, SWT.LEFT);
            tableColumn.setText(getColumnTitle(columns[i]));
            tableColumn.setWidth(150);
            // A final copy of i for the listener, since the loop variable itself changes.
            final int index = i;
            tableColumn.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    // A second click on the same column reverses the order.
                    ascending = index != sortColumn || !ascending;
                    sortColumn = index;
                    viewer.getTable().setSortColumn(tableColumn);
                    viewer.getTable().setSortDirection(ascending ? SWT.UP : SWT.DOWN);
                    // refresh makes the viewer run the comparator again with the new column and
                    // direction.
                    viewer.refresh();
                }
            });
        }
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(new HospitalLabelProvider());
        viewer.setComparator(new ViewerComparator() {
            public int compare(Viewer v, Object e1, Object e2) {
                if (sortColumn < 0) {
                    return 0;
                }
                // Compares the same text the cell shows, wrapped in SortableColumn, and flips the
                // sign for a descending sort.
                int result = new SortableColumn(getColumnText((HospitalEntry) e1, columns[sortColumn]))
                        .compareTo(new SortableColumn(getColumnText((HospitalEntry) e2, columns[sortColumn])));
                return ascending ? result : -result;
            }
        });
        viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                // Only the first entry of a multiple selection is opened.
                Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
                if (element instanceof HospitalEntry) {
                    openPayload((HospitalEntry) element);
                }
            }
        });
        // Publishing the viewer's selection lets the workbench, and so the contributed actions,
        // see the selected entries.
        getSite().setSelectionProvider(viewer);

        // The hospital entry actions are contributed to this menu in plugin.xml.
        MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
        // Contributions from plugin.xml are inserted at this standard additions group.
        menuManager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        table.setMenu(menuManager.createContextMenu(table));
        // Registering the menu with the viewer as selection provider is what makes the contributed
        // actions appear and receive the selected entries.
        getSite().registerContextMenu(menuManager, viewer);

        Action refreshAction = new Action() {
            public void run() {
                refresh();
            }
        };
        refreshAction.setImageDescriptor(Activator.getDefault().getImageDescriptor(Activator.IMG_REFRESH));
        refreshAction.setToolTipText(Messages.HospitalView_1);
        getViewSite().getActionBars().getToolBarManager().add(refreshAction);

        // Listening only to the sites view keeps selections in other parts from replacing the
        // shown node.
        getSite().getPage().addSelectionListener(GalroToSiteView.ID, this);
        // No selection event is sent for a selection made before this view opened, so the current
        // one is pulled once here.
        selectionChanged(null, getSite().getPage().getSelection(GalroToSiteView.ID));
        // When the sites view offered no node with entries, the input is still unset; refresh then
        // shows either the node kept from an earlier opening, because the site is static, or an
        // empty table with a hint.
        if (viewer.getInput() == null) {
            refresh();
        }
    }

    /**
     * Shows the entries of the first selected node when it has hospital entries; other
     * selections leave the view as it is.
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        if (selection instanceof IStructuredSelection) {
            Object element = ((IStructuredSelection) selection).getFirstElement();
            // Other elements leave the previous node and table as they are.
            if (element instanceof ISiteWithHospitalEntries) {
                site = (ISiteWithHospitalEntries) element;
                refresh();
            }
        }
    }

    /**
     * Loads the entries of the chosen node from the master again. Failures are shown in an error
     * dialog and leave the table empty.
     */
    public void refresh() {
        // Without a node the table gets an empty array and the description shows the hint text.
        if (site == null) {
            setContentDescription(Messages.HospitalView_30);
            viewer.setInput(new HospitalEntry[0]);
            return;
        }
        setContentDescription(site.getTextWithoutHospitalEntries());
        // One-element arrays let the anonymous Runnable hand back its result and failure, because
        // it may only capture final locals.
        final HospitalEntry[][] entries = { new HospitalEntry[0] };
        final Exception[] failure = { null };
        // A final copy of the static field for use inside the Runnable.
        final ISiteWithHospitalEntries shownSite = site;
        BusyIndicator.showWhile(viewer.getControl().getDisplay(), new Runnable() {
            public void run() {
                try {
                    entries[0] = getHospitalEntries(shownSite);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        // On failure entries[0] is still the empty array, so the table is cleared before the error
        // dialog opens.
        viewer.setInput(entries[0]);
        if (failure[0] != null) {
            new BrowserErrorDialog(getSite().getShell(), Messages.HospitalView_29, failure[0]).open();
        }
    }

    /**
     * The cast to AbstractCcfSite throws for any other node kind; refresh catches that and shows
     * it as a load failure.
     */
    private static HospitalEntry[] getHospitalEntries(ISiteWithHospitalEntries site) throws Exception {
        CcfMasterClient ccfMasterClient = ((AbstractCcfSite) site).getCcfMasterClient();
        // The entries are requested for the direction, mapping or external app the node stands
        // for, and any other node kind yields no entries.
        if (site instanceof RepositoryMappingDirectionSite) {
            return ccfMasterClient.getHospitalEntries(
                    ((RepositoryMappingDirectionSite) site).getRepositoryMappingDirection());
        } else if (site instanceof RepositoryMappingSite) {
            return ccfMasterClient.getHospitalEntries(((RepositoryMappingSite) site).getRepositoryMapping());
        } else if (site instanceof ExternalAppSite) {
            return ccfMasterClient.getHospitalEntries(((ExternalAppSite) site).getExternalApp());
        }
        return new HospitalEntry[0];
    }

    /**
     * Writes the entry's payload to the workspace and opens it in its default editor.
     */
    private void openPayload(HospitalEntry hospitalEntry) {
        // Without a generic artifact there is no payload to write, so only an information dialog
        // is shown.
        if (hospitalEntry.getGenericArtifact() == null) {
            MessageDialog.openInformation(getSite().getShell(), Messages.ExaminePayloadAction_1,
                    Messages.ExaminePayloadAction_2);
            return;
        }
        try {
            IFile file = Activator.getQuarantinedArtifactFile(hospitalEntry, true);
            IEditorDescriptor descriptor = getSite().getWorkbenchWindow().getWorkbench()
                    .getEditorRegistry().getDefaultEditor(file.getName());
            // When no editor is registered for the file name, the file opens in the plain text
            // editor.
            String editorId = descriptor == null ? "org.eclipse.ui.DefaultTextEditor" //$NON-NLS-1$
                    : descriptor.getId();
            IDE.openEditor(getSite().getPage(), file, editorId);
        } catch (Exception e) {
            new BrowserErrorDialog(getSite().getShell(), Messages.ExaminePayloadAction_3, e).open();
        }
    }

    /**
     * @return the title of a column, null for a column id the view does not show
     */
    private static String getColumnTitle(String column) {
        // Returns null for an unknown id, and createPartControl uses that null to drop the column;
        // the switch needs a non-null id, which trimmed parts of the split preference always are.
        switch (column) {
        case Activator.HOSPITAL_TIMESTAMP:
            return Messages.HospitalView_11;
        case Activator.HOSPITAL_EXCEPTION_CLASS_NAME:
            return Messages.HospitalView_12;
        case Activator.HOSPITAL_EXCEPTION_MESSAGE:
            return Messages.HospitalView_13;
        case Activator.HOSPITAL_CAUSE_EXCEPTION_CLASS_NAME:
            return Messages.HospitalView_14;
        case Activator.HOSPITAL_CAUSE_EXCEPTION_MESSAGE:
            return Messages.HospitalView_15;
        case Activator.HOSPITAL_SOURCE_SYSTEM_ID:
            return Messages.HospitalView_16;
        case Activator.HOSPITAL_SOURCE_REPOSITORY_ID:
            return Messages.HospitalView_17;
        case Activator.HOSPITAL_SOURCE_ARTIFACT_ID:
            return Messages.HospitalView_18;
        case Activator.HOSPITAL_TARGET_SYSTEM_ID:
            return Messages.HospitalView_19;
        case Activator.HOSPITAL_TARGET_REPOSITORY_ID:
            return Messages.HospitalView_20;
        case Activator.HOSPITAL_TARGET_ARTIFACT_ID:
            return Messages.HospitalView_21;
        case Activator.HOSPITAL_ERROR_CODE:
            return Messages.HospitalView_22;
        case Activator.HOSPITAL_REPROCESSED:
            return Messages.HospitalView_23;
        case Activator.HOSPITAL_ADAPTOR_NAME:
            return Messages.HospitalView_25;
        case Activator.HOSPITAL_ORIGINATING_COMPONENT:
            return Messages.HospitalView_26;
        case Activator.HOSPITAL_ARTIFACT_TYPE:
            return Messages.HospitalView_27;
        default:
            return null;
        }
    }

    /**
     * @return the text of an entry in a column; the systems and repositories are those of the
     *         entry's direction
     */
    private static String getColumnText(HospitalEntry hospitalEntry, String column) {
        Object value;
        RepositoryMappingDirection direction = hospitalEntry.getRepositoryMappingDirection();
        // An entry without a direction counts as forward, but its system and repository columns
        // are blank.
        boolean reverse = direction != null && Directions.REVERSE.equals(direction.getDirection());
        // Whether a system or repository column means the source or the target rests only on the
        // column id's prefix.
        boolean source = column.startsWith("SOURCE_"); //$NON-NLS-1$
        switch (column) {
        case Activator.HOSPITAL_TIMESTAMP:
            value = hospitalEntry.getTimestamp();
            break;
        case Activator.HOSPITAL_EXCEPTION_CLASS_NAME:
            value = hospitalEntry.getExceptionClassName();
            break;
        case Activator.HOSPITAL_EXCEPTION_MESSAGE:
            value = hospitalEntry.getExceptionMessage();
            break;
        case Activator.HOSPITAL_CAUSE_EXCEPTION_CLASS_NAME:
            value = hospitalEntry.getCauseExceptionClassName();
            break;
        case Activator.HOSPITAL_CAUSE_EXCEPTION_MESSAGE:
            value = hospitalEntry.getCauseExceptionMessage();
            break;
        case Activator.HOSPITAL_SOURCE_SYSTEM_ID:
        case Activator.HOSPITAL_TARGET_SYSTEM_ID:
            // A reverse direction runs from the participant to TeamForge.
            if (direction == null) {
                value = null;
            } else {
                Landscape landscape = direction.getRepositoryMapping().getExternalApp().getLandscape();
                // Traced: forward with a source column gives source true and reverse false, so
                // TeamForge is used; reverse with a source column gives true and true, so the
                // participant is used; forward with a target column gives the participant.
                value = (source == reverse ? landscape.getParticipant() : landscape.getTeamForge())
                        .getSystemId();
            }
            break;
        case Activator.HOSPITAL_SOURCE_REPOSITORY_ID:
        case Activator.HOSPITAL_TARGET_REPOSITORY_ID:
            if (direction == null) {
                value = null;
            } else {
                RepositoryMapping mapping = direction.getRepositoryMapping();
                // Same rule as for the system ids: the participant's repository when the side
                // matches the direction's reversal, TeamForge's otherwise.
                value = source == reverse ? mapping.getParticipantRepositoryId()
                        : mapping.getTeamForgeRepositoryId();
            }
            break;
        case Activator.HOSPITAL_SOURCE_ARTIFACT_ID:
            value = hospitalEntry.getSourceArtifactId();
            break;
        case Activator.HOSPITAL_TARGET_ARTIFACT_ID:
            value = hospitalEntry.getTargetArtifactId();
            break;
        case Activator.HOSPITAL_ERROR_CODE:
            value = hospitalEntry.getErrorCode();
            break;
        case Activator.HOSPITAL_REPROCESSED:
            value = hospitalEntry.getReprocessed();
            break;
        case Activator.HOSPITAL_ADAPTOR_NAME:
            value = hospitalEntry.getAdaptorName();
            break;
        case Activator.HOSPITAL_ORIGINATING_COMPONENT:
            value = hospitalEntry.getOriginatingComponent();
            break;
        case Activator.HOSPITAL_ARTIFACT_TYPE:
            value = hospitalEntry.getArtifactType();
            break;
        default:
            value = null;
        }
        // Null values become an empty string, so cells and sorting never get null.
        return value == null ? "" : value.toString(); //$NON-NLS-1$
    }

    @Override
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // Unsubscribing keeps the page from calling into a disposed view; the static site is kept,
        // so a reopened view shows the same node.
        getSite().getPage().removeSelectionListener(GalroToSiteView.ID, this);
        view = null;
        super.dispose();
    }

    /**
     * Column texts of an entry; the first column shows whether a replay is requested.
     */
    private class HospitalLabelProvider extends LabelProvider implements ITableLabelProvider {

        public Image getColumnImage(Object element, int columnIndex) {
            // The icon goes only into the first column, whatever id that column has.
            if (columnIndex != 0) {
                return null;
            }
            // An error code of exactly "replay" selects the replay icon; any other code, or null,
            // gets the plain entry icon.
            boolean replay = "replay".equals(((HospitalEntry) element).getErrorCode()); //$NON-NLS-1$
            return Activator.getDefault().getImageRegistry().get(
                    replay ? Activator.IMG_HOSPITAL_ENTRY_REPLAY : Activator.IMG_HOSPITAL_ENTRY);
        }

        public String getColumnText(Object element, int columnIndex) {
            // The column index maps straight into columns, which holds the ids in the same order
            // as the table's columns.
            return HospitalView.getColumnText((HospitalEntry) element, columns[columnIndex]);
        }
    }
}
