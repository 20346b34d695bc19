// Stand-in for the host's plugin API.
package com.dtolabs.rundeck.core.execution.workflow;

import java.util.Map;

/**
 * Asked by the host while a workflow runs. The state holds the job's context values by dotted key,
 * such as "option.env", and "step.N.completed" for each step N: "false" until it has run or been
 * skipped, then "true".
 */
public interface WorkflowStrategyProfile {
    /**
     * @return true when the step may start now
     */
    boolean shouldStart(int step, Map<String, String> state);

    /**
     * @return true when the starting step is to be skipped rather than run
     */
    boolean shouldSkip(int step, Map<String, String> state);
}
