/*
 * Receives new XML content, which may throw, plus a separate error callback.
 */
package com.galroto.ccf.ui;

public interface IXmlContentUpdateListener {

	void setXmlContent(String xmlContent) throws Exception;
	
	void handleError(Exception e);
	
}
