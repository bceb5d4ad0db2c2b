/*
 * Drives the mapping rule wizard in a real dialog, with one existing rule that already writes the
 * target field "title". While the dialog is open, the answer callback presses buttons and picks
 * combo entries, recording what the pages show. The recorded values and the built rule are
 * asserted only after the dialog has closed.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.page;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.select;
import static com.galroto.ccf.ui.tests.UiTestSupport.wizard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.fieldmapping.MappingRuleWizard;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

/**
 * Rule validations of the mapping rule wizard: a snippet needs a name, and two rules without a
 * condition may not write the same target field.
 */
public class MappingRuleWizardTest {

    @Test
    public void checksSnippetNameAndTargetInUse() throws Throwable {
        UiTestSupport support = new UiTestSupport();
        List<FieldMappingRule> rules = new ArrayList<FieldMappingRule>();
        // The only existing rule maps "summary" to "title", so a new rule that targets "title"
        // must be refused.
        rules.add(FieldMappingTestSupport.rule(FieldMappingRuleType.DIRECT_FIELD, "summary", "title", null)); //$NON-NLS-1$ //$NON-NLS-2$
        // Source fields are "summary" and "status", target fields are "title" and "state"; the
        // combos below pick from these.
        MappingRuleWizard wizard = new MappingRuleWizard(null, null, null, null, rules,
                new ArrayList<FieldMappingValueMap>(), null, null, new String[] { "summary", "status" }, //$NON-NLS-1$ //$NON-NLS-2$
                new String[] { "title", "state" }, Arrays.asList("sourceArtifactId"), Arrays.asList("targetArtifactId"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                true, true);
        // Filled in order: the error after MainPage_9, whether Finish is enabled, and the error
        // after the colliding choice.
        final List<Object> seen = new ArrayList<Object>();
        support.answer(shell -> {
            Composite main = page(shell);
            // Pressing MainPage_9 with nothing else entered must leave MainPage_10 as the page's
            // error message.
            press(button(main, Messages.MappingRuleWizardMainPage_9));
            seen.add(wizard(shell).getCurrentPage().getErrorMessage());
            press(button(main, Messages.MappingRuleWizardMainPage_6));
            press(button(shell, IDialogConstants.NEXT_LABEL));
            Composite fields = page(shell);
            // The first combo sets the rule's source and the second its target, as the final
            // assertions on "status" and "state" show.
            select(find(fields, Combo.class).get(0), "status"); //$NON-NLS-1$
            // Choosing "title" collides with the existing rule, so Finish must be disabled and the
            // page must show MappingRuleWizard_41.
            select(find(fields, Combo.class).get(1), "title"); //$NON-NLS-1$
            seen.add(button(shell, IDialogConstants.FINISH_LABEL).isEnabled());
            seen.add(wizard(shell).getCurrentPage().getErrorMessage());
            // The unused target "state" clears the collision, so Finish closes the dialog with
            // Window.OK.
            select(find(fields, Combo.class).get(1), "state"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });
        int result = new CustomWizardDialog(Display.getDefault().getActiveShell(), wizard).open();
        support.check();
        assertEquals(Messages.MappingRuleWizardMainPage_10, seen.get(0));
        assertFalse((Boolean) seen.get(1));
        assertEquals(Messages.MappingRuleWizard_41, seen.get(2));
        assertEquals(Window.OK, result);
        // The rule reflects the last selections; no condition was entered, so it stays null.
        FieldMappingRule rule = wizard.getRule();
        assertEquals(FieldMappingRuleType.DIRECT_FIELD, rule.getType());
        assertEquals("status", rule.getSource()); //$NON-NLS-1$
        assertEquals("state", rule.getTarget()); //$NON-NLS-1$
        assertNull(rule.getCondition());
    }
}
