/*
 * Moves the repository mappings of one external app from its CCF master to another landscape's
 * master, along with their directions, identity mappings and template-scoped field mappings, and
 * picks which landscapes may receive them. getTargetCandidates compares the participant config
 * URLs and timezones of every other known landscape site with the source's. It returns the matches
 * sorted by site URL and stores the rejects in a shared static list, which getMismatchMessage and
 * getInvalidTargets read afterwards. canMigrate tells whether every selected direction's active
 * field mapping is template-scoped. migrate checks the target for duplicate mappings and missing
 * templates before changing anything, then pauses running source directions and copies each
 * mapping in turn, recording every outcome and error as a result entry instead of throwing.
 */
package com.galroto.ccf.ui.migration;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.IdentityMapping;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfSiteProvider;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;

public class RepositoryMappingMigrationUtility {
	/**
	 * Rejected landscapes from the latest getTargetCandidates call. It is null until that method
	 * first runs and is replaced by a new list on each call, so all callers share it and it
	 * reflects only the most recent source.
	 */
	private static List<InvalidMigrationTarget> invalidTargets;

	
	/**
	 * Builds the work as a runnable, runs it through the wizard container, then copies the
	 * collected results into an array. A null selection migrates every repository mapping of the
	 * source app; a non-null one keeps only the source mappings it contains.
	 * repositoryMappingCount only sizes the progress bar. Failures thrown by the container itself
	 * are appended after whatever the runnable recorded.
	 */
	public static RepositoryMappingMigrationResult[] migrate(final ExternalAppSite sourceExternalAppSite, final List<RepositoryMapping> selectedRepositoryMappings, final CcfLandscapeSite targetLandscapeSite, final int repositoryMappingCount, IWizardContainer wizardContainer) {
		// Filled inside the runnable and read only after wizardContainer.run returns; it is final
		// so the anonymous class can capture it.
		final List<RepositoryMappingMigrationResult> migrationResults = new ArrayList<RepositoryMappingMigrationResult>();
		IRunnableWithProgress runnable = new IRunnableWithProgress() {
			@Override
			public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
				CcfMasterClient sourceClient = sourceExternalAppSite.getCcfMasterClient();
				CcfMasterClient targetClient = targetLandscapeSite.getCcfMasterClient();
				// Ten units cover the fixed steps before the per-mapping loop and four units cover
				// each mapping, matching the worked calls below; with 3 mappings the total is 10 +
				// 12 = 22.
				monitor.beginTask("Migrate Repository Mappings", 10 + (4 * repositoryMappingCount));

				try {
					ExternalApp targetExternalApp = null;				
					monitor.subTask("Getting list of target external apps");
					ExternalApp[] targetExternalApps = targetClient.getExternalApps(targetLandscapeSite.getLandscape(), true);
					for (ExternalApp externalApp : targetExternalApps) {
						// The target app is found by equal project path and the first match wins;
						// if none matches, targetExternalApp stays null until it is created after
						// all checks pass.
						if (externalApp.getProjectPath().equals(sourceExternalAppSite.getExternalApp().getProjectPath())) {
							targetExternalApp = externalApp;
							break;
						}
					}
					monitor.worked(1);
					
					monitor.subTask("Getting list of source repository mappings");
					RepositoryMapping[] sourceRepositoryMappings = sourceClient.getRepositoryMappings(sourceExternalAppSite.getExternalApp(), true);
					
					// Weed out unselected repository mappings
					if (selectedRepositoryMappings != null) {
						// Keeps source order, and contains relies on RepositoryMapping equality
						// with the caller's selection; a selection that matches nothing leaves an
						// empty array and takes the empty-case exit below.
						List<RepositoryMapping> repositoryMappingList = new ArrayList<RepositoryMapping>();
						for (RepositoryMapping repositoryMapping : sourceRepositoryMappings) {
							if (selectedRepositoryMappings.contains(repositoryMapping)) {
								repositoryMappingList.add(repositoryMapping);
							}
						}
						sourceRepositoryMappings = new RepositoryMapping[repositoryMappingList.size()];
						repositoryMappingList.toArray(sourceRepositoryMappings);
					}
					
					monitor.worked(1);
					
					// Nothing selected or nothing on the source: report it and leave before
					// touching the target.
					if (sourceRepositoryMappings.length == 0) {
						migrationResults.add(new RepositoryMappingMigrationResult(1, "There are no repository mappings to migrate."));
						return;
					}
					
					monitor.subTask("Getting list of target repository mappings");
					RepositoryMapping[] targetRepositoryMappings = null;
					// With no target app there can be no target mappings, so the collision check
					// below is skipped.
					if (targetExternalApp != null) {
						targetRepositoryMappings = targetClient.getRepositoryMappings(targetExternalApp, true);
					}
					
					// Check for source-target repository mapping collisions
					boolean duplicateMappingExists = false;
					if (targetRepositoryMappings != null) {
						for (RepositoryMapping sourceMapping : sourceRepositoryMappings) {
							for (RepositoryMapping targetMapping : targetRepositoryMappings) {
								// A collision needs both repository ids to be equal. The inner
								// break records each source mapping at most once, and the outer
								// loop keeps going so every colliding mapping is listed before the
								// run stops.
								if (targetMapping.getTeamForgeRepositoryId().equals(sourceMapping.getTeamForgeRepositoryId())
										&& targetMapping.getParticipantRepositoryId().equals(sourceMapping.getParticipantRepositoryId())) {
									migrationResults.add(new RepositoryMappingMigrationResult(1, "A repository mapping between '" + sourceMapping.getTeamForgeRepositoryId() + "' and '" + sourceMapping.getParticipantRepositoryId() + "' already exists on the target master instance."));
									duplicateMappingExists = true;
									break;
								}
							}
						}
					}
					monitor.worked(1);
					
					monitor.subTask("Getting list of target project templates");
					FieldMappingExternalAppTemplate[] targetProjectTemplates = targetClient.getFieldMappingExternalAppTemplates(true);
					monitor.worked(1);
					
					monitor.subTask("Getting list of target landscape templates");
					FieldMappingLandscapeTemplate[] targetLandscapeTemplates = targetClient.getFieldMappingLandscapeTemplates(true);
					monitor.worked(1);

					monitor.subTask("Getting list of source repository mapping directions");
					// Directions are filtered by the same selection as the mappings, so the
					// template checks and the copies cover only the chosen mappings.
					RepositoryMappingDirection[] sourceRepositoryMappingDirections = getSourceRepositoryMappingDirections(sourceExternalAppSite, selectedRepositoryMappings, sourceClient);
					monitor.worked(1);
					
					monitor.subTask("Getting list of source field mappings");
					FieldMapping[] sourceFieldMappings = sourceClient.getFieldMappings(sourceExternalAppSite.getExternalApp(), true);
					monitor.worked(1);

					// Flag source field mappings whose project or landscape templates are missing on the target master
					boolean missingTemplate = false;
					for (RepositoryMappingDirection repositoryMappingDirection : sourceRepositoryMappingDirections) {
						for (FieldMapping fieldMapping : sourceFieldMappings) {
							// Field mappings are tied to a direction by parent id, so only those
							// under selected directions are checked. templateExists starts false
							// for each field mapping, so a template found for one does not excuse
							// the next.
							if (fieldMapping.getParent().getId() == repositoryMappingDirection.getId()) {
								boolean templateExists = false;
								if (fieldMapping.getScope().equals(FieldMappingScope.EXTERNAL_APP)) {
									for (FieldMappingExternalAppTemplate template : targetProjectTemplates) {
										// While the target app does not exist yet, no project
										// template can belong to it, so every external-app-scoped
										// field mapping is reported missing.
										if (targetExternalApp != null) {
											if (template.getParent().getId() == targetExternalApp.getId()
													&& template.getName().equals(fieldMapping.getName())) {
												
												templateExists = true;
												break;
											}
										}
									}
									
									if (!templateExists) {
										// A message is added per field mapping, so one template
										// name used under several directions is reported several
										// times.
										migrationResults.add(new RepositoryMappingMigrationResult(1, "Project template '" + fieldMapping.getName() + "' does not exist on the target master instance."));
										
										missingTemplate = true;
									}
								}
								
								if (fieldMapping.getScope().equals(FieldMappingScope.LANDSCAPE)) {
									for (FieldMappingLandscapeTemplate template : targetLandscapeTemplates) {
										// Landscape templates are matched by name alone, because
										// unlike project templates they are not checked against an
										// external app.
										if (template.getName().equals(fieldMapping.getName())) {
											templateExists = true;
											break;
										}
									}
									
									if (!templateExists) {
										migrationResults.add(new RepositoryMappingMigrationResult(1, "Landscape template '" + fieldMapping.getName() + "' does not exist on the target master instance."));
										missingTemplate = true;
									}
								}
							}
						}
					}
					// All conflicts are gathered before this exit, and nothing has been created or
					// paused yet, so a failed check leaves both masters as they were.
					if (duplicateMappingExists || missingTemplate) {
						return;
					}
					
					// Create external app if one doesn't exist on the target
					if (targetExternalApp == null) {
						monitor.subTask("Creating target external app");
						targetExternalApp = new ExternalApp();
						targetExternalApp.setLandscape(targetLandscapeSite.getLandscape());
						targetExternalApp.setLinkId(sourceExternalAppSite.getExternalApp().getLinkId());
						targetExternalApp.setProjectPath(sourceExternalAppSite.getExternalApp().getProjectPath());
						targetExternalApp.setProjectTitle(sourceExternalAppSite.getExternalApp().getProjectTitle());
						// The app returned by the client replaces the local object, so the
						// repository mappings created below reference the created target app.
						targetExternalApp = targetClient.createExternalApp(targetExternalApp);
						migrationResults.add(new RepositoryMappingMigrationResult("Target external app '" + sourceExternalAppSite.getText() + "' created."));
					}
					monitor.worked(1);
					
					// Pause all mapping directions belonging to the source _after_ checking for conflicts
					List<RepositoryMappingDirection> pausedRepositoryMappingDirections = new ArrayList<RepositoryMappingDirection>();
					monitor.subTask("Pausing source repository mapping directions");
					for (RepositoryMappingDirection repositoryMappingDirection : sourceRepositoryMappingDirections) {
						// Only running directions are paused, and only once every check has
						// passed; directions in any other state keep it.
						if (repositoryMappingDirection.getStatus().equals(RepositoryMappingDirectionStatus.RUNNING)) {
							sourceClient.pauseSynchronization(repositoryMappingDirection);
							pausedRepositoryMappingDirections.add(repositoryMappingDirection);
						}
					}
					monitor.worked(1);
					
					monitor.subTask("Refreshing source repository mapping directions");
					// Fetched again after pausing, so the statuses copied to the target directions
					// below reflect the master's state after the pause rather than the array read
					// before it.
					sourceRepositoryMappingDirections = getSourceRepositoryMappingDirections(sourceExternalAppSite, selectedRepositoryMappings, sourceClient);
					monitor.worked(1);
										
					for (RepositoryMapping repositoryMapping : sourceRepositoryMappings) {
						monitor.subTask("Creating target repository mapping between '" + repositoryMapping.getTeamForgeRepositoryId() + "' and '" + repositoryMapping.getParticipantRepositoryId());
						RepositoryMapping targetRepositoryMapping = new RepositoryMapping();
						targetRepositoryMapping.setDescription(repositoryMapping.getDescription());
						targetRepositoryMapping.setExternalApp(targetExternalApp);
						targetRepositoryMapping.setParticipantRepositoryId(repositoryMapping.getParticipantRepositoryId());
						targetRepositoryMapping.setTeamForgeRepositoryId(repositoryMapping.getTeamForgeRepositoryId());
						// The returned object is kept because the identity mappings and directions
						// below must point at the created target mapping, not at the unsaved local
						// one.
						targetRepositoryMapping = targetClient.createRepositoryMapping(targetRepositoryMapping);
						
						migrationResults.add(new RepositoryMappingMovedMigrationResult(targetRepositoryMapping));
						monitor.worked(1);
						
						monitor.subTask("Getting list of identity mappings for repository mapping between '" + repositoryMapping.getTeamForgeRepositoryId() + "' and '" + repositoryMapping.getParticipantRepositoryId());
						// Identity mappings are read per source mapping, so their count varies
						// from mapping to mapping while the progress still advances one unit here.
						IdentityMapping[] sourceIdentityMappings = sourceClient.getIdentityMappings(repositoryMapping, true);
						monitor.worked(1);

						monitor.subTask("Creating target identity mappings for repository mapping between '" + repositoryMapping.getTeamForgeRepositoryId() + "' and '" + repositoryMapping.getParticipantRepositoryId());
						// Every field, including artifact versions and modification times, is
						// copied so the target keeps the source's record of which artifacts
						// correspond; only the owning repository mapping changes.
						for (IdentityMapping identityMapping : sourceIdentityMappings) {
							IdentityMapping targetIdentityMapping = new IdentityMapping();
							targetIdentityMapping.setArtifactType(identityMapping.getArtifactType());
							targetIdentityMapping.setDepChildSourceArtifactId(identityMapping.getDepChildSourceArtifactId());
							targetIdentityMapping.setDepChildSourceRepositoryId(identityMapping.getDepChildSourceRepositoryId());
							targetIdentityMapping.setDepChildTargetArtifactId(identityMapping.getDepChildTargetArtifactId());
							targetIdentityMapping.setDepChildTargetRepositoryId(identityMapping.getDepChildTargetRepositoryId());
							targetIdentityMapping.setDepParentSourceArtifactId(identityMapping.getDepParentSourceArtifactId());
							targetIdentityMapping.setDepParentSourceRepositoryId(identityMapping.getDepParentSourceRepositoryId());
							targetIdentityMapping.setDepParentTargetArtifactId(identityMapping.getDepParentTargetArtifactId());
							targetIdentityMapping.setDepParentTargetRepositoryId(identityMapping.getDepParentTargetRepositoryId());
							targetIdentityMapping.setDescription(identityMapping.getDescription());
							targetIdentityMapping.setRepositoryMapping(targetRepositoryMapping);
							targetIdentityMapping.setSourceArtifactId(identityMapping.getSourceArtifactId());
							targetIdentityMapping.setSourceArtifactVersion(identityMapping.getSourceArtifactVersion());
							targetIdentityMapping.setSourceLastModificationTime(identityMapping.getSourceLastModificationTime());
							targetIdentityMapping.setTargetArtifactId(identityMapping.getTargetArtifactId());
							targetIdentityMapping.setTargetArtifactVersion(identityMapping.getTargetArtifactVersion());
							targetIdentityMapping.setTargetLastModificationTime(identityMapping.getTargetLastModificationTime());
							targetIdentityMapping = targetClient.createIdentityMapping(targetIdentityMapping);
						}
						// Counted from the source array, since each create call either succeeds or
						// throws to the outer catch.
						if (sourceIdentityMappings.length > 0) {
							migrationResults.add(new RepositoryMappingMigrationResult(sourceIdentityMappings.length + " target identity mappings created."));
						}
						monitor.worked(1);
						
						monitor.subTask("Creating target repository mapping directions for repository mapping between '" + repositoryMapping.getTeamForgeRepositoryId() + "' and '" + repositoryMapping.getParticipantRepositoryId());
						for (RepositoryMappingDirection repositoryMappingDirection : sourceRepositoryMappingDirections) {
							// Directions are matched to their mapping by id; the status copied
							// below comes from the refreshed array read after pausing.
							if (repositoryMappingDirection.getRepositoryMapping().getId() == repositoryMapping.getId()) {
								RepositoryMappingDirection targetRepositoryMappingDirection = new RepositoryMappingDirection();
								targetRepositoryMappingDirection.setConflictResolutionPolicy(repositoryMappingDirection.getConflictResolutionPolicy());
								targetRepositoryMappingDirection.setDirection(repositoryMappingDirection.getDirection());
								targetRepositoryMappingDirection.setLastSourceArtifactId(repositoryMappingDirection.getLastSourceArtifactId());
								targetRepositoryMappingDirection.setLastSourceArtifactVersion(repositoryMappingDirection.getLastSourceArtifactVersion());
								targetRepositoryMappingDirection.setRepositoryMapping(targetRepositoryMapping);
								targetRepositoryMappingDirection.setStatus(repositoryMappingDirection.getStatus());
								targetRepositoryMappingDirection = targetClient.createRepositoryMappingDirection(targetRepositoryMappingDirection);
								
								migrationResults.add(new RepositoryMappingMigrationResult("Target " + targetRepositoryMappingDirection.getDirection() + " repository mapping direction created for repository mapping between '" + repositoryMapping.getTeamForgeRepositoryId() + "' and '" + repositoryMapping.getParticipantRepositoryId() + "."));
								monitor.subTask("Creating target field mappings for " + targetRepositoryMappingDirection.getDirection() + " repository mapping direction for repository mapping between '" + repositoryMapping.getTeamForgeRepositoryId() + "' and '" + repositoryMapping.getParticipantRepositoryId());
								int fieldMappingCount = 0;
								// The active field mapping is remembered by its source id and
								// paired with its copy, because the new direction can only point
								// at a field mapping that exists on the target.
								FieldMapping activeFieldMapping = repositoryMappingDirection.getActiveFieldMapping();
								FieldMapping targetActiveFieldMapping = null;
								for (FieldMapping fieldMapping : sourceFieldMappings) {
									// Only this direction's field mappings with external-app or
									// landscape scope are copied; any other scope stays behind,
									// which is why canMigrate refuses a direction whose active
									// mapping has such a scope.
									if (fieldMapping.getParent().getId() == repositoryMappingDirection.getId()
											&& (fieldMapping.getScope().equals(FieldMappingScope.EXTERNAL_APP) || fieldMapping.getScope().equals(FieldMappingScope.LANDSCAPE))) {
										FieldMapping targetFieldMapping = new FieldMapping();
										targetFieldMapping.setKind(fieldMapping.getKind());
										targetFieldMapping.setName(fieldMapping.getName());
										targetFieldMapping.setParent(targetRepositoryMappingDirection);
										targetFieldMapping.setRules(fieldMapping.getRules());
										targetFieldMapping.setScope(fieldMapping.getScope());
										targetFieldMapping.setValueMaps(fieldMapping.getValueMaps());
										targetFieldMapping = targetClient.createFieldMapping(targetFieldMapping);
										fieldMappingCount++;
										
										if (activeFieldMapping != null
												&& fieldMapping.getId() == activeFieldMapping.getId()) {
											
											targetActiveFieldMapping = targetFieldMapping;
										}
									}
								}
								monitor.subTask("Activating field mapping for " + targetRepositoryMappingDirection.getDirection() + " repository mapping direction for repository mapping between '" + repositoryMapping.getTeamForgeRepositoryId() + "' and '" + repositoryMapping.getParticipantRepositoryId());
								// The direction is created first and updated afterwards because
								// its field mappings need the created direction as parent; when
								// the active mapping was not copied, the target direction is left
								// without one.
								if (targetActiveFieldMapping != null) {
									targetRepositoryMappingDirection.setActiveFieldMapping(targetActiveFieldMapping);
									targetClient.updateRepositoryMappingDirection(targetRepositoryMappingDirection);
								}
								
								migrationResults.add(new RepositoryMappingMigrationResult(fieldMappingCount + " target field mappings created for " + targetRepositoryMappingDirection.getDirection() + " repository mapping direction for repository mapping between '" + repositoryMapping.getTeamForgeRepositoryId() + "' and '" + repositoryMapping.getParticipantRepositoryId() + "."));
							}
						}
						monitor.worked(1);
					}
					
				} catch (Exception e) {
					// Any failure ends the run after being recorded; objects already created on
					// the target and directions already paused on the source stay as they are.
					migrationResults.add(new RepositoryMappingMigrationResult(e));
				} finally {
					// Runs on every exit, including the early returns above, so the progress
					// dialog always finishes.
					monitor.done();
				}
			}

			
		};
		
		try {
			// Forked so the work runs outside the UI thread, and not cancelable, so the monitor is
			// never asked to stop midway; errors raised by the container are recorded like those
			// inside the runnable.
			wizardContainer.run(true, false, runnable);
		} catch (Exception e) {
			migrationResults.add(new RepositoryMappingMigrationResult(e));
		}
		
		RepositoryMappingMigrationResult[] migrationResultArray = new RepositoryMappingMigrationResult[migrationResults.size()];
		migrationResults.toArray(migrationResultArray);
		return migrationResultArray;
	}
	
	/**
	 * Reads the directions fresh from the master, and a null selection checks all of them. It
	 * returns false as soon as one selected direction has an active field mapping whose scope is
	 * neither external app nor landscape, since migrate would not copy such a mapping; directions
	 * without an active mapping pass. Client errors propagate to the caller.
	 */
	public static boolean canMigrate(ExternalAppSite externalAppSite, List<RepositoryMapping> selectedRepositoryMappings) throws Exception {
		CcfMasterClient ccfMasterClient = externalAppSite.getCcfMasterClient();

		RepositoryMappingDirection[] repositoryMappingDirections = ccfMasterClient.getRepositoryMappingDirections(externalAppSite.getExternalApp(), true);
		
		for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
			if (selectedRepositoryMappings == null || selectedRepositoryMappings.contains(repositoryMappingDirection.getRepositoryMapping())) {
				FieldMapping fieldMapping = repositoryMappingDirection.getActiveFieldMapping();
				if (fieldMapping != null) {
					if (!fieldMapping.getScope().equals(FieldMappingScope.EXTERNAL_APP)
							&& !fieldMapping.getScope().equals(FieldMappingScope.LANDSCAPE)) {
						return false;
					}
				}
			}
		}

		return true;
	}
	
	/**
	 * Joins the per-target messages in list order, each of which already ends with a line break.
	 * Returns null before getTargetCandidates has run and an empty string when it found no
	 * rejects.
	 */
	public static String getMismatchMessage() {
		if (invalidTargets == null) {
			return null;
		}
		
		StringBuffer mismatchMessage = new StringBuffer();
		for (InvalidMigrationTarget invalidTarget : invalidTargets) {
			mismatchMessage.append(invalidTarget.getMismatchMessage());
		}
		return mismatchMessage.toString();
	}

	/**
	 * Returns the shared list itself, so its contents change when getTargetCandidates runs again.
	 */
	public static List<InvalidMigrationTarget> getInvalidTargets() {
		return invalidTargets;
	}
	
	/**
	 * A landscape qualifies when its ccf.participant.tf.url value and its participant URL equal
	 * the source's, ignoring a trailing slash, and both of its timezones match exactly. Sites
	 * whose URL matches the source landscape's host, and sites with no landscape, are skipped
	 * without a reject entry.
	 */
	public static CcfLandscapeSite[] getTargetCandidates(ExternalAppSite externalAppSite) throws Exception {
		// Reset first so that rejects from an earlier source do not leak into this call's
		// messages.
		invalidTargets = new ArrayList<InvalidMigrationTarget>();
		List<String> urls = new ArrayList<String>();
		Map<String, CcfLandscapeSite> landscapeMap = new HashMap<String, CcfLandscapeSite>();
		CcfMasterClient ccfMasterClient = externalAppSite.getCcfMasterClient();
		ParticipantConfig[] participantConfigs = ccfMasterClient.getParticipantConfigs(true);
		Participant participant = externalAppSite.getLandscapeSite().getLandscape().getParticipant();
		String teamForgeUrl = getTeamForgeUrl(participantConfigs);
		String teamForgeTimezone = externalAppSite.getLandscapeSite().getLandscape().getTeamForge().getTimezone();
		String participantUrl = getParticipantUrl(participantConfigs, participant);
		String participantTimezone = externalAppSite.getLandscapeSite().getLandscape().getParticipant().getTimezone();
		InvalidMigrationTarget invalidTarget;

		// Without both source URLs there is nothing to compare, so the result is empty and
		// invalidTargets stays an empty list.
		if (teamForgeUrl == null || participantUrl == null) {
			return new CcfLandscapeSite[0];
		}

		for (IGalroToSite site : new CcfSiteProvider().getSites()) {
			if (site instanceof CcfLandscapeSite) {
				// The source landscape's own host is excluded so that an app is never offered its
				// own master as a target.
				if (!urlsMatch(site.getSiteUrl(), externalAppSite.getLandscapeSite().getHost())) {
					CcfLandscapeSite landscapeSite = (CcfLandscapeSite) site;
					String landscapeMismatchDetails = null;
					try {
						// Reuses the local variable for the candidate's client, since the source
						// client is no longer needed once the source URLs have been read.
						ccfMasterClient = landscapeSite.getCcfMasterClient();
						
						if (landscapeSite.getLandscape() == null) {
							continue;
						}

						participantConfigs = ccfMasterClient.getParticipantConfigs(true);
						String otherTeamForgeUrl = getTeamForgeUrl(participantConfigs);
						String otherParticipantUrl = getParticipantUrl(participantConfigs, landscapeSite.getLandscape().getParticipant());

						// The checks run in order: TeamForge URL, participant URL, participant
						// timezone, then TeamForge timezone. Only the first failing check is
						// reported.
						// A target without a URL setting does not match.
						if (otherTeamForgeUrl != null && urlsMatch(teamForgeUrl, otherTeamForgeUrl)) {
							if (otherParticipantUrl != null && urlsMatch(participantUrl, otherParticipantUrl)) {
								if (landscapeSite.getLandscape().getParticipant().getTimezone().equals(participantTimezone)) {
									if (landscapeSite.getLandscape().getTeamForge().getTimezone().equals(teamForgeTimezone)) {
										urls.add(site.getSiteUrl());
										landscapeMap.put(site.getSiteUrl(), landscapeSite);
									} else {
										landscapeMismatchDetails = "\n\tTeamForge timezones mismatch:  " + teamForgeTimezone + " vs " + landscapeSite.getLandscape().getTeamForge().getTimezone() + "\n";
										
										invalidTarget = new InvalidMigrationTarget(landscapeSite, landscapeSite.getText() + " is not a valid target:" + landscapeMismatchDetails);
										
										invalidTargets.add(invalidTarget);
									}
								} else {
									landscapeMismatchDetails = "\n\tParticipant timezones mismatch:  " + participantTimezone + " vs " + landscapeSite.getLandscape().getParticipant().getTimezone() + "\n";
									
									invalidTarget = new InvalidMigrationTarget(landscapeSite, landscapeSite.getText() + " is not a valid target:" + landscapeMismatchDetails);
									
									invalidTargets.add(invalidTarget);
								}
							} else {
								landscapeMismatchDetails = "\n\tParticipant URLs mismatch:  " + participantUrl + " vs " + otherParticipantUrl + "\n";
								
								invalidTarget = new InvalidMigrationTarget(landscapeSite, landscapeSite.getText() + " is not a valid target:" + landscapeMismatchDetails);
								
								invalidTargets.add(invalidTarget);
							}
						} else {
							landscapeMismatchDetails = "\n\tTeamForge URLs mismatch:  " + teamForgeUrl + " vs " + otherTeamForgeUrl + "\n";
							
							invalidTarget = new InvalidMigrationTarget(landscapeSite, landscapeSite.getText() + " is not a valid target:" + landscapeMismatchDetails);
							
							invalidTargets.add(invalidTarget);
						}
					} catch (Exception e) {
						// Every exception in this block lands here, whether it comes from the
						// connection or from the checks, and is reported with the same connect
						// message while the full error goes to the log.
						invalidTarget = new InvalidMigrationTarget(landscapeSite, landscapeSite.getText() + " is not a valid target:\n\tCould not connect to CCFMaster.  See error log for details.\n");
						
						invalidTargets.add(invalidTarget);
						
						Activator.handleError(e);
						continue;
					}
				}
			}
		}
		
		// Results are ordered by site URL, so matches at 'host-b/' and 'host-a/' come back as
		// host-a then host-b. Two sites with the same URL share one map entry, so the later site
		// appears twice.
		String[] urlArray = new String[urls.size()];
		urls.toArray(urlArray);
		Arrays.sort(urlArray);

		CcfLandscapeSite[] landscapeSites = new CcfLandscapeSite[urlArray.length];
		for (int i = 0; i < urlArray.length; i++) {
			landscapeSites[i] = landscapeMap.get(urlArray[i]);
		}
		
		return landscapeSites;
	}

	/**
	 * Builds the wizard's explanatory text around the app's display text; the listed steps
	 * describe what migrate performs.
	 */
	public static String getMigrationInformationMessage(ExternalAppSite externalAppSite) {
		StringBuilder builder = new StringBuilder();
		builder.append("This process will migrate selected project ('");
		builder.append(externalAppSite.getText());
		builder.append("')'s synchronization settings to the selected target system.\n\n");
		builder.append("\t* An external app will be created if there isn't one.\n");
		builder.append("\t* A repository mapping will be created for each repository mapping under selected project.\n");
		builder.append("\t* A repository mapping direction will be created on the target for each source repository mapping direction\n");
		builder.append("\t* An identity mapping will be created on the target for each identity mapping under source repository mappings\n");
		builder.append("\t* Synchronization will be paused (on the source) before migrating mapping directions and identity mappings\n");			
		builder.append("\t* Only template-scoped field mappings will be migrated.\n");
		builder.append("\nClick Finish to continue.");
		return builder.toString();
	}
	
	/**
	 * Compares the two URLs after appending a missing trailing slash to each, so 'host:8080/ccf'
	 * equals 'host:8080/ccf/'; case, scheme and port are compared as plain text. Both arguments
	 * must be non-null.
	 */
	private static boolean urlsMatch(String url1, String url2) {
		String u1 = url1;
		if (!u1.endsWith("/")) {
			u1 = u1 + "/";
		}
		String u2 = url2;
		if (!u2.endsWith("/")) {
			u2 = u2 + "/";
		}
		return u1.equals(u2);
	}
	
	/**
	 * Returns the value of the first config named ccf.participant.tf.url, or null when there is
	 * none.
	 */
	private static String getTeamForgeUrl(ParticipantConfig[] participantConfigs) {
		String url = null;
		for (ParticipantConfig participantConfig : participantConfigs) {
			if (participantConfig.getName().equals("ccf.participant.tf.url")) {
				url = participantConfig.getVal();
				break;
			}
		}
		return url;
	}

	private static String getParticipantUrl(ParticipantConfig[] participantConfigs, Participant participant) {
		String systemKind;
		// For a GENERIC participant, the prefix replaces the system kind in the config key.
		if (participant.getSystemKind().equals("GENERIC")) {
			systemKind = participant.getPrefix();
		} else {
			systemKind = participant.getSystemKind();
		}
		// The whole key is lowercased after substitution, so a kind of 'ABC' looks up
		// 'ccf.participant.abc.url'. The first matching config wins, and null means no URL is
		// configured.
		String urlCfgName = "ccf.participant.{0}.url".replace("{0}", systemKind).toLowerCase();
		String url = null;
		for (ParticipantConfig participantConfig : participantConfigs) {
			if (participantConfig.getName().equals(urlCfgName)) {
				url = participantConfig.getVal();
				break;
			}
		}
		return url;
	}
	
	/**
	 * Filters the same way migrate filters mappings: a null selection returns every direction of
	 * the app, otherwise only those whose repository mapping is in the selection, in the master's
	 * order. migrate calls it twice, before and after pausing.
	 */
	private static RepositoryMappingDirection[] getSourceRepositoryMappingDirections(ExternalAppSite sourceExternalAppSite, List<RepositoryMapping> selectedRepositoryMappings, CcfMasterClient sourceClient) throws Exception {
		RepositoryMappingDirection[] sourceRepositoryMappingDirections = sourceClient.getRepositoryMappingDirections(sourceExternalAppSite.getExternalApp(), true);
		if (selectedRepositoryMappings != null) {
			List<RepositoryMappingDirection> repositoryMappingDirectionList = new ArrayList<RepositoryMappingDirection>();
			for (RepositoryMappingDirection repositoryMappingDirection : sourceRepositoryMappingDirections) {
				if (selectedRepositoryMappings.contains(repositoryMappingDirection.getRepositoryMapping())) {
					repositoryMappingDirectionList.add(repositoryMappingDirection);
				}
			}
			sourceRepositoryMappingDirections = new RepositoryMappingDirection[repositoryMappingDirectionList.size()];
			repositoryMappingDirectionList.toArray(sourceRepositoryMappingDirections);
		}
		return sourceRepositoryMappingDirections;
	}
}
