package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.dialogs.RenameFieldMappingTemplateDialog;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Renames the selected field mapping template and, if the user keeps that option, the field
 * mappings linked to it. Built-in templates cannot be renamed, and landscape templates only by a
 * super user.
 */
public class RenameFieldMappingTemplateAction extends ActionDelegate {

    private IStructuredSelection fSelection;

    /**
     * Opens the rename dialog for the selected template.
     *
     * @param action the proxy action
     */
    @Override
    public void run(IAction action) {
        if (!isEnabledForSelection()) {
            return;
        }
        FieldMappingTemplateSite site = (FieldMappingTemplateSite) fSelection.getFirstElement();
        new RenameFieldMappingTemplateDialog(Display.getDefault().getActiveShell(), site).open();
        // Reloaded whatever the outcome: the dialog renames the node's template object before it
        // writes, so after a failed or cancelled write only the master's copy is right.
        IGalroToSite parent = site.getParent();
        parent.refresh();
        GalroToSiteView view = GalroToSiteView.getView();
        if (view != null) {
            view.refresh(parent);
        }
    }

    /**
     * Enables the action for one template that the user may rename.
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
        if (fSelection == null || fSelection.size() != 1
                || !(fSelection.getFirstElement() instanceof FieldMappingTemplateSite)) {
            return false;
        }
        FieldMappingTemplateSite site = (FieldMappingTemplateSite) fSelection.getFirstElement();
        return site.hasPermission(ILandscapeSite.PERMISSIONS_MAPPING_RULE_TEMPLATES)
                && !site.isBuiltInTemplate()
                && (site.isSuperUser() || !(site.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate));
    }
}
