/*
 * Builds a wizard page that collects a connection URL, a user name and a password, plus a second
 * resync user name and password when the participant type is SWP, and turns those entries into
 * config objects. createControl lays out the text fields and attaches one shared listener that
 * re-runs canFinish on every edit, so the page counts as complete only while every shown field
 * holds non-blank text. The three getters read the same fields afterwards, so createControl must
 * have run first. Each getter picks config names by participant type and falls back to the server
 * participant's prefix for types it does not list.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewLandscapeWizardConfigurationPage extends WizardPage {

	/**
	 * Participant whose type string (TF, QC, SWP or another value) decides which fields are built
	 * and which config names are produced.
	 */
	private ICcfParticipant participant;
	private Text urlText;
	private Text userText;
	private Text passwordText;
	/**
	 * Null unless the participant type is SWP, because createControl builds the resync group only
	 * for that type; the listener wiring and canFinish both test for null.
	 */
	private Text resyncUserText;
	private Text resyncPasswordText;

	public NewLandscapeWizardConfigurationPage(ICcfParticipant participant) {
		super("config", Messages.NewLandscapeWizardConfigurationPage_1, //$NON-NLS-1$
				Activator.getDefault().getImageDescriptor("new_landscape_wizban.png")); //$NON-NLS-1$
		this.participant = participant;
		// Starts incomplete so Finish stays disabled until the modify listener sees every field
		// filled.
		this.setPageComplete(false);
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite outerContainer = new Composite(parent, SWT.NONE);
		outerContainer.setLayout(new GridLayout());
		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Group urlGroup = new Group(outerContainer, SWT.NONE);
		urlGroup.setText("UR&L:"); //$NON-NLS-1$
		GridLayout urlLayout = new GridLayout();
		urlLayout.numColumns = 1;
		urlGroup.setLayout(urlLayout);
		urlGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		urlText = new Text(urlGroup, SWT.BORDER);
		urlText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Group credentialsGroup = new Group(outerContainer, SWT.NONE);
		credentialsGroup.setText(Messages.NewLandscapeWizardConfigurationPage_3);
		GridLayout credentialsLayout = new GridLayout();
		credentialsLayout.numColumns = 2;
		credentialsGroup.setLayout(credentialsLayout);
		credentialsGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label userLabel = new Label(credentialsGroup, SWT.NONE);
		userLabel.setText(Messages.NewLandscapeWizardConfigurationPage_4);
		userText = new Text(credentialsGroup, SWT.BORDER);
		userText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Label passwordLabel = new Label(credentialsGroup, SWT.NONE);
		passwordLabel.setText(Messages.NewLandscapeWizardConfigurationPage_5);
		passwordText = new Text(credentialsGroup, SWT.BORDER);
		passwordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Masks only what is shown on screen; getLandscapeConfigs still reads the typed text from
		// the field.
		passwordText.setEchoChar('*');
		
		if (participant.getType().equals("SWP")) { //$NON-NLS-1$
			Group resyncGroup = new Group(outerContainer, SWT.NONE);
			resyncGroup.setText(Messages.NewLandscapeWizardConfigurationPage_6);
			GridLayout resyncLayout = new GridLayout();
			resyncLayout.numColumns = 2;
			resyncGroup.setLayout(resyncLayout);
			resyncGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label resyncUserLabel = new Label(resyncGroup, SWT.NONE);
			resyncUserLabel.setText(Messages.NewLandscapeWizardConfigurationPage_7);
			resyncUserText = new Text(resyncGroup, SWT.BORDER);
			resyncUserText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label resyncPasswordLabel = new Label(resyncGroup, SWT.NONE);
			resyncPasswordLabel.setText(Messages.NewLandscapeWizardConfigurationPage_8);
			resyncPasswordText = new Text(resyncGroup, SWT.BORDER);
			resyncPasswordText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			resyncPasswordText.setEchoChar('*');
		}
		
		// One listener instance is shared by all fields, so an edit in any of them re-evaluates
		// the whole page.
		ModifyListener modifyListener = new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// enable "Finish" button only if all necessary fields are filled in
				setPageComplete(canFinish());
			}
		};
		urlText.addModifyListener(modifyListener);
		userText.addModifyListener(modifyListener);
		passwordText.addModifyListener(modifyListener);
		// Guarded because the resync fields exist only for the SWP type.
		if (resyncUserText != null) {
			resyncUserText.addModifyListener(modifyListener);
		}
		if (resyncPasswordText != null) {
			resyncPasswordText.addModifyListener(modifyListener);
		}
		
		setMessage(Messages.NewLandscapeWizardConfigurationPage_9 + participant.getName() + Messages.NewLandscapeWizardConfigurationPage_10);
		
		setControl(outerContainer);
	}

	/**
	 * Returns true only when every created field holds text after trimming; for example, a URL of
	 * three spaces trims to length 0 and keeps the page incomplete. The resync checks are skipped
	 * when those fields were never created, so a non-SWP page needs just three entries.
	 */
	private boolean canFinish() {
		if (urlText.getText().trim().length() == 0 ||
			userText.getText().trim().length() == 0 ||
			passwordText.getText().trim().length() == 0 ||
			(resyncUserText != null && resyncUserText.getText().trim().length() == 0) ||
			(resyncPasswordText != null && resyncPasswordText.getText().trim().length() == 0)) {
			return false;
		} else {
			return true;
		}
	}
	
	public ParticipantConfig[] getParticipantConfigs(Participant serverParticipant) {
		// we only have one participant config: the connector URL
		ParticipantConfig urlConfig = new ParticipantConfig();
		
		// Known types get fixed names. Any other type builds the name from the server
		// participant's prefix, and toLowerCase runs on the whole result, so a prefix of "AB"
		// gives "ccf.participant.ab.url".
		if (participant.getType().equals("TF")) { //$NON-NLS-1$
			urlConfig.setName("ccf.participant.tf.url"); //$NON-NLS-1$
		} else if (participant.getType().equals("QC")) { //$NON-NLS-1$
			urlConfig.setName("ccf.participant.qc.url"); //$NON-NLS-1$
		} else if (participant.getType().equals("SWP")) { //$NON-NLS-1$
			urlConfig.setName("ccf.participant.swp.url"); //$NON-NLS-1$
		} else {
			urlConfig.setName("ccf.participant.{0}.url".replace("{0}", serverParticipant.getPrefix()).toLowerCase()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Trimmed so that stray spaces are not stored with the URL, matching the trimmed check in
		// canFinish.
		urlConfig.setVal(urlText.getText().trim());
		
		return new ParticipantConfig[] { urlConfig };
	}
	
	public LandscapeConfig[] getLandscapeConfigs(Participant serverParticipant) {
		// user name and password, plus the resync user name and password for SWP
		LandscapeConfig userConfig = new LandscapeConfig();
		LandscapeConfig passwordConfig = new LandscapeConfig();
		// The resync configs are built for every type but are only named, filled and returned for
		// SWP.
		LandscapeConfig resyncUserConfig = new LandscapeConfig();
		LandscapeConfig resyncPasswordConfig = new LandscapeConfig();
		
		if (participant.getType().equals("TF")) { //$NON-NLS-1$
			userConfig.setName("ccf.landscape.tf.username"); //$NON-NLS-1$
			passwordConfig.setName("ccf.landscape.tf.password"); //$NON-NLS-1$
		} else if (participant.getType().equals("QC")) { //$NON-NLS-1$
			userConfig.setName("ccf.landscape.qc.username"); //$NON-NLS-1$
			passwordConfig.setName("ccf.landscape.qc.password"); //$NON-NLS-1$
		} else if (participant.getType().equals("SWP")) { //$NON-NLS-1$
			userConfig.setName("ccf.landscape.swp.username"); //$NON-NLS-1$
			passwordConfig.setName("ccf.landscape.swp.password"); //$NON-NLS-1$
			resyncUserConfig.setName("ccf.landscape.swp.resync.username"); //$NON-NLS-1$
			resyncPasswordConfig.setName("ccf.landscape.swp.resync.password"); //$NON-NLS-1$
		} else {
			// Same rule as getParticipantConfigs: the prefix is substituted and the whole name is
			// lowercased.
			userConfig.setName("ccf.landscape.{0}.username".replace("{0}", serverParticipant.getPrefix()).toLowerCase()); //$NON-NLS-1$ //$NON-NLS-2$
			passwordConfig.setName("ccf.landscape.{0}.password".replace("{0}", serverParticipant.getPrefix()).toLowerCase()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		userConfig.setVal(userText.getText().trim());
		// The password is trimmed before Activator.encodePassword, so leading or trailing spaces
		// typed in the field are not part of the stored value.
		passwordConfig.setVal(Activator.encodePassword(passwordText.getText().trim()));

		// resyncUserText is non-null here because createControl built it for the same SWP type;
		// calling this before createControl would fail on the text fields.
		if (participant.getType().equals("SWP")) { //$NON-NLS-1$
			resyncUserConfig.setVal(resyncUserText.getText().trim());
			resyncPasswordConfig.setVal(Activator.encodePassword(resyncPasswordText.getText().trim()));
			// The order is user, password, resync user, resync password; every other type gets
			// only the first two.
			return new LandscapeConfig[] { userConfig, passwordConfig, resyncUserConfig, resyncPasswordConfig };
		}
			
		return new LandscapeConfig[] { userConfig, passwordConfig };
	}
	
	/**
	 * @return the log message template config, plus the max attachment size config
	 *         when the version is below 2.1 and the participant is TF, QC or SWP
	 */
	public DirectionConfig[] getDirectionConfigs(boolean version21OrGreater) {
		// A capacity of 2 matches the most entries this method adds.
		List<DirectionConfig> directionConfigs = new ArrayList<DirectionConfig>(2);
		
		// first we add the log message template, in case it's needed
		DirectionConfig logMessageTemplateConfig = new DirectionConfig();
		logMessageTemplateConfig.setName("ccf.direction.logmessagetemplate"); //$NON-NLS-1$
		// Fixed template text; the angle-bracket placeholders are stored unchanged.
		logMessageTemplateConfig.setVal("An Artifact has been quarantined.\n\n" + //$NON-NLS-1$
				"SOURCE_SYSTEM_ID: <SOURCE_SYSTEM_ID> \n" + //$NON-NLS-1$
				"SOURCE_REPOSITORY_ID: <SOURCE_REPOSITORY_ID> \n" + //$NON-NLS-1$
				"SOURCE_ARTIFACT_ID: <SOURCE_ARTIFACT_ID> \n" + //$NON-NLS-1$
				"TARGET_SYSTEM_ID: <TARGET_SYSTEM_ID> \n" + //$NON-NLS-1$
				"TARGET_REPOSITORY_ID: <TARGET_REPOSITORY_ID> \n" + //$NON-NLS-1$
				"TARGET_ARTIFACT_ID: <TARGET_ARTIFACT_ID> \n" + //$NON-NLS-1$
				"ERROR_CODE: <ERROR_CODE> \n" + //$NON-NLS-1$
				"TIMESTAMP: <TIMESTAMP> \n" + //$NON-NLS-1$
				"EXCEPTION_CLASS_NAME: <EXCEPTION_CLASS_NAME> \n" + //$NON-NLS-1$
				"EXCEPTION_MESSAGE: <EXCEPTION_MESSAGE> \n" + //$NON-NLS-1$
				"CAUSE_EXCEPTION_CLASS_NAME: <CAUSE_EXCEPTION_CLASS_NAME> \n" + //$NON-NLS-1$
				"CAUSE_EXCEPTION_MESSAGE: <CAUSE_EXCEPTION_MESSAGE> \n" + //$NON-NLS-1$
				"STACK_TRACE: <STACK_TRACE> \n" + //$NON-NLS-1$
				"ADAPTOR_NAME: <ADAPTOR_NAME> \n" + //$NON-NLS-1$
				"ORIGINATING_COMPONENT: <ORIGINATING_COMPONENT> \n" + //$NON-NLS-1$
				"DATA_TYPE: <DATA_TYPE> \n" + //$NON-NLS-1$
				"DATA: <DATA> \n" + //$NON-NLS-1$
				"THREAD_NAME: <THREAD_NAME> \n" + //$NON-NLS-1$
				"REPROCESSED: <REPROCESSED> \n" + //$NON-NLS-1$
				"SOURCE_SYSTEM_KIND: <SOURCE_SYSTEM_KIND> \n" + //$NON-NLS-1$
				"SOURCE_REPOSITORY_KIND: <SOURCE_REPOSITORY_KIND> \n" + //$NON-NLS-1$
				"TARGET_SYSTEM_KIND: <TARGET_SYSTEM_KIND> \n" + //$NON-NLS-1$
				"TARGET_REPOSITORY_KIND: <TARGET_REPOSITORY_KIND> \n" + //$NON-NLS-1$
				"SOURCE_LAST_MODIFICATION_TIME: <SOURCE_LAST_MODIFICATION_TIME> \n" + //$NON-NLS-1$
				"TARGET_LAST_MODIFICATION_TIME: <TARGET_LAST_MODIFICATION_TIME> \n" + //$NON-NLS-1$
				"SOURCE_ARTIFACT_VERSION: <SOURCE_ARTIFACT_VERSION> \n" + //$NON-NLS-1$
				"TARGET_ARTIFACT_VERSION: <TARGET_ARTIFACT_VERSION> \n" + //$NON-NLS-1$
				"ARTIFACT_TYPE: <ARTIFACT_TYPE> \n" + //$NON-NLS-1$
				"GENERIC_ARTIFACT: <GENERIC_ARTIFACT>"); //$NON-NLS-1$
		directionConfigs.add(logMessageTemplateConfig);

		// The max attachment size entry is only added for versions below 2.1, and only for the
		// participant types that name it; otherwise the template is the only entry.
		if (!version21OrGreater) {
			DirectionConfig attachmentSizeConfig = new DirectionConfig();
			if (participant.getType().equals("TF")) { //$NON-NLS-1$
				attachmentSizeConfig.setName("ccf.direction.tf.max.attachmentsize"); //$NON-NLS-1$
			}
			if (participant.getType().equals("QC")) { //$NON-NLS-1$
				attachmentSizeConfig.setName("ccf.direction.qc.max.attachmentsize"); //$NON-NLS-1$
			}
			if (participant.getType().equals("SWP")) { //$NON-NLS-1$
				attachmentSizeConfig.setName("ccf.direction.swp.max.attachmentsize"); //$NON-NLS-1$
			}
			// The same fixed value is used for all three named types.
			attachmentSizeConfig.setVal("10485760"); //$NON-NLS-1$
			// An unlisted type reaches here without a name having been set, and this check drops
			// its entry, leaving the template as the only config.
			if (attachmentSizeConfig.getName() != null) {
				directionConfigs.add(attachmentSizeConfig);
			}
		}
		
		// Copied into a presized array so that callers receive a DirectionConfig[] rather than a
		// list.
		DirectionConfig[] directionConfigArray = new DirectionConfig[directionConfigs.size()];
		directionConfigs.toArray(directionConfigArray);
		return directionConfigArray;
	}
}
