// Stand-in for the host's part in loading a workflow strategy plugin from its jar and running a workflow.
package com.dtolabs.rundeck.host;

import com.dtolabs.rundeck.core.execution.StepExecutionItem;
import com.dtolabs.rundeck.core.execution.workflow.IWorkflow;
import com.dtolabs.rundeck.core.execution.workflow.WorkflowStrategy;
import com.dtolabs.rundeck.core.execution.workflow.WorkflowStrategyProfile;
import com.dtolabs.rundeck.core.plugins.Plugin;
import com.dtolabs.rundeck.core.plugins.configuration.ValidationException;
import com.dtolabs.rundeck.core.plugins.configuration.Validator;
import com.dtolabs.rundeck.core.rules.RuleEngine;
import com.dtolabs.rundeck.plugins.descriptions.PluginDescription;
import com.dtolabs.rundeck.plugins.descriptions.PluginProperty;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

/**
 * Usage: HostRunner PLUGIN_JAR RULES_FILE [STEP]... [key=value]...
 * Each STEP is a step's label ("-" for none); RULES_FILE "-" keeps the property's default.
 */
public class HostRunner {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: HostRunner PLUGIN_JAR RULES_FILE [STEP]... [key=value]...");
            System.exit(2);
        }
        String className;
        try (JarFile jar = new JarFile(args[0])) {
            // Takes the whole attribute as one class name, whereas Rundeck reads
            // Rundeck-Plugin-Classnames as a comma-separated list and loads each class in it.
            className = jar.getManifest().getMainAttributes().getValue("Rundeck-Plugin-Classnames");
        }
        URL[] urls = {new File(args[0]).toURI().toURL()};
        Class<?> pluginClass = new URLClassLoader(urls, HostRunner.class.getClassLoader()).loadClass(className);
        Plugin plugin = pluginClass.getAnnotation(Plugin.class);
        if (plugin == null || !"WorkflowStrategy".equals(plugin.service())) {
            fail(className + " is not a WorkflowStrategy plugin");
        }
        System.out.println("plugin: " + plugin.name() + " (" + pluginClass.getAnnotation(PluginDescription.class).title() + ")");

        WorkflowStrategy strategy = (WorkflowStrategy) pluginClass.getDeclaredConstructor().newInstance();
        for (Field field : pluginClass.getDeclaredFields()) {
            PluginProperty property = field.getAnnotation(PluginProperty.class);
            if (property == null) {
                continue;
            }
            field.setAccessible(true);
            // The same rules text goes into every PluginProperty field, unlike Rundeck, which sets
            // each property from its own configured value.
            if (!"-".equals(args[1])) {
                field.set(strategy, new String(Files.readAllBytes(Paths.get(args[1]))));
            }
            try {
                if (!property.validatorClass().getDeclaredConstructor().newInstance().isValid((String) field.get(strategy))) {
                    fail(field.getName() + " is not valid");
                }
            } catch (ValidationException e) {
                fail(e.getMessage());
            }
        }

        List<StepExecutionItem> steps = new ArrayList<>();
        Map<String, String> context = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] keyValue = args[i].split("=", 2);
            if (keyValue.length == 2) {
                context.put(keyValue[0], keyValue[1]);
            } else {
                String label = "-".equals(args[i]) ? null : args[i];
                steps.add(() -> label);
            }
        }
        IWorkflow workflow = () -> steps;

        Validator.Report report = strategy.validate(workflow);
        if (!report.isValid()) {
            fail(report.getErrors().toString());
        }
        RuleEngine engine = new RuleEngine();
        strategy.setup(engine, () -> 1, workflow);
        WorkflowStrategyProfile profile = null;
        try {
            profile = strategy.getProfile();
        } catch (IllegalArgumentException e) {
            fail(e.getMessage());
        }

        RuleEngine.Run run = engine.run(workflow, profile, context);
        for (int i = 0; i < run.passes.size(); i++) {
            List<String> started = new ArrayList<>();
            for (RuleEngine.Step step : run.passes.get(i)) {
                started.add(step + (step.skipped ? " skipped" : " ran"));
            }
            System.out.println("pass " + (i + 1) + ": " + String.join(", ", started));
        }
        if (!run.notStarted.isEmpty()) {
            System.out.println("never started: " + run.notStarted);
        }
    }

    private static void fail(String message) {
        System.out.println(message);
        System.exit(1);
    }
}
