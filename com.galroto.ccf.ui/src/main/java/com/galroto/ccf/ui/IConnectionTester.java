package com.galroto.ccf.ui;

/**
 * Failures are returned rather than thrown; null means the connection worked.
 */
public interface IConnectionTester {
	/**
	 * Test the provided connection configuration.
	 * 
	 * @return <code>null</code> if successful, otherwise an <code>Exception</code>
	 * that describes the problem
	 */
	Exception testConnection(String url, String userName, String password);
}
