package com.galroto.ccf.ui.migration;

/**
 * One line of the outcome of a repository mapping migration: a message with status 0 (done) or
 * 1 (error), and the exception behind an error if there was one.
 */
public class RepositoryMappingMigrationResult {

    private final int status;

    private final String message;

    private final Exception exception;

    /**
     * Creates a successful result.
     *
     * @param message
     *            what was done
     */
    public RepositoryMappingMigrationResult(String message) {
        this(0, message);
    }

    /**
     * Creates a result with the given status.
     *
     * @param status
     *            0 for done, 1 for error
     * @param message
     *            what was done or what went wrong
     */
    public RepositoryMappingMigrationResult(int status, String message) {
        this.status = status;
        this.message = message;
        this.exception = null;
    }

    /**
     * Creates an error result from an exception.
     *
     * @param exception
     *            the failure
     */
    public RepositoryMappingMigrationResult(Exception exception) {
        this.status = 1;
        this.message = exception.getMessage() != null ? exception.getMessage()
                : exception.toString();
        this.exception = exception;
    }

    /**
     * Returns 0 for done, 1 for error.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Returns the message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Returns the exception behind an error, or null.
     */
    public Exception getException() {
        return exception;
    }
}
