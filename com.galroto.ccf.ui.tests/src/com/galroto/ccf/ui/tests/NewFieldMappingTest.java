/*
 * Tests the new field mapping wizard against a project-level XSLT template that setUp stores
 * through FieldMappingTestSupport. Each test registers an answer that drives the wizard, runs
 * NewFieldMappingAction on the forward direction's site, and reads back what was stored. The last
 * test edits the stored master data before opening the wizard, and checks that a repeated opening
 * does not import landscape templates again.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.directionSite;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.choose;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.page;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static com.galroto.ccf.ui.tests.UiTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.model.Capabilities;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.Version;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.NewFieldMappingAction;

import java.beans.XMLDecoder;
import java.io.FileInputStream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Before;
import org.junit.Test;

/**
 * J25: create a field mapping from a project template, as a copy or linked.
 */
public class NewFieldMappingTest {

    private FieldMappingTestSupport data;

    @Before
    public void setUp() throws Exception {
        data = new FieldMappingTestSupport();
        // A project-scope CUSTOM_XSLT template for the forward direction, with one rule holding
        // the XSLT document; both wizard tests pick it.
        FieldMappingExternalAppTemplate template = new FieldMappingExternalAppTemplate();
        template.setName("Defect Xslt"); //$NON-NLS-1$
        template.setKind(FieldMappingKind.CUSTOM_XSLT);
        template.setDirection(Directions.FORWARD);
        template.setParent(data.externalApp);
        template.getRules().add(FieldMappingTestSupport.rule(FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT, null, null,
                "<xsl:stylesheet/>")); //$NON-NLS-1$
        data.client.createFieldMappingExternalAppTemplate(template);
    }

    /** Picks the template in the wizard's tree as a click would. */
    private static void pickTemplate(Shell shell) {
        // The first tree on the page holds category items, whose children are templates; the
        // project template's label adds " (Project)" to its name.
        Tree tree = find(page(shell), Tree.class).get(0);
        for (TreeItem category : tree.getItems()) {
            for (TreeItem item : category.getItems()) {
                if (item.getText().equals("Defect Xslt (Project)")) { //$NON-NLS-1$
                    choose(item);
                    return;
                }
            }
        }
        throw new AssertionError("template not listed"); //$NON-NLS-1$
    }

    @Test
    public void createsACopyOfTheTemplate() throws Throwable {
        data.answer(shell -> {
            pickTemplate(shell);
            // A copy takes the name typed into the page's first text field.
            type(find(page(shell), Text.class).get(0), "My Defects"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });
        run(new NewFieldMappingAction(), directionSite(data.repositoryMappingSite, Directions.FORWARD));
        data.check();
        // The copy is stored on the forward direction under the typed name, with direction scope
        // and the template's kind and XSLT content.
        FieldMapping created = data.storedMapping(data.forward, "My Defects"); //$NON-NLS-1$
        assertNotNull(created);
        assertEquals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION, created.getScope());
        assertEquals(FieldMappingKind.CUSTOM_XSLT, created.getKind());
        assertEquals("<xsl:stylesheet/>", created.getRules().get(0).getXmlContent()); //$NON-NLS-1$
    }

    @Test
    public void createsAMappingLinkedToTheTemplate() throws Throwable {
        data.answer(shell -> {
            // Pressing NewFieldMappingWizardMainPage_2 before picking makes the new mapping a
            // link, and no name is typed.
            press(button(shell, Messages.NewFieldMappingWizardMainPage_2));
            pickTemplate(shell);
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });
        run(new NewFieldMappingAction(), directionSite(data.repositoryMappingSite, Directions.FORWARD));
        data.check();
        // A linked mapping is stored under the template's own name with project scope and holds no
        // rules of its own.
        FieldMapping created = data.storedMapping(data.forward, "Defect Xslt"); //$NON-NLS-1$
        assertNotNull(created);
        assertEquals(FieldMappingScope.EXTERNAL_APP, created.getScope());
        assertTrue(created.getRules() == null || created.getRules().isEmpty());
    }

    /** J25: default mapping-rules templates that fit neither repository are imported into the landscape once. */
    @Test
    public void defaultMappingRuleTemplatesAreImportedOnce() throws Throwable {
        MasterData master;
        // The stored master data is decoded with the model's class loader, so XMLDecoder can
        // resolve the model classes.
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(SiteTestSupport.dataFile("master-", data.url)), //$NON-NLS-1$
                null, null, MasterData.class.getClassLoader())) {
            master = (MasterData) decoder.readObject();
        }
        master.setCapabilities(new Capabilities());
        // Fresh capabilities with core version 2.0.13 are written back before the wizard is
        // opened.
        master.getCapabilities().setCoreVersion(new Version(2, 0, 13, "")); //$NON-NLS-1$
        SiteTestSupport.writeMaster(data.url, master);
        // The wizard is opened twice and closed at once each time; the landscape template count
        // afterwards must equal what a single import yields.
        for (int i = 0; i < 2; i++) {
            data.answer(shell -> shell.close());
            run(new NewFieldMappingAction(), directionSite(data.repositoryMappingSite, Directions.FORWARD));
            data.check();
        }
        assertEquals(6, data.client.getFieldMappingLandscapeTemplates(false).length);
    }
}
