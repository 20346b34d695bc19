// Stand-in for the host's plugin API.
package com.dtolabs.rundeck.core.plugins.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds reports of validation errors by property key.
 */
public class Validator {
    public static ReportBuilder buildReport() {
        return new ReportBuilder();
    }

    public static class ReportBuilder {
        private final Map<String, String> errors = new LinkedHashMap<>();

        public ReportBuilder error(String key, String message) {
            errors.put(key, message);
            return this;
        }

        public Report build() {
            return new Report(errors);
        }
    }

    public static class Report {
        private final Map<String, String> errors;

        Report(Map<String, String> errors) {
            this.errors = errors;
        }

        public boolean isValid() {
            return errors.isEmpty();
        }

        public Map<String, String> getErrors() {
            return errors;
        }
    }
}
