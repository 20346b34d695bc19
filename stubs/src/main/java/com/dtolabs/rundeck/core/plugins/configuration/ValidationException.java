// Stand-in for the host's plugin API.
package com.dtolabs.rundeck.core.plugins.configuration;

public class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
