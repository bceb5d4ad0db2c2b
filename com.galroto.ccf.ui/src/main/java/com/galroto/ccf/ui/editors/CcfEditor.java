package com.galroto.ccf.ui.editors;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.desktop.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;

/**
 * Multi-page editor of a landscape's configuration, opened with a {@link CcfEditorInput}: one
 * connection page per system, one connector behaviour page per direction and the log message
 * template page. Saving saves every changed page to the master, page by page.
 */
public class CcfEditor extends FormEditor {

    private CcfEditorInput ccfEditorInput;

    private final List<CcfEditorPage> ccfPages = new ArrayList<CcfEditorPage>();

    /**
     * Accepts only a {@link CcfEditorInput}; the part is named after its landscape.
     */
    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        if (!(input instanceof CcfEditorInput)) {
            throw new PartInitException("Invalid input: " + input); //$NON-NLS-1$
        }
        super.init(site, input);
        ccfEditorInput = (CcfEditorInput) input;
        String name = ccfEditorInput.getName();
        setPartName(name != null ? name : Messages.CcfEditor_0);
    }

    @Override
    protected void addPages() {
        Landscape landscape = getLandscape();
        try {
            addCcfPage(new CcfSystemEditorPage(this, "TF", ccfEditorInput), //$NON-NLS-1$
                    landscape.getTeamForge().getSystemId() + Messages.CcfEditor_4);
            addCcfPage(new CcfSystemEditorPage(this, landscape.getParticipant().getSystemKind(),
                    ccfEditorInput), landscape.getParticipant().getSystemId() + Messages.CcfEditor_4);
            addCcfPage(new CcfConnectorBehaviorEditorPage(this, "forwardBehavior", //$NON-NLS-1$
                    Messages.CcfEditor_6, getCcfMasterClient(), landscape,
                    ccfEditorInput.getDirectionConfigs(), Directions.FORWARD,
                    ccfEditorInput.getForwardCoreProperties()), null);
            addCcfPage(new CcfConnectorBehaviorEditorPage(this, "reverseBehavior", //$NON-NLS-1$
                    Messages.CcfEditor_7, getCcfMasterClient(), landscape,
                    ccfEditorInput.getDirectionConfigs(), Directions.REVERSE,
                    ccfEditorInput.getReverseCoreProperties()), null);
            addCcfPage(new CcfCcfEditorPage(this, "logMessageTemplates", Messages.CcfEditor_2, //$NON-NLS-1$
                    getCcfMasterClient(), landscape, ccfEditorInput.getDirectionConfigs()), null);
        } catch (PartInitException e) {
            Activator.handleError(e);
        }
    }

    private void addCcfPage(CcfEditorPage page, String tabText) throws PartInitException {
        int index = addPage(page);
        if (tabText != null) {
            setPageText(index, tabText);
        }
        ccfPages.add(page);
    }

    /**
     * Saves the changed pages in turn. A page that fails (or whose collision the user does not
     * resolve) cancels the monitor; the remaining pages are then not saved and stay dirty.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        monitor.beginTask(Messages.CcfEditor_9, ccfPages.size());
        try {
            for (CcfEditorPage page : ccfPages) {
                if (page.isDirty()) {
                    page.doSave(monitor);
                    if (monitor.isCanceled()) {
                        return;
                    }
                }
                monitor.worked(1);
            }
        } finally {
            monitor.done();
            editorDirtyStateChanged();
        }
    }

    /**
     * Not supported.
     */
    @Override
    public void doSaveAs() {
    }

    /**
     * @return false: the landscape is saved to its master only
     */
    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    /**
     * Tells the workbench that the dirty state may have changed; the pages call it on every edit.
     */
    public void setDirty() {
        editorDirtyStateChanged();
    }

    /**
     * Reloads every page from the master (after a mid-air collision).
     *
     * @throws Exception when the master cannot be read
     */
    public void refreshPages() throws Exception {
        for (CcfEditorPage page : ccfPages) {
            page.refreshPage();
        }
    }

    /**
     * @return the master client of the landscape site the editor was opened for
     */
    public CcfMasterClient getCcfMasterClient() {
        return ((ILandscapeSite) ccfEditorInput.getSite()).getCcfMasterClient();
    }

    /**
     * @return the edited landscape, shared by all pages
     */
    public Landscape getLandscape() {
        return ccfEditorInput.getLandscape();
    }
}
