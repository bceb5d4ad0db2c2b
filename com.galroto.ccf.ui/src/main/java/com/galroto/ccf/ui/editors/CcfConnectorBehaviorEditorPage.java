/*
 * Builds a form editor page that shows one direction's connector settings and writes changed
 * values back through the master client on save. createFormContent lays out a header and three
 * collapsible sections. When property descriptions were supplied, they are split by category into
 * those sections as checkboxes or text fields. Each field starts from its matching DirectionConfig
 * value, or else from the property default. Without descriptions, only an attachment size field is
 * shown. Shared listeners record edited controls in dirtyControls, which drives isDirty and limits
 * what setProperties sends; doSave then reloads the configs and, on a midair collision, can
 * refresh the pages and retry.
 */
package com.galroto.ccf.ui.editors;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.CcfCoreProperty;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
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

public class CcfConnectorBehaviorEditorPage extends CcfEditorPage {

	private CcfMasterClient ccfMasterClient;
	private Landscape landscape;
	/**
	 * Config entries loaded from the server. They are replaced after each save and refresh, and
	 * both getDirectionConfig and getAttachmentSizeDirectionConfig search them.
	 */
	private DirectionConfig[] directionConfigs;
	/**
	 * Null selects the layout with only the attachment size field and no restore button.
	 */
	private CcfCoreProperty[] ccfCoreProperties;
	/**
	 * FORWARD or REVERSE. It picks the Direction from the editor input, the header text and which
	 * configs belong to this page.
	 */
	private Directions pageDirection;
	private ScrolledForm form;
	private FormToolkit toolkit;
	private Button automaticButton;
	private Text attachmentSizeText;
	/**
	 * The editor input's Direction that matches pageDirection, or null if there is none. When
	 * null, the checkbox starts unchecked and its flag is never sent.
	 */
	private Direction direction;
	/**
	 * The next three lists are filled by categorizeProperties and are left empty when there are no
	 * property descriptions.
	 */
	private List<CcfCoreProperty> coreProperties = new ArrayList<CcfCoreProperty>();
	private List<CcfCoreProperty> repositoryProperties = new ArrayList<CcfCoreProperty>();
	private List<CcfCoreProperty> miscellaneousProperties = new ArrayList<CcfCoreProperty>();
	/**
	 * Only properties that already have a config for this direction get an entry. A control
	 * without one is never written by setProperties.
	 */
	private Map<DirectionConfig, Control> propertyControlMap = new HashMap<DirectionConfig, Control>();
	/**
	 * Controls changed since the last successful save. The set is cleared only in doSave, after
	 * every update has gone through.
	 */
	private Set<Control> dirtyControls = new HashSet<Control>();
	/**
	 * Every property control in creation order, each carrying its CcfCoreProperty as widget data,
	 * so the restore button can find each default.
	 */
	private List<Control> propertyControls = new ArrayList<Control>();
	private ModifyListener modifyListener;
	private SelectionListener selectionListener;
	private VerifyListener numericVerifyListener;
	/**
	 * Dialog settings keys. The stored value is "E" for expanded or "C" for collapsed.
	 */
	public static final String CORE_SECTION_STATE = "CcfConnectorBehaviorEditorPage.coreSectionExpanded";
	public static final String REPOSITORY_SECTION_STATE = "CcfConnectorBehaviorEditorPage.repositorySectionExpanded";
	public static final String MISCELLANEOUS_SECTION_STATE = "CcfConnectorBehaviorEditorPage.miscellaneousSectionExpanded";
	
	public CcfConnectorBehaviorEditorPage(FormEditor editor, String id, String title, CcfMasterClient ccfMasterClient, 
			Landscape landscape, DirectionConfig[] directionConfigs, Directions pageDirection, CcfCoreProperty[] ccfCoreProperties) {
		super(editor, id, title);
		this.ccfMasterClient = ccfMasterClient;
		this.landscape = landscape;
		this.directionConfigs = directionConfigs;
		this.pageDirection = pageDirection;
		this.ccfCoreProperties = ccfCoreProperties;
	}

	@Override
	protected void createFormContent(IManagedForm managedForm) {
		// The two-column layout lets the header image and label share one row, while each section
		// takes colspan 2 to fill a full row.
		form = managedForm.getForm();
		toolkit = getEditor().getToolkit();
		TableWrapLayout formLayout = new TableWrapLayout();
		formLayout.numColumns = 2;
		form.getBody().setLayout(formLayout);
		createControls(form.getBody());
	}

	private void createControls(Composite composite) {
		// This must run before the checkbox is initialised below, because that reads the direction
		// field.
		getDirection();
		selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				dirtyControls.add((Control)e.getSource());
				((CcfEditor)getEditor()).setDirty();
			}
		};
		modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				dirtyControls.add((Control)e.getSource());
				((CcfEditor)getEditor()).setDirty();
			}
		};
		// Rejects a whole insertion if any character is not an ASCII digit. For example, pasting
		// "12a" is refused entirely, while deleting passes, since the inserted text is then empty.
		numericVerifyListener = new VerifyListener() {
	        public void verifyText(VerifyEvent e) {
	        	String text = e.text;
	        	for(int i=0; i<text.length(); i++) {
	        		if("0123456789".indexOf(text.substring(i, i + 1)) == -1) {
	        			e.doit = false;
	        			break;
	        		}
	        	}
	        }
		};
		Label headerImageLabel = new Label(composite, SWT.NONE);
		headerImageLabel.setImage(Activator.getDefault().getImage("landscape.gif"));
		headerImageLabel.setBackground(getEditor().getToolkit().getColors().getBackground());
		
		Label headerLabel = new Label(composite, SWT.NONE);
		// For REVERSE the system id sits between two messages; for the other direction it is
		// appended to a single message.
		if(pageDirection.equals(Directions.REVERSE)) {
			headerLabel.setText(Messages.CcfConnectorBehaviorEditorPage_0
					+ landscape.getParticipant().getSystemId() 
					+ Messages.CcfConnectorBehaviorEditorPage_1);
		} else {
			headerLabel.setText(Messages.CcfConnectorBehaviorEditorPage_2 
					+ landscape.getParticipant().getSystemId());
		}
		headerLabel.setBackground(getEditor().getToolkit().getColors().getBackground());
		headerLabel.setFont(JFaceResources.getHeaderFont());
		TableWrapData td = new TableWrapData(TableWrapData.FILL);
		headerLabel.setLayoutData(td);
		
		Section coreSection = toolkit.createSection(composite, Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED );
		td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = 2;
		coreSection.setLayoutData(td);
		// A failure while setting the title is swallowed, so it cannot stop the rest of the page
		// from being built.
		try {
			coreSection.setText(Messages.CcfConnectorBehaviorEditorPage_3);
		} catch (Exception e2) {
			//Ignore
		}
		
		Composite coreSectionClient = toolkit.createComposite(coreSection);
		GridLayout coreLayout = new GridLayout();
		coreLayout.numColumns = 3;
		coreLayout.verticalSpacing = 10;
		coreSectionClient.setLayout(coreLayout);
		coreSection.setClient(coreSectionClient);
		
		// Reflowing lets the scrolled form fit the section's new size. The state is saved so the
		// next build can restore it.
		coreSection.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				form.reflow(true);
				if(e.getState()) {
					getDialogSettings().put(CORE_SECTION_STATE, "E");
				} else {
					getDialogSettings().put(CORE_SECTION_STATE, "C");
				}
			}
		});
		
		automaticButton = toolkit.createButton(coreSectionClient, 
				Messages.CcfCcfEditorPage_4, SWT.CHECK);
		GridData data = new GridData();
		data.horizontalSpan = 3;
		automaticButton.setLayoutData(data);
		// Checked only when a direction exists and its flag is non-null and true.
		automaticButton.setSelection(direction != null && direction.getShouldStartAutomatically() != null
				&& direction.getShouldStartAutomatically());
		automaticButton.setToolTipText(Messages.CcfConnectorBehaviorEditorPage_6);
		
		// With descriptions, the core section holds the "coreSettings" properties; otherwise it
		// holds just the attachment size field.
		if(ccfCoreProperties != null) {
			categorizeProperties();
			createPropertyControls(coreSectionClient, coreProperties);
		} else {
			DirectionConfig attachmentSizeDirectionConfig = null;
			// Any failure in the lookup leaves the config null, so the field falls back to the
			// default size.
			try {
				attachmentSizeDirectionConfig = getAttachmentSizeDirectionConfig();
			} catch (Exception e2) {
				//Ignore
			}
			String attachmentSize;
			if(attachmentSizeDirectionConfig == null) {
				attachmentSize = Activator.DEFAULT_ATTACHMENT_SIZE;
			} else {
				attachmentSize = attachmentSizeDirectionConfig.getVal();
			}
	        toolkit.createLabel(coreSectionClient, Messages.CcfSystemEditorPage_10);
			attachmentSizeText = toolkit.createText(coreSectionClient, attachmentSize);
			data = new GridData();
			data.widthHint = 150;
			attachmentSizeText.setLayoutData(data);
			// Edits mark the field dirty, and the verify listener keeps it to digits only.
			attachmentSizeText.addModifyListener(modifyListener);
			attachmentSizeText.addVerifyListener(numericVerifyListener);
		}
		
		Section repositorySection = toolkit.createSection(composite, Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED );
		td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = 2;
		repositorySection.setLayoutData(td);
		try {
			repositorySection.setText(Messages.CcfConnectorBehaviorEditorPage_4);
		} catch (Exception e2) {
			//Ignore
		}
		
		Composite repositorySectionClient = toolkit.createComposite(repositorySection);
		GridLayout repositoryLayout = new GridLayout();
		repositoryLayout.numColumns = 3;
		repositoryLayout.verticalSpacing = 10;
		repositorySectionClient.setLayout(repositoryLayout);
		repositorySection.setClient(repositorySectionClient);
		
		repositorySection.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				form.reflow(true);
				if(e.getState()) {
					getDialogSettings().put(REPOSITORY_SECTION_STATE, "E");
				} else {
					getDialogSettings().put(REPOSITORY_SECTION_STATE, "C");
				}
			}
		});
		
		// Without descriptions, the lists stay empty, so this section and the one below are hidden
		// by the checks after them.
		if(ccfCoreProperties != null) {
			createPropertyControls(repositorySectionClient, repositoryProperties);
		}
		
		Section miscellaneousSection = toolkit.createSection(composite, Section.TWISTIE | Section.TITLE_BAR | Section.EXPANDED );
		td = new TableWrapData(TableWrapData.FILL_GRAB);
		td.colspan = 2;
		miscellaneousSection.setLayoutData(td);
		try {
			miscellaneousSection.setText(Messages.CcfConnectorBehaviorEditorPage_5);
		} catch (Exception e2) {
			//Ignore
		}
		
		Composite miscellaneousSectionClient = toolkit.createComposite(miscellaneousSection);
		GridLayout miscellaneousLayout = new GridLayout();
		miscellaneousLayout.numColumns = 3;
		miscellaneousLayout.verticalSpacing = 10;
		miscellaneousSectionClient.setLayout(miscellaneousLayout);
		miscellaneousSection.setClient(miscellaneousSectionClient);
		
		miscellaneousSection.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				form.reflow(true);
				if(e.getState()) {
					getDialogSettings().put(MISCELLANEOUS_SECTION_STATE, "E");
				} else {
					getDialogSettings().put(MISCELLANEOUS_SECTION_STATE, "C");
				}
			}
		});
		
		if(ccfCoreProperties != null) {
			createPropertyControls(miscellaneousSectionClient, miscellaneousProperties);
		}
		
		// An empty section is hidden rather than shown as an empty title bar.
		if(repositoryProperties.size() == 0) {
			repositorySection.setVisible(false);
		}
		if(miscellaneousProperties.size() == 0) {
			miscellaneousSection.setVisible(false);
		}
		automaticButton.addSelectionListener(selectionListener);
		
		if(ccfCoreProperties != null) {
			Button restoreButton = toolkit.createButton(composite, "Restore Default Settings", SWT.PUSH);
			td = new TableWrapData();
			td.colspan = 2;
			restoreButton.setLayoutData(td);
			
			restoreButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// On text fields, setText raises the modify listener, so each field that is
					// reset is marked dirty.
					for (Control control : propertyControls) {
						CcfCoreProperty ccfCoreProperty = (CcfCoreProperty)control.getData();
						if(control instanceof Button) {
							((Button)control).setSelection("true".equals(ccfCoreProperty.getValue()));
							// setSelection sends no selection event, so the box is marked dirty here
							control.notifyListeners(SWT.Selection, null);
						}
						if(control instanceof Text) {
							// A property without a default is shown empty, as when the page is built
							((Text)control).setText(ccfCoreProperty.getValue() == null ? "" : ccfCoreProperty.getValue());
						}
					}
				}
			});
		}
		
		// A missing setting, as on the first open, counts as expanded.
		String expansionState = getDialogSettings().get(CORE_SECTION_STATE);
		coreSection.setExpanded(expansionState == null || expansionState.equals("E"));
		expansionState = getDialogSettings().get(REPOSITORY_SECTION_STATE);
		repositorySection.setExpanded(expansionState == null || expansionState.equals("E"));
		expansionState = getDialogSettings().get(MISCELLANEOUS_SECTION_STATE);
		miscellaneousSection.setExpanded(expansionState == null || expansionState.equals("E"));
		
		// Draws form-style borders for the text fields in each section client.
		toolkit.paintBordersFor(coreSectionClient);
		toolkit.paintBordersFor(repositorySectionClient);
		toolkit.paintBordersFor(miscellaneousSectionClient);
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		// A null checkbox means the page content was never built, so there is nothing to save.
		if(automaticButton == null) {
			return;
		}
		try {
			setProperties(directionConfigs);
			// Reloading gives the next save the server's current entries, which propertyControlMap
			// still finds by equality.
			directionConfigs = ccfMasterClient.getDirectionConfigs(true);
			if(direction != null) {
				direction.setShouldStartAutomatically(automaticButton.getSelection());
			}
			// Reached only when every update succeeded, so a failed save leaves the page dirty.
			dirtyControls.clear();
		} catch (Exception e) {
			// On a midair collision, the user is asked on the UI thread. Answering yes refreshes
			// the editor pages and saves again; answering no cancels the monitor, so the save is
			// reported as not done.
			if(CcfMasterClient.isMidairCollision(e)) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if(MessageDialog.openQuestion(Display.getDefault().getActiveShell(), 
								Messages.CcfSystemEditorPage_23, Messages.CcfSystemEditorPage_24)) {
							try {
								((CcfEditor)getEditor()).refreshPages();
								doSave(monitor);
							} catch (Exception e1) {
								com.galroto.desktop.Activator.handleError(e1);
								monitor.setCanceled(true);
								showSaveError(e1);
							}
						} else {
							monitor.setCanceled(true);
						}
					}
				});
			} else {
				com.galroto.desktop.Activator.handleError(e);
				monitor.setCanceled(true);
				showSaveError(e);
			}
		}
	}
	
	@Override
	public void refreshPage() throws Exception {
		// Reloads the configs and both landscape participants from the server by id, replacing the
		// objects held by the landscape.
		directionConfigs = getCcfMasterClient().getDirectionConfigs(true);
		Participant participant = getCcfMasterClient().getParticipant(getLandscape().getTeamForge().getId());
		getLandscape().setTeamForge(participant);
		participant = getCcfMasterClient().getParticipant(getLandscape().getParticipant().getId());
		getLandscape().setParticipant(participant);
	}

	/**
	 * Sends the automatic-start flag, then each dirty property control, and then the attachment
	 * size. Each call goes separately to the master client, so a failure part-way leaves the
	 * earlier updates applied.
	 */
	private void setProperties(DirectionConfig[] directionConfigs) throws Exception {	
		// A null flag from the server counts as false, as the checkbox shows it. The direction is
		// sent to the server only when the checkbox differs from it.
		if(direction != null && automaticButton.getSelection() != Boolean.TRUE.equals(direction.getShouldStartAutomatically())) {
			direction.setShouldStartAutomatically(automaticButton.getSelection());
			direction = ccfMasterClient.updateDirection(direction);
		} 
		// A checkbox becomes the string "true" or "false", and a text field sends its raw text,
		// which may be empty.
		for (DirectionConfig directionConfig : directionConfigs) {
			// propertyControlMap is keyed by DirectionConfig, equal by name and direction, so the
			// configs reloaded after a save find the same controls.
			Control propertyControl = propertyControlMap.get(directionConfig);
			if(propertyControl != null && dirtyControls.contains(propertyControl)) {
				if(propertyControl instanceof Button) {
					if(((Button)propertyControl).getSelection()) {
						directionConfig.setVal("true");
					} else {
						directionConfig.setVal("false");
					}
				} else if(propertyControl instanceof Text) {
					directionConfig.setVal(((Text)propertyControl).getText());
				}
				ccfMasterClient.updateDirectionConfig(directionConfig);
			}
		}
		// Only the layout without descriptions has this field, and only an edited value is sent.
		if(attachmentSizeText != null && dirtyControls.contains(attachmentSizeText)) {
			DirectionConfig attachmentSizeDirectionConfig = getAttachmentSizeDirectionConfig();
			if(attachmentSizeDirectionConfig != null) {
				attachmentSizeDirectionConfig.setVal(attachmentSizeText.getText());
				ccfMasterClient.updateDirectionConfig(attachmentSizeDirectionConfig);
			}
		}
	}
	
	/**
	 * Finds this page's attachment size config. For REVERSE it takes the first entry named with
	 * either the qc or the swp key in the REVERSE direction; for FORWARD it takes the tf key in
	 * the FORWARD direction.
	 */
	private DirectionConfig getAttachmentSizeDirectionConfig() throws Exception {
		DirectionConfig attachmentSizeConfig = null;
		for (DirectionConfig directionConfig : directionConfigs) {
			if(pageDirection.equals(Directions.REVERSE)) {
				if((directionConfig.getName().equals("ccf.direction.qc.max.attachmentsize") 
						|| directionConfig.getName().equals("ccf.direction.swp.max.attachmentsize"))
						&& directionConfig.getDirection().getDirections().equals(Directions.REVERSE)) {
					attachmentSizeConfig = directionConfig;
					break;
				}
			} else {
				if(directionConfig.getName().equals("ccf.direction.tf.max.attachmentsize") 
						&& directionConfig.getDirection().getDirections().equals(Directions.FORWARD)) {
					attachmentSizeConfig = directionConfig;
					break;
				}
			}
		}
		// When none exists, it creates one from the current field text. For REVERSE, the key is
		// swp when the participant's system kind is "SWP" and qc for any other kind. The configs
		// are then reloaded so later lookups see the new entry.
		if(attachmentSizeConfig == null) {
			attachmentSizeConfig = new DirectionConfig();
			if(pageDirection.equals(Directions.REVERSE)) {
				if(landscape.getParticipant().getSystemKind().equals("SWP")) {
					attachmentSizeConfig.setName("ccf.direction.swp.max.attachmentsize");
				} else {
					attachmentSizeConfig.setName("ccf.direction.qc.max.attachmentsize");
				}
			} else {
				attachmentSizeConfig.setName("ccf.direction.tf.max.attachmentsize");
			}
			attachmentSizeConfig.setDirection(direction);
			attachmentSizeConfig.setVal(attachmentSizeText.getText());
			attachmentSizeConfig = ccfMasterClient.createDirectionConfig(attachmentSizeConfig);
			directionConfigs = ccfMasterClient.getDirectionConfigs(true);
		}
		return attachmentSizeConfig;
	}

	private void getDirection() {
		// The first matching Direction wins. When the input has no directions or none match, the
		// field is left as it was.
		CcfEditorInput ccfEditorInput = (CcfEditorInput)getEditorInput();
		if(ccfEditorInput.getDirections() != null) {
			for (Direction direction : ccfEditorInput.getDirections()) {
				if(direction.getDirections().equals(pageDirection)) {
					this.direction = direction;
					return;
				}
			}
		}
	}
	
	public boolean isDirty() {
		// True as soon as any control has been edited since the last successful save.
		if(dirtyControls != null && !dirtyControls.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Uses two passes, so within a section all checkboxes come before the text fields. Each row
	 * fills the three grid columns: a checkbox spanning two columns plus a default label, or a
	 * name label, a text field and a default label.
	 */
	private void createPropertyControls(Composite composite, List<CcfCoreProperty> coreProperties) {
		for (CcfCoreProperty ccfCoreProperty : coreProperties) {
			if(isBoolean(ccfCoreProperty)) {
				Button propertyButton = toolkit.createButton(composite, ccfCoreProperty.getLabelName(), SWT.CHECK);
				propertyButton.setData(ccfCoreProperty);
				propertyControls.add(propertyButton);
				GridData data = new GridData();
				data.horizontalSpan = 2;
				propertyButton.setLayoutData(data);
				DirectionConfig directionConfig = getDirectionConfig(ccfCoreProperty);
				String value;
				if(directionConfig == null) {
					value = ccfCoreProperty.getValue();
				} else {
					value = directionConfig.getVal();
					propertyControlMap.put(directionConfig, propertyButton);
				}
				// Only the exact string "true" checks the box; null or any other value leaves it
				// unchecked.
				propertyButton.setSelection(value != null && value.equals("true"));
				propertyButton.addSelectionListener(selectionListener);
				if(ccfCoreProperty.getToolTip() != null && ccfCoreProperty.getToolTip().length() > 0) {
					propertyButton.setToolTipText(getToolTipText(ccfCoreProperty.getToolTip()));
				}
				toolkit.createLabel(composite, "(default value - " + ccfCoreProperty.getValue() + ")");
			}
		}
		for (CcfCoreProperty ccfCoreProperty : coreProperties) {
			if(!isBoolean(ccfCoreProperty)) {
				Label propertyLabel = toolkit.createLabel(composite, ccfCoreProperty.getLabelName());
				Text propertyText = toolkit.createText(composite, "", SWT.BORDER);
				propertyText.setData(ccfCoreProperty);
				propertyControls.add(propertyText);
				GridData data = new GridData();
				data.widthHint = 150;
				propertyText.setLayoutData(data);
				DirectionConfig directionConfig = getDirectionConfig(ccfCoreProperty);
				String value;
				if(directionConfig == null) {
					value = ccfCoreProperty.getValue();
				} else {
					value = directionConfig.getVal();
					propertyControlMap.put(directionConfig, propertyText);
				}
				if(value != null) {
					propertyText.setText(value);
				}
				// Added after setText, because setText raises modify events and would otherwise
				// mark the page dirty while it is built.
				propertyText.addModifyListener(modifyListener);
				if(isNumeric(ccfCoreProperty)) {
					propertyText.addVerifyListener(numericVerifyListener);
				}
				if(ccfCoreProperty.getToolTip() != null && ccfCoreProperty.getToolTip().length() > 0) {
					propertyLabel.setToolTipText(getToolTipText(ccfCoreProperty.getToolTip()));
					propertyText.setToolTipText(getToolTipText(ccfCoreProperty.getToolTip()));
				}
				toolkit.createLabel(composite, "(default value - " + ccfCoreProperty.getValue() + ")");
			}
		}
	}
	
	/**
	 * The category "coreSettings" goes to core and "repoSettings" to repository. A null or any
	 * other category goes to miscellaneous, and input order is kept within each list.
	 */
	private void categorizeProperties() {
		for (CcfCoreProperty ccfCoreProperty : ccfCoreProperties) {
			if(ccfCoreProperty.getCategory() != null 
					&& ccfCoreProperty.getCategory().equals("coreSettings")) {
				coreProperties.add(ccfCoreProperty);
			} else if(ccfCoreProperty.getCategory() != null 
					&& ccfCoreProperty.getCategory().equals("repoSettings")) {
				repositoryProperties.add(ccfCoreProperty);
			} else {
				miscellaneousProperties.add(ccfCoreProperty);
			}
		}
	}
	
	/**
	 * A declared type decides first, matching "Boolean" in any case. With no type, the default
	 * value decides: a type "" with the value "false" gives a checkbox, while a type "String" with
	 * the value "true" gives a text field.
	 */
	private boolean isBoolean(CcfCoreProperty ccfCoreProperty) {
		if(ccfCoreProperty.getType() != null && ccfCoreProperty.getType().length() > 0) {
			if(ccfCoreProperty.getType().equalsIgnoreCase("Boolean")) {
				return true;
			} else {
				return false;
			}
		} else {
			if(ccfCoreProperty.getValue() != null && (ccfCoreProperty.getValue().equals("true") 
					|| ccfCoreProperty.getValue().equals("false"))) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * A declared type counts as numeric only when it is "Integer", in any case. With no type, the
	 * default must be non-empty and all ASCII digits: "100" is numeric, but "-1" or "" are not.
	 */
	private boolean isNumeric(CcfCoreProperty ccfCoreProperty) {
		if(ccfCoreProperty.getType() != null && ccfCoreProperty.getType().length() > 0) {
			if(ccfCoreProperty.getType().equalsIgnoreCase("Integer")) {
				return true;
			} else {
				return false;
			}
		} else {
			if(ccfCoreProperty.getValue() != null && ccfCoreProperty.getValue().length() > 0) {
				for(int i=0; i<ccfCoreProperty.getValue().length(); i++) {
	        		if("0123456789".indexOf(ccfCoreProperty.getValue().substring(i, i + 1)) == -1) {
	        			return false;
	        		}
	        	}
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the first config whose direction matches this page and whose name equals the
	 * property name. It returns null when there is none, and the caller then uses the property
	 * default.
	 */
	private DirectionConfig getDirectionConfig(CcfCoreProperty ccfCoreProperty) {
		for (DirectionConfig config : directionConfigs) {
			if(config.getDirection().getDirections().equals(pageDirection)
					&& config.getName().equals(ccfCoreProperty.getName())) {
				return config;
			}
		}
		return null;
	}
	
	// "|" in a tooltip marks a line break
	private String getToolTipText(String tooltip) {
		// The pipe is escaped because replaceAll takes a regular expression, where a bare "|"
		// means alternation; for example, "a|b" becomes "a" and "b" on two lines.
		return tooltip.replaceAll("\\|", "\n");
	}

}
