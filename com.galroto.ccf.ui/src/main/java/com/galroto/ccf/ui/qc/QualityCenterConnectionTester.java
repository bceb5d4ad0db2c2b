/*
 * Checks a Quality Center login, either through the CCF master client for the given landscape or
 * through the local VBS script utility, depending on the run-scripts-on-server preference.
 * testConnection returns the exception thrown by the check, or null when the check succeeds.
 */
package com.galroto.ccf.ui.qc;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.IConnectionTester;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class QualityCenterConnectionTester implements IConnectionTester {

    private CcfMasterClient ccfMasterClient;

    private Landscape landscape;

    /**
     * Failure captured by the runnable; it is reset at the start of every test so that an earlier
     * error is not returned.
     */
    private Exception exception;

    public QualityCenterConnectionTester(CcfMasterClient ccfMasterClient,
            Landscape landscape) {
        this.ccfMasterClient = ccfMasterClient;
        this.landscape = landscape;
    }

    public Exception testConnection(final String url, final String user,
            final String password) {
        exception = null;
        // BusyIndicator.showWhile runs the runnable synchronously on the calling thread while a
        // busy cursor is shown, so exception is already set when the method returns it.
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            public void run() {
                try {
                    boolean runOnServer = Activator.getDefault()
                            .getPreferenceStore()
                            .getBoolean("pref_run_scripts_on_server");
                    if (runOnServer) {
                        // The server path uses the landscape instead of the url argument and sends
                        // the password encoded; the local script receives the plain password and
                        // the URL.
                        ccfMasterClient.getQualityCenterDomains(landscape, user, Activator.encodePassword(password));
                    } else {
                        VbsScriptUtility.getDomains(url, user, password);
                    }
                } catch (Exception e) {
                    exception = e;
                }
            }
        });
        return exception;
    }

}
