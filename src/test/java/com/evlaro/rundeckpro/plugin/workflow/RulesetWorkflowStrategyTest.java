package com.evlaro.rundeckpro.plugin.workflow;

import com.dtolabs.rundeck.core.execution.StepExecutionItem;
import com.dtolabs.rundeck.core.execution.workflow.IWorkflow;
import com.dtolabs.rundeck.core.plugins.Plugin;
import com.dtolabs.rundeck.core.plugins.configuration.ValidationException;
import com.dtolabs.rundeck.core.rules.RuleEngine;
import com.dtolabs.rundeck.plugins.descriptions.PluginProperty;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class RulesetWorkflowStrategyTest {

    /**
     * Each label becomes a StepExecutionItem lambda returning it; the engine numbers the steps by
     * list position from 1.
     */
    private static IWorkflow workflow(String... labels) {
        List<StepExecutionItem> steps = new ArrayList<>();
        for (String label : labels) {
            steps.add(() -> label);
        }
        return () -> steps;
    }

    /**
     * Runs the workflow as the host does. Gives the steps of each pass, "-" marking a skipped one,
     * with passes split by "|".
     */
    private static String run(String rules, IWorkflow workflow, String... context) {
        RulesetWorkflowStrategy strategy = new RulesetWorkflowStrategy();
        // The rules field is set directly, and validation must succeed before the run, or the test
        // fails at that point.
        strategy.rules = rules;
        assertTrue(strategy.validate(workflow).isValid());
        RuleEngine engine = new RuleEngine();
        // The lambda is a StepExecutionContext whose first step number is 1.
        strategy.setup(engine, () -> 1, workflow);
        Map<String, String> values = new HashMap<>();
        for (String keyValue : context) {
            // Arguments without "=" are ignored, so the '' CSV cases run with an empty context.
            // Because split("=") keeps only the first two pieces, a value containing "=" is cut
            // short.
            if (keyValue.contains("=")) {
                values.put(keyValue.split("=")[0], keyValue.split("=")[1]);
            }
        }
        // Pass one starting steps 1 and 2 and pass two starting 3 prints as "1 2 | 3"; a skipped
        // step shows as "3-".
        return engine.run(workflow, strategy.getProfile(), values).passes.stream()
                     .map(pass -> pass.stream()
                                      .map(step -> step.number + (step.skipped ? "-" : ""))
                                      .collect(Collectors.joining(" ")))
                     .collect(Collectors.joining(" | "));
    }

    @Test
    void loadsFromAnnotationsAndRunsDefaultRulesInSequence() throws Exception {
        Plugin plugin = RulesetWorkflowStrategy.class.getAnnotation(Plugin.class);
        assertEquals("WorkflowStrategy", plugin.service());
        assertEquals("ruleset", plugin.name());
        PluginProperty property = RulesetWorkflowStrategy.class.getDeclaredField("rules")
                                                               .getAnnotation(PluginProperty.class);
        // The annotation's default rules must pass their own validator and, on three steps, start
        // one step per pass.
        assertTrue(property.validatorClass().getDeclaredConstructor().newInstance().isValid(property.defaultValue()));
        assertEquals("1 | 2 | 3", run(property.defaultValue(), workflow("A", "B", "C")));
    }

    @Test
    void rulesPropertyReportsEveryBadLine() {
        ValidationException e = assertThrows(ValidationException.class,
                () -> new RuleValidator().isValid("[*] run-in-sequence\n[1]\n\n[2] run-whenever"));
        assertTrue(e.getMessage().contains("line 2: "), e.getMessage());
        assertTrue(e.getMessage().contains("line 4: "), e.getMessage());
    }

    @ParameterizedTest
    @ValueSource(strings = {
            "[1]", "1 run-at-start", "[2] run-whenever", "[*] run-after:1", "[2] run-at-start run-after:1",
            "[2] if:option.n>=abc", "[2] if:option.x=~("
    })
    void badRuleIsAnErrorNamingItsLine(String rule) {
        Validation validation = new RuleValidator().validate("# comment\n" + rule, new HashMap<>());
        assertFalse(validation.isValid());
        assertTrue(validation.getErrors().get(0).startsWith("line 2: "), validation.getErrors().toString());
    }

    @Test
    void descriptionSyntaxIsValid() throws Exception {
        // Covers every form the description offers: lists, ranges, quoted labels, label lists and
        // each operator, including number-prefixed and key-valued comparisons.
        assertTrue(new RuleValidator().isValid(
                "[2,5] run-after:1\n[1-3,5-7] run-in-sequence\n'6' run-after: 2, 3 if:option.x.y\n" +
                "[*] run-at-start\n[5] if:option.env==QA\n[6] unless:option.env==PRODUCTION\n" +
                "[4] if:option.a!=b unless:!option.b\n[3] if:option.x=~a.* if:option.x!~b\n" +
                "[1] if:option.n>=-1.5 if:option.n<=option.m if:option.n>12.4 str unless:option.n<123-val"));
    }

    @Test
    void stepLabelIsCheckedAgainstTheWorkflow() throws Exception {
        RulesetWorkflowStrategy strategy = new RulesetWorkflowStrategy();
        strategy.rules = "[Deploy QA] run-at-start";
        assertTrue(strategy.validate(workflow("Build", "Deploy QA")).isValid());
        // An unknown label is an error filed under the rules key. setup with the same workflow
        // then makes getProfile throw IllegalArgumentException.
        assertTrue(strategy.validate(workflow("Build")).getErrors().get("rules").contains("line 1: "));
        strategy.setup(new RuleEngine(), () -> 1, workflow("Build"));
        assertThrows(IllegalArgumentException.class, strategy::getProfile);
        // Without the workflow, a label is only a warning.
        assertTrue(new RuleValidator().isValid(strategy.rules));
    }

    @Test
    void runsStepsByDirectives() {
        // Step 3 waits for step 1, so pass one starts steps 1 and 2 and step 3 follows in pass
        // two.
        assertEquals("1 2 | 3", run("[*] run-at-start\n[3] run-after:1", workflow("A", "B", "C")));
        assertEquals("1 2 | 3", run("[*] run-at-start\n[Deploy] run-after:Build", workflow("Build", "Test", "Deploy")));
        // The quoted label B resolves to step 2, which waits for step 3; steps 1 and 3 have no
        // rule and start at once.
        assertEquals("1 3 | 2", run("\"B\" run-after:3", workflow("A", "B", "C")));
        // The range list expands to steps 2, 3 and 5, all waiting for step 1, while step 4 is
        // free.
        assertEquals("1 4 | 2 3 5", run("[2-3,5] run-after:1", workflow("A", "B", "C", "D", "E")));
        assertEquals("1 | 2 | 3", run("[*] run-at-start\n[2] run-after:1\n[3] run-in-sequence", workflow("A", "B", "C")));
        // A step outside the workflow holds nothing back.
        assertEquals("1 2", run("[1] run-after:9", workflow("A", "B")));
    }

    @Test
    void skipsStepsByConditions() {
        String rules = "[*] run-in-sequence\n[2] if:option.env==QA\n[3] unless:option.env==QA";
        // run-in-sequence gives one step per pass. With env QA the unless condition on step 3
        // holds, so step 3 is skipped; with PRODUCTION the if condition on step 2 fails instead.
        assertEquals("1 | 2 | 3-", run(rules, workflow("A", "B", "C"), "option.env=QA"));
        assertEquals("1 | 2- | 3", run(rules, workflow("A", "B", "C"), "option.env=PRODUCTION"));
    }

    @ParameterizedTest
    @CsvSource({
            "if:option.count>=10, option.count=10abc, true",
            "if:option.count>=10, option.count=9, false",
            "if:option.count<10.5, option.count=-3, true",
            "if:option.count>=1, option.count=abc, false",
            "if:option.a==option.b, option.a=x option.b=x, true",
            "if:option.a==option.b, option.a=x option.b=y, false",
            "if:option.a<option.b, option.a=2 option.b=10, true",
            "if:option.x=~a.c, option.x=abc, true",
            "if:option.x=~b, option.x=abc, false",
            "if:option.x!~b, option.x=abc, true",
            "option.x==a, option.x=b, false",
            "if:option.x, '', false",
            "if:!option.x, '', true",
            "if:option.x!=a, '', true",
            "if:option.x==a, '', false",
            "if:option.x>=1, '', false",
    })
    void conditionDecidesWhetherStepRuns(String condition, String context, boolean runs) {
        // Under "10abc" the number prefix 10 satisfies >=10. An absent key satisfies only != and
        // !~, and a negated bare key.
        assertEquals(runs ? "1" : "1-", run("[1] " + condition, workflow("A"), context.split(" ")));
    }
}
