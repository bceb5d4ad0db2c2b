/*
 * Toolbar action that closes one CcfConsole. run first calls kill, which stops polling and removes
 * the console from the static map, and then removes that console from the Eclipse console manager.
 * Text and tooltip share one message, and one image serves both enabled and disabled states.
 */
package com.galroto.ccf.ui.console;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;

public class CloseConsoleAction extends Action {

    private CcfConsole console;

    public CloseConsoleAction(CcfConsole console) {
        this.console = console;
        setText(Messages.CloseConsoleAction_0);
        setToolTipText(Messages.CloseConsoleAction_0);
        setImageDescriptor(Activator.getDefault().getImageDescriptor("delete.gif")); //$NON-NLS-1$
        setDisabledImageDescriptor(Activator.getDefault().getImageDescriptor("delete.gif")); //$NON-NLS-1$
    }

    public void run() {
        console.kill();
        IConsole[] onlyConsole = {console};
        ConsolePlugin.getDefault().getConsoleManager().removeConsoles(onlyConsole);
    }

}
