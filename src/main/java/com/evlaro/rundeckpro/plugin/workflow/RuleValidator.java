/*
 * Checks ruleset text by running BaseRuleParser over it and reading the Validation it collects,
 * either without step labels for the plugin property check or with a map from label to step
 * number.
 */
package com.evlaro.rundeckpro.plugin.workflow;

import com.dtolabs.rundeck.core.plugins.configuration.PropertyValidator;
import com.dtolabs.rundeck.core.plugins.configuration.ValidationException;

import java.util.Map;

public class RuleValidator implements PropertyValidator {
    @Override
    public boolean isValid(final String value) throws ValidationException {
        BaseRuleParser baseRuleParser = new BaseRuleParser(true);
        baseRuleParser.parse(value);
        if(!baseRuleParser.getValidation().isValid()){
            // Never returns false: invalid rules raise ValidationException carrying the collected
            // errors.
            throw new ValidationException("Rules were not valid: " + baseRuleParser.getValidation());
        }
        return true;
    }

    public Validation validate(String rules, Map<String,Integer> stepLabels){
        BaseRuleParser baseRuleParser = new BaseRuleParser(stepLabels);
        baseRuleParser.parse(rules);
        return baseRuleParser.getValidation();
    }
}
