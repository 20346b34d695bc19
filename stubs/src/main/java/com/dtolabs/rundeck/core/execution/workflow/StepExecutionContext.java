// Stand-in for the host's plugin API.
package com.dtolabs.rundeck.core.execution.workflow;

public interface StepExecutionContext {
    /**
     * @return the number of the workflow's first step
     */
    int getStepNumber();
}
