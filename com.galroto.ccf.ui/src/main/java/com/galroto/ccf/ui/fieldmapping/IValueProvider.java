package com.galroto.ccf.ui.fieldmapping;

/**
 * Provides selectable input and output value(s)
 */
public interface IValueProvider {
	
	/**
	 * Both methods take an attribute and return its selectable values.
	 */
	public String[] getInputValues(String attribute);
	public String[] getOutputValues(String attribute);

}
