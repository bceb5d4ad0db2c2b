/*
 * Leaf tree node for one log file, labeled with the file name and opened in a log editor on
 * double-click. It exposes name, last-modified and size as read-only properties. The descriptor
 * list is built in the constructor, and each value is turned into a string when requested.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.LogFile;
import com.galroto.ccf.ui.actions.LogFileEditorAction;
import com.galroto.desktop.GalroToSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class LogFileSite extends AbstractCcfSite {

	private LogFile logFile;
	public static String P_ID_NAME = "name";
	public static String P_NAME = Messages.LogFileSite_0;
	public static String P_ID_LAST_MODIFIED = "lastMod";
	public static String P_LAST_MODIFIED = Messages.LogFileSite_1;
	public static String P_ID_SIZE = "size";
	public static String P_SIZE = Messages.LogFileSite_2;
	/**
	 * Public and rebuilt by setDescriptors, so each call replaces the list with the same three
	 * entries.
	 */
	public List<PropertyDescriptor> customDescriptors;

	public LogFileSite(LogFile logFile, GalroToSite parent, int sequence) {
		super(parent, sequence);
		this.logFile = logFile;
		setDescriptors();
	}

	public LogFile getLogFile() {
		return logFile;
	}

	public String getText() {
		return logFile.getName();
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("log.gif");
	}

	public boolean hasChildren() {
		return false;
	}

	public void doubleClick(StructuredViewer viewer) {
		new LogFileEditorAction(this).run(null);
	}

	public void setDescriptors() {
		customDescriptors = new ArrayList<PropertyDescriptor>();
		customDescriptors.add(new PropertyDescriptor(P_ID_NAME, P_NAME));
		customDescriptors.add(new PropertyDescriptor(P_ID_LAST_MODIFIED,
				P_LAST_MODIFIED));
		customDescriptors.add(new PropertyDescriptor(P_ID_SIZE, P_SIZE));
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {

		return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	/**
	 * Unknown keys return null. Last-modified falls back to the error text when there is no date,
	 * and returns null when both are missing.
	 */
	public Object getPropertyValue(Object propKey) {
		String propertyValue = null;
		if (P_ID_LAST_MODIFIED.equals(propKey)) {
			if (logFile.getLastModifiedDate() != null) {
				propertyValue = logFile.getLastModifiedDate().toString();
			} else if (logFile.getLastModifiedDateError() != null) {
				propertyValue = logFile.getLastModifiedDateError();
			}
		}
		if (P_ID_NAME.equals(propKey)) {
			propertyValue = logFile.getName();
		}
		if (P_ID_SIZE.equals(propKey)) {
			// Size is returned as a decimal string, so 2048 becomes "2048".
			propertyValue = Long.toString(logFile.getSize());
		}
		return propertyValue;

	}

}
