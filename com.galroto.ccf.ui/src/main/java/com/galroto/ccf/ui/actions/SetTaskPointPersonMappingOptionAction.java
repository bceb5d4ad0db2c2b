/*
 * Lets the user choose how task point persons are mapped for the Task repository mappings of the
 * selected nodes' external apps. For each selected CCF node, it loads the app's directions under a
 * busy cursor and reads the current choice from the active field mapping of the first Task
 * direction that has one. It then shows the option dialog with that choice preset. On OK, it
 * writes the chosen field mapping name to every Task direction, creating the field mapping where
 * none is active. The instance fields carry the state between the fetch runnable, the dialog and
 * the apply runnable. If any write succeeded, expanded SWP Task mapping nodes are refreshed at the
 * end.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.swp.SetTaskPointPersonMappingOptionDialog;
import com.galroto.ccf.ui.swp.SwpRepositoryMappingSite;
import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class SetTaskPointPersonMappingOptionAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	/**
	 * True when the current mapping uses the flex-field variant; the dialog receives its negation
	 * as the preset for mapping to the assigned-to user.
	 */
	private boolean mapToFlexField;
	private CcfMasterClient ccfMasterClient;
	/**
	 * Directions loaded for the current item; the apply step reads them after the dialog closes. A
	 * null value means nothing is written.
	 */
	private RepositoryMappingDirection[] repositoryMappingDirections;
	/**
	 * Becomes true after any successful create or update in this run and decides whether the tree
	 * is refreshed.
	 */
	private boolean mappingsUpdated;

	public void run(IAction action) {
		mappingsUpdated = false;
		repositoryMappingDirections = null;
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			// Non-CCF objects are skipped. A CCF node that is neither a direction nor a mapping
			// leaves externalApp null, so the dialog still opens but OK writes nothing.
			if (object instanceof AbstractCcfSite) {
				AbstractCcfSite ccfSite = (AbstractCcfSite) object;
				// Reset per item, so an item without directions neither shows nor changes the
				// previous item's.
				repositoryMappingDirections = null;
				mapToFlexField = false;
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

					public void run() {
						ccfMasterClient = ccfSite.getCcfMasterClient();
						ExternalApp externalApp = null;
						if (object instanceof RepositoryMappingDirectionSite) {
							externalApp = ((RepositoryMappingDirectionSite) object)
									.getRepositoryMappingDirection()
									.getRepositoryMapping().getExternalApp();
						} else if (object instanceof RepositoryMappingSite) {
							externalApp = ((RepositoryMappingSite) object)
									.getRepositoryMapping().getExternalApp();
						}
						if (externalApp != null) {
							try {
								// If the lookup throws, the error is only logged and the
								// directions stay null, which skips the apply step for this item.
								repositoryMappingDirections = ccfMasterClient
										.getRepositoryMappingDirections(
												externalApp, false);
								if (repositoryMappingDirections != null) {
									for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
										// Task directions are those whose participant repository
										// id ends with "Task"; the apply loop and the final
										// refresh use the same test.
										if (repositoryMappingDirection
												.getRepositoryMapping()
												.getParticipantRepositoryId()
												.endsWith("Task")) {
											FieldMapping fieldMapping = repositoryMappingDirection
													.getActiveFieldMapping();
											if (fieldMapping != null) {
												// The current option is taken from the first Task
												// direction that has an active field mapping. If
												// none has one, mapToFlexField stays false, the
												// assigned-to option.
												mapToFlexField = fieldMapping
														.getName()
														.equals("TemplateTasksFlexField");
												break;
											}
										}
									}
								}
							} catch (Exception e) {
								Activator.handleError(e);
							}
						}
					}
				});
				SetTaskPointPersonMappingOptionDialog dialog = new SetTaskPointPersonMappingOptionDialog(
						Display.getDefault().getActiveShell(), !mapToFlexField);
				// Cancel, or a failed lookup, leaves the item's mappings unchanged.
				if (dialog.open() == Window.OK
						&& repositoryMappingDirections != null) {
					BusyIndicator.showWhile(Display.getDefault(),
							new Runnable() {

								public void run() {
									for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
										if (repositoryMappingDirection
												.getRepositoryMapping()
												.getParticipantRepositoryId()
												.endsWith("Task")) {
											FieldMapping fieldMapping = repositoryMappingDirection
													.getActiveFieldMapping();
											// A new field mapping gets this direction as parent,
											// CCF_CORE scope and CUSTOM_XSLT kind. After it is
											// created, it is made the direction's active mapping
											// and the direction is updated on the server.
											boolean createFieldMapping = (fieldMapping == null);
											if (fieldMapping == null) {
												fieldMapping = new FieldMapping();
												fieldMapping
														.setParent(repositoryMappingDirection);
												fieldMapping
														.setScope(FieldMappingScope.CCF_CORE);
												fieldMapping
														.setKind(FieldMappingKind.CUSTOM_XSLT);
											}
											// The two names match the name read when detecting the
											// option, so reopening the dialog presets whatever was
											// saved here.
											if (dialog
													.isMapToAssignedToUser()) {
												fieldMapping
														.setName("TemplateTasks");
											} else {
												fieldMapping
														.setName("TemplateTasksFlexField");
											}
											try {
												if (createFieldMapping) {
													fieldMapping = ccfMasterClient
															.createFieldMapping(fieldMapping);
													repositoryMappingDirection
															.setActiveFieldMapping(fieldMapping);
													repositoryMappingDirection = ccfMasterClient
															.updateRepositoryMappingDirection((repositoryMappingDirection));
												} else {
													fieldMapping = ccfMasterClient
															.updateFieldMapping((fieldMapping));
												}
												// A failure on one direction is logged, and the loop
												// goes on to the remaining Task directions.
												mappingsUpdated = true;
											} catch (Exception e) {
												Activator.handleError(e);
											}
										}
									}
								}
							});
				}
			}
		}
		// Only expanded nodes are refreshed, and only SWP mapping nodes whose participant
		// repository id ends with "Task".
		if (mappingsUpdated && GalroToSiteView.getView() != null) {
			for (Object element : GalroToSiteView.getView().getTreeViewer()
					.getExpandedElements()) {
				if (element instanceof SwpRepositoryMappingSite) {
					RepositoryMappingSite repositoryMappingSite = (RepositoryMappingSite) element;
					if (repositoryMappingSite.getRepositoryMapping()
							.getParticipantRepositoryId().endsWith("Task")) {
						repositoryMappingSite.refresh();
						GalroToSiteView.getView().refresh(
								repositoryMappingSite);
					}
				}
			}
		}
	}

	/**
	 * Keeps the latest structured selection for run and recomputes enablement; other selection
	 * kinds are ignored.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			if (action != null) {
				action.setEnabled(isEnabledForSelection());
			}
		}
	}

	/**
	 * Returns whether this action should be enabled for the current selection
	 * state.
	 * 
	 * @return <code>true</code> if this action should be enabled given the
	 *         current selection state, else <code>false</code>
	 */
	private boolean isEnabledForSelection() {
		// Enabled only if every CCF node in the selection has all three permissions; an empty
		// selection or a selection with no CCF nodes is enabled.
		if (fSelection == null) {
			return false;
		}
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof AbstractCcfSite) {
				AbstractCcfSite ccfSite = (AbstractCcfSite) object;
				if (!ccfSite.hasPermission("Reset Synchronization Status")
						|| !ccfSite.hasPermission("Pause Synchronization")
						|| !ccfSite.hasPermission("Mapping Rules")) {
					return false;
				}
			}
		}
		return true;
	}
}
