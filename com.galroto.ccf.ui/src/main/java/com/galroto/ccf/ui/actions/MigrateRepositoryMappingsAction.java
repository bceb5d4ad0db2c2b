/*
 * Runs the migration of an external app's repository mappings to a compatible Connector landscape
 * site, starting from a tree selection or from a drag and drop. The run method first collects the
 * mappings, the target candidates and a scope check inside a progress dialog, and records what it
 * finds in instance fields. It then turns those fields into a single error message, or opens the
 * migration wizard. Failed results can lead to deleting mappings on the target, and the view is
 * refreshed at the end. selectionChanged must have stored a selection before run or
 * isEnabledForSelection is called, because both read fSelection directly.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.migration.MigrateRepositoryMappingsResultsDialog;
import com.galroto.ccf.ui.migration.MigrateRepositoryMappingsWizard;
import com.galroto.ccf.ui.migration.MigrationWarningDialog;
import com.galroto.ccf.ui.migration.RepositoryMappingMigrationResult;
import com.galroto.ccf.ui.migration.RepositoryMappingMigrationUtility;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class MigrateRepositoryMappingsAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	/**
	 * Compatible target sites found for the source app; if only invalid targets exist, it holds
	 * the one connector the user picked in the warning dialog.
	 */
	private CcfLandscapeSite[] targetCandidates;
	/**
	 * Set when canMigrate rejects the mappings; checked last among the error conditions after the
	 * progress phase.
	 */
	private boolean nonTemplateScopedActiveFieldMappingFound;
	/**
	 * True when a drop target is set but its site URL matches none of the candidates.
	 */
	private boolean invalidDrop;
	/**
	 * Written inside the syncExec dialogs and read again on the UI thread after the progress
	 * dialog returns, so a cancel stops the whole action.
	 */
	private boolean canceled;
	private int repositoryMappingCount;
	private Exception exception;
	private ExternalAppSite externalAppSite;
	private List<RepositoryMapping> selectedRepositoryMappings;
	/**
	 * Stays true when the whole app is migrated, and becomes false only when the selected mappings
	 * number fewer than the app's children.
	 */
	private boolean allRepositoryMappingsSelected;
	/**
	 * A drag-and-drop source; when it is set, it replaces the selection as the source app.
	 */
	private ExternalAppSite droppedSite;
	/**
	 * The site a drop landed on; it is validated against the candidates and passed to the wizard
	 * as the preselected target.
	 */
	private CcfLandscapeSite droppedOn;

	@Override
	public void run(IAction action) {
		// Every result field is reset here so nothing from the previous run leaks in. droppedSite
		// and droppedOn are not reset here and keep whatever the setters last stored.
		targetCandidates = null;
		selectedRepositoryMappings = null;
		allRepositoryMappingsSelected = true;
		nonTemplateScopedActiveFieldMappingFound = false;
		invalidDrop = false;
		canceled = false;
		repositoryMappingCount = 0;
		exception = null;
		// A selected mapping resolves to its parent app. For any other element type,
		// externalAppSite keeps its previous value.
		if (droppedSite == null) {
			if (fSelection.getFirstElement() instanceof ExternalAppSite) {
				externalAppSite = (ExternalAppSite) fSelection
						.getFirstElement();
			} else if (fSelection.getFirstElement() instanceof RepositoryMappingSite) {
				externalAppSite = (ExternalAppSite) ((RepositoryMappingSite) fSelection
						.getFirstElement()).getParent();
			}
		} else {
			externalAppSite = droppedSite;
		}

		if (externalAppSite == null) {
			return;
		}
		// With fork set to true the runnable runs off the UI thread, so each dialog it shows goes
		// through Display.syncExec.
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor)
					throws InvocationTargetException, InterruptedException {
				monitor.beginTask("Migrate Repository Mappings", 3);
				try {
					RepositoryMapping[] repositoryMappings;
					monitor.subTask("Getting list of repository mappings");
					// Mapping nodes in the selection restrict the migration to those mappings.
					// Otherwise every mapping of the app is fetched from the master client, and
					// selectedRepositoryMappings stays null.
					if (fSelection != null
							&& fSelection.getFirstElement() instanceof RepositoryMappingSite) {
						selectedRepositoryMappings = new ArrayList<RepositoryMapping>();
						List<RepositoryMapping> repositoryMappingList = new ArrayList<RepositoryMapping>();
						for (Object selected : fSelection.toArray()) {
							if (selected instanceof RepositoryMappingSite) {
								repositoryMappingList
										.add(((RepositoryMappingSite) selected)
												.getRepositoryMapping());
								selectedRepositoryMappings
										.add(((RepositoryMappingSite) selected)
												.getRepositoryMapping());
							}
						}
						repositoryMappings = new RepositoryMapping[repositoryMappingList
								.size()];
						repositoryMappingList.toArray(repositoryMappings);
						ExternalAppSite externalAppSite = (ExternalAppSite) ((RepositoryMappingSite) fSelection
								.getFirstElement()).getParent();
						// For example, selecting 2 of an app's 5 mapping nodes gives 2 < 5, so the
						// user must confirm the partial migration.
						if (repositoryMappings.length < externalAppSite
								.getChildren().length) {
							allRepositoryMappingsSelected = false;
							Display.getDefault().syncExec(new Runnable() {
								@Override
								public void run() {
									canceled = !MessageDialog
											.openQuestion(
													Display.getDefault()
															.getActiveShell(),
													"Migrate Repository Mappings",
													"WARNING:  You have selected a subset of the project's repository mappings.  If there are parent/child relationships between selected and unselected repository mappings, this could result in problems with identity mappings.  You should only proceed if you are certain that this is not the case.  Are you sure you wish to continue?");
								}
							});
							// This return only leaves the runnable. run sees canceled after the
							// dialog closes and stops there.
							if (canceled) {
								return;
							}
						}
					} else {
						repositoryMappings = externalAppSite
								.getCcfMasterClient().getRepositoryMappings(
										externalAppSite.getExternalApp());
					}
					repositoryMappingCount = repositoryMappings.length;
					monitor.worked(1);
					// With zero mappings, target search and the scope check are skipped, and the
					// error chain later reports that nothing can be migrated.
					if (repositoryMappingCount > 0) {
						monitor.subTask("Searching for matching Connector sites");
						targetCandidates = RepositoryMappingMigrationUtility
								.getTargetCandidates(externalAppSite);
						// When no target is compatible but invalid targets were recorded, the user
						// may force one of them as the single candidate.
						if ((targetCandidates == null || targetCandidates.length == 0)
								&& RepositoryMappingMigrationUtility
										.getInvalidTargets() != null
								&& RepositoryMappingMigrationUtility
										.getInvalidTargets().size() > 0) {
							Display.getDefault().syncExec(new Runnable() {
								@Override
								public void run() {
									MigrationWarningDialog dialog = new MigrationWarningDialog(
											Display.getDefault()
													.getActiveShell(),
											RepositoryMappingMigrationUtility
													.getInvalidTargets());
									// Cancelling the dialog, or closing it without choosing a
									// connector, counts as a cancel.
									if (dialog.open() == Window.CANCEL
											|| dialog.getSelectedConnector() == null) {
										canceled = true;
									} else {
										targetCandidates = new CcfLandscapeSite[] { dialog
												.getSelectedConnector() };
									}
								}
							});
							if (canceled) {
								return;
							}
						}
						// A drop target is valid only if its site URL matches one of the
						// candidates. Without candidates the no-target message below applies.
						if (droppedOn != null && targetCandidates != null) {
							boolean validDroppedOn = false;
							for (CcfLandscapeSite targetCandidate : targetCandidates) {
								if (targetCandidate.getSiteUrl().equals(
										droppedOn.getSiteUrl())) {
									validDroppedOn = true;
									break;
								}
							}
							if (!validDroppedOn) {
								invalidDrop = true;
							}
						}
						monitor.worked(1);
						monitor.subTask("Checking scope for active field mappings");
						// canMigrate receives null when all mappings of the app are being
						// migrated.
						nonTemplateScopedActiveFieldMappingFound = !RepositoryMappingMigrationUtility
								.canMigrate(externalAppSite,
										selectedRepositoryMappings);
						monitor.worked(1);
					}
				} catch (Exception e) {
					// Storing the exception lets the UI-thread code report a generic error in
					// place of the later checks.
					Activator.handleError(e);
					exception = e;
				}
				monitor.done();
			}
		};
		// The dialog is not cancelable, so the only way to cancel is through the question dialogs
		// inside the runnable.
		try {
			new ProgressMonitorDialog(Display.getDefault().getActiveShell())
					.run(true, false, runnable);
		} catch (Exception e) {
			Activator.handleError(e);
			exception = e;
		}

		if (canceled) {
			return;
		}
		// The checks run in a fixed priority order, and only the first condition that holds is
		// reported: exception, no mappings, bad drop, no candidates, then scope.
		String errorMessage = null;
		if (exception != null) {
			errorMessage = "An unexpected error occurred.  See Error Log for details.";
		} else if (repositoryMappingCount == 0) {
			errorMessage = "There are no repository mappings to migrate.";
		} else if (invalidDrop) {
			errorMessage = droppedOn.getText()
					+ " is not a compatible migration target for the selected external app.";
		} else if (targetCandidates == null || targetCandidates.length == 0) {
			errorMessage = "No existing Connector site is a compatible migration target for the selected external app.";
			String mismatchMessage = RepositoryMappingMigrationUtility
					.getMismatchMessage();
			if (mismatchMessage != null) {
				errorMessage += "\n\n" + mismatchMessage;
			}
		} else if (nonTemplateScopedActiveFieldMappingFound) {
			errorMessage = "One or more active field mapping is not template-scoped.";
		}

		if (errorMessage != null) {
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					"TeamForge Connector Migration", errorMessage);
			return;
		}

		// When the whole app is migrated the wizard gets a null mapping list, and the
		// allRepositoryMappingsSelected flag tells it to work on every mapping.
		MigrateRepositoryMappingsWizard wizard = new MigrateRepositoryMappingsWizard(
				externalAppSite, selectedRepositoryMappings,
				allRepositoryMappingsSelected);
		wizard.setTargetCandidates(targetCandidates);
		wizard.setTargetLandscapeSite(droppedOn);
		wizard.setRepositoryMappingCount(repositoryMappingCount);

		WizardDialog dialog = new CustomWizardDialog(Display.getDefault()
				.getActiveShell(), wizard);
		if (dialog.open() == Window.OK) {
			final CcfLandscapeSite targetLandscapeSite = wizard
					.getTargetLandscapeSite();
			RepositoryMappingMigrationResult[] migrationResults = wizard
					.getMigrationResults();
			boolean hasErrors = false;
			for (RepositoryMappingMigrationResult migrationResult : migrationResults) {
				// A single result with status 1 is enough to show the results dialog in place of
				// the success message.
				if (migrationResult.getStatus() == 1) {
					hasErrors = true;
					break;
				}
			}
			if (hasErrors) {
				MigrateRepositoryMappingsResultsDialog resultsDialog = new MigrateRepositoryMappingsResultsDialog(
						Display.getDefault().getActiveShell(), externalAppSite,
						targetLandscapeSite, migrationResults);
				if (resultsDialog.open() == Window.OK) {
					final RepositoryMapping[] mappingsToDelete = resultsDialog
							.getRepositoryMappingsToDelete();
					// Deleting on the target reuses the exception field, which is cleared first so
					// that an earlier failure is not reported again.
					if (mappingsToDelete.length > 0) {
						exception = null;
						runnable = new IRunnableWithProgress() {

							@Override
							public void run(IProgressMonitor monitor)
									throws InvocationTargetException,
									InterruptedException {
								monitor.beginTask("Delete Mappings from Target",
										mappingsToDelete.length);
								try {
									// The first failed deletion ends the loop, so the mappings
									// after it are left in place on the target.
									for (RepositoryMapping repositoryMapping : mappingsToDelete) {
										monitor.subTask("Deleting "
												+ repositoryMapping
														.getTeamForgeRepositoryId()
												+ " \u21d4 "
												+ repositoryMapping
														.getParticipantRepositoryId());
										targetLandscapeSite
												.getCcfMasterClient()
												.deleteRepositoryMapping(
														repositoryMapping);
										monitor.worked(1);
									}
								} catch (Exception e) {
									exception = e;
								} finally {
									monitor.done();
								}
							}
						};
						try {
							new ProgressMonitorDialog(Display.getDefault()
									.getActiveShell()).run(true, false,
									runnable);
						} catch (Exception e) {
							exception = e;
						}
						if (exception != null) {
							BrowserErrorDialog errorDialog = new BrowserErrorDialog(
									Display.getDefault().getActiveShell(),
									"Delete Repository Mappings from Targe",
									exception);
							errorDialog.open();
							Activator.handleError(exception);
						}
					}
				}
			} else {
				MessageDialog
						.openInformation(
								Display.getDefault().getActiveShell(),
								"Success!",
								"Repository mappings are successfully migrated to '"
										+ targetLandscapeSite.getText()
										+ "'.  Please make sure to delete the repository mappings on the source after testing the new mappings on target.");
			}
			// Both the source app and the chosen target are refreshed, whatever the outcome, once
			// the wizard finishes with OK.
			GalroToSiteView.getView().refresh(externalAppSite);
			GalroToSiteView.getView().refresh(wizard.getTargetLandscapeSite());
		}
	}

	public void setDroppedSite(ExternalAppSite droppedSite) {
		this.droppedSite = droppedSite;
	}

	public void setDroppedOn(CcfLandscapeSite droppedOn) {
		this.droppedOn = droppedOn;
	}

	@Override
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			if (action != null) {
				action.setEnabled(isEnabledForSelection());
			}
		}
	}

	/**
	 * The action is enabled for one app node or a set of mapping nodes that all belong to the same
	 * external app, compared by app id. A mixed selection across apps disables it.
	 */
	public boolean isEnabledForSelection() {
		ExternalAppSite externalAppSite = null;
		if (fSelection.getFirstElement() instanceof ExternalAppSite) {
			externalAppSite = (ExternalAppSite) fSelection.getFirstElement();
		} else if (fSelection.getFirstElement() instanceof RepositoryMappingSite) {
			externalAppSite = (ExternalAppSite) ((RepositoryMappingSite) fSelection
					.getFirstElement()).getParent();
			long externalAppId = externalAppSite.getExternalApp().getId();
			for (Object selected : fSelection.toArray()) {
				if (selected instanceof RepositoryMappingSite) {
					ExternalAppSite checkExternalAppSite = (ExternalAppSite) ((RepositoryMappingSite) selected)
							.getParent();
					if (checkExternalAppSite.getExternalApp().getId() != externalAppId) {
						return false;
					}
				}
			}
		}
		if (externalAppSite == null) {
			return false;
		}
		
		// Any failure while loading the landscape or its participant disables the action, and so
		// does the participant system kind equalling "SWP".
		try {
			return (!externalAppSite.getLandscapeSite().getLandscape(false)
					.getParticipant().getSystemKind().equals("SWP"));
		} catch (Exception e) {
			return false;
		}
	}
}
