/*
 * Tests a URL and credentials by logging in through a SoapClient while a busy cursor shows,
 * returning the login failure or null.
 */
package com.galroto.ccf.ui.tf;

import com.galroto.ccf.ui.IConnectionTester;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;

import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class TeamForgeConnectionTester implements IConnectionTester {
	
	/**
	 * Set by the runnable and read after showWhile returns on the same thread.
	 */
	private Exception exceptionFound;

	@Override
	public Exception testConnection(final String teamForgeUrl, final String username,
			final String password) {
		// Cleared on each call so a failure from an earlier test is not reported again.
		exceptionFound = null;
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			@Override
			public void run() {
				SourceForgeSite sourceForgeConnector = new SourceForgeSite();
				sourceForgeConnector.setSiteUrl(teamForgeUrl);
				sourceForgeConnector.setUser(username);
				sourceForgeConnector.setPassword(password);
				SoapClient soapClient = SoapClient.getSoapClient(sourceForgeConnector);
				try {
					// Only a RemoteException is captured, so null means the login succeeded.
					soapClient.login();
				} catch (RemoteException e) {
					exceptionFound = e;
				}
			};
		});
		return exceptionFound;
	}

}
