// Stand-in for the host's plugin API.
package com.dtolabs.rundeck.core.execution.workflow;

import com.dtolabs.rundeck.core.execution.StepExecutionItem;

import java.util.List;

public interface IWorkflow {
    /**
     * @return the steps in order, step 1 first
     */
    List<StepExecutionItem> getCommands();
}
