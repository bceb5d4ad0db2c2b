package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static org.junit.Assert.assertEquals;

import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.EditLandscapeAction;
import com.galroto.ccf.ui.editors.CcfEditor;
import com.galroto.ccf.ui.qc.VbsScriptUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Quality Center connection test of the landscape editor with the scripts run here (preference
 * pref_run_scripts_on_server off, set after the editor was opened, since the editor offers the test
 * off Windows only while the preference is on): QualityCenterConnectionTester runs getQCDomains.vbs,
 * answered by the cscript stand-in from the Quality Center data the test writes. Needs stubs/cscript
 * on the PATH and GALROTO_STUBS_DIR set to the folder of galroto.stubs.dir.
 */
public class QualityCenterScriptsTest {

    private final String url = "http://qc-" + System.nanoTime() + ".example/qcbin"; //$NON-NLS-1$ //$NON-NLS-2$
    private final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    private FieldMappingTestSupport data;

    @Before
    public void setUp() throws Exception {
        data = new FieldMappingTestSupport();
        Landscape landscape = data.externalApp.getLandscape();
        SiteTestSupport.participantConfig(data.client, landscape.getTeamForge(),
                "ccf.participant.tf.url", "http://tf.example"); //$NON-NLS-1$ //$NON-NLS-2$
        SiteTestSupport.participantConfig(data.client, landscape.getParticipant(),
                "ccf.participant.qc.url", url); //$NON-NLS-1$
        SiteTestSupport.writeQualityCenter(url,
                "<user name='qcuser' password='qcsecret'/><domain name='D'><project name='P'/></domain>"); //$NON-NLS-1$
    }

    @After
    public void tearDown() {
        page.closeAllEditors(false);
        preferences.setToDefault("pref_run_scripts_on_server"); //$NON-NLS-1$
    }

    @Test
    public void theConnectionTestShowsTheScriptsErrorOrReadsTheDomains() throws Throwable {
        Composite form = openQualityCenterPage();
        assertEquals("[" + Messages.CcfSystemEditorPage_22 //$NON-NLS-1$
                + "Could not log in as qcuser: wrong user name or password]", testConnection(form, "wrong").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("[" + Messages.CcfSystemEditorPage_20 + "]", testConnection(form, "qcsecret").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** Requirement types, their validation and their fields: each call runs the script of its own flag, whichever ran before. */
    @Test
    public void eachCallRunsTheScriptOfItsFlag() throws Exception {
        SiteTestSupport.writeQualityCenter(url, "<domain name='D'><project name='P'><requirementType name='Functional'/>" //$NON-NLS-1$
                + "<requirementType name='Folder'/><table name='REQ'><field ColumnName='RQ_NAME'/></table></project></domain>"); //$NON-NLS-1$
        for (boolean all : new boolean[] { true, false, true, false }) {
            assertEquals(all ? Arrays.asList("Functional", "Folder") : Arrays.asList("Functional"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    VbsScriptUtility.getRequirementTypes(url, "u", "p", "D", "P", all)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            assertEquals(all, runs(() -> {
                VbsScriptUtility.validateDomainAndProjectAndRequirementType(url, "u", "p", "D", "P", "Folder", all); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                return null;
            }));
            assertEquals(all, runs(() -> VbsScriptUtility.getRequirementFields(url, "u", "p", "D", "P", "Folder", all))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        }
    }

    private static boolean runs(Callable<?> script) {
        try {
            script.call();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the landscape editor on its Quality Center page, whose URL comes from the master. */
    private Composite openQualityCenterPage() {
        CcfLandscapeSite site = new CcfLandscapeSite();
        site.setSiteUrl(data.url);
        run(new EditLandscapeAction(), site);
        CcfEditor editor = (CcfEditor) page.getActiveEditor();
        editor.setActivePage("QC"); //$NON-NLS-1$
        preferences.setValue("pref_run_scripts_on_server", false); //$NON-NLS-1$
        Composite form = (Composite) editor.getActivePageInstance().getPartControl();
        assertEquals(url, find(form, Text.class).get(0).getText());
        return form;
    }

    /** Types the user and password, presses the connection test and returns the texts of the dialog that answers. */
    private List<String> testConnection(Composite form, String password) throws Throwable {
        List<Text> texts = find(form, Text.class);
        texts.get(1).setText("qcuser"); //$NON-NLS-1$
        texts.get(2).setText(password);
        final List<String> shown = new ArrayList<String>();
        data.answer(shell -> {
            for (Label label : find(shell, Label.class)) {
                if (label.getText().length() > 0) {
                    shown.add(label.getText());
                }
            }
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        press(button(form, Messages.CcfSystemEditorPage_14));
        data.check();
        return shown;
    }
}
