// Stand-in for the host's workflow engine: steps "run" by being reported; no command runs on a node.
package com.dtolabs.rundeck.core.rules;

import com.dtolabs.rundeck.core.execution.StepExecutionItem;
import com.dtolabs.rundeck.core.execution.workflow.IWorkflow;
import com.dtolabs.rundeck.core.execution.workflow.WorkflowStrategyProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Runs a workflow's steps through a profile in passes. Each pass starts every waiting step whose
 * shouldStart holds on the state as it stood when the pass began, asks shouldSkip of each, then
 * marks them completed. It ends when every step is done, or when a pass starts none.
 */
public class RuleEngine {

    public static class Step {
        public final int number;
        public final String label;
        public boolean skipped;

        Step(int number, String label) {
            this.number = number;
            this.label = label;
        }

        @Override
        public String toString() {
            return "step " + number + (label == null ? "" : " (" + label + ")");
        }
    }

    public static class Run {
        /**
         * The steps started in each pass, in order
         */
        public final List<List<Step>> passes = new ArrayList<>();
        public final List<Step> notStarted = new ArrayList<>();
    }

    public Run run(IWorkflow workflow, WorkflowStrategyProfile profile, Map<String, String> context) {
        Map<String, String> state = new HashMap<>(context);
        Run run = new Run();
        for (StepExecutionItem item : workflow.getCommands()) {
            Step step = new Step(run.notStarted.size() + 1, item.getLabel());
            run.notStarted.add(step);
            state.put("step." + step.number + ".completed", "false");
        }
        while (!run.notStarted.isEmpty()) {
            Map<String, String> passState = new HashMap<>(state);
            List<Step> pass = new ArrayList<>();
            for (Iterator<Step> waiting = run.notStarted.iterator(); waiting.hasNext(); ) {
                Step step = waiting.next();
                if (profile.shouldStart(step.number, passState)) {
                    waiting.remove();
                    step.skipped = profile.shouldSkip(step.number, passState);
                    pass.add(step);
                }
            }
            if (pass.isEmpty()) {
                break;
            }
            for (Step step : pass) {
                state.put("step." + step.number + ".completed", "true");
            }
            run.passes.add(pass);
        }
        return run;
    }
}
