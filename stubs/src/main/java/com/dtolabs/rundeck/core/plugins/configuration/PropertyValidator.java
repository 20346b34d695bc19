// Stand-in for the host's plugin API.
package com.dtolabs.rundeck.core.plugins.configuration;

/**
 * Checks the value of a plugin property.
 */
public interface PropertyValidator {
    boolean isValid(String value) throws ValidationException;
}
