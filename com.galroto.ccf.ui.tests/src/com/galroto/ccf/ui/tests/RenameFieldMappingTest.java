/*
 * Checks RenameFieldMappingAction on the field mapping site named "Rules" and answers its wizard
 * from a callback that data.answer registers before the action opens the modal dialog. setUp adds
 * a second mapping named "Other" to the same forward direction, which gives the wizard a taken
 * name to refuse. Afterwards storedMapping looks up the forward direction's mappings by name on
 * the master to show whether the rename took place.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.fieldMapping;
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
import static org.junit.Assert.assertNull;

import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.RenameFieldMappingAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

/**
 * J26: rename a field mapping through the rename action and wizard.
 */
public class RenameFieldMappingTest {

    private FieldMappingTestSupport data;

    @Before
    public void setUp() throws Exception {
        data = new FieldMappingTestSupport();
        // Same scope and direction as "Rules", so "Other" counts as a name already in use.
        data.client.createFieldMapping(fieldMapping("Other", FieldMappingKind.CUSTOM_XSLT, //$NON-NLS-1$
                FieldMappingScope.REPOSITORY_MAPPING_DIRECTION, data.forward));
    }

    @Test
    public void renamesTheFieldMappingOnTheMaster() throws Throwable {
        // The answer has to be registered before run, because the action opens the wizard modally
        // and only the callback can type and press while it is open.
        data.answer(shell -> {
            type(find(page(shell), Text.class).get(0), "Renamed Rules"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });
        run(new RenameFieldMappingAction(), data.fieldMappingSite("Rules")); //$NON-NLS-1$
        data.check();
        assertNotNull(data.storedMapping(data.forward, "Renamed Rules")); //$NON-NLS-1$
        // The old name is gone, so the mapping was renamed and not copied.
        assertNull(data.storedMapping(data.forward, "Rules")); //$NON-NLS-1$
    }

    @Test
    public void refusesUsedInvalidAndUnchangedNames() throws Throwable {
        final List<Object> seen = new ArrayList<Object>();
        data.answer(shell -> {
            Text name = find(page(shell), Text.class).get(0);
            // The values are a used name, a name with a hyphen, the unchanged name and a blank,
            // each typed into the same name field.
            for (String value : new String[] { "Other", "a-b", "Rules", " " }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                type(name, value);
                // seen holds one pair per value: the Finish state at an even index and the page's
                // error message at the following odd index.
                seen.add(button(shell, IDialogConstants.FINISH_LABEL).isEnabled());
                seen.add(wizard(shell).getCurrentPage().getErrorMessage());
            }
            // Cancel leaves the master untouched, which the last assert relies on.
            press(button(shell, IDialogConstants.CANCEL_LABEL));
        });
        run(new RenameFieldMappingAction(), data.fieldMappingSite("Rules")); //$NON-NLS-1$
        data.check();
        // Index 1 is the error for "Other" and index 3 is the error for "a-b"; for the unchanged
        // and blank names only the disabled Finish button is checked.
        assertEquals(Messages.RenameFieldMappingWizardPage_4, seen.get(1));
        assertEquals(Messages.RenameFieldMappingWizardPage_5, seen.get(3));
        // Stepping by 2 visits only the Finish states at 0, 2, 4 and 6.
        for (int i = 0; i < seen.size(); i += 2) {
            assertFalse((Boolean) seen.get(i));
        }
        assertNotNull(data.storedMapping(data.forward, "Rules")); //$NON-NLS-1$
    }
}
