// Stand-in for the host's plugin API.
package com.dtolabs.rundeck.core.execution;

/**
 * One step of a workflow.
 */
public interface StepExecutionItem {
    /**
     * @return the step's label, or null when it has none
     */
    String getLabel();
}
