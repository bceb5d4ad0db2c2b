/* Stand-in for the connector master's client library (not the real product): the error callback
 * a client can be given. */
package com.galroto.ccf.api;

/**
 * Receives errors of a {@link CcfMasterClient}.
 */
public interface IErrorHandler {

    /**
     * @param e the error
     */
    void handleError(Exception e);
}
