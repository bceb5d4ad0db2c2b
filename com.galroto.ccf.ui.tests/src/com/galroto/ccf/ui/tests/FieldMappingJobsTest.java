/*
 * Exercises four field-mapping actions on nodes of the site tree against the test server:
 * activation, editing a custom-XSLT mapping in a text editor, deletion, and copying to a project
 * template. setUp adds a custom-XSLT mapping named Xslt on the forward direction and makes it
 * active, so the Rules mapping starts inactive in each test; tearDown closes all editors without
 * saving. Dialog answers are queued with data.answer before an action runs and checked with
 * data.check after it. editAndSave drives the active text editor as a user would.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.rule;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.ruleOf;
import static com.galroto.ccf.ui.tests.SiteTestSupport.directionSite;
import static com.galroto.ccf.ui.tests.SiteTestSupport.fieldMapping;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static com.galroto.ccf.ui.tests.UiTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.ActivateFieldMappingAction;
import com.galroto.ccf.ui.actions.CopyToFieldMappingTemplateAction;
import com.galroto.ccf.ui.actions.DeleteFieldMappingAction;
import com.galroto.ccf.ui.actions.EditFieldMappingAction;
import com.galroto.ccf.ui.editors.ExternalFileEditorInput;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J21-J24: activate, edit (custom XSLT), delete and copy to a template the field mappings of a
 * direction, through the registered action delegates on the nodes of the site tree.
 */
public class FieldMappingJobsTest {

    /**
     * Initial stylesheet stored in the Xslt mapping; editAndSave expects the editor to show
     * exactly this text.
     */
    private static final String XSLT = "<xsl:stylesheet version=\"1.0\"/>"; //$NON-NLS-1$
    /**
     * Replacement text, expected back unchanged from the stored rule.
     */
    private static final String EDITED = "<xsl:stylesheet version=\"1.0\"><!-- edited --></xsl:stylesheet>"; //$NON-NLS-1$

    private FieldMappingTestSupport data;
    /**
     * The created Xslt mapping as the server returned it, which holds the id used for later
     * lookups.
     */
    private FieldMapping xslt;

    /** Adds the custom-XSLT mapping "Xslt" to the forward direction and makes it the active one. */
    @Before
    public void setUp() throws Exception {
        data = new FieldMappingTestSupport();
        FieldMapping mapping = fieldMapping("Xslt", FieldMappingKind.CUSTOM_XSLT, //$NON-NLS-1$
                FieldMappingScope.REPOSITORY_MAPPING_DIRECTION, data.forward);
        mapping.getRules().add(rule(FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT, null, null, XSLT));
        xslt = data.client.createFieldMapping(mapping);
        // The direction is fetched again, so the update carries its current server state.
        RepositoryMappingDirection direction = data.client.getRepositoryMappingDirection(data.forward.getId());
        direction.setActiveFieldMapping(xslt);
        data.client.updateRepositoryMappingDirection(direction);
    }

    @After
    public void tearDown() {
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
    }

    /**
     * Checks the text shown in the active editor, replaces it and saves the editor as a user
     * would; returns the editor's input.
     */
    static ExternalFileEditorInput editAndSave(String shown, String text) {
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IEditorPart part = page.getActiveEditor();
        // getAdapter gives the text editor behind the part, whose document provider holds the
        // shown text.
        ITextEditor editor = part.getAdapter(ITextEditor.class);
        IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
        // Checks the loaded text before replacing it.
        assertEquals(shown, document.get());
        document.set(text);
        assertTrue(part.isDirty());
        // false saves without asking the user to confirm.
        page.saveEditor(part, false);
        // Drains the display queue, so work the save posted to the display has run before the
        // dirty flag and the stored mapping are checked.
        while (Display.getCurrent().readAndDispatch()) {
            // let the save's notifications run
        }
        assertFalse(part.isDirty());
        // The cast fails if the editor was opened on another kind of input.
        return (ExternalFileEditorInput) part.getEditorInput();
    }

    /** J21: the confirmed activation makes "Rules" the direction's active field mapping. */
    @Test
    public void activateMakesTheMappingActive() throws Throwable {
        FieldMappingSite site = data.fieldMappingSite("Rules"); //$NON-NLS-1$
        data.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        assertTrue(run(new ActivateFieldMappingAction(), site));
        data.check();
        assertEquals(data.rules.getId(),
                data.client.getRepositoryMappingDirection(data.forward.getId()).getActiveFieldMapping().getId());
        assertTrue(site.isActiveMapping());
    }

    /** J22b: the XSLT edited in a text editor is saved back to the master. */
    @Test
    public void editedXsltIsSavedToTheMaster() throws Throwable {
        assertTrue(run(new EditFieldMappingAction(), data.fieldMappingSite("Xslt"))); //$NON-NLS-1$
        ExternalFileEditorInput input = editAndSave(XSLT, EDITED);
        FieldMapping stored = data.client.getFieldMapping(xslt.getId());
        assertEquals(EDITED, ruleOf(stored.getRules(), FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT).getXmlContent());
        // Version 2 means one update after creation.
        assertEquals(2, stored.getVersion());
        // The editor input is named after the direction node's text, then _FieldMapping_, then the
        // mapping id.
        assertEquals(directionSite(data.repositoryMappingSite, Directions.FORWARD).getTextWithoutHospitalEntries() + "_FieldMapping_" //$NON-NLS-1$
                + xslt.getId(), input.getName());
    }

    /** J23: a confirmed delete removes the mapping; the active mapping cannot be deleted. */
    @Test
    public void deleteRemovesTheMappingButNotTheActiveOne() throws Throwable {
        // Selecting Xslt, the active mapping, together with Rules makes the action return false,
        // and neither mapping is deleted.
        assertFalse(run(new DeleteFieldMappingAction(), data.fieldMappingSite("Xslt"), data.fieldMappingSite("Rules"))); //$NON-NLS-1$ //$NON-NLS-2$
        assertNotNull(data.storedMapping(data.forward, "Xslt")); //$NON-NLS-1$
        assertNotNull(data.storedMapping(data.forward, "Rules")); //$NON-NLS-1$

        data.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        // Rules alone is inactive, so once confirmed it is deleted while Xslt stays.
        assertTrue(run(new DeleteFieldMappingAction(), data.fieldMappingSite("Rules"))); //$NON-NLS-1$
        data.check();
        assertNull(data.storedMapping(data.forward, "Rules")); //$NON-NLS-1$
        assertNotNull(data.storedMapping(data.forward, "Xslt")); //$NON-NLS-1$
    }

    /** J24: the rules copied into a new project template, with the mapping linked to it. */
    @Test
    public void copyToANewProjectTemplateAndLink() throws Throwable {
        // Enters the template name in the dialog's first text field and confirms.
        data.answer(shell -> {
            type(find(shell, Text.class).get(0), "Rules Template"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        assertTrue(run(new CopyToFieldMappingTemplateAction(), data.fieldMappingSite("Rules"))); //$NON-NLS-1$
        data.check();

        FieldMappingExternalAppTemplate[] templates = data.client.getFieldMappingExternalAppTemplates(data.externalApp);
        // Exactly one template exists for the external app after the copy.
        assertEquals(1, templates.length);
        assertEquals("Rules Template", templates[0].getName()); //$NON-NLS-1$
        assertEquals(Directions.FORWARD, templates[0].getDirection());
        assertEquals(FieldMappingKind.MAPPING_RULES, templates[0].getKind());
        // describe compares the rules by type, source, target and value map, in order.
        assertEquals(describe(data.rules.getRules()), describe(templates[0].getRules()));
        // The value map of the Rules mapping, StatusMap, is copied along with its rules.
        assertEquals("StatusMap", templates[0].getValueMaps().get(0).getName()); //$NON-NLS-1$
        FieldMapping linked = data.client.getFieldMapping(data.rules.getId());
        // The mapping itself moves to external-app scope and takes the template's name.
        assertEquals(FieldMappingScope.EXTERNAL_APP, linked.getScope());
        assertEquals("Rules Template", linked.getName()); //$NON-NLS-1$
    }

    /** J24: invalid and duplicate template names keep OK disabled and say why. */
    @Test
    public void copyRefusesInvalidAndDuplicateNames() throws Throwable {
        // A stored template named Existing makes that name a duplicate.
        FieldMappingExternalAppTemplate existing = new FieldMappingExternalAppTemplate();
        existing.setName("Existing"); //$NON-NLS-1$
        existing.setKind(FieldMappingKind.MAPPING_RULES);
        existing.setDirection(Directions.FORWARD);
        existing.setParent(data.externalApp);
        data.client.createFieldMappingExternalAppTemplate(existing);
        // Filled inside the dialog handler: for each name, first OK's enabled state and then the
        // shown error.
        final List<Object> seen = new ArrayList<Object>();
        data.answer(shell -> {
            // bad-name is expected to give message 4 and Existing message 9, with OK disabled both
            // times.
            for (String name : new String[] { "bad-name", "Existing" }) { //$NON-NLS-1$ //$NON-NLS-2$
                type(find(shell, Text.class).get(0), name);
                seen.add(button(shell, IDialogConstants.OK_LABEL).isEnabled());
                seen.add(shownError(shell));
            }
            // Cancel closes the dialog without creating a template.
            press(button(shell, IDialogConstants.CANCEL_LABEL));
        });
        run(new CopyToFieldMappingTemplateAction(), data.fieldMappingSite("Rules")); //$NON-NLS-1$
        data.check();
        assertEquals(false, seen.get(0));
        assertEquals(Messages.CopyToFieldMappingTemplateDialog_4, seen.get(1));
        assertEquals(false, seen.get(2));
        assertEquals(Messages.CopyToFieldMappingTemplateDialog_9, seen.get(3));
        // Only the Existing template remains, and Rules keeps its direction scope.
        assertEquals(1, data.client.getFieldMappingExternalAppTemplates(data.externalApp).length);
        assertEquals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION,
                data.client.getFieldMapping(data.rules.getId()).getScope());
    }

    /** The error message the dialog shows, or null. */
    private static String shownError(Shell shell) {
        // Returns the first visible label that shows either of the two error messages; hidden
        // labels are ignored.
        for (Label label : find(shell, Label.class)) {
            if (label.isVisible() && (label.getText().equals(Messages.CopyToFieldMappingTemplateDialog_4)
                    || label.getText().equals(Messages.CopyToFieldMappingTemplateDialog_9))) {
                return label.getText();
            }
        }
        return null;
    }

    /**
     * One string per rule from its type, source, target and value map, so two lists compare equal
     * only on those fields and in the same order.
     */
    private static List<String> describe(List<FieldMappingRule> rules) {
        List<String> described = new ArrayList<String>();
        for (FieldMappingRule rule : rules) {
            described.add(rule.getType() + " " + rule.getSource() + " " + rule.getTarget() + " " + rule.getValueMap()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        return described;
    }
}
