/*
 * Deletes the field mapping templates selected in the site tree, once the user confirms. The
 * workbench calls selectionChanged first, which stores the selection and enables the action by
 * permission. run then asks for confirmation and deletes each selected template through its site's
 * master client, under a busy cursor. Afterwards it refreshes each affected parent node once, in
 * both the model and the site view.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class DeleteFieldMappingTemplateAction extends ActionDelegate {

    /**
     * Last structured selection seen by selectionChanged. It stays null until the first structured
     * selection arrives, and run reads it later.
     */
    private IStructuredSelection fSelection;

    private static final String TITLE = Messages.DeleteFieldMappingTemplateAction_0;

    @Override
    public void run(IAction action) {
        // The permission check runs again here because the action can be invoked without a fresh
        // selectionChanged. A selection that is null or not permitted does nothing.
        if (!isEnabledForSelection()) {
            return;
        }

        String question;
        // Only a single selection names the template in the question, so the cast assumes the lone
        // element is a template site.
        if (fSelection.size() == 1) {
            question = Messages.DeleteFieldMappingTemplateAction_1 +
                ((FieldMappingTemplateSite)fSelection.getFirstElement()).getFieldMappingTemplate().getName() + "?"; //$NON-NLS-1$
        } else {
            question = Messages.DeleteFieldMappingTemplateAction_3;
        }
        if (!MessageDialog.openConfirm(Display.getDefault().getActiveShell(), TITLE,
                question)) {
            return;
        }

        // Parent nodes are gathered during the loop so that refresh happens once per parent and
        // not once per deleted template. For example, three templates under one parent give a list
        // with one entry.
        final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

            public void run() {
                try {
                    for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
                        Object object = iter.next();
                        if (object instanceof FieldMappingTemplateSite) {
                            FieldMappingTemplateSite fieldMappingTemplateSite = (FieldMappingTemplateSite) object;
                            // Built-in templates are skipped here even though
                            // isEnabledForSelection already disables the action for them, so a
                            // stale enablement still cannot delete one.
                            if(fieldMappingTemplateSite.isBuiltInTemplate()) {
                                continue;
                            }
                            IGalroToSite parent = fieldMappingTemplateSite.getParent();
                            // The delete call is chosen by the template's runtime type, landscape
                            // or external app. A template of any other type is not deleted, but
                            // its parent is still queued for refresh.
                            if (fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate) {
                                FieldMappingLandscapeTemplate template = (FieldMappingLandscapeTemplate) fieldMappingTemplateSite.getFieldMappingTemplate();
                                fieldMappingTemplateSite.getCcfMasterClient().deleteFieldMappingLandscapeTemplate(template);
                            } else if (fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingExternalAppTemplate) {                               
                                FieldMappingExternalAppTemplate template = (FieldMappingExternalAppTemplate) fieldMappingTemplateSite.getFieldMappingTemplate();
                                    fieldMappingTemplateSite.getCcfMasterClient().deleteFieldMappingExternalAppTemplate(template);
                            }
                            if (!parents.contains(parent)) {
                                parents.add(parent);
                            }
                        }
                    }
                    for (IGalroToSite parent : parents) {
                        parent.refresh();
                        GalroToSiteView.getView().refresh(parent);
                    }
                    
                } catch (Exception e) {
                    handleError(e);
                }
            }
        });

    }

    private void handleError(Exception e) {
        Activator.handleError(e);
        final BrowserErrorDialog dialog = new BrowserErrorDialog(Display.getDefault().getActiveShell(), TITLE, e);
        dialog.open();
    }
    
    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection) {
            fSelection = (IStructuredSelection) sel;
            if (action != null) {
                action.setEnabled(isEnabledForSelection());
            }
        }
    }

    /**
     * Returns false when there is no selection, or when any CCF site lacks the template
     * permission. It also returns false for a landscape template when the user is not a super
     * user, and for any built-in template. Elements that are not CCF sites are ignored, so an
     * empty selection returns true.
     */
    private boolean isEnabledForSelection() {
        if (fSelection == null) {
            return false;
        }
        for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
            Object object = iter.next();
            if (object instanceof AbstractCcfSite) {
                AbstractCcfSite ccfSite = (AbstractCcfSite) object;
                if (!ccfSite.hasPermission("Mapping Rule Templates")) {
                    return false;
                }
                if (ccfSite instanceof FieldMappingTemplateSite) {
                	if(((FieldMappingTemplateSite)ccfSite).getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate) {
	                    if (!ccfSite.isSuperUser()) {
	                        return false;
	                    }
                	}
					// Builtin template deletion not allowed
					if (((FieldMappingTemplateSite) ccfSite).isBuiltInTemplate()) {
						return false;
					}
                }
            }
        }
        return true;
    }
}
