package com.evlaro.rundeckpro.plugin.workflow;

import com.dtolabs.rundeck.core.execution.workflow.WorkflowStrategyProfile;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import static com.evlaro.rundeckpro.plugin.workflow.RulePatterns.*;

/**
 * Starts and skips steps by the parsed rules; rules are additive.
 */
public class CustomProfile implements WorkflowStrategyProfile {
    private final List<DirectiveEntry> entries;

    public CustomProfile(List<DirectiveEntry> entries) {
        this.entries = entries;
    }

    /**
     * Every directive that applies to the step must hold. A waited-for step whose completed flag the
     * state lacks is not in this workflow and holds nothing back.
     */
    @Override
    public boolean shouldStart(int step, Map<String, String> state) {
        for (DirectiveEntry entry : entries) {
            if (entry.appliesTo(step) && entry.hasDirective()) {
                for (int waited : entry.waitsFor(step)) {
                    if ("false".equals(state.get("step." + waited + ".completed"))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Skips the step when an if: condition that applies to it is false, or an unless: one is true.
     */
    @Override
    public boolean shouldSkip(int step, Map<String, String> state) {
        for (DirectiveEntry entry : entries) {
            if (entry.appliesTo(step)) {
                for (DirectiveEntry.Condition condition : entry.conditions) {
                    if (holds(condition, state) == condition.unless) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean holds(DirectiveEntry.Condition condition, Map<String, String> state) {
        String actual = state.get(condition.key);
        boolean result;
        if (condition.op == null) {
            result = actual != null;
        } else if (actual == null) {
            result = OP_NEQ.equals(condition.op) || OP_NRE.equals(condition.op);
        } else {
            // A value naming a context key stands for that key's value.
            String value = state.getOrDefault(condition.value, condition.value);
            switch (condition.op) {
                case OP_EQ:
                    result = actual.equals(value);
                    break;
                case OP_NEQ:
                    result = !actual.equals(value);
                    break;
                case OP_RE:
                    result = condition.regex.matcher(actual).matches();
                    break;
                case OP_NRE:
                    result = !condition.regex.matcher(actual).matches();
                    break;
                default:
                    result = compare(number(actual), number(value), condition.op);
            }
        }
        return result != condition.not;
    }

    /**
     * @return false when either side has no number
     */
    private static boolean compare(Double left, Double right, String op) {
        if (left == null || right == null) {
            return false;
        }
        int compared = Double.compare(left, right);
        switch (op) {
            case OP_GTE:
                return compared >= 0;
            case OP_LTE:
                return compared <= 0;
            case OP_GT:
                return compared > 0;
            default:
                return compared < 0;
        }
    }

    private static Double number(String text) {
        Matcher prefix = NUMBER_PREFIX_PATTERN.matcher(text);
        return prefix.find() ? Double.valueOf(prefix.group()) : null;
    }
}
