/*
 * Resolves a landscape site, then either hands landscape creation to the site or loads the
 * landscape and its configs from the CCF master client. When it loads, it fills in any missing
 * forward and reverse Direction and core-property configs and opens the CCF editor with all of it.
 * run calls setLandscape before editLandscape for each site, because editLandscape branches on the
 * landscape field that setLandscape fills. The config arrays and core properties live in fields so
 * the busy-indicator Runnable can write them and the editor input can read them. selectionChanged
 * both re-enables the action and drops any site chosen earlier.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.CcfCoreProperty;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.editors.CcfEditorInput;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Opens the CCF editor for a landscape site, or asks the site to create a landscape when none
 * exists yet. The site comes from the constructor if one was given; otherwise each IGalroToSite
 * in the current selection is handled in turn.
 */
public class EditLandscapeAction extends ActionDelegate {

	/**
	 * Site being edited. It is set by the constructor or, during run, by each selected
	 * IGalroToSite in turn, and it is cleared on every structured selection change.
	 */
	private IGalroToSite ccfLandscapeSite;
	private IStructuredSelection fSelection;
	/**
	 * Landscape as read by setLandscape; null makes editLandscape ask the site to create one
	 * instead of opening the editor.
	 */
	private Landscape landscape;
	/**
	 * Loaded inside the anonymous Runnable and handed to CcfEditorInput; they are fields because
	 * the Runnable can only assign outer state.
	 */
	private LandscapeConfig[] landscapeConfigs;
	private ParticipantConfig[] participantConfigs;
	private DirectionConfig[] directionConfigs;
	private Direction[] directions;
	private CcfCoreProperty[] forwardCoreProperties;
	private CcfCoreProperty[] reverseCoreProperties;
	private Exception exception;

	public EditLandscapeAction() {
	}

	public EditLandscapeAction(IGalroToSite ccfLandscapeSite) {
		this.ccfLandscapeSite = ccfLandscapeSite;
	}

	/**
	 * Resets the loaded arrays so each run starts empty. A site given to the constructor takes
	 * priority and is edited alone. Otherwise every IGalroToSite in the selection is edited in
	 * order, and a failing setLandscape shows its error and returns, so later sites are skipped.
	 */
	public void run(IAction action) {
		landscapeConfigs = null;
		participantConfigs = null;
		directionConfigs = null;
		directions = null;
		exception = null;
		if (ccfLandscapeSite != null) {
			try {
				setLandscape();
			} catch (Exception e) {
				Activator.handleError(e);
				BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display
						.getDefault().getActiveShell(),
						Messages.EditLandscapeAction_0, e);
				errorDialog.open();
				return;
			}
			editLandscape(ccfLandscapeSite);
			return;
		}
		// fSelection is set only by selectionChanged, so this branch relies on that call having
		// happened first.
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof IGalroToSite) {
				ccfLandscapeSite = (IGalroToSite) object;
				try {
					setLandscape();
				} catch (Exception e) {
					Activator.handleError(e);
					BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display
							.getDefault().getActiveShell(),
							Messages.EditLandscapeAction_0, e);
					errorDialog.open();
					return;
				}
				editLandscape(ccfLandscapeSite);
			}
		}

	}

	/**
	 * Casts to ILandscapeSite, so the site must implement it; a null result is kept and sends
	 * editLandscape down the create path.
	 */
	public void setLandscape() throws Exception {

		landscape = ((ILandscapeSite) ccfLandscapeSite).getLandscape();
	}

	/**
	 * Either asks the site to create a landscape and stops, or fetches data and opens the editor
	 * under a busy cursor. Creation errors go only to Activator.handleError, with no error dialog.
	 */
	private void editLandscape(final IGalroToSite ccfLandscapeSite) {
		try {
			if (landscape == null) {
				((ILandscapeSite) ccfLandscapeSite).createLandscape();
				return;
			}
		} catch (Exception e) {
			Activator.handleError(e);
			return;
		}
		// Runnable.run cannot throw checked exceptions. Failures are therefore parked in the
		// exception field and reported once showWhile returns. It and the core properties are
		// cleared per site, so an earlier site's failure or properties are not reused.
		exception = null;
		forwardCoreProperties = null;
		reverseCoreProperties = null;
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					CcfMasterClient ccfMasterClient = null;
					Landscape landscape = null;
					ccfMasterClient = ((ILandscapeSite) ccfLandscapeSite)
							.getCcfMasterClient();
					// Fetches the landscape again from the master client and stores it back on the
					// site, so the editor gets this copy rather than the one read by setLandscape.
					landscape = ccfMasterClient.getLandscape(true);
					((ILandscapeSite) ccfLandscapeSite).setLandscape(landscape);
					landscapeConfigs = ccfMasterClient
							.getLandscapeConfigs(true);
					participantConfigs = ccfMasterClient
							.getParticipantConfigs(true);
					directionConfigs = ccfMasterClient.getDirectionConfigs(true);
					directions = ccfMasterClient.getDirections(landscape, true);
					// List copy so contains can test whether a core property already has a
					// matching config.
					List<DirectionConfig> directionConfigList = new ArrayList<DirectionConfig>();
					for (DirectionConfig directionConfig : directionConfigs) {
						directionConfigList.add(directionConfig);
					}
					Direction forwardDirection = null;
					Direction reverseDirection = null;
					// If several directions share a kind, the last one in the array wins.
					for (Direction direction : directions) {
						if (direction.getDirections().equals(Directions.FORWARD)) {
							forwardDirection = direction;
						}
						if (direction.getDirections().equals(Directions.REVERSE)) {
							reverseDirection = direction;
						}
					}
					// A missing direction is created on the server. Its description joins the two
					// system kinds, TeamForge first for forward and participant first for reverse.
					if (forwardDirection == null) {
						forwardDirection = new Direction();
						forwardDirection.setDirections(Directions.FORWARD);
						forwardDirection.setLandscape(landscape);
						forwardDirection.setDescription(landscape.getTeamForge()
								.getSystemKind()
								+ landscape.getParticipant().getSystemKind());
						forwardDirection = ccfMasterClient
								.createDirection(forwardDirection);
					}
					if (reverseDirection == null) {
						reverseDirection = new Direction();
						reverseDirection.setDirections(Directions.REVERSE);
						reverseDirection.setLandscape(landscape);
						reverseDirection.setDescription(landscape.getParticipant()
								.getSystemKind()
								+ landscape.getTeamForge().getSystemKind());
						reverseDirection = ccfMasterClient
								.createDirection(reverseDirection);
					}
					// The editor always gets exactly two directions, forward at index 0 and
					// reverse at index 1, whatever the server returned.
					directions = new Direction[2];
					directions[0] = forwardDirection;
					directions[1] = reverseDirection;
					// Without core-property support both property arrays stay null, as cleared
					// before showWhile, and no direction configs are added.
					if (com.galroto.ccf.ui.Activator.supportsCoreProperties((ILandscapeSite) ccfLandscapeSite)) {
						forwardCoreProperties = ccfMasterClient
								.getCcfCoreProperties(forwardDirection);
						reverseCoreProperties = ccfMasterClient
								.getCcfCoreProperties(reverseDirection);
						// Create direction configs for core properties that are not configured yet
						boolean directionConfigCreated = false;
						// A config built from a property's name and value counts as present only
						// if DirectionConfig.equals matches one fetched at the start. Configs
						// created here are not added to the list, so the reverse pass compares
						// against the original fetch only.
						for (CcfCoreProperty ccfCoreProperty : forwardCoreProperties) {
							DirectionConfig directionConfig = new DirectionConfig();
							directionConfig.setDirection(forwardDirection);
							directionConfig.setName(ccfCoreProperty.getName());
							directionConfig.setVal(ccfCoreProperty.getValue());
							if (!directionConfigList.contains(directionConfig)) {
								ccfMasterClient
										.createDirectionConfig(directionConfig);
								directionConfigCreated = true;
							}
						}
						for (CcfCoreProperty ccfCoreProperty : reverseCoreProperties) {
							DirectionConfig directionConfig = new DirectionConfig();
							directionConfig.setDirection(reverseDirection);
							directionConfig.setName(ccfCoreProperty.getName());
							directionConfig.setVal(ccfCoreProperty.getValue());
							if (!directionConfigList.contains(directionConfig)) {
								ccfMasterClient
										.createDirectionConfig(directionConfig);
								directionConfigCreated = true;
							}
						}
						// Refetch only when something was created, so the editor input includes
						// the new configs.
						if (directionConfigCreated) {
							directionConfigs = ccfMasterClient
									.getDirectionConfigs(true);
						}
					}
					CcfEditorInput editorInput = new CcfEditorInput(
							ccfLandscapeSite, landscape, directions, landscapeConfigs,
							participantConfigs, directionConfigs, forwardCoreProperties,
							reverseCoreProperties);
					IWorkbenchPage page = com.galroto.ccf.ui.Activator
							.getDefault().getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();
					// Failures opening the editor also land in the exception field.
					page.openEditor(editorInput,
							"com.galroto.ccf.ui.editors.CcfEditor");
				} catch (Exception e) {
					EditLandscapeAction.this.exception = e;
				}
			}
		});
		// Reports a failure from any step inside the Runnable once the busy cursor is gone.
		if (exception != null) {
			Activator.handleError(exception);
			BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display.getDefault()
					.getActiveShell(), Messages.EditLandscapeAction_0, exception);
			errorDialog.open();
		}
	}

	/**
	 * Only structured selections are taken. Clearing ccfLandscapeSite makes the next run use the
	 * selection instead of a site left from an earlier run or the constructor.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			ccfLandscapeSite = null;
			fSelection = (IStructuredSelection) sel;
			if (action != null) {
				action.setEnabled(isEnabledForSelection());
			}
		}
	}

	/**
	 * Disabled if any selected ILandscapeSite lacks super-user rights. Other item types are
	 * ignored, so an empty selection enables the action, while no selection at all disables it.
	 */
	private boolean isEnabledForSelection() {
		if (fSelection == null) {
			return false;
		}
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof ILandscapeSite) {
				ILandscapeSite landscapeSite = (ILandscapeSite) object;
				if (!landscapeSite.isSuperUser()) {
					return false;
				}
			}
		}
		return true;
	}
}
