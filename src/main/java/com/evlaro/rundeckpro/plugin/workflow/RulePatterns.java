/*
 * Holds the regular expressions and literal names used to read ruleset text. They are built by
 * chaining PatternBuilder calls, so smaller pieces such as SOME_DIGITS and ANY_WHITESPACE are
 * reused inside larger ones. LINE_SPLIT and QUOTED_LINE_SPLIT separate a step identifier from the
 * rest of a line. The STEP_IDENT, DIRECTIVE and SINGLE_CONDITION patterns each match one such
 * piece anchored from line start to line end. Constants ending in _GROUP, plus STEPS, AFTER, START
 * and SEQ, are capture-group names, so matches can be read by name rather than by group number.
 */
package com.evlaro.rundeckpro.plugin.workflow;

import com.evlaro.rundeckpro.plugin.workflow.util.PatternBuilder;

import java.util.regex.Pattern;

import static com.evlaro.rundeckpro.plugin.workflow.util.PatternBuilder.*;

/**
 * Regex patterns:
 * pattern with capture groups are built with {@link PatternBuilder} which will name the capture groups
 */
class RulePatterns {

    /**
     * The String forms are spliced into the larger builders below, while the Pattern forms are
     * compiled for direct use; each String and Pattern pair comes from the same chain, so they
     * match alike.
     */
    public static final String SOME_DIGITS = builder().d().some().buildString();
    public static final Pattern SOME_DIGITS_PATTERN = builder().d().some().build();
    public static final String ANY_WHITESPACE = builder().s().any().buildString();
    /**
     * Matches a whole line whose first non-whitespace character is #, such as "  # note".
     */
    public static final String COMMENT_LINE = builder().lineStart().add(ANY_WHITESPACE).quote("#").character().any()
                                                    .lineEnd().buildString();

    /**
     * One number, optionally followed by more numbers, each after a comma that may have whitespace
     * on either side, e.g. "1, 4,5"; a trailing comma cannot match, since every comma must be
     * followed by SOME_DIGITS.
     */
    public static final String COMMA_SEP_DIGITS_REGEX = with(SOME_DIGITS)
            .any(
                    with(ANY_WHITESPACE)
                            .quote(",")
                            .add(ANY_WHITESPACE)
                            .add(SOME_DIGITS)
            ).buildString();
    public static final Pattern RANGE_DIGITS_PATTERN = with(ANY_WHITESPACE)
            .add(SOME_DIGITS)
            .add(ANY_WHITESPACE)
            .quote("-")
            .add(ANY_WHITESPACE)
            .add(SOME_DIGITS)
            .build();
    /**
     * Capture-group names used in DIRECTIVE_REGEX; the RUN_ constants below are the literal
     * directive words it quotes, and RUN_AFTER carries its colon so the step list or label follows
     * it directly.
     */
    public static final String STEPS = "steps";
    public static final String AFTER = "after";
    public static final String START = "start";
    public static final String SEQ = "seq";
    public static final String RUN_AFTER = "run-after:";
    public static final String RUN_AT_START = "run-at-start";
    public static final String RUN_IN_SEQUENCE = "run-in-sequence";
    public static final String STAR_GROUP = "star";
    public static final String LIST_GROUP = "list";
    public static final String LABEL_GROUP = "label";
    /**
     * Anchored alternation of the three directives. For run-after: the STEPS alternative is tried
     * before LABEL_GROUP, so "run-after:1,2" fills steps. "run-after:Deploy QA" fails the number
     * list before the line end and falls back to label. Whitespace after the colon is allowed in
     * both alternatives.
     */
    public static final PatternBuilder DIRECTIVE_REGEX = builder()
            .lineStart()
            .or(
                    withCapture(SEQ, withQuote(RUN_IN_SEQUENCE)),
                    withCapture(START, withQuote(RUN_AT_START)),
                    withCapture(AFTER, withQuote(RUN_AFTER)
                            .or(
                                    withCapture(STEPS, with(ANY_WHITESPACE).add(COMMA_SEP_DIGITS_REGEX)),
                                    withCapture(LABEL_GROUP, with(ANY_WHITESPACE).add(".+"))
                            )
                    )
            )
            .lineEnd();
    public static final Pattern DIRECTIVE_PATTERN = DIRECTIVE_REGEX.build();
    public static final String IDENT_GROUP = "ident";
    public static final String REST_GROUP = "rest";
    /**
     * Splits "[2,5] run-after:1" into ident "2,5" and rest "run-after:1". The ident cannot contain
     * ], so it ends at the first closing bracket; rest needs at least one character, so a bare
     * "[1]" does not match.
     */
    public static final PatternBuilder LINE_SPLIT_REGEX = builder()
            .lineStart()
            .quote("[")
            .capture(IDENT_GROUP, with("[^]]+"))
            .quote("]")
            .add(ANY_WHITESPACE)
            .capture(REST_GROUP, with(".+"))
            .lineEnd();
    public static final Pattern LINE_SPLIT_PATTERN = LINE_SPLIT_REGEX.build();
    /**
     * Quoted step identifier followed by the rest of the line
     */
    public static final PatternBuilder QUOTED_LINE_SPLIT_REGEX = builder()
            .lineStart()
            .capture("q", builder().orQuote("\"", "'"))
            .capture(IDENT_GROUP, with(".+?"))
            .add("\\k<q>")
            .add(ANY_WHITESPACE)
            .capture(REST_GROUP, with(".+"))
            .lineEnd();
    /**
     * The \k<q> backreference makes the closing quote the same character as the opening one; the
     * ident is lazy, so it ends at the first such quote and a quoted condition value stays in rest.
     */
    public static final Pattern QUOTED_LINE_SPLIT_PATTERN = QUOTED_LINE_SPLIT_REGEX.build();

    /**
     * Tries a literal *, then a comma-separated number list, then a lazy label. Once
     * STEP_IDENT_REGEX anchors the line end, the lazy label leaves trailing whitespace to
     * ANY_WHITESPACE, so "Deploy QA  " gives label "Deploy QA".
     */
    public static final PatternBuilder STEP_IDENT_BODY_REGEX = builder().or(
                    withCapture(STAR_GROUP, withQuote("*")),
                    withCapture(
                            LIST_GROUP, with(COMMA_SEP_DIGITS_REGEX)
                    ),
                    withCapture(
                            LABEL_GROUP, with(".+?")
                    )
            )
            .add(ANY_WHITESPACE);
    public static final PatternBuilder STEP_IDENT_REGEX = builder()
            .lineStart()
            .add(STEP_IDENT_BODY_REGEX)
            .lineEnd();
    public static final Pattern STEP_IDENT_PATTERN = STEP_IDENT_REGEX.build();
    public static final String IF_PREFIX = "if:";
    public static final String UNLESS_PREFIX = "unless:";
    public static final String OP_EQ = "==";
    public static final String OP_NEQ = "!=";
    public static final String OP_RE = "=~";
    public static final String OP_NRE = "!~";
    public static final String OP_GTE = ">=";
    public static final String OP_LTE = "<=";
    public static final String OP_GT = ">";
    public static final String OP_LT = "<";
    /**
     * Two-character operators come before > and <: with the lazy KEY_NAME, trying > first on
     * "option.n>=5" would yield op > and val "=5".
     */
    public static final String[] OPERATORS = {
            OP_EQ,
            OP_NEQ,
            OP_RE,
            OP_NRE,
            OP_GTE,
            OP_LTE,
            OP_GT,
            OP_LT
    };
    public static final String IF_GROUP = "if";
    public static final String NOT_GROUP = "not";
    public static final String KEY_GROUP = "key";
    public static final String OP_GROUP = "op";
    public static final String VAL_GROUP = "val";
    /**
     * A dotted context key such as "option.env"; lazy, so that an operator after it ends it.
     */
    public static final String KEY_NAME = "\\w+?\\..+?";
    /**
     * A value that names a context key, for comparing two variables
     */
    public static final Pattern KEY_NAME_PATTERN = withLineStart().add(KEY_NAME).lineEnd().build();
    /**
     * The numeric prefix of a value: an integer or a float with an optional minus sign, so "12.4 str"
     * gives "12.4".
     */
    public static final Pattern NUMBER_PREFIX_PATTERN = withLineStart()
            .quote("-").maybe()
            .add(SOME_DIGITS)
            .maybeGroup(withQuote(".").add(SOME_DIGITS))
            .build();

    /**
     * "if:option.env==QA" gives if "if:", key "option.env", op "==" and val "QA". "!option.x"
     * gives not "!" and key only, since the operator-and-value group is optional as a whole. The
     * prefix group also captures "unless:", so its text tells the two forms apart.
     */
    static PatternBuilder SINGLE_CONDITION_REGEX = builder()
            .lineStart()
            .capture(IF_GROUP, builder().orQuote(IF_PREFIX, UNLESS_PREFIX)).maybe()
            .capture(NOT_GROUP, withQuote("!")).maybe()
            .capture(KEY_GROUP, with(KEY_NAME))
            .maybeGroup(
                    withCapture(OP_GROUP, builder().orQuote(OPERATORS))
                            .capture(VAL_GROUP, with(".").some())
            )
            .lineEnd();
    static Pattern SINGLE_CONDITION_PATTERN = SINGLE_CONDITION_REGEX.build();

}
