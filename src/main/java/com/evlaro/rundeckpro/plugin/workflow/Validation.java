/*
 * Collects error and warning messages from rule parsing and tracks whether any error occurred.
 * Only errors clear the valid flag, and only setValid restores it; warnings never affect validity.
 * context returns a view that prefixes each message with validationPrefix plus its own prefix
 * before adding it here. Nested views concatenate their prefixes, so every message lands in the
 * same two lists.
 */
package com.evlaro.rundeckpro.plugin.workflow;

import com.dtolabs.rundeck.core.plugins.configuration.Validator;

import java.util.ArrayList;
import java.util.List;

public class Validation implements ValidationContext {
    private List<String> errors = new ArrayList<>();
    private List<String> warnings = new ArrayList<>();
    private boolean valid = true;
    private String validationPrefix = "";

    public Validation() {
    }

    public Validation(String validationPrefix) {
        this.validationPrefix = validationPrefix;
    }

    @Override
    public void warning(String message) {
        warnings.add(message);
    }

    @Override
    public void error(String message) {
        errors.add(message);
        setValid(false);
    }

    @Override
    public void invalid(String message, boolean error) {
        if(error){
            error(message);
        }else {
            warning(message);
        }
    }

    @Override
    public ValidationContext context(String prefix) {
        return new ValidationContext() {
            @Override
            public void invalid(String message, boolean error) {
                // validationPrefix is applied only through these views; messages passed straight
                // to this object get no prefix.
                Validation.this.invalid(validationPrefix + prefix + message, error);
            }

            @Override
            public void error(String message) {
                Validation.this.error(validationPrefix + prefix + message);
            }

            @Override
            public void warning(String message) {
                Validation.this.warning(validationPrefix + prefix + message);
            }

            @Override
            public ValidationContext context(final String prefix2) {
                // Nesting delegates back to the outer object, so context("a").context("b")
                // prefixes messages with validationPrefix plus "ab".
                return Validation.this.context(prefix + prefix2);
            }
        };
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Replacing the list leaves valid unchanged; validity follows error() and setValid only.
     */
    public void setErrors(List<String> errors) {
        this.errors = errors;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public void setWarnings(List<String> warnings) {
        this.warnings = warnings;
    }

    @Override
    public String toString() {
        // When invalid, only errors are shown; warnings appear only in the valid form.
        if(!valid) {
            return "Validation errors: " + errors;
        }else{
            return "com.evlaro.rundeckpro.plugin.workflow.Validation{" +
                   "errors=" + errors +
                   ", warnings=" + warnings +
                   ", valid=" + valid +
                   '}';
        }
    }

    public Validator.Report buildReport(final String key) {
        Validator.ReportBuilder reportBuilder = Validator.buildReport();
        if (!isValid()) {
            // All errors become one message, the list's toString, under the given key; warnings
            // are not reported.
            reportBuilder.error(key, getErrors().toString());
        }
        return reportBuilder.build();
    }
}
