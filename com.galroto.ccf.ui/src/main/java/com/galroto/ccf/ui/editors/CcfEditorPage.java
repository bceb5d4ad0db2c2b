package com.galroto.ccf.ui.editors;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * Base of the pages of the landscape editor ({@link CcfEditor}): access to the editor's master
 * client and landscape, the dialog settings that keep section states, the save error dialog and
 * the reload after a mid-air collision.
 */
public abstract class CcfEditorPage extends FormPage {

    /**
     * @param editor the landscape editor
     * @param id the page id
     * @param title the page title
     */
    public CcfEditorPage(FormEditor editor, String id, String title) {
        super(editor, id, title);
    }

    /**
     * Reloads what the page saves from the master, so that a save can be retried after a
     * mid-air collision. Text the user typed stays.
     *
     * @throws Exception when the master cannot be read
     */
    public abstract void refreshPage() throws Exception;

    /**
     * @return the plug-in's dialog settings, which keep the expansion states of the sections
     */
    protected IDialogSettings getDialogSettings() {
        return Activator.getDefault().getDialogSettings();
    }

    /**
     * Shows a failed save. May be called inside {@link Display#syncExec(Runnable)}.
     *
     * @param e the failure
     */
    protected void showSaveError(Exception e) {
        new BrowserErrorDialog(Display.getDefault().getActiveShell(), Messages.CcfEditor_10, e).open();
    }

    /**
     * @return the master client of the edited landscape
     */
    protected CcfMasterClient getCcfMasterClient() {
        return ((CcfEditor) getEditor()).getCcfMasterClient();
    }

    /**
     * @return the edited landscape, shared by all pages
     */
    protected Landscape getLandscape() {
        return ((CcfEditor) getEditor()).getLandscape();
    }
}
