package com.evlaro.rundeckpro.plugin.workflow;

/**
 * Destination for validation messages; context() returns a view that prefixes every message.
 */
public interface ValidationContext {
    /**
     * Invalid message which may be an error or a warning
     *
     * @param message message
     * @param error   true to represent an error, false for warning
     */
    void invalid(String message, boolean error);

    void error(String message);

    void warning(String message);

    /**
     * Return a context with the given a prefix added
     *
     * @param prefix prefix
     * @return context
     */
    ValidationContext context(String prefix);
}
