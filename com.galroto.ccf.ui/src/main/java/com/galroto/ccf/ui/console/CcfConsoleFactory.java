/*
 * Console factory with an empty openConsole, so opening through it creates nothing.
 */
package com.galroto.ccf.ui.console;

import org.eclipse.ui.console.IConsoleFactory;

@SuppressWarnings("restriction")
public class CcfConsoleFactory implements IConsoleFactory {

    @Override
    public void openConsole() {

    }

}
