package com.evlaro.rundeckpro.plugin.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One parsed rule: the steps it applies to, its directive if it has one, and its conditions.
 */
public class DirectiveEntry {
    /**
     * Numbers of the steps the rule applies to, or null for every step
     */
    final Set<Integer> steps;
    /**
     * run-in-sequence: the step waits for the step before it
     */
    boolean inSequence;
    /**
     * Steps waited for by run-after, empty for run-at-start, null when neither is given
     */
    List<Integer> after;
    final List<Condition> conditions = new ArrayList<>();

    DirectiveEntry(Set<Integer> steps) {
        this.steps = steps;
    }

    boolean appliesTo(int step) {
        return steps == null || steps.contains(step);
    }

    boolean hasDirective() {
        return inSequence || after != null;
    }

    /**
     * @return the steps that the given step waits for under this rule's directive
     */
    List<Integer> waitsFor(int step) {
        return inSequence ? Collections.singletonList(step - 1) : after;
    }

    /**
     * An if: or unless: condition on a context key
     */
    static class Condition {
        final boolean unless;
        /**
         * A leading "!" negates the check
         */
        final boolean not;
        final String key;
        /**
         * Operator and value, both null for a bare key
         */
        final String op;
        final String value;
        /**
         * The compiled value of =~ and !~
         */
        final Pattern regex;

        Condition(boolean unless, boolean not, String key, String op, String value, Pattern regex) {
            this.unless = unless;
            this.not = not;
            this.key = key;
            this.op = op;
            this.value = value;
            this.regex = regex;
        }
    }
}
