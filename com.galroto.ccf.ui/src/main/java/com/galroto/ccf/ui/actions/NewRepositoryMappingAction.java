/*
 * Opens the wizard that creates a repository mapping, either from a repository-mappings container
 * node or from an existing mapping node. run goes through the selection and, for each matching
 * node, picks the allowed directions and a TeamForge SOAP client, loads the landscape, and opens
 * the wizard. On OK it refreshes the node and the view. selectionChanged stores the selection and
 * enables the action only when every CCF site in it has all four required permissions.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.CcfConnectorSite;
import com.galroto.ccf.ui.CcfRepositoryMappingsSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.ccf.ui.tf.TeamForgeCcfParticipant;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.NewRepositoryMappingWizard;
import com.galroto.ccf.ui.wizards.NewRepositoryMappingWizardMainPage;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class NewRepositoryMappingAction extends ActionDelegate {
	/**
	 * The node currently being processed. The refresh runnable reads it after the wizard closes.
	 */
	private AbstractCcfSite repositoryMappingsSite;
	private IStructuredSelection fSelection;

	public void run(IAction action) {
		this.repositoryMappingsSite = null;
		// Each matching node is handled in turn. The return statements further down end the whole
		// run, which skips any nodes that come after.
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if ((object instanceof CcfRepositoryMappingsSite || object instanceof RepositoryMappingSite)) {
				try {
					repositoryMappingsSite = (AbstractCcfSite) object;
					String scopedToProjectId = null;
					TFSoapClient soapClient = null;
					CcfConnectorSite ccfConnectorSite = null;
					RepositoryMapping repositoryMapping = null;
					int direction = -1;
					// A container node allows both directions. When its landscape site is a
					// connector site, it also scopes the wizard to that site's project.
					if (object instanceof CcfRepositoryMappingsSite) {
						direction = NewRepositoryMappingWizardMainPage.BOTH;
						ILandscapeSite landscapeSite = repositoryMappingsSite
								.getLandscapeSite();
						if (landscapeSite instanceof CcfConnectorSite) {
							ccfConnectorSite = (CcfConnectorSite) landscapeSite;
							scopedToProjectId = ccfConnectorSite.getProjectId();
						}
						// Without a connector site, the SOAP client is obtained through the master client
						if (ccfConnectorSite == null) {
							try {
								soapClient = TeamForgeCcfParticipant.getTFSoapClient(
										repositoryMappingsSite.getCcfMasterClient(),
										repositoryMappingsSite);
							
							} catch (Exception e) {
								Activator.handleError(e);
							}
						} else {
							// The client is built from the connector's forge site URL, user and
							// password.
							soapClient = TFSoapClient
									.getSoapClient(ccfConnectorSite
											.getSourceForgeSite().getSiteUrl(),
											ccfConnectorSite.getSourceForgeSite()
													.getUser(), ccfConnectorSite
													.getSourceForgeSite()
													.getPassword());
						}
					} else {
						repositoryMapping = ((RepositoryMappingSite) object)
								.getRepositoryMapping();
						boolean hasForward = false;
						boolean hasReverse = false;
						RepositoryMappingDirection[] repositoryMappingDirections = repositoryMappingsSite
								.getCcfMasterClient().getRepositoryMappingDirections(
										repositoryMapping, false);
						// Existing directions decide which direction is still missing for this
						// mapping.
						for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
							if (repositoryMappingDirection.getDirection()
									.equals(Directions.FORWARD)) {
								hasForward = true;
							} else if (repositoryMappingDirection.getDirection()
									.equals(Directions.REVERSE)) {
								hasReverse = true;
							}
						}
						// For example, if only FORWARD exists, the wizard is limited to REVERSE.
						// If both exist there is nothing left to add, so the run stops with an
						// error.
						if (hasForward && hasReverse) {
							MessageDialog
									.openError(
											Display.getDefault().getActiveShell(),
											Messages.NewRepositoryMappingAction_1,
											"Forward and reverse repository mapping directions already exist.");
							return;
						} else if (hasForward) {
							direction = NewRepositoryMappingWizardMainPage.REVERSE;
						} else if (hasReverse) {
							direction = NewRepositoryMappingWizardMainPage.FORWARD;
						} else {
							direction = NewRepositoryMappingWizardMainPage.BOTH;
						}
					}
					// Without a landscape, a connector site is asked to create one, and no wizard
					// is shown during this run.
					Landscape landscape = repositoryMappingsSite
							.getCcfMasterClient().getLandscape();
					if (landscape == null) {
						if (ccfConnectorSite != null) {
							ccfConnectorSite.createLandscape();
						}
						return;
					}
					repositoryMappingsSite.getLandscapeSite().setLandscape(landscape);
					// A mapping node, or a connector lookup that failed earlier, still gets a
					// client through the master client. An exception here is caught below.
					if (soapClient == null) {
						soapClient = TeamForgeCcfParticipant.getTFSoapClient(
								repositoryMappingsSite.getCcfMasterClient(),
								repositoryMappingsSite);
					}
					NewRepositoryMappingWizard wizard = new NewRepositoryMappingWizard(
							soapClient, repositoryMappingsSite.getCcfMasterClient(),
							repositoryMappingsSite.getLandscapeSite()
									.getLandscape(), repositoryMapping,
							scopedToProjectId, ccfConnectorSite);
					wizard.setDirection(direction);
					String dialogId = null;
					// The dialog id depends on the participant's system kind, so each kind gets
					// its own dialog id.
					dialogId = "repositoryMapping_"
							+ landscape.getParticipant().getSystemKind();
					WizardDialog dialog = new CustomWizardDialog(Display
							.getDefault().getActiveShell(), wizard, dialogId);
					// Refreshes happen only on OK and only while the site view is open.
					if (dialog.open() == Window.OK
							&& GalroToSiteView.getView() != null) {
						BusyIndicator.showWhile(Display.getDefault(),
								new Runnable() {
									public void run() {
										if (repositoryMappingsSite != null) {
											repositoryMappingsSite.refresh();
										}
									}
								});
						((IGalroToSite) object).refresh();
						GalroToSiteView.getView().refresh(object);
					}
				} catch (Exception e) {
					// The error is logged and shown for this node, and the loop moves on to the
					// next selected element.
					Activator.handleError(e);
					MessageDialog.openError(Display.getDefault()
							.getActiveShell(),
							Messages.NewRepositoryMappingAction_1,
							e.getMessage());
				}
			}
		}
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
	 * Elements that are not CCF sites are ignored. An empty selection therefore enables the
	 * action, while a null selection disables it.
	 */
	private boolean isEnabledForSelection() {
		if (fSelection == null) {
			return false;
		}
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof AbstractCcfSite) {
				AbstractCcfSite ccfSite = (AbstractCcfSite) object;
				// Every CCF site must hold all four permissions, and one site missing any of them
				// disables the action.
				if (ccfSite.hasPermission("Repository Mappings")
						&& ccfSite
								.hasPermission("Reset Synchronization Status")
						&& ccfSite.hasPermission("Pause Synchronization")
						&& ccfSite.hasPermission("Mapping Rules")) {
					continue;
				} else {
					return false;
				}
			}
		}
		return true;
	}

}
