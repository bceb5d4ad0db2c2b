/*
 * Builds a form-editor page where the user edits two log message templates, one per sync
 * direction, and stores them on the master server as direction configs named
 * "ccf.direction.logmessagetemplate". The constructor takes the client, the landscape and an
 * already fetched config array. createFormContent then reads both templates from that array,
 * resolves the Direction objects from the editor input, and builds one collapsible section per
 * direction with a text box, a reset button and an insert-column button. The loaded strings act as
 * a baseline: isDirty compares the text boxes against them, and doSave pushes changed texts and
 * then moves the baseline to the saved text.
 */
package com.galroto.ccf.ui.editors;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.HospitalColumnSelectionDialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class CcfCcfEditorPage extends CcfEditorPage {
	
	/**
	 * Server client used to reload, delete and create direction configs on refresh and save.
	 */
	private CcfMasterClient ccfMasterClient;
	
	/**
	 * Supplies the two system descriptions that form the section titles.
	 */
	private Landscape landscape;
	
	/**
	 * Config snapshot that the templates are read from; it must be non-null before
	 * createFormContent runs, because getLogMessageTemplate iterates it. doSave and refreshPage
	 * replace it with a fresh server copy.
	 */
	private DirectionConfig[] directionConfigs;
	
	private ScrolledForm form;
	
	private FormToolkit toolkit;
	
	private Text forwardTemplateText;
	
	private Button forwardInsertButton;
	
	private Text reverseTemplateText;
	
	private Button reverseInsertButton;
	
	/**
	 * Baseline text for the forward box: the value loaded from the configs, or the last saved
	 * text. isDirty and setProperties compare the box against it.
	 */
	private String forwardTemplate;
	
	/**
	 * Baseline text for the reverse box, kept the same way as forwardTemplate.
	 */
	private String reverseTemplate;
	
	/**
	 * Direction taken from the editor input. It is used only when no template config exists yet
	 * for that direction and a new one has to be created. It stays null if the input has no
	 * forward direction.
	 */
	private Direction forwardDirection;
	
	private Direction reverseDirection;
	
    /**
     * Dialog-settings key under which the forward section's expansion is stored as "E" (expanded)
     * or "C" (collapsed).
     */
    public final static String FORWARD_TEMPLATE_SECTION_STATE = "CcfLogMessageEditorPage.forwardTemplateSectionExpanded";
    
    public final static String REVERSE_TEMPLATE_SECTION_STATE = "CcfLogMessageEditorPage.reverseTemplateSectionExpanded";
   
	public CcfCcfEditorPage(FormEditor editor, String id, String title, 
			CcfMasterClient ccfMasterClient, Landscape landscape, DirectionConfig[] directionConfigs) {
		super(editor, id, title);
		this.ccfMasterClient = ccfMasterClient;
		this.landscape = landscape;
		this.directionConfigs = directionConfigs;
	}

	/**
	 * The body gets two columns so the header image and the header label share the first row. Each
	 * section then sets colspan 2 to take a full row of its own.
	 */
	protected void createFormContent(IManagedForm managedForm) {
		form = managedForm.getForm();
		toolkit = getEditor().getToolkit();
		TableWrapLayout formLayout = new TableWrapLayout();
		formLayout.numColumns = 2;
		form.getBody().setLayout(formLayout);
		createControls( form.getBody());
	}
	
    /**
     * Baselines are read before the widgets are created because createText uses them as initial
     * content. getDirections must also run here, before any save, so that setProperties has
     * Direction objects for configs it creates.
     */
    private void createControls( Composite composite) {
    	forwardTemplate = getLogMessageTemplate(Directions.FORWARD);
    	reverseTemplate = getLogMessageTemplate(Directions.REVERSE);
    	
    	getDirections();
    	
		Label headerImageLabel = new Label( composite, SWT.NONE);
		headerImageLabel.setImage( Activator.getDefault().getImage( "landscape.gif"));
		headerImageLabel.setBackground(getEditor().getToolkit().getColors().getBackground());
		
		Label headerLabel = new Label( composite, SWT.NONE);
		headerLabel.setText(Messages.CcfCcfEditorPage_2);
		headerLabel.setBackground( getEditor().getToolkit().getColors().getBackground());
		headerLabel.setFont( JFaceResources.getHeaderFont());
		TableWrapData td = new TableWrapData( TableWrapData.FILL);
		headerLabel.setLayoutData( td);
		final Section forwardSection = toolkit.createSection(composite, Section.TWISTIE|Section.TITLE_BAR|Section.EXPANDED);
		td = new TableWrapData( TableWrapData.FILL_GRAB);
		td.colspan = 2;
		forwardSection.setLayoutData( td);
		// If the landscape or either of its parts is missing, the exception is swallowed and the
		// section keeps an empty title instead of aborting page creation.
		try {
			forwardSection.setText( landscape.getTeamForge().getDescription() + " -> " + 
					landscape.getParticipant().getDescription());
		}
		catch ( Exception ex) {
			// just carry on
		}
		Composite forwardSectionClient = toolkit.createComposite(forwardSection);
		GridLayout forwardLayout = new GridLayout();
		forwardLayout.numColumns = 1;
		forwardLayout.verticalSpacing = 10;
		forwardSectionClient.setLayout(forwardLayout);
		forwardSection.setClient(forwardSectionClient);
		// Reflows the scrolled form so the space freed or needed by the section is laid out again,
		// then records the new state so it can be restored the next time the page is built.
		forwardSection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				form.reflow(true);
				if ( e.getState() == true) {
					getDialogSettings().put( FORWARD_TEMPLATE_SECTION_STATE, "E");
				}
				else {
					getDialogSettings().put( FORWARD_TEMPLATE_SECTION_STATE, "C");
				}
			}
		});
		Group forwardTemplateGroup = new Group(forwardSectionClient, SWT.NONE);
		forwardTemplateGroup.setText(Messages.CcfCcfEditorPage_5);
		GridLayout forwardTemplateLayout = new GridLayout();
		forwardTemplateLayout.numColumns = 1;
		forwardTemplateGroup.setLayout(forwardTemplateLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		forwardTemplateGroup.setLayoutData(gd);
		// Multi-line wrapping box seeded with the loaded template. It is an empty string when the
		// direction has no template config.
		forwardTemplateText = toolkit.createText(forwardTemplateGroup,
				forwardTemplate, SWT.MULTI | SWT.WRAP
						| SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 175;
		forwardTemplateText.setLayoutData(gd);
		Composite forwardButtonGroup = toolkit.createComposite(
				forwardTemplateGroup);
		GridLayout forwardButtonLayout = new GridLayout();
		forwardButtonLayout.numColumns = 2;
		forwardButtonGroup.setLayout(forwardButtonLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		forwardButtonGroup.setLayoutData(gd);
		final Button forwardResetButton = toolkit.createButton(
				forwardButtonGroup, Messages.CcfCcfEditorPage_6, SWT.PUSH );
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		forwardResetButton.setLayoutData(gd);
		forwardResetButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				// Replaces the box with the built-in default template of angle-bracket
				// placeholders. setText fires the modify listener, so the editor becomes dirty
				// unless the text already matched the baseline.
				forwardTemplateText.setText("An Artifact has been quarantined.\n" + //
						"\n" + //
						"SOURCE_SYSTEM_ID: <SOURCE_SYSTEM_ID> \n" + //
						"SOURCE_REPOSITORY_ID: <SOURCE_REPOSITORY_ID> \n" + //
						"SOURCE_ARTIFACT_ID: <SOURCE_ARTIFACT_ID> \n" + //
						"TARGET_SYSTEM_ID: <TARGET_SYSTEM_ID> \n" + //
						"TARGET_REPOSITORY_ID: <TARGET_REPOSITORY_ID> \n" + //
						"TARGET_ARTIFACT_ID: <TARGET_ARTIFACT_ID> \n" + //
						"ERROR_CODE: <ERROR_CODE> \n" + //
						"TIMESTAMP: <TIMESTAMP> \n" + //
						"EXCEPTION_CLASS_NAME: <EXCEPTION_CLASS_NAME> \n" + //
						"EXCEPTION_MESSAGE: <EXCEPTION_MESSAGE> \n" + //
						"CAUSE_EXCEPTION_CLASS_NAME: <CAUSE_EXCEPTION_CLASS_NAME> \n" + //
						"CAUSE_EXCEPTION_MESSAGE: <CAUSE_EXCEPTION_MESSAGE> \n" + //
						"STACK_TRACE: <STACK_TRACE> \n" + //
						"ADAPTOR_NAME: <ADAPTOR_NAME> \n" + //
						"ORIGINATING_COMPONENT: <ORIGINATING_COMPONENT> \n" + //
						"DATA_TYPE: <DATA_TYPE> \n" + //
						"DATA: <DATA> \n" + //
						"THREAD_NAME: <THREAD_NAME> \n" + //
						"REPROCESSED: <REPROCESSED> \n" + //
						"SOURCE_SYSTEM_KIND: <SOURCE_SYSTEM_KIND> \n" + //
						"SOURCE_REPOSITORY_KIND: <SOURCE_REPOSITORY_KIND> \n" + //
						"TARGET_SYSTEM_KIND: <TARGET_SYSTEM_KIND> \n" + //
						"TARGET_REPOSITORY_KIND: <TARGET_REPOSITORY_KIND> \n" + //
						"SOURCE_LAST_MODIFICATION_TIME: <SOURCE_LAST_MODIFICATION_TIME> \n" + //
						"TARGET_LAST_MODIFICATION_TIME: <TARGET_LAST_MODIFICATION_TIME> \n" + //
						"SOURCE_ARTIFACT_VERSION: <SOURCE_ARTIFACT_VERSION> \n" + //
						"TARGET_ARTIFACT_VERSION: <TARGET_ARTIFACT_VERSION> \n" + //
						"ARTIFACT_TYPE: <ARTIFACT_TYPE> \n" + //
						"GENERIC_ARTIFACT: <GENERIC_ARTIFACT>");
			};
		});
		forwardInsertButton = toolkit.createButton(
				forwardButtonGroup, Messages.CcfCcfEditorPage_7, SWT.PUSH);
		forwardInsertButton.setEnabled(true);
		
		// Mirrors the forward section with the landscape's two descriptions swapped in the title,
		// and stores its expansion state under its own key.
		final Section reverseSection = toolkit.createSection(composite, Section.TWISTIE|Section.TITLE_BAR|Section.EXPANDED);
		td = new TableWrapData( TableWrapData.FILL_GRAB);
		td.colspan = 2;
		reverseSection.setLayoutData( td);
		try {
			reverseSection.setText( landscape.getParticipant().getDescription() + " -> " + 
					landscape.getTeamForge().getDescription());
		}
		catch ( Exception ex) {
			// just carry on
		}
		Composite reverseSectionClient = toolkit.createComposite(reverseSection);
		GridLayout reverseLayout = new GridLayout();
		reverseLayout.numColumns = 1;
		reverseLayout.verticalSpacing = 10;
		reverseSectionClient.setLayout(reverseLayout);
		reverseSection.setClient(reverseSectionClient);
		reverseSection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				form.reflow(true);
				if ( e.getState() == true) {
					getDialogSettings().put( REVERSE_TEMPLATE_SECTION_STATE, "E");
				}
				else {
					getDialogSettings().put( REVERSE_TEMPLATE_SECTION_STATE, "C");
				}
			}
		});
		Group reverseTemplateGroup = new Group(reverseSectionClient,
				SWT.NONE);
		reverseTemplateGroup.setText(Messages.CcfCcfEditorPage_10);
		GridLayout reverseTemplateLayout = new GridLayout();
		reverseTemplateLayout.numColumns = 1;
		reverseTemplateGroup.setLayout(reverseTemplateLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		reverseTemplateGroup.setLayoutData(gd);
		reverseTemplateText = toolkit.createText(reverseTemplateGroup,
				reverseTemplate, SWT.MULTI | SWT.WRAP
						| SWT.BORDER );
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 175;
		reverseTemplateText.setLayoutData(gd);
		Composite reverseButtonGroup = toolkit.createComposite(
				reverseTemplateGroup);
		GridLayout reverseButtonLayout = new GridLayout();
		reverseButtonLayout.numColumns = 2;
		reverseButtonGroup.setLayout(reverseButtonLayout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		reverseButtonGroup.setLayoutData(gd);
		final Button reverseResetButton = toolkit.createButton(
				reverseButtonGroup, Messages.CcfCcfEditorPage_11, SWT.PUSH );
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		reverseResetButton.setLayoutData(gd);
		reverseResetButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent se) {
				reverseTemplateText.setText("An Artifact has been quarantined.\n" + //
						"\n" + //
						"SOURCE_SYSTEM_ID: <SOURCE_SYSTEM_ID> \n" + //
						"SOURCE_REPOSITORY_ID: <SOURCE_REPOSITORY_ID> \n" + //
						"SOURCE_ARTIFACT_ID: <SOURCE_ARTIFACT_ID> \n" + //
						"TARGET_SYSTEM_ID: <TARGET_SYSTEM_ID> \n" + //
						"TARGET_REPOSITORY_ID: <TARGET_REPOSITORY_ID> \n" + //
						"TARGET_ARTIFACT_ID: <TARGET_ARTIFACT_ID> \n" + //
						"ERROR_CODE: <ERROR_CODE> \n" + //
						"TIMESTAMP: <TIMESTAMP> \n" + //
						"EXCEPTION_CLASS_NAME: <EXCEPTION_CLASS_NAME> \n" + //
						"EXCEPTION_MESSAGE: <EXCEPTION_MESSAGE> \n" + //
						"CAUSE_EXCEPTION_CLASS_NAME: <CAUSE_EXCEPTION_CLASS_NAME> \n" + //
						"CAUSE_EXCEPTION_MESSAGE: <CAUSE_EXCEPTION_MESSAGE> \n" + //
						"STACK_TRACE: <STACK_TRACE> \n" + //
						"ADAPTOR_NAME: <ADAPTOR_NAME> \n" + //
						"ORIGINATING_COMPONENT: <ORIGINATING_COMPONENT> \n" + //
						"DATA_TYPE: <DATA_TYPE> \n" + //
						"DATA: <DATA> \n" + //
						"THREAD_NAME: <THREAD_NAME> \n" + //
						"REPROCESSED: <REPROCESSED> \n" + //
						"SOURCE_SYSTEM_KIND: <SOURCE_SYSTEM_KIND> \n" + //
						"SOURCE_REPOSITORY_KIND: <SOURCE_REPOSITORY_KIND> \n" + //
						"TARGET_SYSTEM_KIND: <TARGET_SYSTEM_KIND> \n" + //
						"TARGET_REPOSITORY_KIND: <TARGET_REPOSITORY_KIND> \n" + //
						"SOURCE_LAST_MODIFICATION_TIME: <SOURCE_LAST_MODIFICATION_TIME> \n" + //
						"TARGET_LAST_MODIFICATION_TIME: <TARGET_LAST_MODIFICATION_TIME> \n" + //
						"SOURCE_ARTIFACT_VERSION: <SOURCE_ARTIFACT_VERSION> \n" + //
						"TARGET_ARTIFACT_VERSION: <TARGET_ARTIFACT_VERSION> \n" + //
						"ARTIFACT_TYPE: <ARTIFACT_TYPE> \n" + //
						"GENERIC_ARTIFACT: <GENERIC_ARTIFACT>");
			};
		});
		reverseInsertButton = toolkit.createButton(
				reverseButtonGroup, Messages.CcfCcfEditorPage_12, SWT.PUSH );
		reverseInsertButton.setEnabled(true);
		
		// Listeners
		
		SelectionListener insertListener = new SelectionAdapter() {

			// One listener serves both insert buttons. Only the reverse button is recognised
			// explicitly, so any other source writes into the forward box.
			public void widgetSelected(SelectionEvent se) {
				if (se.getSource() == reverseInsertButton) {
					insertHospitalColumn( reverseTemplateText);
				} else {
					insertHospitalColumn( forwardTemplateText);
				}
			}
		};
		forwardInsertButton.addSelectionListener(insertListener);
		reverseInsertButton.addSelectionListener(insertListener);
		
		// Any keystroke or setText in either box marks the owning editor dirty. The cast requires
		// that this page always belongs to a CcfEditor.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent me) {
				((CcfEditor)getEditor()).setDirty();
			}
		};
		forwardTemplateText.addModifyListener(modifyListener);
		reverseTemplateText.addModifyListener(modifyListener);
		
		// initially expanded or not
		String expansionState = getDialogSettings().get( FORWARD_TEMPLATE_SECTION_STATE);
		// A missing setting means the page has never been toggled, so the section defaults to
		// expanded. Only "E" keeps it open once a value is stored.
		forwardSection.setExpanded( expansionState == null || expansionState.equals("E"));
		expansionState = getDialogSettings().get( REVERSE_TEMPLATE_SECTION_STATE);
		reverseSection.setExpanded( expansionState == null || expansionState.equals("E"));

		// borders
		toolkit.paintBordersFor(forwardSectionClient);
		toolkit.paintBordersFor(reverseSectionClient);
    }
	
    /**
     * The page is dirty while either box differs from its baseline. Before the controls exist both
     * fields are null and the result is false. Typing "x" and then deleting it makes the page
     * clean again.
     */
    public boolean isDirty() {
    	return ( forwardTemplateText != null && !forwardTemplateText.getText().equals(forwardTemplate)) || 
    				    ( reverseTemplateText != null && !reverseTemplateText.getText().equals(reverseTemplate));
    }
    
	@Override
	public void doSave(IProgressMonitor monitor) {
		// A null text box means the page content was never created, so there are no edits to save.
		if ( forwardTemplateText == null) {
			return;
		}
    	try {
    		// The configs are fetched again instead of using the cached array, so the ids passed
    		// to deleteDirectionConfig come from the server's current state.
    		directionConfigs = ccfMasterClient.getDirectionConfigs( true);
    		setProperties(directionConfigs);
    		// do this after all updates
    		directionConfigs = ccfMasterClient.getDirectionConfigs( true);
    		// The baselines move only after every server call has succeeded. On an exception they
    		// keep their old values, so isDirty stays true and the user can retry.
    		forwardTemplate = forwardTemplateText.getText();
    		reverseTemplate = reverseTemplateText.getText();
        } catch( Exception e) {
            // After a failure the error is reported, and the monitor is cancelled so the caller
            // can see that the save did not complete.
            com.galroto.desktop.Activator.handleError( e);
        	monitor.setCanceled(true);
            showSaveError( e);
        }
	}
	
	@Override
	public void refreshPage() throws Exception {
		// Refreshes only the cached config array. The text boxes and baselines are left as they
		// are.
		directionConfigs = ccfMasterClient.getDirectionConfigs( true);
	}
	
	/**
	 * Returns early when neither box changed. Otherwise each config named
	 * "ccf.direction.logmessagetemplate" is matched by direction; any direction other than REVERSE
	 * is handled as forward. A changed config is updated by setting its value, deleting it by id
	 * and creating it again.
	 */
	private void setProperties(DirectionConfig[] directionConfigs) throws Exception {
		if ( forwardTemplateText.getText().equals(forwardTemplate) && reverseTemplateText.getText().equals(reverseTemplate)) {
			return;
		}
		boolean reverseTemplateConfigFound = false;
		boolean forwardTemplateConfigFound = false;
		for (DirectionConfig directionConfig : directionConfigs) {
			if (directionConfig.getName().equals("ccf.direction.logmessagetemplate")) {
				if (directionConfig.getDirection().getDirections().equals(Directions.REVERSE)) {
					reverseTemplateConfigFound = true;
					if (!reverseTemplateText.getText().equals(reverseTemplate)) {
						directionConfig.setVal(reverseTemplateText.getText());
						// The config object still carries its old id when it is passed to
						// createDirectionConfig.
						ccfMasterClient.deleteDirectionConfig(directionConfig.getId());
						ccfMasterClient.createDirectionConfig(directionConfig);
					}
				} else {
					forwardTemplateConfigFound = true;
					if (!forwardTemplateText.getText().equals(forwardTemplate)) {
						directionConfig.setVal(forwardTemplateText.getText());
						ccfMasterClient.deleteDirectionConfig(directionConfig.getId());
						ccfMasterClient.createDirectionConfig(directionConfig);
					}
				}
			}
		}
		// Once at least one box has changed, a direction with no existing config always gets one
		// created from its box. For example, if only the forward text changed and no reverse
		// config exists, a reverse config is created with the current reverse text, which may be
		// "".
		if (!reverseTemplateConfigFound) {
			DirectionConfig directionConfig = new DirectionConfig();
			directionConfig.setDirection(reverseDirection);
			directionConfig.setName("ccf.direction.logmessagetemplate");
			directionConfig.setVal(reverseTemplateText.getText());
			ccfMasterClient.createDirectionConfig(directionConfig);
		}
		if (!forwardTemplateConfigFound) {
			DirectionConfig directionConfig = new DirectionConfig();
			directionConfig.setDirection(forwardDirection);
			directionConfig.setName("ccf.direction.logmessagetemplate");
			directionConfig.setVal(forwardTemplateText.getText());
			ccfMasterClient.createDirectionConfig(directionConfig);
		}
	}
	
	public String getForwardTemplate() {
		return forwardTemplate;
	}

	public String getReverseTemplate() {
		return reverseTemplate;
	}
	
	/**
	 * Opens the column picker on the active shell. On OK with a non-null column, Text.insert puts
	 * the column at the caret, replacing any selection. Focus goes back to the box even when the
	 * dialog is cancelled.
	 */
	private void insertHospitalColumn( Text templateText) {
		HospitalColumnSelectionDialog dialog = 
			new HospitalColumnSelectionDialog(Display.getDefault().getActiveShell());
		if (dialog.open() == Dialog.OK) {
			String column = dialog.getColumn();
			if (column != null) {
				templateText.insert(column);
			}
		}
		templateText.setFocus();
	}
	
	/**
	 * Returns the value of the first config that matches both the direction and the template name.
	 * When nothing matches it returns "" instead of null, so the text box and the isDirty
	 * comparison always get a non-null string.
	 */
	private String getLogMessageTemplate(Directions direction) {
	    String template = null;
	    for (DirectionConfig directionConfig : directionConfigs) {
	      if (directionConfig.getDirection().getDirections().equals(direction)
	          && directionConfig.getName().equals("ccf.direction.logmessagetemplate")) {
	        template = directionConfig.getVal();
	        break;
	      }
	    }
	    if (template == null) {
	      template = "";
	    }
	    return template;
	  }
	
	/**
	 * Scans the editor input's directions. Later entries overwrite earlier ones for the same
	 * direction, and if the input has no directions both fields keep their previous values.
	 */
	private void getDirections() {
		CcfEditorInput ccfEditorInput = (CcfEditorInput)getEditorInput();
		if ( ccfEditorInput.getDirections() != null) {
			for (Direction direction : ccfEditorInput.getDirections()) {
				if (direction.getDirections().equals(Directions.FORWARD)) {
					forwardDirection = direction;
				} else if (direction.getDirections().equals(Directions.REVERSE)) {
					reverseDirection = direction;
				}
			}
		}
	}
}
