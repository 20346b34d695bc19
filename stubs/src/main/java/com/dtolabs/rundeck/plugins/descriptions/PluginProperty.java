// Stand-in for the host's plugin API.
package com.dtolabs.rundeck.plugins.descriptions;

import com.dtolabs.rundeck.core.plugins.configuration.PropertyValidator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the host sets from the plugin's configuration, checked by validatorClass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PluginProperty {
    String title() default "";

    String description() default "";

    String defaultValue() default "";

    Class<? extends PropertyValidator> validatorClass() default PropertyValidator.class;
}
