/*
 * Turns rules text into DirectiveEntry objects, which CustomProfile then evaluates, and records
 * every problem in one Validation rather than stopping at the first. parse walks the lines and
 * splits each into a step selector and the rest. The selector goes to parseSteps and each part of
 * the rest goes to parsePart, which reads a directive itself or hands a condition to
 * parseCondition. Labels resolve through addLabel and the map given to the constructor. The
 * Validation lives as long as the parser, so errors from repeated calls to parse accumulate in it.
 */
package com.evlaro.rundeckpro.plugin.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import static com.evlaro.rundeckpro.plugin.workflow.RulePatterns.*;

/**
 * Parses the rules text, one rule per line, collecting the errors of every line in its Validation.
 */
public class BaseRuleParser {
    /**
     * A rule's parts start where whitespace is followed by a condition or directive prefix, so that
     * labels and values may hold spaces.
     */
    private static final Pattern PART_SPLIT = Pattern.compile(
            "\\s+(?=" + Pattern.quote(IF_PREFIX) + "|" + Pattern.quote(UNLESS_PREFIX) + "|run-)");
    /**
     * Step label to step number, read only by addLabel; it stays empty under the boolean
     * constructor, so every label lookup then misses.
     */
    private final Map<String, Integer> stepLabels;
    /**
     * False when no labels are known, so an unresolved label is only a warning
     */
    private final boolean labelsKnown;
    /**
     * Shared by all lines; each line writes to it through a context that prefixes its messages
     * with that line's number.
     */
    private final Validation validation = new Validation();

    public BaseRuleParser(Map<String, Integer> stepLabels) {
        this.stepLabels = stepLabels;
        // With a label map supplied, an unresolved label counts as an error rather than a warning.
        this.labelsKnown = true;
    }

    /**
     * @param labelsUnknown true when the workflow's step labels are not known
     */
    public BaseRuleParser(boolean labelsUnknown) {
        // Nothing can resolve against this empty map, so every label reaches invalid and
        // labelsKnown alone decides whether that is an error.
        this.stepLabels = new HashMap<>();
        this.labelsKnown = !labelsUnknown;
    }

    public Validation getValidation() {
        return validation;
    }

    public List<DirectiveEntry> parse(String rules) {
        List<DirectiveEntry> entries = new ArrayList<>();
        String[] lines = rules.split("\\R");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.matches(COMMENT_LINE)) {
                continue;
            }
            // Created only for lines that hold a rule, so blank and comment lines never produce
            // messages.
            ValidationContext context = validation.context("line " + (i + 1) + ": ");
            // The unquoted form is tried first, and the quoted form only when it fails; the group
            // calls below need one of the two matchers to have matched.
            Matcher matcher = LINE_SPLIT_PATTERN.matcher(line);
            if (!matcher.matches()) {
                matcher = QUOTED_LINE_SPLIT_PATTERN.matcher(line);
            }
            if (!matcher.matches()) {
                context.error("expected [STEP] then a directive or condition: " + line);
                // A line that cannot be split yields no entry, but parsing goes on, so later bad
                // lines are still reported.
                continue;
            }
            DirectiveEntry entry = new DirectiveEntry(parseSteps(matcher.group(IDENT_GROUP), context));
            // PART_SPLIT cuts before whitespace that precedes a condition or run- prefix, so
            // "run-after: 2, 3 if:option.x.y" becomes "run-after: 2, 3" and "if:option.x.y".
            for (String part : PART_SPLIT.split(matcher.group(REST_GROUP))) {
                parsePart(part, entry, context);
            }
            // The entry is kept even when one of its parts raised an error; callers learn of that
            // from the Validation.
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Returns null for the star form, meaning every step, and otherwise a sorted set of step
     * numbers, which may be empty when a label does not resolve.
     */
    private Set<Integer> parseSteps(String ident, ValidationContext context) {
        Matcher matcher = STEP_IDENT_PATTERN.matcher(ident);
        matcher.matches();
        if (matcher.group(STAR_GROUP) != null) {
            return null;
        }
        Set<Integer> steps = new TreeSet<>();
        // Every number found in the list group becomes a single step.
        if (matcher.group(LIST_GROUP) != null) {
            steps.addAll(numbers(matcher.group(LIST_GROUP)));
            return steps;
        }
        String label = matcher.group(LABEL_GROUP);
        String[] parts = label.split(",");
        // The label counts as numbers only when every comma-separated piece, trimmed, is digits or
        // a digit range; a single piece that fails, as in "Deploy QA", sends the whole text to the
        // label lookup.
        if (Arrays.stream(parts).map(String::trim).allMatch(
                part -> RANGE_DIGITS_PATTERN.matcher(part).matches() || SOME_DIGITS_PATTERN.matcher(part).matches())) {
            for (String part : parts) {
                List<Integer> ends = numbers(part);
                // Each piece adds its first number through its last: "1-3,5-7" adds 1, 2, 3 and
                // then 5, 6, 7, and "4" gives ends [4], which adds just 4. A piece such as "5-3"
                // adds nothing, because the loop starts above its end.
                for (int step = ends.get(0); step <= ends.get(ends.size() - 1); step++) {
                    steps.add(step);
                }
            }
        } else {
            addLabel(label, steps, context);
        }
        return steps;
    }

    private void parsePart(String part, DirectiveEntry entry, ValidationContext context) {
        Matcher directive = DIRECTIVE_PATTERN.matcher(part);
        Matcher condition = SINGLE_CONDITION_PATTERN.matcher(part);
        // Checks run in order: a second directive, then run-after under the star form, and only
        // after that which directive it is.
        if (directive.matches()) {
            // For example "[2] run-at-start run-after:1", whose second part finds the directive
            // already set.
            if (entry.hasDirective()) {
                context.error("more than one directive: " + part);
            } else if (entry.steps == null && directive.group(AFTER) != null) {
                context.error("[*] takes " + RUN_AT_START + " or " + RUN_IN_SEQUENCE + " only: " + part);
            } else if (directive.group(SEQ) != null) {
                entry.inSequence = true;
            } else if (directive.group(STEPS) != null) {
                entry.after = numbers(directive.group(STEPS));
            } else {
                // An empty list marks run-at-start. With a label, the resolved step number is
                // added; a label that misses leaves the list empty, so the step waits for nothing.
                entry.after = new ArrayList<>();
                if (directive.group(LABEL_GROUP) != null) {
                    addLabel(directive.group(LABEL_GROUP).trim(), entry.after, context);
                }
            }
        } else if (condition.matches()) {
            // A condition is stored even when its value was reported as bad.
            entry.conditions.add(parseCondition(condition, context));
        } else {
            context.error("not a directive or condition: " + part);
        }
    }

    /**
     * Regex operators compile their value here, once, for CustomProfile to reuse. A compile
     * failure is reported and leaves regex null.
     */
    private DirectiveEntry.Condition parseCondition(Matcher condition, ValidationContext context) {
        String op = condition.group(OP_GROUP);
        String value = condition.group(VAL_GROUP);
        Pattern regex = null;
        if (OP_RE.equals(op) || OP_NRE.equals(op)) {
            try {
                regex = Pattern.compile(value);
            } catch (PatternSyntaxException e) {
                context.error("not a valid regular expression: " + value);
            }
        } else if (Arrays.asList(OP_GTE, OP_LTE, OP_GT, OP_LT).contains(op)
                   && !NUMBER_PREFIX_PATTERN.matcher(value).find()
                   && !KEY_NAME_PATTERN.matcher(value).matches()) {
            context.error("not a number or key.name: " + value);
        }
        // The first flag is true only for the unless prefix, and the second is true when the
        // negation group matched.
        return new DirectiveEntry.Condition(
                UNLESS_PREFIX.equals(condition.group(IF_GROUP)),
                condition.group(NOT_GROUP) != null,
                condition.group(KEY_GROUP),
                op,
                value,
                regex
        );
    }

    private void addLabel(String label, Collection<Integer> steps, ValidationContext context) {
        Integer step = stepLabels.get(label);
        if (step == null) {
            // labelsKnown sets the severity: an error when the workflow's labels were supplied, a
            // warning otherwise.
            context.invalid("unknown step label: " + label, labelsKnown);
        } else {
            steps.add(step);
        }
    }

    /**
     * @return each number in the text, in order, e.g. 1, 4, 5 for "1, 4,5"
     */
    private static List<Integer> numbers(String text) {
        List<Integer> numbers = new ArrayList<>();
        Matcher digits = SOME_DIGITS_PATTERN.matcher(text);
        // find, unlike matches, collects every digit run, so the ends of "1-3" come out as [1, 3].
        while (digits.find()) {
            numbers.add(Integer.valueOf(digits.group()));
        }
        return numbers;
    }
}
