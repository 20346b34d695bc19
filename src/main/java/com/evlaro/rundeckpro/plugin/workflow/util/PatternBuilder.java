package com.evlaro.rundeckpro.plugin.workflow.util;

import java.util.regex.Pattern;

/**
 * Builds a Regex pattern
 */
public class PatternBuilder {
    /**
     * Group names allowed by capture(String); anchored, so the whole name must match.
     */
    public static final Pattern GROUP_NAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9]*$");
    StringBuilder sb = new StringBuilder();
    /**
     * This counts groups opened by capture() or group() and not yet closed by endGroup().
     * buildString() and build() throw while it is above zero, so an enclosed builder must be
     * balanced before it is added.
     */
    int openGroups = 0;

    public int length() {
        return sb.length();
    }

    /**
     * @return a new instance
     */
    public static PatternBuilder builder() {
        return new PatternBuilder();
    }

    /**
     * @return a new instance with line start
     */
    public static PatternBuilder withLineStart() {
        return builder()
            .lineStart();
    }

    /**
     * add buffer line start
     *
     * @return this for chaining
     */
    public PatternBuilder lineStart() {
        // "^" matches only at input start unless MULTILINE is passed to build(int).
        sb.append("^");
        return this;
    }

    /**
     * add buffer line end
     *
     * @return this for chaining
     */
    public PatternBuilder lineEnd() {
        sb.append("$");
        return this;
    }

    /**
     * end a group
     *
     * @return this for chaining
     */
    public PatternBuilder endGroup() {
        // Closing with no group open throws rather than writing an unmatched ")".
        if (openGroups < 1) {
            throw new IllegalStateException("can't end capture when it was not opened");
        }
        sb.append(")");
        openGroups--;
        return this;
    }

    /**
     * start a capture group
     */
    public PatternBuilder capture() {
        // The cast picks the String overload, since a bare null would match both capture(String)
        // and capture(PatternBuilder); a null name opens an unnamed group "(".
        return capture((String) null);
    }

    /**
     * Create a Builder with Capture group
     *
     * @param enclosed builder
     * @return new builder
     */
    public static PatternBuilder withCapture(PatternBuilder enclosed) {
        return builder().capture(enclosed);
    }

    /**
     * add capture pattern buffer
     *
     * @param enclosed Builder
     * @return this for chaining
     */
    public PatternBuilder capture(PatternBuilder enclosed) {
        capture();
        add(enclosed.buildString());
        endGroup();
        return this;
    }

    /**
     * Create a Builder with a Named Capture group
     *
     * @param name     name
     * @param enclosed builder
     * @return new builder
     */
    public static PatternBuilder withCapture(String name, PatternBuilder enclosed) {
        return builder().capture(name, enclosed);
    }

    /**
     * add a name capture pattern buffer
     *
     * @param name     name
     * @param enclosed Builder
     * @return this for chaining
     */
    public PatternBuilder capture(String name, PatternBuilder enclosed) {
        capture(name);
        add(enclosed.buildString());
        endGroup();
        return this;
    }

    /**
     * capture a group
     *
     * @param name name
     * @return this for chaining
     */
    public PatternBuilder capture(String name) {
        // The "(" is written and counted before the name is checked, so an invalid name throws
        // with the group already left open in this builder.
        sb.append("(");
        openGroups++;
        if (null != name) {
            // A name must be an ASCII letter then any ASCII letters or digits. For example, "id1"
            // gives "(?<id1>" while "my-id" and "1id" throw.
            if (!GROUP_NAME.matcher(name).matches()) {
                throw new IllegalArgumentException("invalid group name: " + name);
            }
            sb.append(String.format("?<%s>", name));
        }
        return this;
    }

    /**
     * Add an enclosed pattern as a closed non-capturing group
     *
     * @param enclosed enclosed pattern
     * @return chained builder
     */
    public PatternBuilder group(PatternBuilder enclosed) {
        group();
        add(enclosed.buildString());
        endGroup();
        return this;
    }

    /**
     * Add a pattern as an optional group
     *
     * @param enclosed pattern builder
     *
     * @return this builder
     */
    public PatternBuilder maybeGroup(PatternBuilder enclosed) {
        // The group is closed before the quantifier is added, so "?" applies to the whole enclosed
        // pattern. For example, with("ab") gives "(?:ab)?", not "ab?".
        return group(enclosed).maybe();
    }

    /**
     * Add a pattern as a 0-or-more group
     *
     * @param enclosed pattern builder
     *
     * @return this builder
     */
    public PatternBuilder any(PatternBuilder enclosed) {
        return group(enclosed).any();
    }

    /**
     * Start a non-capturing group
     *
     * @return chained builder
     */
    public PatternBuilder group() {
        sb.append("(?:");
        openGroups++;
        return this;
    }

    /**
     * @param literal literal text
     *
     * @return new builder containing quoted text
     */
    public static PatternBuilder withQuote(String literal) {
        return builder().quote(literal);
    }

    /**
     * Quote some literal pattern
     *
     * @param literal literal
     *
     * @return this for chaining
     */
    public PatternBuilder quote(final String literal) {
        sb.append(Pattern.quote(literal));
        return this;
    }

    /**
     * or
     *
     * @return this for chaining
     */
    public PatternBuilder or() {
        // This appends a bare "|", which splits at the nearest enclosing group or the whole
        // pattern.
        return add("|");
    }

    /**
     * maybe
     *
     * @return this for chaining
     */
    public PatternBuilder maybe() {
        return add("?");
    }

    /**
     * any
     *
     * @return this for chaining
     */
    public PatternBuilder any() {
        return add("*");
    }

    /**
     * some
     *
     * @return this for chaining
     */
    public PatternBuilder some() {
        return add("+");
    }

    /**
     * Add multiple pattern parts as an alternative with "or"
     *
     * @param parts patterns
     *
     * @return this for chaining
     */
    public PatternBuilder or(PatternBuilder... parts) {
        // The alternation is wrapped in a non-capturing group so "|" does not extend past it. With
        // parts "a" and "b" this adds "(?:a|b)".
        if (parts.length < 2) {
            throw new IllegalStateException("expected 2 or more parts for 'or'");
        }
        group();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append("|");
            }
            PatternBuilder elem = parts[i];
            sb.append(elem.buildString());
        }
        endGroup();
        return this;
    }

    /**
     * Add multiple text parts as an alternative with "or"
     *
     * @param parts text parts
     *
     * @return this for chaining
     */
    public PatternBuilder orQuote(String... parts) {
        // Each part is quoted on its own, so metacharacters in the text match literally. "a.b" and
        // "c" give "(?:\Qa.b\E|\Qc\E)".
        if (parts.length < 2) {
            throw new IllegalStateException("expected 2 or more parts for 'or'");
        }
        group();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append("|");
            }
            String elem = parts[i];
            sb.append(Pattern.quote(elem));
        }
        endGroup();
        return this;
    }

    /**
     * Add multiple regex parts as an alternative with "or"
     *
     * @param regexs regex strings
     *
     * @return this for chaining
     */
    public PatternBuilder or(String... regexs) {
        // These strings are inserted as regex, unquoted; only the surrounding group limits the
        // alternation.
        if (regexs.length < 2) {
            throw new IllegalStateException("expected 2 or more parts for 'or'");
        }
        group();
        for (int i = 0; i < regexs.length; i++) {
            if (i > 0) {
                sb.append("|");
            }
            String elem = regexs[i];
            sb.append(elem);
        }
        endGroup();
        return this;
    }

    /**
     * whitespace
     *
     * @return this for chaining
     */
    public PatternBuilder whitespace() {
        return add("\\s");
    }

    /**
     * whitespace
     *
     * @return this for chaining
     */
    public PatternBuilder s() {
        return whitespace();
    }

    /**
     * digit char
     *
     * @return this for chaining
     */
    public PatternBuilder d() {
        return digit();
    }

    /**
     * digit char
     *
     * @return this for chaining
     */
    public PatternBuilder digit() {
        return add("\\d");
    }

    /**
     * Any char
     *
     * @return this for chaining
     */
    public PatternBuilder character() {
        return add(".");
    }

    /**
     * Create a builder with the given regex
     *
     * @param regex regex
     *
     * @return new builder
     */
    public static PatternBuilder with(String regex) {
        return builder().add(regex);
    }

    /**
     * Add a regex string
     *
     * @param regex regex
     *
     * @return this for chaining
     */
    public PatternBuilder add(String regex) {
        // The text is appended as regex, unescaped; use quote() for literal text.
        sb.append(regex);
        return this;
    }

    /**
     * Add a pattern
     *
     * @param other other
     *
     * @return this for chaining
     */
    public PatternBuilder add(PatternBuilder other) {
        sb.append(other.buildString());
        return this;
    }

    /**
     * compile the pattern
     *
     * @return pattern
     */
    public Pattern build() {
        return Pattern.compile(buildString());
    }

    /**
     * compile the pattern with flags
     *
     * @param flags flags
     *
     * @return pattern
     */
    public Pattern build(int flags) {
        // The flags are standard Pattern flags, such as Pattern.CASE_INSENSITIVE.
        return Pattern.compile(
            buildString(),
            flags
        );
    }

    /**
     * @return pattern regex string
     */
    public String buildString() {
        // toString() skips this check, so it can show a half-built buffer, but building it is
        // refused.
        if (openGroups > 0) {
            throw new IllegalStateException("Invalid, not all groups closed: " + sb);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
