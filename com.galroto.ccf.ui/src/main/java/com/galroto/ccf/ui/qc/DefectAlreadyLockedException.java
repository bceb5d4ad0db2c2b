/*
 * Checked exception carrying only a caller-supplied message; callers must declare or catch it.
 */
package com.galroto.ccf.ui.qc;

public class DefectAlreadyLockedException extends Exception {
    
    private static final long serialVersionUID = -6064102938358202447L;

    public DefectAlreadyLockedException(final String message) {
        super(message);
    }
    
}
