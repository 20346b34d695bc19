// Stand-in for the host's plugin API.
package com.dtolabs.rundeck.core.execution.workflow;

import com.dtolabs.rundeck.core.plugins.configuration.Validator;
import com.dtolabs.rundeck.core.rules.RuleEngine;

/**
 * Service of a plugin that decides in which order, and under which conditions, a workflow's steps run.
 */
public interface WorkflowStrategy {
    int getThreadCount();

    void setup(RuleEngine ruleEngine, StepExecutionContext context, IWorkflow workflow);

    Validator.Report validate(IWorkflow workflow);

    WorkflowStrategyProfile getProfile();
}
