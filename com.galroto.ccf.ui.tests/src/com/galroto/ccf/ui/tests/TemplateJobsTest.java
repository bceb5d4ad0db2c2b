/*
 * Exercises the template actions on nodes built below the landscape site that
 * FieldMappingTestSupport provides. setUp creates three custom XSLT templates through its master
 * client, and site() rebuilds the template folders to find a node by name. Each test runs an
 * action on such nodes and reads the outcome back from the master. tearDown closes editors left
 * open by the edit test without saving them.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.FieldMappingJobsTest.editAndSave;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.rule;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.ruleOf;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfConnectorSite;
import com.galroto.ccf.ui.FieldMappingExternalAppTemplatesSite;
import com.galroto.ccf.ui.FieldMappingLandscapeTemplatesSite;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.FieldMappingTemplatesSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.actions.DeleteFieldMappingTemplateAction;
import com.galroto.ccf.ui.actions.EditFieldMappingTemplateAction;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J28-J29: edit a custom-XSLT template and delete templates, through the registered action
 * delegates on the template nodes below a landscape site.
 */
public class TemplateJobsTest {

    /**
     * The single custom XSLT rule every template here starts with; EDITED is the text the edit
     * test saves in its place.
     */
    private static final String XSLT = "<xsl:stylesheet version=\"1.0\"/>"; //$NON-NLS-1$
    private static final String EDITED = "<xsl:stylesheet version=\"1.0\"><!-- edited --></xsl:stylesheet>"; //$NON-NLS-1$

    private FieldMappingTestSupport data;
    /**
     * Kept so the tests can fetch the created templates back by id.
     */
    private FieldMappingLandscapeTemplate landscapeXslt;
    private FieldMappingExternalAppTemplate projectXslt;

    /** A custom-XSLT landscape template and project template, and a built-in landscape template. */
    @Before
    public void setUp() throws Exception {
        data = new FieldMappingTestSupport();
        // The landscape template gets no parent, while the project template below is attached to
        // data.externalApp so that it appears in that application's folder.
        landscapeXslt = data.client.createFieldMappingLandscapeTemplate(
                xslt(new FieldMappingLandscapeTemplate(), "Landscape Xslt")); //$NON-NLS-1$
        FieldMappingExternalAppTemplate template = xslt(new FieldMappingExternalAppTemplate(), "Project Xslt"); //$NON-NLS-1$
        template.setParent(data.externalApp);
        projectXslt = data.client.createFieldMappingExternalAppTemplate(template);
        // Named like the built-in default template, so the delete test can check that it is
        // refused; this makes three templates, two landscape and one project.
        data.client.createFieldMappingLandscapeTemplate(xslt(new FieldMappingLandscapeTemplate(),
                Activator.TEMPLATE_DEFAULT_TF_TRACKER_ITEM_TO_QC_DEFECT));
    }

    @After
    public void tearDown() {
        // false closes editors without saving, so an editor left dirty by a failed edit neither
        // prompts nor carries into the next test.
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
    }

    /**
     * Generic over both template classes, so one helper sets name, custom XSLT kind, forward
     * direction and the XSLT rule before the template is created.
     */
    private static <T extends IFieldMappingTemplate> T xslt(T template, String name) {
        template.setName(name);
        template.setKind(FieldMappingKind.CUSTOM_XSLT);
        template.setDirection(Directions.FORWARD);
        template.getRules().add(rule(FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT, null, null, XSLT));
        return template;
    }

    /** The node of a template in the templates tree below the landscape node. */
    private FieldMappingTemplateSite site(String name) {
        // New nodes are built on each call instead of reusing earlier ones, so each lookup reads
        // the children the nodes produce at that moment.
        FieldMappingTemplatesSite templates = new FieldMappingTemplatesSite((GalroToSite) data.repositoryMappingSite.getLandscapeSite(), 1);
        // Landscape templates are searched first, then those of data.externalApp; the first node
        // with a matching name is returned.
        for (IGalroToSite folder : Arrays.asList(new FieldMappingLandscapeTemplatesSite(templates, 0),
                new FieldMappingExternalAppTemplatesSite(templates, 1, data.externalApp))) {
            for (IGalroToSite child : folder.getChildren()) {
                if (child instanceof FieldMappingTemplateSite
                        && ((FieldMappingTemplateSite) child).getFieldMappingTemplate().getName().equals(name)) {
                    return (FieldMappingTemplateSite) child;
                }
            }
        }
        // A missing template fails with its name as the message.
        throw new AssertionError(name);
    }

    /** J28: the XSLT of a project template edited in a text editor is saved back to the master. */
    @Test
    public void editedTemplateXsltIsSavedToTheMaster() throws Throwable {
        // The action must report true on the project template; editAndSave then replaces XSLT with
        // EDITED in the opened editor and saves.
        assertTrue(run(new EditFieldMappingTemplateAction(), site("Project Xslt"))); //$NON-NLS-1$
        assertEquals("Project Xslt", editAndSave(XSLT, EDITED).getName()); //$NON-NLS-1$
        // The template is read back from the master rather than from the node, so the assertions
        // see what the save stored.
        FieldMappingExternalAppTemplate stored = data.client.getFieldMappingExternalAppTemplate(projectXslt.getId(), false);
        assertEquals(EDITED, ruleOf(stored.getRules(), FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT).getXmlContent());
        // Version 2 is expected after the single save.
        assertEquals(2, stored.getVersion());
    }

    /** J29: confirmed deletion of a landscape and a project template. */
    @Test
    public void deleteRemovesTheTemplates() throws Throwable {
        // The answer presses OK on the confirmation, so the deletion goes ahead.
        data.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        // Both nodes are passed to one run, so a single action call deletes a landscape template
        // and a project template.
        assertTrue(run(new DeleteFieldMappingTemplateAction(), site("Landscape Xslt"), site("Project Xslt"))); //$NON-NLS-1$ //$NON-NLS-2$
        data.check();
        assertNull(data.client.getFieldMappingLandscapeTemplate(landscapeXslt.getId(), false));
        assertNull(data.client.getFieldMappingExternalAppTemplate(projectXslt.getId(), false));
    }

    /** J29: built-in templates are never deleted; landscape templates only by superusers. */
    @Test
    public void builtInAndForeignLandscapeTemplatesAreNotDeleted() throws Throwable {
        assertFalse(run(new DeleteFieldMappingTemplateAction(), site(Activator.TEMPLATE_DEFAULT_TF_TRACKER_ITEM_TO_QC_DEFECT)));
        // All three templates from setUp remain: the two landscape templates and the project
        // template.
        assertEquals(3, data.client.getFieldMappingLandscapeTemplates(false).length
                + data.client.getFieldMappingExternalAppTemplates(data.externalApp).length);

        // The connector holds only the mapping rule templates permission, with null arguments, so
        // it has no superuser rights for landscape templates.
        CcfConnectorSite connector = new CcfConnectorSite(null, null, null);
        connector.setPermissions(Arrays.asList(ILandscapeSite.PERMISSIONS_MAPPING_RULE_TEMPLATES));
        // The node is built on that connector rather than found through site(), so the action
        // judges permissions by this connector.
        FieldMappingTemplateSite landscapeTemplate = new FieldMappingTemplateSite(
                new FieldMappingLandscapeTemplatesSite(new FieldMappingTemplatesSite(connector, 1), 0), 0, landscapeXslt);
        assertFalse(run(new DeleteFieldMappingTemplateAction(), landscapeTemplate));
        assertNotNull(data.client.getFieldMappingLandscapeTemplate(landscapeXslt.getId(), false));
    }
}
