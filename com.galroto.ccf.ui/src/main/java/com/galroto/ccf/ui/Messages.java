/*
 * Gathers the plug-in's user-visible strings into public static fields, so UI code reads text by
 * field name instead of passing key strings around. The only code that runs is the static block at
 * the end. On first use of the class it hands the bundle base name and this class to
 * NLS.initializeMessages, which reads the properties files and writes each value into the field of
 * the same name. After that the class has no behavior of its own: callers read a field directly or
 * pass it to NLS.bind with arguments. No instance exists, and the loaded text stays as it is for
 * the rest of the run unless some code assigns a field.
 */
package com.galroto.ccf.ui;

import org.eclipse.osgi.util.NLS;

/**
 * Holds the plug-in's display strings as static fields that Eclipse NLS fills from a properties
 * bundle. Each field name is its lookup key, so the field and the key must be spelled the same,
 * case included. Renaming one without the other leaves the field holding a placeholder text.
 * Values may contain {0}-style slots meant for NLS.bind. A string with slots that is shown without
 * binding displays the braces as they are.
 */
public class Messages extends NLS {
	/**
	 * This is a base name, not a file path. NLS turns the dots into slashes and adds a locale
	 * suffix plus ".properties". With a default locale of de_CH it looks for
	 * com/galroto/ccf/ui/messages_de_CH.properties, then messages_de.properties, then
	 * messages.properties, all through this class's class loader. Keys are filled from the most
	 * specific file first, and a key already filled is not overwritten. So a translation file may
	 * hold only some keys, and each key it lacks falls back to the base file. The $NON-NLS-1$
	 * marker tells string-externalization tooling not to treat this literal as text to translate.
	 */
	private static final String BUNDLE_NAME = "com.galroto.ccf.ui.messages"; //$NON-NLS-1$

	/**
	 * These fields have no initializer. The static block at the end of the class assigns them by
	 * reflection the first time the class is initialized. Only public static non-final String
	 * fields are filled. A field made final or non-public is skipped and keeps its declared value,
	 * which is null here, and its key is reported as unused. A key missing from every file still
	 * leaves its field non-null: NLS stores a "missing message" text naming the key and logs a
	 * warning. So a misspelled key shows up in the UI instead of as a NullPointerException.
	 */
	public static String ActivateFieldMappingAction_0;

	/**
	 * The fields are not final, so they are not compile-time constants and callers read them at
	 * run time. Editing a value in the properties file therefore needs no rebuild of the classes
	 * that use it, only a restart so the class loads again.
	 */
	public static String ActivateFieldMappingAction_1;

	/**
	 * The properties parser ends a key at the first unescaped '=', ':' or whitespace and skips
	 * whitespace around that separator. So "ActivateFieldMappingAction_2 = Text" and
	 * "ActivateFieldMappingAction_2=Text" bind the same value. Whitespace at the end of a value is
	 * kept, and it shows in the UI as part of the text.
	 */
	public static String ActivateFieldMappingAction_2;

	public static String ActivateFieldMappingAction_3;

	/**
	 * The part before the underscore is only key text. Nothing ties Activator_0 to a class of that
	 * name, so renaming or moving such a class changes no binding, while renaming the field does.
	 * A group may also hold a single key, as this one does.
	 */
	public static String Activator_0;

	/**
	 * If a properties file defines the same key on two lines, java.util.Properties keeps the line
	 * read last and silently drops the earlier one. With CancelReplayHospitalAction_0 written
	 * twice, editing the first line has no visible effect, so search the file for the key before
	 * changing its text.
	 */
	public static String CancelReplayHospitalAction_0;

	public static String CancelReplayHospitalAction_1;

	public static String CancelReplayHospitalAction_2;

	/**
	 * Declarations are sorted as plain text, so numeric suffixes compare character by character.
	 * "_10", "_11" and "_12" sort before "_2" because '1' comes before '2'. Binding does not
	 * depend on declaration order, but keeping this order makes a key easy to find and to match
	 * against the properties file.
	 */
	public static String CcfCcfEditorPage_10;

	public static String CcfCcfEditorPage_11;

	public static String CcfCcfEditorPage_12;

	/**
	 * Suffix numbers are just part of the key text and need not be contiguous. Here 2, 4 to 7 and
	 * 9 to 12 exist, while 3 and 8 do not. A new field may fill a gap, but the same key must then
	 * be added to the properties file. Otherwise the field shows the missing-message text.
	 */
	public static String CcfCcfEditorPage_2;

	public static String CcfCcfEditorPage_4;

	public static String CcfCcfEditorPage_5;

	public static String CcfCcfEditorPage_6;

	public static String CcfCcfEditorPage_7;

	public static String CcfCcfEditorPage_9;

	public static String CcfConnectorBehaviorEditorPage_0;

	public static String CcfConnectorBehaviorEditorPage_1;

	public static String CcfConnectorBehaviorEditorPage_2;

	public static String CcfConnectorBehaviorEditorPage_3;

	public static String CcfConnectorBehaviorEditorPage_4;

	public static String CcfConnectorBehaviorEditorPage_5;

	public static String CcfConnectorBehaviorEditorPage_6;

	public static String CcfConnectorSite_0;

	public static String CcfConnectorSite_1;

	public static String CcfConnectorSite_10;

	public static String CcfConnectorSite_9;

	public static String CcfCoreStatusAction_0;

	public static String CcfCoreStatusDialog_0;

	public static String CcfCoreStatusDialog_10;

	public static String CcfCoreStatusDialog_3;

	public static String CcfCoreStatusDialog_4;

	public static String CcfCoreStatusDialog_5;

	public static String CcfCoreStatusDialog_7;

	public static String CcfCoreStatusDialog_8;

	public static String CcfCoreStatusDialog_9;

	public static String CcfEditor_0;

	public static String CcfEditor_1;

	public static String CcfEditor_10;

	public static String CcfEditor_12;

	public static String CcfEditor_2;

	public static String CcfEditor_4;

	public static String CcfEditor_6;

	public static String CcfEditor_7;

	public static String CcfEditor_8;

	public static String CcfEditor_9;

	/**
	 * A long value may be split over several lines of the properties file by ending each line but
	 * the last with a backslash. The parser joins the lines and drops the leading whitespace of
	 * each continuation line, so the field gets one line of text. A real line break in the shown
	 * text needs the \n escape instead.
	 */
	public static String CcfLandscapeSite_0;

	public static String CcfLandscapeSite_1;

	public static String CcfLandscapeSite_2;

	public static String CcfLandscapeSite_3;

	public static String CcfParticipant_0;

	public static String CcfParticipant_1;

	public static String CcfPreferencePage_0;

	public static String CcfPreferencePage_1;

	public static String CcfPreferencePage_2;

	public static String CcfPreferencePage_3;

	public static String CcfPreferencePage_4;

	public static String CcfPreferencePage_5;

	public static String CcfSiteProvider_1;

	public static String CcfSiteProvider_2;

	public static String CcfSiteProvider_3;

	public static String CcfSiteProvider_4;

	public static String CcfSiteProvider_5;

	/**
	 * Values are read once, during class initialization, using the default locale of that moment.
	 * Calling Locale.setDefault afterwards leaves CcfSystemEditorPage_10 and every other field in
	 * the language first loaded. Showing another language takes a new run, in which the class
	 * initializes again under the new locale.
	 */
	public static String CcfSystemEditorPage_10;

	public static String CcfSystemEditorPage_11;

	public static String CcfSystemEditorPage_12;

	public static String CcfSystemEditorPage_13;

	public static String CcfSystemEditorPage_14;

	public static String CcfSystemEditorPage_15;

	public static String CcfSystemEditorPage_16;

	public static String CcfSystemEditorPage_17;

	public static String CcfSystemEditorPage_18;

	public static String CcfSystemEditorPage_20;

	public static String CcfSystemEditorPage_22;

	public static String CcfSystemEditorPage_23;

	public static String CcfSystemEditorPage_24;

	public static String CcfSystemEditorPage_3;

	public static String CcfSystemEditorPage_4;

	public static String CcfSystemEditorPage_5;

	public static String CcfSystemEditorPage_6;

	public static String CcfSystemEditorPage_7;

	public static String CcfSystemEditorPage_9;

	/**
	 * This key follows CcfSystemEditorPage_9 because the order here ignores case. Compared in
	 * lower case, "ccfs" comes before "ccfx" since 's' precedes 'x'. By raw character codes it
	 * would instead come before every Ccf key, because 'C' (67) is less than 'c' (99). Binding
	 * does not depend on this, but the key in the files must still carry the same capitals.
	 */
	public static String CCFXSLTSchemaAndXSLTFileGenerator_6;

	public static String ChangeExternalAppTitleAction_0;

	public static String ChangeExternalAppTitleAction_1;

	public static String ChangeRepositoryMappingDialog_1;

	public static String ChangeRepositoryMappingDialog_2;

	public static String ChangeRepositoryMappingDialog_3;

	public static String ChangeRepositoryMappingDialog_4;

	public static String ChangeRepositoryMappingDialog_7;

	public static String ChangeRepositoryMappingDialog_8;

	public static String ChangeRepositoryMappingDialog_9;

	public static String ChangeSiteDialog_0;

	public static String ChangeSiteDialog_1;

	public static String ChangeSiteDialog_2;

	public static String ChangeSiteDialog_3;

	public static String ChangeSiteDialog_4;

	public static String ChangeSiteDialog_5;

	public static String ChangeSiteDialog_6;

	public static String CloseConsoleAction_0;

	public static String ColumnChooserPreferencePage_0;

	public static String ColumnChooserPreferencePage_1;

	public static String ColumnChooserPreferencePage_2;

	public static String ColumnChooserPreferencePage_3;

	public static String ColumnChooserPreferencePage_4;

	public static String ColumnChooserPreferencePage_5;

	public static String ColumnChooserPreferencePage_6;

	/**
	 * A properties key that contains a dot, a space or a hyphen can never bind, because no Java
	 * field name holds those characters. Such a key is read from the file, matches no field, and
	 * its text never reaches the UI. So new keys must keep to letters, digits and underscores, as
	 * ConnectorStatusView_0 does.
	 */
	public static String ConnectorStatusView_0;

	public static String ConnectorStatusView_1;

	public static String ConnectorStatusView_12;

	public static String ConnectorStatusView_4;

	public static String ConnectorStatusView_5;

	public static String ConnectorStatusView_6;

	public static String ConsolePreferencePage_0;

	public static String ConsolePreferencePage_1;

	public static String ConsolePreferencePage_10;

	public static String ConsolePreferencePage_2;

	public static String ConsolePreferencePage_3;

	public static String ConsolePreferencePage_4;

	public static String ConsolePreferencePage_5;

	public static String ConsolePreferencePage_6;

	public static String ConsolePreferencePage_7;

	public static String ConsolePreferencePage_8;

	public static String ConsolePreferencePage_9;

	/**
	 * Joining two fields with + fixes the word order in Java code, and a translation cannot change
	 * it. A single value with {0} and {1} slots, filled by NLS.bind, lets each language put the
	 * inserted parts where its grammar needs them. NLS.bind returns a new string and leaves the
	 * field as it was, so the same field can be bound again with other arguments.
	 */
	public static String CopyFieldMappingTemplateDialog_0;

	public static String CopyFieldMappingTemplateDialog_10;

	public static String CopyFieldMappingTemplateDialog_11;

	public static String CopyFieldMappingTemplateDialog_12;

	public static String CopyFieldMappingTemplateDialog_13;

	public static String CopyFieldMappingTemplateDialog_2;

	public static String CopyFieldMappingTemplateDialog_3;

	public static String CopyFieldMappingTemplateDialog_4;

	public static String CopyFieldMappingTemplateDialog_5;

	public static String CopyFieldMappingTemplateDialog_6;

	public static String CopyFieldMappingTemplateDialog_7;

	public static String CopyFieldMappingTemplateDialog_8;

	public static String CopyFieldMappingTemplateDialog_9;

	public static String CopyToFieldMappingTemplateAction_0;

	public static String CopyToFieldMappingTemplateDialog_0;

	public static String CopyToFieldMappingTemplateDialog_1;

	public static String CopyToFieldMappingTemplateDialog_10;

	public static String CopyToFieldMappingTemplateDialog_2;

	public static String CopyToFieldMappingTemplateDialog_3;

	public static String CopyToFieldMappingTemplateDialog_4;

	public static String CopyToFieldMappingTemplateDialog_5;

	public static String CopyToFieldMappingTemplateDialog_6;

	public static String CopyToFieldMappingTemplateDialog_7;

	public static String CopyToFieldMappingTemplateDialog_8;

	public static String CopyToFieldMappingTemplateDialog_9;

	/**
	 * Removing a text needs matching edits in two places: delete the field, and delete the line in
	 * every properties file, translations included. A line left behind without a field only never
	 * binds. Because the fields are public, search every reader before deleting one, or code that
	 * still reads it stops compiling.
	 */
	public static String DeleteFieldMappingAction_0;

	public static String DeleteFieldMappingAction_1;

	public static String DeleteFieldMappingTemplateAction_0;

	public static String DeleteFieldMappingTemplateAction_1;

	public static String DeleteFieldMappingTemplateAction_3;

	public static String DeleteHospitalEntryAction_0;

	public static String DeleteHospitalEntryAction_1;

	public static String DeleteIdentityMappingAction_0;

	public static String DeleteIdentityMappingAction_1;

	public static String DeleteIdentityMappingsAction_0;

	public static String DeleteIdentityMappingsAction_1;

	public static String DeleteIdentityMappingsAction_2;

	public static String DeleteIdentityMappingsAction_3;

	public static String DeleteIdentityMappingsAction_4;

	public static String DeleteIdentityMappingsAction_5;

	public static String DeleteRepositoryMappingAction_0;

	public static String DeleteRepositoryMappingAction_1;

	public static String DeleteRepositoryMappingAction_2;

	public static String DeleteRepositoryMappingAction_3;

	public static String DomainProjectSelectionDialog_1;

	public static String DomainProjectSelectionDialog_2;

	/**
	 * A line in a properties file whose first non-blank character is # or ! is a comment and
	 * defines no key. Commenting out the line for DuplicateUserDialog_0 therefore makes the field
	 * fall back to the next less specific file, or to the missing-message text if no file has the
	 * key. A # that appears inside a value, after the key, stays part of the text.
	 */
	public static String DuplicateUserDialog_0;

	public static String DuplicateUserDialog_1;

	public static String DuplicateUserDialog_2;

	public static String EditFieldMappingAction_0;

	public static String EditFieldMappingAction_1;

	public static String EditFieldMappingAction_2;

	public static String EditFieldMappingTemplateAction_0;

	public static String EditFieldMappingWizard_0;

	public static String EditFieldMappingWizard_1;

	public static String EditFieldMappingWizard_10;

	public static String EditFieldMappingWizard_2;

	public static String EditFieldMappingWizard_23;

	public static String EditFieldMappingWizard_24;

	public static String EditFieldMappingWizard_29;

	public static String EditFieldMappingWizard_31;

	public static String EditFieldMappingWizard_32;

	public static String EditFieldMappingWizard_9;

	public static String EditFieldMappingWizardMainPage_0;

	public static String EditFieldMappingWizardMainPage_1;

	public static String EditFieldMappingWizardMainPage_10;

	public static String EditFieldMappingWizardMainPage_11;

	public static String EditFieldMappingWizardMainPage_12;

	public static String EditFieldMappingWizardMainPage_13;

	public static String EditFieldMappingWizardMainPage_14;

	public static String EditFieldMappingWizardMainPage_15;

	public static String EditFieldMappingWizardMainPage_16;

	public static String EditFieldMappingWizardMainPage_17;

	public static String EditFieldMappingWizardMainPage_18;

	public static String EditFieldMappingWizardMainPage_19;

	public static String EditFieldMappingWizardMainPage_2;

	public static String EditFieldMappingWizardMainPage_20;

	public static String EditFieldMappingWizardMainPage_21;

	public static String EditFieldMappingWizardMainPage_22;

	public static String EditFieldMappingWizardMainPage_3;

	public static String EditFieldMappingWizardMainPage_4;

	public static String EditFieldMappingWizardMainPage_5;

	public static String EditFieldMappingWizardMainPage_6;

	public static String EditFieldMappingWizardMainPage_7;

	public static String EditFieldMappingWizardMainPage_8;

	public static String EditFieldMappingWizardMainPage_9;

	public static String EditLandscapeAction_0;

	public static String ExaminePayloadAction_1;

	public static String ExaminePayloadAction_2;

	public static String ExaminePayloadAction_3;

	public static String ExaminePayloadAction_5;

	public static String ExportFieldMappingTemplateAction_1;

	public static String ExportFieldMappingTemplateWizard_0;

	public static String ExportFieldMappingTemplateWizard_1;

	public static String ExportFieldMappingTemplateWizard_2;

	public static String ExportFieldMappingTemplateWizard_3;

	public static String ExportFieldMappingTemplateWizardDocumentPage_0;

	public static String ExportFieldMappingTemplateWizardDocumentPage_1;

	public static String ExportFieldMappingTemplateWizardDocumentPage_10;

	public static String ExportFieldMappingTemplateWizardDocumentPage_11;

	public static String ExportFieldMappingTemplateWizardDocumentPage_2;

	public static String ExportFieldMappingTemplateWizardDocumentPage_3;

	public static String ExportFieldMappingTemplateWizardDocumentPage_4;

	public static String ExportFieldMappingTemplateWizardDocumentPage_5;

	public static String ExportFieldMappingTemplateWizardDocumentPage_6;

	public static String ExportFieldMappingTemplateWizardDocumentPage_7;

	public static String ExportFieldMappingTemplateWizardDocumentPage_8;

	public static String ExportFieldMappingTemplateWizardFilePage_0;

	public static String ExportFieldMappingTemplateWizardFilePage_1;

	public static String ExportFieldMappingTemplateWizardFilePage_2;

	public static String ExportFieldMappingTemplateWizardFilePage_3;

	public static String ExportFieldMappingTemplateWizardFilePage_4;

	public static String ExportFieldMappingTemplateWizardSelectionPage_0;

	public static String ExportFieldMappingTemplateWizardSelectionPage_1;

	public static String ExportFieldMappingTemplateWizardSelectionPage_2;

	public static String ExportFieldMappingTemplateWizardSelectionPage_3;

	public static String ExportFieldMappingTemplateWizardSelectionPage_4;

	public static String ExportFieldMappingTemplateWizardTargetPage_0;

	public static String ExportFieldMappingTemplateWizardTargetPage_1;

	public static String ExportFieldMappingTemplateWizardTargetPage_2;

	public static String ExportFieldMappingTemplateWizardTargetPage_3;

	public static String ExportFieldMappingTemplateWizardTargetPage_4;

	public static String ExportQueryDefinitionAction_0;

	public static String ExternalAppProjectTitleDialog_1;

	public static String ExternalAppProjectTitleDialog_2;

	public static String ExternalAppProjectTitleDialog_3;

	public static String ExternalAppProjectTitleDialog_4;

	public static String ExternalAppProjectTitleDialog_5;

	/**
	 * Every field here can be written by any code that can see the class. Assigning
	 * FieldMappingEditorPage_0 at run time changes the text for every later reader in the plug-in,
	 * not just for the caller. The value is not restored until the class is loaded again in a new
	 * run.
	 */
	public static String FieldMappingEditorPage_0;

	public static String FieldMappingEditorPage_1;

	public static String FieldMappingEditorPage_10;

	public static String FieldMappingEditorPage_11;

	public static String FieldMappingEditorPage_12;

	public static String FieldMappingEditorPage_13;

	public static String FieldMappingEditorPage_15;

	public static String FieldMappingEditorPage_17;

	public static String FieldMappingEditorPage_2;

	public static String FieldMappingEditorPage_20;

	public static String FieldMappingEditorPage_21;

	public static String FieldMappingEditorPage_22;

	public static String FieldMappingEditorPage_23;

	public static String FieldMappingEditorPage_24;

	public static String FieldMappingEditorPage_29;

	public static String FieldMappingEditorPage_3;

	public static String FieldMappingEditorPage_30;

	public static String FieldMappingEditorPage_31;

	public static String FieldMappingEditorPage_4;

	public static String FieldMappingEditorPage_5;

	public static String FieldMappingEditorPage_6;

	public static String FieldMappingEditorPage_7;

	public static String FieldMappingEditorPage_8;

	public static String FieldMappingEditorPage_9;

	public static String FieldMappingExternalAppTemplatesSite_0;

	public static String FieldMappingLandscapeTemplatesSite_0;

	public static String FieldMappingModelObject_0;

	public static String FieldMappingModelObject_1;

	public static String FieldMappingModelObject_2;

	public static String FieldMappingSite_0;

	public static String FieldMappingSite_1;

	public static String FieldMappingSite_2;

	public static String FieldMappingsPreferencePage_0;

	public static String FieldMappingsPreferencePage_1;

	public static String FieldMappingsPreferencePage_2;

	public static String FieldMappingsPreferencePage_3;

	public static String FieldMappingTemplateSelectionDialog_1;

	public static String FieldMappingTemplateSelectionDialog_2;

	public static String FieldMappingTemplateSelectionDialog_3;

	public static String FieldMappingTemplatesSite_0;

	public static String FieldMappingTemplatesView_10;

	public static String FieldMappingTemplatesView_11;

	public static String FieldMappingTemplatesView_12;

	public static String FieldMappingTemplatesView_13;

	public static String FieldMappingTemplatesView_14;

	public static String FieldMappingTemplatesView_15;

	public static String FieldMappingTemplatesView_16;

	public static String FieldMappingTemplatesView_2;

	public static String FieldMappingTemplatesView_3;

	public static String FieldMappingTemplatesView_6;

	public static String FieldMappingTemplatesView_7;

	public static String FieldMappingWizard_0;

	/**
	 * Loading fills all fields in one reflective pass when the class initializes. Each later read
	 * is a plain static field access with no map lookup. So a large group such as this one, with
	 * dozens of keys, costs time only at that first use. Every value stays in memory for as long
	 * as the class is loaded, whether it is read or not.
	 */
	public static String FieldMappingWizardMainPage_0;

	public static String FieldMappingWizardMainPage_1;

	public static String FieldMappingWizardMainPage_10;

	public static String FieldMappingWizardMainPage_11;

	public static String FieldMappingWizardMainPage_12;

	public static String FieldMappingWizardMainPage_13;

	public static String FieldMappingWizardMainPage_14;

	public static String FieldMappingWizardMainPage_15;

	public static String FieldMappingWizardMainPage_16;

	public static String FieldMappingWizardMainPage_17;

	public static String FieldMappingWizardMainPage_18;

	public static String FieldMappingWizardMainPage_2;

	public static String FieldMappingWizardMainPage_22;

	public static String FieldMappingWizardMainPage_23;

	public static String FieldMappingWizardMainPage_24;

	public static String FieldMappingWizardMainPage_25;

	public static String FieldMappingWizardMainPage_26;

	public static String FieldMappingWizardMainPage_27;

	public static String FieldMappingWizardMainPage_28;

	public static String FieldMappingWizardMainPage_29;

	public static String FieldMappingWizardMainPage_3;

	public static String FieldMappingWizardMainPage_31;

	public static String FieldMappingWizardMainPage_32;

	public static String FieldMappingWizardMainPage_34;

	public static String FieldMappingWizardMainPage_38;

	public static String FieldMappingWizardMainPage_39;

	public static String FieldMappingWizardMainPage_4;

	public static String FieldMappingWizardMainPage_44;

	public static String FieldMappingWizardMainPage_5;

	public static String FieldMappingWizardMainPage_6;

	public static String FieldMappingWizardMainPage_63;

	public static String FieldMappingWizardMainPage_64;

	public static String FieldMappingWizardMainPage_65;

	public static String FieldMappingWizardMainPage_66;

	public static String FieldMappingWizardMainPage_67;

	public static String FieldMappingWizardMainPage_68;

	public static String FieldMappingWizardMainPage_69;

	public static String FieldMappingWizardMainPage_7;

	public static String FieldMappingWizardMainPage_70;

	public static String FieldMappingWizardMainPage_71;

	public static String FieldMappingWizardMainPage_72;

	public static String FieldMappingWizardMainPage_73;

	public static String FieldMappingWizardMainPage_75;

	public static String FieldMappingWizardMainPage_76;

	public static String FieldMappingWizardMainPage_78;

	public static String FieldMappingWizardMainPage_8;

	public static String FieldMappingWizardMainPage_80;

	public static String FieldMappingWizardMainPage_81;

	public static String FieldMappingWizardMainPage_82;

	public static String FieldMappingWizardMainPage_83;

	public static String FieldMappingWizardMainPage_84;

	public static String FieldMappingWizardMainPage_85;

	public static String FieldMappingWizardMainPage_86;

	public static String FieldMappingWizardMainPage_87;

	public static String FieldMappingWizardMainPage_88;

	public static String FieldMappingWizardMainPage_89;

	public static String FieldMappingWizardMainPage_9;

	public static String FieldMappingWizardMainPage_90;

	public static String FieldMappingWizardMainPage_91;

	public static String FieldMappingWizardMainPage_92;

	public static String FieldMappingWizardMainPage_93;

	public static String FieldMappingWizardMainPage_94;

	public static String FieldMappingWizardMainPage_95;

	public static String FixTrackersAction_0;

	public static String FixTrackersWizard_0;

	public static String FixTrackersWizardPage_0;

	public static String FixTrackersWizardPage_1;

	public static String FixTrackersWizardPage_10;

	/**
	 * A three-digit suffix also sorts by its characters. So _100 falls between _10 and _12, and
	 * _154 to _156 follow _12 before _29.
	 */
	public static String FixTrackersWizardPage_100;

	public static String FixTrackersWizardPage_12;

	public static String FixTrackersWizardPage_154;

	public static String FixTrackersWizardPage_155;

	public static String FixTrackersWizardPage_156;

	public static String FixTrackersWizardPage_29;

	public static String FixTrackersWizardPage_38;

	public static String FixTrackersWizardPage_39;

	public static String FixTrackersWizardPage_40;

	public static String FixTrackersWizardPage_41;

	public static String FixTrackersWizardPage_6;

	public static String FixTrackersWizardPage_7;

	public static String FixTrackersWizardPage_8;

	public static String FixTrackersWizardPage_93;

	public static String FixTrackersWizardPage_94;

	public static String FixTrackersWizardPage_95;

	public static String HospitalColumnSelectionDialog_1;

	public static String HospitalDetailsEditorPage_11;

	public static String HospitalDetailsEditorPage_13;

	public static String HospitalDetailsEditorPage_15;

	public static String HospitalDetailsEditorPage_16;

	public static String HospitalDetailsEditorPage_18;

	public static String HospitalDetailsEditorPage_20;

	public static String HospitalDetailsEditorPage_22;

	public static String HospitalDetailsEditorPage_24;

	public static String HospitalDetailsEditorPage_26;

	public static String HospitalDetailsEditorPage_27;

	public static String HospitalDetailsEditorPage_29;

	public static String HospitalDetailsEditorPage_3;

	public static String HospitalDetailsEditorPage_31;

	public static String HospitalDetailsEditorPage_33;

	public static String HospitalDetailsEditorPage_35;

	public static String HospitalDetailsEditorPage_37;

	public static String HospitalDetailsEditorPage_4;

	public static String HospitalDetailsEditorPage_5;

	public static String HospitalDetailsEditorPage_7;

	public static String HospitalDetailsEditorPage_9;

	public static String HospitalEditor_2;

	public static String HospitalEditor_4;

	public static String HospitalExceptionEditorPage_10;

	public static String HospitalExceptionEditorPage_12;

	public static String HospitalExceptionEditorPage_14;

	public static String HospitalExceptionEditorPage_3;

	public static String HospitalExceptionEditorPage_4;

	public static String HospitalExceptionEditorPage_6;

	public static String HospitalExceptionEditorPage_8;

	/**
	 * Backslashes in a value are escapes. The parser turns \t into a tab and drops a backslash in
	 * front of a character that has no escape meaning. A path written as C:\temp in the file
	 * therefore reaches the field as "C:", a tab and "emp". Writing C:\\temp keeps the backslash.
	 */
	public static String HospitalFilterDialog_1;

	public static String HospitalFilterDialog_10;

	public static String HospitalFilterDialog_11;

	public static String HospitalFilterDialog_12;

	public static String HospitalFilterDialog_13;

	public static String HospitalFilterDialog_14;

	public static String HospitalFilterDialog_15;

	public static String HospitalFilterDialog_16;

	public static String HospitalFilterDialog_17;

	public static String HospitalFilterDialog_18;

	public static String HospitalFilterDialog_19;

	public static String HospitalFilterDialog_2;

	public static String HospitalFilterDialog_20;

	public static String HospitalFilterDialog_21;

	public static String HospitalFilterDialog_22;

	public static String HospitalFilterDialog_23;

	public static String HospitalFilterDialog_24;

	public static String HospitalFilterDialog_25;

	public static String HospitalFilterDialog_26;

	public static String HospitalFilterDialog_27;

	public static String HospitalFilterDialog_28;

	public static String HospitalFilterDialog_3;

	public static String HospitalFilterDialog_4;

	public static String HospitalFilterDialog_5;

	public static String HospitalFilterDialog_6;

	public static String HospitalFilterDialog_7;

	public static String HospitalFilterDialog_8;

	public static String HospitalFilterDialog_9;

	public static String HospitalPreferencePage_1;

	public static String HospitalView_0;

	public static String HospitalView_1;

	public static String HospitalView_10;

	public static String HospitalView_11;

	public static String HospitalView_12;

	public static String HospitalView_13;

	public static String HospitalView_14;

	public static String HospitalView_15;

	public static String HospitalView_16;

	public static String HospitalView_17;

	public static String HospitalView_18;

	public static String HospitalView_19;

	public static String HospitalView_2;

	public static String HospitalView_20;

	public static String HospitalView_21;

	public static String HospitalView_22;

	public static String HospitalView_23;

	public static String HospitalView_24;

	public static String HospitalView_25;

	public static String HospitalView_26;

	public static String HospitalView_27;

	public static String HospitalView_28;

	public static String HospitalView_29;

	public static String HospitalView_3;

	public static String HospitalView_30;

	public static String HospitalView_4;

	public static String HospitalView_5;

	public static String HospitalView_6;

	public static String HospitalView_7;

	public static String HospitalView_8;

	/**
	 * A shorter key sorts before a longer one that starts with it. So HospitalView_8 comes first,
	 * then _81, _82 and _83, and only then _9. At the first differing position of "_83" and "_9",
	 * '8' is less than '9'.
	 */
	public static String HospitalView_81;

	public static String HospitalView_82;

	public static String HospitalView_83;

	public static String HospitalView_9;

	/**
	 * Keys that share a stem are still separate. IdentityMappingEditor_2 and
	 * IdentityMappingEditorPage_22 have no link for binding, because NLS matches each whole field
	 * name against a whole key and never by prefix.
	 */
	public static String IdentityMappingEditor_2;

	public static String IdentityMappingEditor_3;

	public static String IdentityMappingEditor_4;

	public static String IdentityMappingEditor_5;

	public static String IdentityMappingEditor_7;

	public static String IdentityMappingEditorPage_22;

	public static String IdentityMappingEditorPage_23;

	public static String IdentityMappingEditorPage_24;

	public static String IdentityMappingEditorPage_26;

	public static String IdentityMappingEditorPage_27;

	public static String IdentityMappingEditorPage_29;

	public static String IdentityMappingEditorPage_31;

	public static String IdentityMappingEditorPage_32;

	public static String IdentityMappingEditorPage_34;

	public static String IdentityMappingEditorPage_35;

	public static String IdentityMappingEditorPage_37;

	public static String IdentityMappingEditorPage_38;

	public static String IdentityMappingEditorPage_40;

	public static String IdentityMappingEditorPage_42;

	public static String IdentityMappingEditorPage_44;

	public static String IdentityMappingEditorPage_46;

	public static String IdentityMappingEditorPage_47;

	public static String IdentityMappingEditorPage_49;

	public static String IdentityMappingEditorPage_50;

	public static String IdentityMappingEditorPage_52;

	public static String IdentityMappingEditorPage_54;

	public static String IdentityMappingEditorPage_56;

	public static String IdentityMappingEditorPage_58;

	public static String IdentityMappingEditorPage_59;

	public static String IdentityMappingEditorPage_61;

	public static String IdentityMappingEditorPage_63;

	public static String IdentityMappingEditorPage_65;

	public static String IdentityMappingEditorPage_67;

	public static String IdentityMappingView_0;

	public static String IdentityMappingView_1;

	public static String IdentityMappingView_10;

	public static String IdentityMappingView_11;

	public static String IdentityMappingView_12;

	public static String IdentityMappingView_13;

	public static String IdentityMappingView_14;

	public static String IdentityMappingView_15;

	public static String IdentityMappingView_16;

	public static String IdentityMappingView_17;

	public static String IdentityMappingView_18;

	public static String IdentityMappingView_19;

	public static String IdentityMappingView_2;

	public static String IdentityMappingView_20;

	public static String IdentityMappingView_21;

	public static String IdentityMappingView_22;

	public static String IdentityMappingView_23;

	public static String IdentityMappingView_24;

	public static String IdentityMappingView_25;

	public static String IdentityMappingView_3;

	public static String IdentityMappingView_35;

	public static String IdentityMappingView_36;

	public static String IdentityMappingView_37;

	public static String IdentityMappingView_38;

	public static String IdentityMappingView_39;

	public static String IdentityMappingView_4;

	public static String IdentityMappingView_5;

	public static String IdentityMappingView_6;

	public static String IdentityMappingView_7;

	public static String IdentityMappingView_8;

	public static String IdentityMappingView_9;

	public static String ImportFieldMappingTemplateAction_0;

	public static String ImportFieldMappingTemplateWizard_0;

	/**
	 * Lookup goes through the class loader of Messages. Under OSGi, a fragment attached to this
	 * bundle can add a file such as messages_fr.properties in the same package folder, and it is
	 * found like one inside the bundle. Translations can therefore be added without changing this
	 * class or the base file.
	 */
	public static String ImportFieldMappingTemplateWizardDocumentPage_0;

	/** Message of the import wizard's document page. */
	public static String ImportFieldMappingTemplateWizardDocumentPage_1;

	public static String ImportFieldMappingTemplateWizardFilePage_0;

	public static String ImportFieldMappingTemplateWizardFilePage_1;

	public static String ImportFieldMappingTemplateWizardFilePage_2;

	public static String ImportFieldMappingTemplateWizardFilePage_3;

	public static String ImportFieldMappingTemplateWizardFilePage_4;

	public static String ImportFieldMappingTemplateWizardSourcePage_0;

	public static String ImportFieldMappingTemplateWizardSourcePage_1;

	public static String ImportFieldMappingTemplateWizardSourcePage_2;

	public static String ImportQueryWizardDocumentPage_1;

	public static String ImportQueryWizardSourcePage_6;

	public static String ImportQueryWizardSourcePage_7;

	public static String LandscapeValidationErrorDialog_1;

	public static String LandscapeValidationErrorDialog_2;

	public static String LogFileSite_0;

	public static String LogFileSite_1;

	public static String LogFileSite_2;

	public static String LogsSite_0;

	/**
	 * The parser skips leading spaces of a value. Text that must begin with a space needs that
	 * first space written as a backslash followed by a space; otherwise the field starts at the
	 * first non-blank character.
	 */
	public static String MappingRuleWizard_0;

	public static String MappingRuleWizard_1;

	public static String MappingRuleWizard_39;

	public static String MappingRuleWizard_40;

	/** Error of the mapping rule wizard when an unconditional rule already writes the target. */
	public static String MappingRuleWizard_41;

	public static String MappingRuleWizardConstantPage_1;

	public static String MappingRuleWizardConstantPage_2;

	public static String MappingRuleWizardConstantPage_4;

	public static String MappingRuleWizardConstantPage_5;

	public static String MappingRuleWizardConstantPage_6;

	public static String MappingRuleWizardFieldMappingPage_1;

	public static String MappingRuleWizardFieldMappingPage_2;

	public static String MappingRuleWizardFieldMappingPage_3;

	public static String MappingRuleWizardFieldMappingPage_4;

	public static String MappingRuleWizardMainPage_10;

	/** Label of the condition on the mapping rule wizard's main page. */
	public static String MappingRuleWizardMainPage_11;

	public static String MappingRuleWizardMainPage_2;

	public static String MappingRuleWizardMainPage_3;

	public static String MappingRuleWizardMainPage_4;

	public static String MappingRuleWizardMainPage_5;

	public static String MappingRuleWizardMainPage_6;

	public static String MappingRuleWizardMainPage_7;

	public static String MappingRuleWizardMainPage_8;

	public static String MappingRuleWizardMainPage_9;

	public static String MappingRuleWizardSnippetPage_2;

	public static String MappingRuleWizardSnippetPage_3;

	public static String MappingRuleWizardSnippetPage_4;

	public static String MappingRuleWizardSnippetPage_5;

	public static String MappingRuleWizardSnippetPage_6;

	public static String MappingRuleWizardSnippetPage_7;

	public static String MappingRuleWizardValueMapPage_1;

	public static String MappingRuleWizardValueMapPage_2;

	public static String MappingRuleWizardValueMapPage_3;

	public static String MappingRuleWizardValueMapPage_4;

	public static String MappingRuleWizardValueMapPage_5;

	public static String MappingRuleWizardValueMapPage_6;

	public static String MappingSection_0;

	public static String MapUsersAction_0;

	public static String MapUsersWizard_0;

	public static String MapUsersWizard_1;

	public static String MapUsersWizard_10;

	public static String MapUsersWizard_11;

	public static String MapUsersWizard_13;

	public static String MapUsersWizard_2;

	public static String MapUsersWizard_21;

	public static String MapUsersWizard_6;

	public static String MapUsersWizard_7;

	public static String MapUsersWizard_9;

	public static String MapUsersWizardPage_1;

	public static String MapUsersWizardPage_11;

	public static String MapUsersWizardPage_12;

	public static String MapUsersWizardPage_13;

	public static String MapUsersWizardPage_14;

	public static String MapUsersWizardPage_15;

	public static String MapUsersWizardPage_2;

	public static String MapUsersWizardPage_3;

	public static String MapUsersWizardPage_4;

	public static String MapUsersWizardPage_5;

	public static String MapUsersWizardPage_6;

	public static String MapUsersWizardPage_7;

	public static String MapUsersWizardPage_8;

	public static String MapUsersWizardPage_9;

	public static String NewGalroToSiteWizardCcfLandscapePage_0;

	public static String NewGalroToSiteWizardCcfLandscapePage_1;

	public static String NewGalroToSiteWizardCcfLandscapePage_10;

	public static String NewGalroToSiteWizardCcfLandscapePage_2;

	public static String NewGalroToSiteWizardCcfLandscapePage_3;

	public static String NewGalroToSiteWizardCcfLandscapePage_4;

	public static String NewFieldMappingWizard_0;

	public static String NewFieldMappingWizard_1;

	public static String NewFieldMappingWizardMainPage_0;

	public static String NewFieldMappingWizardMainPage_1;

	public static String NewFieldMappingWizardMainPage_10;

	public static String NewFieldMappingWizardMainPage_11;

	public static String NewFieldMappingWizardMainPage_12;

	public static String NewFieldMappingWizardMainPage_13;

	public static String NewFieldMappingWizardMainPage_14;

	public static String NewFieldMappingWizardMainPage_15;

	public static String NewFieldMappingWizardMainPage_2;

	public static String NewFieldMappingWizardMainPage_3;

	public static String NewFieldMappingWizardMainPage_4;

	public static String NewFieldMappingWizardMainPage_5;

	public static String NewFieldMappingWizardMainPage_6;

	public static String NewFieldMappingWizardMainPage_7;

	public static String NewFieldMappingWizardMainPage_8;

	public static String NewFieldMappingWizardMainPage_9;

	public static String NewLandscapeWizard_0;

	public static String NewLandscapeWizard_1;

	public static String NewLandscapeWizardConfigurationPage_1;

	public static String NewLandscapeWizardConfigurationPage_10;

	public static String NewLandscapeWizardConfigurationPage_3;

	public static String NewLandscapeWizardConfigurationPage_4;

	public static String NewLandscapeWizardConfigurationPage_5;

	public static String NewLandscapeWizardConfigurationPage_6;

	public static String NewLandscapeWizardConfigurationPage_7;

	public static String NewLandscapeWizardConfigurationPage_8;

	public static String NewLandscapeWizardConfigurationPage_9;

	public static String NewLandscapeWizardMainPage_1;

	public static String NewLandscapeWizardMainPage_2;

	public static String NewLandscapeWizardMainPage_3;

	public static String NewLandscapeWizardMainPage_4;

	public static String NewLandscapeWizardMainPage_6;

	public static String NewLandscapeWizardMainPage_7;

	public static String NewRepositoryMappingAction_1;

	public static String NewRepositoryMappingWizard_0;

	public static String NewRepositoryMappingWizard_17;

	public static String NewRepositoryMappingWizard_19;

	public static String NewRepositoryMappingWizard_2;

	public static String NewRepositoryMappingWizardMainPage_0;

	public static String NewRepositoryMappingWizardMainPage_1;

	public static String NewRepositoryMappingWizardMainPage_10;

	public static String NewRepositoryMappingWizardMainPage_13;

	public static String NewRepositoryMappingWizardMainPage_14;

	public static String NewRepositoryMappingWizardMainPage_15;

	public static String NewRepositoryMappingWizardMainPage_16;

	public static String NewRepositoryMappingWizardMainPage_17;

	public static String NewRepositoryMappingWizardMainPage_18;

	public static String NewRepositoryMappingWizardMainPage_19;

	public static String NewRepositoryMappingWizardMainPage_2;

	public static String NewRepositoryMappingWizardMainPage_20;

	public static String NewRepositoryMappingWizardMainPage_3;

	public static String NewRepositoryMappingWizardMainPage_6;

	public static String NewRepositoryMappingWizardMainPage_9;

	public static String NewRepositoryMappingWizardMappingPage_3;

	public static String NewRepositoryMappingWizardMappingPage_4;

	/**
	 * Because the fields are static, one value serves every open dialog, view or wizard at once.
	 * Two instances of the same dialog cannot show different text from one field unless the caller
	 * builds a new string, for example with NLS.bind.
	 */
	public static String ParticipantCredentialsDialog_1;

	public static String ParticipantCredentialsDialog_2;

	public static String ParticipantCredentialsDialog_3;

	public static String ParticipantCredentialsDialog_4;

	public static String PasswordDialog_1;

	public static String PasswordDialog_2;

	public static String PasswordDialog_3;

	public static String PasswordDialog_4;

	public static String PasswordDialog_5;

	public static String PasswordDialog_6;

	public static String PasswordDialog_7;

	public static String PauseSynchronizationAction_0;

	public static String ProjectMappingWizard_0;

	public static String ProjectMappingWizard_1;

	public static String ProjectMappingWizard_10;

	public static String ProjectMappingWizard_11;

	public static String ProjectMappingWizard_12;

	public static String ProjectMappingWizard_13;

	public static String ProjectMappingWizard_14;

	public static String ProjectMappingWizard_2;

	public static String ProjectMappingWizard_4;

	public static String ProjectMappingWizard_5;

	public static String ProjectMappingWizard_52;

	public static String ProjectMappingWizard_55;

	public static String ProjectMappingWizard_56;

	public static String ProjectMappingWizard_57;

	public static String ProjectMappingWizard_59;

	public static String ProjectMappingWizard_6;

	public static String ProjectMappingWizard_60;

	public static String ProjectMappingWizard_62;

	public static String ProjectMappingWizard_63;

	public static String ProjectMappingWizard_67;

	public static String ProjectMappingWizard_7;

	public static String ProjectMappingWizard_9;

	public static String ProjectMappingWizardPreviewPage_0;

	public static String ProjectMappingWizardPreviewPage_10;

	public static String ProjectMappingWizardPreviewPage_11;

	public static String ProjectMappingWizardPreviewPage_12;

	public static String ProjectMappingWizardPreviewPage_13;

	public static String ProjectMappingWizardPreviewPage_4;

	public static String ProjectMappingWizardPreviewPage_5;

	public static String ProjectMappingWizardPreviewPage_7;

	public static String ProjectMappingWizardPreviewPage_8;

	public static String ProjectMappingWizardPreviewPage_9;
	
	public static String ProjectMappingWizardSwpProductPage_0;

	public static String ProjectMappingWizardSwpProductPage_11;

	public static String ProjectMappingWizardSwpProductPage_2;

	public static String ProjectMappingWizardSwpProductPage_3;

	public static String ProjectMappingWizardSwpProductPage_4;

	public static String ProjectMappingWizardSwpProductPage_5;

	public static String ProjectMappingWizardSwpProductPage_9;

	public static String ProjectMappingWizardTeamForgeProjectPage_0;

	public static String ProjectMappingWizardTeamForgeProjectPage_11;

	public static String ProjectMappingWizardTeamForgeProjectPage_2;

	public static String ProjectMappingWizardTeamForgeProjectPage_3;

	public static String ProjectMappingWizardTeamForgeProjectPage_4;

	public static String ProjectMappingWizardTeamForgeProjectPage_7;

	public static String ProjectMappingWizardTeamForgeProjectPage_8;

	public static String ProjectMappingWizardTeamForgeProjectPage_9;

	public static String ProjectMappingWizardTeamForgeTrackerPage_0;

	public static String ProjectMappingWizardTeamForgeTrackerPage_10;

	public static String ProjectMappingWizardTeamForgeTrackerPage_11;

	public static String ProjectMappingWizardTeamForgeTrackerPage_12;

	public static String ProjectMappingWizardTeamForgeTrackerPage_14;

	public static String ProjectMappingWizardTeamForgeTrackerPage_15;

	public static String ProjectMappingWizardTeamForgeTrackerPage_18;

	public static String ProjectMappingWizardTeamForgeTrackerPage_2;

	public static String ProjectMappingWizardTeamForgeTrackerPage_20;

	public static String ProjectMappingWizardTeamForgeTrackerPage_22;

	public static String ProjectMappingWizardTeamForgeTrackerPage_3;

	public static String ProjectMappingWizardTeamForgeTrackerPage_4;

	public static String ProjectMappingWizardTeamForgeTrackerPage_6;

	public static String ProjectMappingWizardTeamForgeTrackerPage_7;

	public static String ProjectMappingWizardTeamForgeTrackerPage_9;

	/**
	 * Keys need not follow the name_number pattern. This one binds like the others, by its full
	 * field name with every underscore, so the properties file must carry exactly this key.
	 */
	public static String QC_Server_timeout;

	/**
	 * The value of a field differs from one locale to another. Code that compares shown text with
	 * a literal, for instance to find which label the user picked, matches in one language only.
	 * Comparing against the same field's current value works in every language.
	 */
	public static String QualityCenterCcfParticipant_6;

	public static String QualityCenterCcfParticipant_7;

	public static String QualityCenterMappingSection_0;

	public static String QualityCenterMappingSection_10;

	public static String QualityCenterMappingSection_11;

	public static String QualityCenterMappingSection_13;

	public static String QualityCenterMappingSection_14;

	public static String QualityCenterMappingSection_15;

	public static String QualityCenterMappingSection_4;

	public static String QualityCenterMappingSection_5;

	public static String QualityCenterMappingSection_6;

	public static String QualityCenterMappingSection_8;

	public static String QualityCenterMappingSection_9;

	public static String QualityCenterPreferencesPage_0;

	public static String QualityCenterPreferencesPage_1;

	public static String QualityCenterPreferencesPage_2;

	public static String RenameFieldMappingWizard_0;

	public static String RenameFieldMappingWizardPage_1;

	public static String RenameFieldMappingWizardPage_2;

	public static String RenameFieldMappingWizardPage_3;

	public static String RenameFieldMappingWizardPage_4;

	public static String RenameFieldMappingWizardPage_5;

	/** Title of the reverse field mapping wizard's finish page. */
	public static String ReverseFieldMappingWizardFinishPage_0;

	/** Description of the reverse field mapping wizard's finish page. */
	public static String ReverseFieldMappingWizardFinishPage_1;

	/** Choice to create a field mapping on the opposite direction. */
	public static String ReverseFieldMappingWizardFinishPage_2;

	/** Check box that activates the new field mapping. */
	public static String ReverseFieldMappingWizardFinishPage_3;

	/** Choice to create a template. */
	public static String ReverseFieldMappingWizardFinishPage_4;

	/** Label of the name on the reverse field mapping wizard's finish page. */
	public static String ReverseFieldMappingWizardFinishPage_5;

	/** Error when a template of that name exists. */
	public static String ReverseFieldMappingWizardFinishPage_6;

	/**
	 * These fields are not compile-time constants. None of them can serve as a case label in a
	 * switch or as an annotation element value. Code that needs a constant in such a place must
	 * use its own literal, which then does not come from the properties files.
	 */
	public static String ReplayHospitalAction_0;

	public static String ReplayHospitalAction_1;

	public static String ReplayHospitalAction_2;

	public static String ReplayHospitalAction_6;

	public static String RepositoryMappingDirectionSite_0;

	public static String RepositoryMappingDirectionSite_1;

	public static String RepositoryMappingDirectionSite_2;

	public static String RepositoryMappingDirectionSite_3;

	public static String RepositoryMappingDirectionSite_8;

	public static String RepositoryMappingsSite_0;

	public static String RequirementTypeSelectionDialog_1;

	public static String ResetProjectMappingDialog_1;

	public static String ResetProjectMappingDialog_10;

	public static String ResetProjectMappingDialog_11;

	public static String ResetProjectMappingDialog_12;

	public static String ResetProjectMappingDialog_2;

	public static String ResetProjectMappingDialog_3;

	public static String ResetProjectMappingDialog_4;

	public static String ResetProjectMappingDialog_5;

	public static String ResetProjectMappingDialog_6;

	public static String ResetProjectMappingDialog_7;

	public static String ResetProjectMappingDialog_8;

	public static String ResetProjectMappingDialog_9;

	public static String ResetSynchronizationStatusAction_0;

	public static String ResumeSynchronizationAction_0;

	public static String ScrumWorksMappingSection_1;

	public static String ScrumWorksMappingSection_23;

	public static String ScrumWorksMappingSection_3;

	public static String ScrumWorksMappingSection_4;

	public static String ScrumWorksMappingSection_5;

	public static String ScrumWorksSelectionDialog_0;

	public static String ScrumWorksSelectionDialog_2;

	/**
	 * The base messages.properties is the last fallback. A key added only to a translation file
	 * reaches users of that language alone, and every other locale shows the missing-message text
	 * for it. So a new key has to go into the base file as well.
	 */
	public static String SetTaskPointPersonMappingOptionDialog_1;

	public static String SetTaskPointPersonMappingOptionDialog_2;

	public static String SetTaskPointPersonMappingOptionDialog_3;

	public static String SetTaskPointPersonMappingOptionDialog_4;

	/**
	 * This key uses a mixed-case suffix. Lookup is case sensitive, so the key in every properties
	 * file, translations included, must match this capitalization exactly.
	 */
	public static String SourceForgeSiteProvider_InvalidURL_Message;

	public static String SynchronizeTeamsSprintsAction_0;

	public static String SynchronizeTeamsSprintsWizard_0;

	public static String SynchronizeTeamsSprintsWizard_1;

	public static String SynchronizeTeamsSprintsWizard_2;

	public static String SynchronizeTeamsSprintsWizard_3;

	public static String SynchronizeTeamsSprintsWizard_4;

	public static String SynchronizeTeamsSprintsWizard_5;

	public static String SynchronizeTeamsSprintsWizard_6;

	public static String SynchronizeTeamsSprintsWizard_7;

	public static String SynchronizeTeamsSprintsWizard_8;

	public static String SynchronizeTeamsSprintsWizardPage_1;

	public static String SynchronizeTeamsSprintsWizardPage_10;

	public static String SynchronizeTeamsSprintsWizardPage_11;

	public static String SynchronizeTeamsSprintsWizardPage_12;

	public static String SynchronizeTeamsSprintsWizardPage_13;

	public static String SynchronizeTeamsSprintsWizardPage_14;

	public static String SynchronizeTeamsSprintsWizardPage_2;

	public static String SynchronizeTeamsSprintsWizardPage_3;

	public static String SynchronizeTeamsSprintsWizardPage_4;

	public static String SynchronizeTeamsSprintsWizardPage_5;

	public static String SynchronizeTeamsSprintsWizardPage_6;

	public static String SynchronizeTeamsSprintsWizardPage_7;

	public static String SynchronizeTeamsSprintsWizardPage_8;

	public static String SynchronizeThemesAction_0;

	public static String SynchronizeThemesWizard_0;

	public static String SynchronizeThemesWizard_1;

	public static String SynchronizeThemesWizard_2;

	/** Error when the tracker has no themes field. */
	public static String SynchronizeThemesWizard_3;

	public static String SynchronizeThemesWizard_4;

	public static String SynchronizeThemesWizard_8;

	public static String SynchronizeThemesWizardPage_1;

	public static String SynchronizeThemesWizardPage_10;

	public static String SynchronizeThemesWizardPage_11;

	public static String SynchronizeThemesWizardPage_12;

	public static String SynchronizeThemesWizardPage_13;

	public static String SynchronizeThemesWizardPage_14;

	public static String SynchronizeThemesWizardPage_2;

	public static String SynchronizeThemesWizardPage_3;

	public static String SynchronizeThemesWizardPage_4;

	public static String SynchronizeThemesWizardPage_5;

	public static String SynchronizeThemesWizardPage_6;

	public static String SynchronizeThemesWizardPage_7;

	public static String SynchronizeThemesWizardPage_8;

	/**
	 * Java rejects two fields with the same name, so within this class each key binds at most one
	 * field. Two places that need the same text either share one field or use two keys, and each
	 * of those keys is then translated on its own.
	 */
	public static String TeamForgeMappingSection_10;

	public static String TeamForgeMappingSection_11;

	public static String TeamForgeMappingSection_13;

	public static String TeamForgeMappingSection_14;

	public static String TeamForgeMappingSection_18;

	public static String TeamForgeMappingSection_19;

	public static String TeamForgeMappingSection_20;

	public static String TeamForgeMappingSection_7;

	public static String TeamForgeMappingSection_8;

	public static String TeamForgeMappingSection_9;

	public static String TeamForgeSelectionDialog_1;

	public static String TeamForgeSelectionDialog_2;

	/**
	 * The static block passes Messages.class, and NLS fills only the fields that class declares. A
	 * subclass, or another class with fields of the same names, gets no values from this call.
	 */
	public static String TeamForgeSwpPreferencesPage_0;

	public static String TemplateAlreadyExistsDialog_1;

	public static String TemplateAlreadyExistsDialog_2;

	public static String TemplateAlreadyExistsDialog_3;

	public static String TemplateAlreadyExistsDialog_4;

	public static String TemplateAlreadyExistsDialog_5;

	public static String TemplateAlreadyExistsDialog_6;

	/**
	 * This key follows TemplateAlreadyExistsDialog_6 for the same case-blind reason as above: in
	 * lower case, "te" comes before "tf" because 'e' precedes 'f'.
	 */
	public static String TFLayoutExtractor_0;

	public static String TFLayoutExtractor_14;

	public static String TFLayoutExtractor_17;

	public static String TFLayoutExtractor_21;

	/**
	 * Only the first unescaped separator ends the key. In "ValueMapEntryDialog_1=Key: value", the
	 * '=' ends the key, and the later ':' stays in the text, so the field reads "Key: value". An
	 * '=' or ':' inside a value needs no escape.
	 */
	public static String ValueMapEntryDialog_1;

	public static String ValueMapEntryDialog_2;

	public static String ValueMapEntryDialog_3;

	public static String ValueMapEntryDialog_4;

	public static String ValueMapEntryDialog_5;

	public static String ValueMapWizard_0;

	public static String ValueMapWizard_1;

	public static String ValueMapWizardPage_0;

	public static String ValueMapWizardPage_1;

	public static String ValueMapWizardPage_10;

	public static String ValueMapWizardPage_11;

	public static String ValueMapWizardPage_12;

	public static String ValueMapWizardPage_13;

	public static String ValueMapWizardPage_3;

	public static String ValueMapWizardPage_4;

	public static String ValueMapWizardPage_5;

	public static String ValueMapWizardPage_6;

	public static String ValueMapWizardPage_7;

	public static String ValueMapWizardPage_8;

	public static String ValueMapWizardPage_9;

	/**
	 * This key sorts before XSLTInitialMFDGeneratorScriptGenerator_4 under the case-blind order.
	 * After the shared stem, '_' (95) is compared with 's' (115). By raw codes, 'S' (83) would
	 * come first and reverse the pair. Binding is not affected by either order, and this key never
	 * receives the longer key's value.
	 */
	public static String XSLTInitialMFDGenerator_4;

	/**
	 * New fields may be declared anywhere in the class, because the static block below reflects
	 * over every declared field, not only those above it. The block must stay after the
	 * declarations so it runs after any field initializer; Java runs static initializers in source
	 * order. If it ran first, an initializer would overwrite the loaded text.
	 */
	public static String XSLTInitialMFDGeneratorScriptGenerator_4;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so no instance is ever created; all use goes through the static fields. First access
	 * to any field triggers class initialization, which loads the whole bundle at once and logs
	 * every missing or unused key at that moment. Class initialization runs once, and the JVM
	 * makes its writes visible to every thread that later uses the class, so reading these fields
	 * needs no locking. Assignments made to them after initialization carry no such visibility
	 * guarantee.
	 */
	private Messages() {
	}
}
