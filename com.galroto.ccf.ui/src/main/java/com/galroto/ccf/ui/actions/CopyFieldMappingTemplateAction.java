package com.galroto.ccf.ui.actions;

import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.FieldMappingTemplatesSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.dialogs.CopyFieldMappingTemplateDialog;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Copies the selected field mapping template to a new name, in the landscape or in a project.
 * After a copy the templates folder is reloaded, since the copy may land under any of its nodes.
 */
public class CopyFieldMappingTemplateAction extends ActionDelegate {

    private IStructuredSelection fSelection;

    /**
     * Opens the copy dialog for the selected template.
     *
     * @param action the proxy action
     */
    @Override
    public void run(IAction action) {
        if (!isEnabledForSelection()) {
            return;
        }
        FieldMappingTemplateSite site = (FieldMappingTemplateSite) fSelection.getFirstElement();
        CopyFieldMappingTemplateDialog dialog = new CopyFieldMappingTemplateDialog(
                Display.getDefault().getActiveShell(), site);
        if (dialog.open() != Window.OK) {
            return;
        }
        IGalroToSite folder = site.getParent();
        while (folder != null && !(folder instanceof FieldMappingTemplatesSite)) {
            folder = folder.getParent();
        }
        if (folder == null) {
            folder = site.getParent();
        }
        folder.refresh();
        GalroToSiteView view = GalroToSiteView.getView();
        if (view != null) {
            view.refresh(folder);
        }
    }

    /**
     * Enables the action for one template when the user may manage templates.
     *
     * @param action the proxy action
     * @param sel the new selection
     */
    @Override
    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection) {
            fSelection = (IStructuredSelection) sel;
            if (action != null) {
                action.setEnabled(isEnabledForSelection());
            }
        }
    }

    private boolean isEnabledForSelection() {
        return fSelection != null && fSelection.size() == 1
                && fSelection.getFirstElement() instanceof FieldMappingTemplateSite
                && ((FieldMappingTemplateSite) fSelection.getFirstElement())
                        .hasPermission(ILandscapeSite.PERMISSIONS_MAPPING_RULE_TEMPLATES);
    }
}
