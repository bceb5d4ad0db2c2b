/*
 * Opens the rules editor for the field mapping named Rules in setUp through
 * EditFieldMappingAction, and tearDown closes every editor without saving. Two tests add a
 * conditional constant rule through the rule wizard and then save. The first compares the stored
 * master mapping, its rule count and its version. The second changes the master first, then checks
 * that the save leaves the master as it was and that the editor stays dirty. lineHeights reads the
 * editor's private line layer by reflection to count distinct line heights, and a last test checks
 * equality of tree nodes.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.ruleOf;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.page;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.select;
import static com.galroto.ccf.ui.tests.UiTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.EditFieldMappingAction;
import com.galroto.ccf.ui.fieldmapping.FieldMappingEditor;
import com.galroto.ccf.ui.fieldmapping.FieldMappingModelObject;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J22a: edit a mapping-rules field mapping in the rules editor and save it to the master; the
 * lines between the field trees follow the rules.
 */
public class FieldMappingEditorTest {

    private FieldMappingTestSupport data;
    private IWorkbenchPage page;
    /**
     * Set in setUp from the active editor, so every test works on the editor opened there.
     */
    private FieldMappingEditor editor;

    @Before
    public void setUp() throws Exception {
        data = new FieldMappingTestSupport();
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        FieldMappingSite site = data.fieldMappingSite("Rules"); //$NON-NLS-1$
        // The action opens the editor; the test then takes it as the page's active editor.
        new EditFieldMappingAction(site).run(null);
        IEditorPart part = page.getActiveEditor();
        // Fails at once if the action opened anything other than the rules editor.
        assertTrue(part instanceof FieldMappingEditor);
        editor = (FieldMappingEditor) part;
    }

    @After
    public void tearDown() {
        // false closes without saving, so an editor left dirty by a test closes without a prompt.
        page.closeAllEditors(false);
    }

    /** Adds the constant rule "Imported" to the target field "title" under a condition. */
    private void addConstantRule() throws Throwable {
        // The handler fills the rule wizard: the first page's third text field gets the condition,
        // and the next page picks target title and enters the constant.
        data.answer(shell -> {
            Composite main = page(shell);
            press(button(main, Messages.MappingRuleWizardMainPage_7));
            type(find(main, Text.class).get(2), "status = 'Open'"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.NEXT_LABEL));
            Composite constant = page(shell);
            select(find(constant, Combo.class).get(0), "title"); //$NON-NLS-1$
            type(find(constant, Text.class).get(0), "Imported"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });
        // The editor's button opens the wizard handled by the queued answer; data.check then
        // reports how that answer went.
        press(button(editorShell(), Messages.FieldMappingEditorPage_4));
        data.check();
    }

    private Shell editorShell() {
        return editor.getSite().getShell();
    }

    /** The heights at which lines join the field trees, once the pending redraws ran. */
    private Set<Integer> lineHeights() throws Exception {
        // Drains the display queue, so figure updates posted after a change have run before the
        // lines are read.
        while (Display.getCurrent().readAndDispatch()) {
            // runs the pending redraws
        }
        // lines is a private field of the editor, hence reflection; renaming it there makes this
        // throw NoSuchFieldException.
        Field lines = FieldMappingEditor.class.getDeclaredField("lines"); //$NON-NLS-1$
        lines.setAccessible(true);
        Set<Integer> heights = new HashSet<Integer>();
        for (Object line : ((IFigure) lines.get(editor)).getChildren()) {
            // Each polyline's start y goes into a set, so lines that start at the same height
            // count once.
            heights.add(((Polyline) line).getStart().y);
        }
        return heights;
    }

    @Test
    public void savesAnAddedRuleToTheMaster() throws Throwable {
        // one line for each of the two rules that join a source and a target field
        assertEquals(2, lineHeights().size());
        addConstantRule();
        assertTrue(editor.isDirty());
        editor.doSave(new NullProgressMonitor());
        FieldMapping stored = data.client.getFieldMapping(data.rules.getId());
        FieldMappingRule constant = ruleOf(stored.getRules(), FieldMappingRuleType.CONDITIONAL_CONSTANT);
        assertEquals("title", constant.getTarget()); //$NON-NLS-1$
        assertEquals("Imported", constant.getXmlContent()); //$NON-NLS-1$
        assertEquals("status = 'Open'", constant.getCondition()); //$NON-NLS-1$
        // The four rules already on the master, plus the added constant rule.
        assertEquals(4 + 1, stored.getRules().size());
        // The save raises the stored version by one.
        assertEquals(data.rules.getVersion() + 1, stored.getVersion());
        // The added constant rule joins no source field, so the line count stays at 2.
        assertEquals(2, lineHeights().size());
    }

    @Test
    public void refusesToOverwriteAChangeMadeOnTheMaster() throws Throwable {
        // Changes the master behind the editor: removes its direct-field rule and stores the
        // result before the editor saves.
        FieldMapping elsewhere = data.client.getFieldMapping(data.rules.getId());
        elsewhere.getRules().remove(ruleOf(elsewhere.getRules(), FieldMappingRuleType.DIRECT_FIELD));
        data.client.updateFieldMapping(elsewhere);
        addConstantRule();
        // Confirms the dialog that the save shows.
        data.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        editor.doSave(new NullProgressMonitor());
        data.check();
        FieldMapping stored = data.client.getFieldMapping(data.rules.getId());
        // The master keeps the other change: the removed rule stays gone, and the editor's
        // constant rule was not written.
        assertNull(ruleOf(stored.getRules(), FieldMappingRuleType.DIRECT_FIELD));
        assertNull(ruleOf(stored.getRules(), FieldMappingRuleType.CONDITIONAL_CONSTANT));
        // The editor stays dirty and keeps its unsaved rule.
        assertTrue(editor.isDirty());
    }

    /** Tree nodes of fields "Aa" and "BB", whose texts hash alike, stay distinct; equal nodes stay equal. */
    @Test
    public void nodesAreEqualOnlyByNameTypeAndParent() {
        FieldMappingModelObject aa = new FieldMappingModelObject("Aa", FieldMappingModelObject.TYPE_FIELD, null, null); //$NON-NLS-1$
        FieldMappingModelObject bb = new FieldMappingModelObject("BB", FieldMappingModelObject.TYPE_FIELD, null, null); //$NON-NLS-1$
        // "Aa" and "BB" have equal String hash codes, so equality must compare more than the hash.
        assertFalse(aa.equals(bb));
        // A string built from a node's parts is not equal to the node.
        assertFalse(aa.equals("Aa1null")); //$NON-NLS-1$
        // Two value nodes with the same name, type and parent are equal although their last
        // arguments differ.
        assertEquals(new FieldMappingModelObject("x", FieldMappingModelObject.TYPE_VALUE, aa, "x"), //$NON-NLS-1$ //$NON-NLS-2$
                new FieldMappingModelObject("x", FieldMappingModelObject.TYPE_VALUE, aa, null)); //$NON-NLS-1$
    }
}
