/*
 * Provides the ruleset workflow strategy plugin, whose one configurable property holds the rule
 * text. setup records a map from step label to step number, and getProfile passes it to
 * BaseRuleParser so rules naming steps by label can be resolved; the parsed entries become a
 * CustomProfile. validate parses the same text against labels numbered from 1 and turns the result
 * into a report keyed on the property name. Because stepLabels starts empty, calling getProfile
 * before setup parses with no labels known.
 */
package com.evlaro.rundeckpro.plugin.workflow;

import com.dtolabs.rundeck.core.execution.StepExecutionItem;
import com.dtolabs.rundeck.core.execution.workflow.IWorkflow;
import com.dtolabs.rundeck.core.execution.workflow.StepExecutionContext;
import com.dtolabs.rundeck.core.execution.workflow.WorkflowStrategy;
import com.dtolabs.rundeck.core.execution.workflow.WorkflowStrategyProfile;
import com.dtolabs.rundeck.core.plugins.Plugin;
import com.dtolabs.rundeck.core.plugins.configuration.Validator;
import com.dtolabs.rundeck.core.rules.RuleEngine;
import com.dtolabs.rundeck.plugins.descriptions.PluginDescription;
import com.dtolabs.rundeck.plugins.descriptions.PluginProperty;
import com.dtolabs.rundeck.plugins.descriptions.RenderingOption;
import com.dtolabs.rundeck.plugins.descriptions.RenderingOptions;
import com.dtolabs.rundeck.plugins.descriptions.TextArea;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Plugin(name = "ruleset", service = "WorkflowStrategy")
@PluginDescription(
        title = "Ruleset",
        description = "Run steps according to rules and with conditions."
)
public class RulesetWorkflowStrategy implements WorkflowStrategy {

    /**
     * Default rules value
     */
    public static final String RULES_DEFAULT = "[*] run-in-sequence";
    /**
     * The description is the syntax guide shown to users. validatorClass sends property checks
     * through RuleValidator.isValid, which has no step labels to resolve against. RULES_DEFAULT is
     * both the default and the field initializer, so without other rules every step runs in
     * sequence.
     */
    @PluginProperty(
            title = "Rules",
            description = "Set of rules for the workflow.\n" +
                          "\n" +
                          "## Rules syntax\n" +
                          "\n" +
                          "Rules define how each step should run.\n" +
                          "\n" +
                          "You can add one rule per-line.  Rules are additive, and you can define multiple rules for \n" +
                          "each step.\n" +
                          "\n" +
                          "Rules are in the form:\n" +
                          "\n" +
                          "    STEP [directive] [conditions...]\n" +
                          "\n" +
                          "This indicates which step or steps the rule applies to, and any directives or conditions for the step.\n"+
                          "\n" +
                          "The rule must have a directive or condition, or both.\n"+
                          "\n"+
                          "### Step\n" +
                          "\n" +
                          "Specifies the step or steps that the rule applies to. You must include the `[` and `]` characters:\n" +
                          "\n" +
                          "\n" +
                          "* `[X]`: Applies to a single step, the named or numbered step `X`.\n" +
                          "    * You can use the step number, e.g. `[1]`\n" +
                          "    * or the label, e.g. `[Deploy QA]` (case sensitive).\n" +
                          "* `[X,Y,Z...]`: Applies to multiple steps.\n" +
                          "    * Separate multiple steps with a comma, e.g. `[1,4,5]`\n" +
                          "* `[1-3]`: Applies to steps 1 through 3\n" +
                          "* `[1-3,5-7]`: Applies to steps 1 through 3 and 5 through 7\n" +
                          "* `[*]`: Applies to all steps\n" +
                          "\n" +
                          "### Directive\n" +
                          "\n" +
                          "Directives optionally define when a step should start. \n" +
                          "You can define a directive rule for all steps (`[*]`) using `run-at-start` or `run-in-sequence`.\n" +
                          "\n" +
                          "`run-at-start`\n" +
                          ":    Run at workflow start time. The indicated steps will start immediately when the workflow starts.\n" +
                          "\n" +
                          "`run-in-sequence`\n" +
                          ":    Run after the previous step in sequence is run or is skipped.\n" +
                          "\n" +
                          "`run-after:X[,Y[,Z..]]`\n" +
                          ":    Run after one or more steps run or are skipped.\n" +
                          "\n" +
                          "### Conditions\n" +
                          "\n" +
                          "Conditions can define additional checks that must pass before a \n" +
                          "step can run, or determine when a step can be skipped. For example:\n" +
                          "\n" +
                          "* `if:expression`\n" +
                          "* `unless:expression`\n" +
                          "\n" +
                          "`expression` defines a comparison or match that will be checked.  Valid \n" +
                          "expressions are:\n" +
                          "\n" +
                          "* `key.name==string` a context variable such as `option.myoption` has a certain value\n" +
                          "* `key.name!=string` not-equal check\n" +
                          "* `key.name=~pattern` regular expression match\n" +
                          "* `key.name!~pattern` negative regular expression match\n" +
                          "* `!key.name` context variable is unset\n" +
                          "* `key.name>=number` greater than or equal to check\n" +
                          "* `key.name<=number` less than or equal to check\n" +
                          "* `key.name>number` greater than check\n" +
                          "* `key.name<number` less than check\n" +
                          "\n" +
                          "`number` Must be a valid integer or float. If the value has a numeric \n" +
                          "prefix followed by other characters, just the number portion is going to be used (`123-val` is considered `123` or `12.4 str` is considered `12.4`).\n" +
                          "\n" +
                          "Optionally, `string` and `number` can also use `key.name` format to compare between variables.\n" +
                          "\n" +
                          "Examples:\n" +
                          "\n" +
                          "*Run steps 2 and 5 only after step 1 is done*:\n" +
                          "\n" +
                          "`[2,5] run-after:1`\n" +
                          "\n" +
                          "*Choose between 5 and 6 based on an option value*:\n" +
                          "\n" +
                          "    [*] run-in-sequence\n" +
                          "    [5] if:option.env==QA\n" +
                          "    [6] unless:option.env==PRODUCTION\n" +
                          "",
            defaultValue = RULES_DEFAULT,
            validatorClass = RuleValidator.class
    )
    @TextArea
    @RenderingOptions({
            // Rendering hints for the property editor: code display, a hidden label and a custom
            // editor section.
            @RenderingOption(key = "displayType", value = "CODE"),
            @RenderingOption(key = "labelHidden", value = "true"),
            @RenderingOption(key = "CUSTOM_PROP_SOCKET_SECTION", value = "rundeckpro-ruleset-editor")
    })
    /**
     * Ruleset rules to apply to the workflow
     */
    String rules = RULES_DEFAULT;
    private Map<String,Integer> stepLabels=new HashMap<>();

    @Override
    public int getThreadCount() {
        return 0;
    }

    @Override
    public void setup(RuleEngine ruleEngine, StepExecutionContext context, IWorkflow workflow) {
        // Numbering starts at the context's step number, so with step number 3 the first command,
        // if labelled, maps to 3.
        stepLabels = getStepLabels(context.getStepNumber(), workflow);
    }

    @Override
    public Validator.Report validate(IWorkflow workflow){
        // No execution context exists here, so labels are numbered from 1.
        Map<String,Integer> stepLabels=getStepLabels(1, workflow);
        RuleValidator ruleValidator=new RuleValidator();
        Validation validation = ruleValidator.validate(rules, stepLabels);
        // "rules" matches the property name, so errors are attached to that field.
        return validation.buildReport("rules");

    }

    /**
     * The counter advances for every command, labelled or not, so numbers stay positional:
     * commands A, unlabelled, B counted from 1 give A=1 and B=3. A repeated label keeps the number
     * of its last occurrence, because put overwrites the earlier entry.
     */
    private Map<String, Integer> getStepLabels(int stepBegin, IWorkflow workflow) {
        int i=stepBegin;
        HashMap<String, Integer> labels = new HashMap<>();
        for (StepExecutionItem stepExecutionItem : workflow.getCommands()) {
            if (null != stepExecutionItem.getLabel()) {
                labels.put(stepExecutionItem.getLabel(), i);
            }
            i++;
        }
        return labels;
    }


    @Override
    public WorkflowStrategyProfile getProfile() {
        // Parses with the labels stored by setup; invalid rules raise IllegalArgumentException
        // with the errors instead of yielding a profile.
        BaseRuleParser baseRuleParser = new BaseRuleParser(stepLabels);
        List<DirectiveEntry> entries = baseRuleParser.parse(rules);
        if(!baseRuleParser.getValidation().isValid()){
            throw new IllegalArgumentException("Rules were not valid: " + baseRuleParser.getValidation());
        }
        return new CustomProfile(entries);
    }

}
