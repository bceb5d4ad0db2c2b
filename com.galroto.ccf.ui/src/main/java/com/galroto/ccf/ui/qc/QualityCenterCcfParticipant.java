/*
 * Connects Quality Center repositories to the CCF UI. It reports fixed version and reset
 * behaviour, and it parses repository ids of the form domain-project or
 * domain-project-requirementType. getRepositoryLayout and extract both depend on getExtractor,
 * which reads the QC server URL from the CCF master's participant configuration. It then gets
 * credentials from the landscape configuration or, if those cannot be read, from a shared cache or
 * a dialog on the UI thread. extract gives the temporary mapping files their final names before
 * passing them to outputSchemaAndXSLTFiles.
 */
package com.galroto.ccf.ui.qc;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfParticipant;
import com.galroto.ccf.ui.Credentials;
import com.galroto.ccf.ui.IMappingSection;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.core.GenericArtifact;
import com.galroto.ccf.ui.dialogs.ParticipantCredentialsDialog;
import com.galroto.ccf.ui.schemageneration.CCFSchemaAndXSLTFileGenerator;
import com.galroto.desktop.dialogs.ExceptionDetailsErrorDialog;

import java.io.File;
import java.sql.Timestamp;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class QualityCenterCcfParticipant extends CcfParticipant {

    /**
     * Entity type returned by getEntityType for ids that carry a requirement type; ENTITY_DEFECT
     * covers every other id.
     */
    public static final String ENTITY_REQUIREMENT = "Req";
    public static final String ENTITY_DEFECT = "Defect";

    /**
     * Separates domain, project and the optional requirement type inside a repository id.
     */
    public static final String PARAM_DELIMITER = "-";

    /**
     * Assigned inside the syncExec runnable in getCredentials and read afterwards on the calling
     * thread, so it has to be a field rather than a local.
     */
    private ParticipantCredentialsDialog participantCredentialsDialog;

    public Image getImage() {
        return Activator.getDefault().getImage("logo_qc.png");
    }

    public String getNewRepositoryMappingVersion() {
        return "0";
    }

    public boolean showResetDate() {
        return false;
    }

    public boolean showResetVersion() {
        return true;
    }

    /**
     * The reset version is "0" whatever resetDate is, the same value as a new mapping.
     */
    public String getResetRepositoryMappingVersion(Timestamp resetDate) {
        return "0";
    }
    
    /**
     * Returns ENTITY_REQUIREMENT only when the id has at least two delimiters. For
     * "DOM-PROJ-Feature", the first '-' leaves "PROJ-Feature", which still contains '-', so the
     * result is "Req". "DOM-PROJ" and "DOM" both give "Defect".
     */
    public String getEntityType(String repositoryId) {
    	int index = repositoryId.indexOf(PARAM_DELIMITER);
		if (index != -1) {
			String project = repositoryId.substring(index + 1);
			index = project.indexOf(PARAM_DELIMITER);
			if (index != -1) {
				return ENTITY_REQUIREMENT;
			}
		}
		return ENTITY_DEFECT;
    }

    @Override
    public IMappingSection getMappingSection() {
        return new QualityCenterMappingSection();
    }

    /**
     * Returns null when no extractor can be built, which happens when no QC URL is found or no
     * credentials are obtained.
     */
    public GenericArtifact getRepositoryLayout(
            RepositoryMappingDirectionSite repositoryMappingDirectionSite,
            IProgressMonitor monitor) throws Exception {
        GenericArtifact genericArtifact = null;
        QCLayoutExtractor qcLayoutExtractor = getExtractor(repositoryMappingDirectionSite);
        if (qcLayoutExtractor != null) {
            genericArtifact = qcLayoutExtractor.getRepositoryLayout(repositoryMappingDirectionSite
                    .getRepositoryMappingDirection().getRepositoryMapping()
                    .getParticipantRepositoryId());
        }
        return genericArtifact;
    }

    public void extract(
            RepositoryMappingDirectionSite repositoryMappingDirectionSite,
            CCFSchemaAndXSLTFileGenerator xmlFileGenerator,
            IProgressMonitor monitor) throws Exception {
        QCLayoutExtractor qcLayoutExtractor = getExtractor(repositoryMappingDirectionSite);
        // Nothing is generated without an extractor; getExtractor has already reported a
        // missing-credentials case in a dialog.
        if (qcLayoutExtractor == null) {
            return;
        }

        String repositoryId = repositoryMappingDirectionSite
                .getRepositoryMappingDirection().getRepositoryMapping()
                .getParticipantRepositoryId();

        File tempArtifactToSchemaFile = null;
        File tempSchemaToArtifactFile = null;
        File tempRepositorySchemaFile = null;

        File artifactToSchemaFile = null;
        File schemaToArtifactFile = null;
        File repositorySchemaFile = null;

        boolean isSourceSystem = false;
        // In the REVERSE direction Quality Center is the source system, so the source-side file
        // names are used and isSourceSystem is set; otherwise the target-side names are used.
        if (repositoryMappingDirectionSite.getRepositoryMappingDirection()
                .getDirection().equals(Directions.REVERSE)) {
            isSourceSystem = true;

            tempArtifactToSchemaFile = repositoryMappingDirectionSite
                    .getMappingFile(repositoryMappingDirectionSite
                            .getGenericArtifactToSourceRepositorySchemaFileName(),
                            ".xsl");
            // The final file is placed in the same directory as the file from getMappingFile, but
            // its name is exactly the configured name plus the extension, for example "name"
            // becomes "name.xsl".
            artifactToSchemaFile = new File(
                    tempArtifactToSchemaFile.getParent(),
                    repositoryMappingDirectionSite
                            .getGenericArtifactToSourceRepositorySchemaFileName()
                            + ".xsl");

            tempSchemaToArtifactFile = repositoryMappingDirectionSite
                    .getMappingFile(repositoryMappingDirectionSite
                            .getSourceRepositorySchemaToGenericArtifactFileName(),
                            ".xsl");
            schemaToArtifactFile = new File(
                    tempSchemaToArtifactFile.getParent(),
                    repositoryMappingDirectionSite
                            .getSourceRepositorySchemaToGenericArtifactFileName()
                            + ".xsl");

            tempRepositorySchemaFile = repositoryMappingDirectionSite
                    .getMappingFile(repositoryMappingDirectionSite
                            .getSourceRepositorySchemaFileName(), ".xsd");
            repositorySchemaFile = new File(
                    tempRepositorySchemaFile.getParent(),
                    repositoryMappingDirectionSite
                            .getSourceRepositorySchemaFileName()
                            + ".xsd");
        } else {
            tempArtifactToSchemaFile = repositoryMappingDirectionSite
                    .getMappingFile(repositoryMappingDirectionSite
                            .getGenericArtifactToTargetRepositorySchemaFileName(),
                            ".xsl");
            artifactToSchemaFile = new File(
                    tempArtifactToSchemaFile.getParent(),
                    repositoryMappingDirectionSite
                            .getGenericArtifactToTargetRepositorySchemaFileName()
                            + ".xsl");

            tempSchemaToArtifactFile = repositoryMappingDirectionSite
                    .getMappingFile(repositoryMappingDirectionSite
                            .getTargetRepositorySchemaToGenericArtifactFileName(),
                            ".xsl");
            schemaToArtifactFile = new File(
                    tempSchemaToArtifactFile.getParent(),
                    repositoryMappingDirectionSite
                            .getTargetRepositorySchemaToGenericArtifactFileName()
                            + ".xsl");

            tempRepositorySchemaFile = repositoryMappingDirectionSite
                    .getMappingFile(repositoryMappingDirectionSite
                            .getTargetRepositorySchemaFileName(), ".xsd");
            repositorySchemaFile = new File(
                    tempRepositorySchemaFile.getParent(),
                    repositoryMappingDirectionSite
                            .getTargetRepositorySchemaFileName()
                            + ".xsd");
        }

        // An existing file at the final name is deleted first because File.renameTo's behaviour
        // with an existing destination depends on the platform. deleteOnExit then removes the
        // renamed file when the JVM ends.
        if (artifactToSchemaFile.exists()) {
            artifactToSchemaFile.delete();
        }
        tempArtifactToSchemaFile.renameTo(artifactToSchemaFile);
        artifactToSchemaFile.deleteOnExit();

        if (schemaToArtifactFile.exists()) {
            schemaToArtifactFile.delete();
        }
        tempSchemaToArtifactFile.renameTo(schemaToArtifactFile);
        schemaToArtifactFile.deleteOnExit();

        if (repositorySchemaFile.exists()) {
            repositorySchemaFile.delete();
        }
        tempRepositorySchemaFile.renameTo(repositorySchemaFile);
        repositorySchemaFile.deleteOnExit();

        // Receives the final files and the source/target flag chosen above.
        outputSchemaAndXSLTFiles(qcLayoutExtractor, repositoryId,
                xmlFileGenerator, artifactToSchemaFile, schemaToArtifactFile,
                repositorySchemaFile, isSourceSystem, monitor);
    }

    private QCLayoutExtractor getExtractor(
            RepositoryMappingDirectionSite repositoryMappingDirectionSite) {
        // Reads its settings from the master client taken from the site. A null client leaves
        // qcServerUrl null, so the method returns null.
        CcfMasterClient ccfMasterClient = repositoryMappingDirectionSite
                .getCcfMasterClient();
        String systemId = null;
        String qcServerUrl = null;
        String user = null;
        String password = null;
        // This preference decides whether QC scripts run on the server; the extractor receives the
        // value unchanged.
        boolean runOnServer = Activator.getDefault().getPreferenceStore()
                .getBoolean("pref_run_scripts_on_server");
        if (ccfMasterClient != null) {
            try {
                // The landscape's system id is passed on to getCredentials.
                Landscape landscape = ccfMasterClient.getLandscape();
                systemId = landscape.getParticipant().getSystemId();
                ParticipantConfig[] participantConfigs = ccfMasterClient
                        .getParticipantConfigs(true);
                // The first participant config named ccf.participant.qc.url supplies the server
                // URL.
                for (ParticipantConfig participantConfig : participantConfigs) {
                    if (participantConfig.getName().equals(
                            "ccf.participant.qc.url")) {
                        qcServerUrl = participantConfig.getVal();
                        break;
                    }
                }

            } catch (Exception e) {
                // Any failure is reported here and the method continues. If the URL was not read
                // yet, it stays null and the method returns null.
                com.galroto.desktop.Activator.handleError(e);
            }
        }
        if (qcServerUrl == null) {
            return null;
        }
        Credentials credentials = getCredentials(repositoryMappingDirectionSite.getCcfMasterClient(), systemId, qcServerUrl);
        // Missing credentials produce an error dialog that names the server URL, and no extractor
        // is returned.
        if (credentials == null) {
            String msg = Messages.QualityCenterCcfParticipant_6 + qcServerUrl;
            ExceptionDetailsErrorDialog.openError(Display.getDefault().getActiveShell(), 
                    Messages.QualityCenterCcfParticipant_7,
                    msg, new Status(Status.ERROR, "com.galroto.ccf.ui", msg));
            return null;
        }
        user = credentials.getUser();
        password = credentials.getPassword();
        
        return new QCLayoutExtractor(
                qcServerUrl, user, password, ccfMasterClient, runOnServer);
    }

    /**
     * Reads the username and password from the landscape configuration when it can be read.
     * Otherwise it uses the cache shared with QualityCenterMappingSection, keyed by server URL,
     * and prompts the user if the cache has no entry.
     */
    private Credentials getCredentials(CcfMasterClient ccfMasterClient, String systemId, String qualityCenterServerUrl) {
        Credentials credentials = null;
        LandscapeConfig[] landscapeConfigs = null;
        try {
            // A failure to read the landscape configs is handled like a null result and leads to
            // the cache/dialog branch.
            landscapeConfigs = ccfMasterClient.getLandscapeConfigs(true);
        } catch (Exception e) {
            // ignored
        }
        if (landscapeConfigs == null) {
            credentials = QualityCenterMappingSection.credentialsMap
                    .get(qualityCenterServerUrl);
            if (credentials == null) {
                // syncExec blocks until the dialog has run on the UI thread, so
                // participantCredentialsDialog is set before it is read below.
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        participantCredentialsDialog = new ParticipantCredentialsDialog(
                                Display.getDefault().getActiveShell(),
                                "Quality Center", null);
                        participantCredentialsDialog.open();
                    }
                });
                credentials = participantCredentialsDialog.getCredentials();
            }
            // Only non-null credentials are cached, so a cancelled or empty dialog does not store
            // an entry and the user is asked again next time.
            if (credentials != null) {
                QualityCenterMappingSection.credentialsMap.put(
                        qualityCenterServerUrl, credentials);
            }
        } else {
            String user = null;
            String password = null;
            // Credentials are built as soon as both the username and the password entries have
            // been seen, in either order. If either entry is missing, the method returns null.
            for (LandscapeConfig landscapeConfig : landscapeConfigs) {
                if (landscapeConfig.getName().equals(
                        "ccf.landscape.qc.username")) {
                    user = landscapeConfig.getVal();
                    if (user == null) {
                        // A null value becomes an empty string so that the null checks below can
                        // tell "entry seen" apart from "entry missing".
                        user = "";
                    }
                } else if (landscapeConfig.getName().equals(
                        "ccf.landscape.qc.password")) {
                    String pwd = landscapeConfig.getVal();
                    if (pwd == null) {
                        pwd = "";
                    }
                    // The stored value is decoded before use; the form in which it is stored is
                    // handled by Activator.
                    password = Activator.decodePassword(pwd);
                }
                if (user != null && password != null) {
                    credentials = new Credentials(user, password);
                    break;
                }
            }
        }
        return credentials;
    }
    
    /**
     * Tells if a repository is a defect repository. If the repository id has a
     * requirement type, it is not a defect repository.
     * 
     * @param repositoryId
     * @return true if repository id argument is for defect, and false if it is
     *         for requirement.
     */
    public static boolean isDefectRepository(String repositoryId) {
        // String.split drops trailing empty strings, so "DOM-PROJ" and "DOM-PROJ-" both give 2
        // parts and count as defect, "DOM-PROJ-Feature" gives 3 parts and counts as requirement,
        // and "DOM" or "A-B-C-D" throw IllegalArgumentException.
        boolean isDefect = true;
        String[] splitRepoId = repositoryId.split(PARAM_DELIMITER);
        if (splitRepoId != null) {
            if (splitRepoId.length == 2) {
                isDefect = true;
            } else if (splitRepoId.length == 3) {
                isDefect = false;
            }
            else {
                throw new IllegalArgumentException("Repository Id " + repositoryId + " is invalid.");
            }
        }
        else {
            throw new IllegalArgumentException("Repository Id " + repositoryId + " is invalid.");
        }
        return isDefect;
    }
    
    public static String getDomain(String repositoryId) {
		// Returns the text before the first delimiter, "DOM" for "DOM-PROJ-Feature", or an empty
		// string when the id has no delimiter.
		int index = repositoryId.indexOf(PARAM_DELIMITER);
		if (index == -1) {
			return "";
		}
		return repositoryId.substring(0, index);
    }
    
    /**
     * Returns the text between the first and second delimiters. "DOM-PROJ-Feature" and "DOM-PROJ"
     * both give "PROJ", and an id without a delimiter gives "".
     */
    public static String getProject(String repositoryId) {
		int index = repositoryId.indexOf(PARAM_DELIMITER);
		if (index == -1) {
			return "";
		}
		String project = repositoryId.substring(index + 1);
		index = project.indexOf(PARAM_DELIMITER);
		if (index != -1) {
			project = project.substring(0, index);
		}
		return project;
	}
    
    /**
     * Returns everything after the second delimiter, so "DOM-PROJ-Feat-X" gives "Feat-X". It
     * returns null when the id has fewer than two delimiters.
     */
    public static String getRequirementType(String repositoryId) {
		int index = repositoryId.indexOf(PARAM_DELIMITER);
		if (index != -1) {
			String project = repositoryId.substring(index + 1);
			index = project.indexOf(PARAM_DELIMITER);
			if (index != -1) {
				return project.substring(index + 1);
			}
		}
		return null;
	}
}
