/*
 * Tests that drive the reverse field mapping wizard opened by ReverseFieldMappingAction on the
 * "Rules" field mapping site, using test data from FieldMappingTestSupport. Each test first queues
 * the wizard's answers with data.answer, then runs the action and calls data.check. It then
 * asserts on what the client stored, or on widget state that the answers saved into a list while
 * the dialog was open. The reversed mapping is always looked up on data.reverse by the name typed
 * into the wizard.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.ruleOf;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.page;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static com.galroto.ccf.ui.tests.UiTestSupport.type;
import static com.galroto.ccf.ui.tests.UiTestSupport.wizard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingValueMapEntry;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.ReverseFieldMappingAction;
import com.galroto.ccf.ui.core.GenericArtifact;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * J27: reverse a mapping-rules field mapping into a field mapping of the opposite direction.
 */
public class ReverseFieldMappingTest {

    @Test
    public void storesTheReversedFieldMappingOnTheOppositeDirection() throws Throwable {
        FieldMappingTestSupport data = new FieldMappingTestSupport();
        // Holds values read while the wizard is open, in order: whether Finish is enabled for the
        // name "a-b", then the page error message; they are asserted once run returns.
        final List<Object> seen = new ArrayList<Object>();
        data.answer(shell -> {
            press(button(shell, IDialogConstants.NEXT_LABEL));
            Composite page = page(shell);
            Text name = find(page, Text.class).get(0);
            // The name "a-b" must be rejected: Finish is expected to be disabled and the error to
            // equal NewFieldMappingWizardMainPage_6 before the valid name replaces it.
            type(name, "a-b"); //$NON-NLS-1$
            seen.add(button(shell, IDialogConstants.FINISH_LABEL).isEnabled());
            seen.add(wizard(shell).getCurrentPage().getErrorMessage());
            type(name, "Reversed Rules"); //$NON-NLS-1$
            // Before Finish, presses the page button labelled by
            // ReverseFieldMappingWizardFinishPage_3; the last assertion expects the stored mapping
            // to be the reverse direction's active field mapping.
            press(button(page, Messages.ReverseFieldMappingWizardFinishPage_3));
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });
        assertTrue(run(new ReverseFieldMappingAction(), data.fieldMappingSite("Rules"))); //$NON-NLS-1$
        data.check();
        assertFalse((Boolean) seen.get(0));
        assertEquals(Messages.NewFieldMappingWizardMainPage_6, seen.get(1));

        FieldMapping reversed = data.storedMapping(data.reverse, "Reversed Rules"); //$NON-NLS-1$
        assertNotNull(reversed);
        // The rules are checked in the reversed direction's terms: the direct field rule must read
        // title and write summary, and the value map rule must read state and write status.
        FieldMappingRule field = ruleOf(reversed.getRules(), FieldMappingRuleType.DIRECT_FIELD);
        assertEquals("title", field.getSource()); //$NON-NLS-1$
        assertEquals("summary", field.getTarget()); //$NON-NLS-1$
        FieldMappingRule valueMapRule = ruleOf(reversed.getRules(), FieldMappingRuleType.DIRECT_VALUE_MAP);
        assertEquals("state", valueMapRule.getSource()); //$NON-NLS-1$
        assertEquals("status", valueMapRule.getTarget()); //$NON-NLS-1$
        // Only the first entry of the first value map is checked; it must map New to Open.
        FieldMappingValueMapEntry entry = reversed.getValueMaps().get(0).getEntries().get(0);
        assertEquals("New", entry.getSource()); //$NON-NLS-1$
        assertEquals("Open", entry.getTarget()); //$NON-NLS-1$
        // The source layout rule's XML is parsed back into a GenericArtifact, and the field title
        // must be found in it.
        GenericArtifact sourceLayout = GenericArtifact.fromXml(
                ruleOf(reversed.getRules(), FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT).getXmlContent());
        assertNotNull(sourceLayout.getField("title")); //$NON-NLS-1$
        // The direction is read back from the client, so this checks the stored active field
        // mapping and not an object held by the test.
        assertEquals(reversed.getId(),
                data.client.getRepositoryMappingDirection(data.reverse.getId()).getActiveFieldMapping().getId());
    }

    /** A finish after a failed save swaps the layouts once; a layout field with an empty value list loads. */
    @Test
    public void aFinishAfterAFailedSaveStoresTheLayoutsSwappedOnce() throws Throwable {
        FieldMappingTestSupport data = new FieldMappingTestSupport();
        FieldMappingRule layout = ruleOf(data.rules.getRules(), FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT);
        // Gives the summary field an empty value list in the source layout and saves it, so
        // loading such a field is covered; after the swap it sits in the target layout and must
        // still have no values.
        layout.setXmlContent(layout.getXmlContent().replace("summary (summary)", "summary (summary) Values: [ ]")); //$NON-NLS-1$ //$NON-NLS-2$
        data.client.updateFieldMapping(data.rules);
        // The master data file's bytes are kept before the wizard opens so they can be written
        // back after the failed save.
        Path file = SiteTestSupport.dataFile("master-", data.url).toPath(); //$NON-NLS-1$
        byte[] stored = Files.readAllBytes(file);
        data.answer(shell -> {
            press(button(shell, IDialogConstants.NEXT_LABEL));
            type(find(page(shell), Text.class).get(0), "Reversed Rules"); //$NON-NLS-1$
            // An empty master file makes the first Finish fail; restoring the saved bytes lets the
            // second Finish store the mapping.
            Files.write(file, new byte[0]);
            press(button(shell, IDialogConstants.FINISH_LABEL));
            Files.write(file, stored);
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });
        assertTrue(run(new ReverseFieldMappingAction(), data.fieldMappingSite("Rules"))); //$NON-NLS-1$
        data.check();

        FieldMapping reversed = data.storedMapping(data.reverse, "Reversed Rules"); //$NON-NLS-1$
        // title in the source layout and summary in the target layout show that the layouts were
        // swapped exactly once; a second swap on the retry would have put them back.
        assertNotNull(GenericArtifact.fromXml(ruleOf(reversed.getRules(),
                FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT).getXmlContent()).getField("title")); //$NON-NLS-1$
        assertTrue(GenericArtifact.fromXml(ruleOf(reversed.getRules(), FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT)
                .getXmlContent()).getField("summary").getValues().isEmpty()); //$NON-NLS-1$
    }

    /** The wizard opens for a value map whose reversed source has no value list, and with the load error when the master cannot be read. */
    @Test
    public void opensWithoutAValueListAndWithoutItsRules() throws Throwable {
        FieldMappingTestSupport data = new FieldMappingTestSupport();
        // The target layout is replaced by one holding only title and state, so the reversed
        // source of the value map has no value list.
        GenericArtifact layout = new GenericArtifact("Defect"); //$NON-NLS-1$
        layout.addField("title"); //$NON-NLS-1$
        layout.addField("state"); //$NON-NLS-1$
        ruleOf(data.rules.getRules(), FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT).setXmlContent(layout.toXml());
        data.client.updateFieldMapping(data.rules);
        List<Object> seen = new ArrayList<Object>();
        // One answer is queued per wizard run; each saves the error message and whether Finish is
        // enabled, then cancels.
        for (int i = 0; i < 2; i++) {
            data.answer(shell -> {
                seen.add(wizard(shell).getCurrentPage().getErrorMessage());
                seen.add(button(shell, IDialogConstants.FINISH_LABEL).isEnabled());
                press(button(shell, IDialogConstants.CANCEL_LABEL));
            });
        }
        assertTrue(run(new ReverseFieldMappingAction(), data.fieldMappingSite("Rules"))); //$NON-NLS-1$
        FieldMappingSite site = data.fieldMappingSite("Rules"); //$NON-NLS-1$
        // The site is built first and only then is the master file emptied, so the second run
        // opens with the load error.
        Files.write(SiteTestSupport.dataFile("master-", data.url).toPath(), new byte[0]); //$NON-NLS-1$
        assertTrue(run(new ReverseFieldMappingAction(), site));
        data.check();
        // First run: no error and Finish enabled; second run: EditFieldMappingWizard_1 and Finish
        // disabled.
        assertEquals(Arrays.asList(null, true, Messages.EditFieldMappingWizard_1, false), seen);
    }
}
