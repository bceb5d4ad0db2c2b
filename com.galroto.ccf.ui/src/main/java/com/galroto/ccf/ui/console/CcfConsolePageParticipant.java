/*
 * Adds a close button to the toolbar of each console page it joins. It casts the page's console to
 * CcfConsole and places a CloseConsoleAction in the launch group. The action is created in init
 * and released in dispose. No adapters are provided, and activation changes are ignored.
 */
package com.galroto.ccf.ui.console;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.part.IPageBookViewPage;

public class CcfConsolePageParticipant implements IConsolePageParticipant {

    private CloseConsoleAction closeConsoleAction;

    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        return null;
    }

    public void init(IPageBookViewPage page, IConsole console) {
        closeConsoleAction = new CloseConsoleAction((CcfConsole) console);
        IActionBars actionBars = page.getSite().getActionBars();
        actionBars.getToolBarManager().appendToGroup(IConsoleConstants.LAUNCH_GROUP,
                closeConsoleAction);
    }

    public void dispose() {
        closeConsoleAction = null;
    }

    public void activated() {
    }

    public void deactivated() {
    }

}
