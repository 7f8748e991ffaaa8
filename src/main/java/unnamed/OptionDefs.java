package unnamed;

import org.apache.commons.cli.OptionBuilder;

/**
 * Builds options one at a time on commons-cli's OptionBuilder: the settings of the next option are
 * kept statically until build() (or create()) makes it. The callers use three vocabularies for the
 * same steps: start/value/description/finish/build, the OptionBuilder names, and
 * setKey/setArgName/setDescription/requireValue/optionalValue/build(name).
 */
@SuppressWarnings("deprecation")
public final class OptionDefs {

    private OptionDefs() {
    }

    /** The long name of the next option. */
    public static void start(String longName) {
        OptionBuilder.withLongOpt(longName);
    }

    /** The name shown for the option's value in the usage. */
    public static void value(String argName) {
        OptionBuilder.withArgName(argName);
    }

    public static void description(String text) {
        OptionBuilder.withDescription(text);
    }

    /** The next option takes a value; without this it is a flag. */
    public static void finish() {
        OptionBuilder.hasArg();
    }

    /** Makes the option with a long name only. */
    public static OptionSpec build() {
        return new OptionSpec(OptionBuilder.create());
    }

    /** Makes the option with the given short name as well. */
    public static OptionSpec build(String name) {
        return new OptionSpec(OptionBuilder.create(name));
    }

    public static void withLongOpt(String longName) {
        start(longName);
    }

    public static void withArgName(String argName) {
        value(argName);
    }

    public static void withDescription(String text) {
        description(text);
    }

    public static void hasArg() {
        finish();
    }

    public static OptionSpec create() {
        return build();
    }

    public static void setKey(String longName) {
        start(longName);
    }

    public static void setArgName(String argName) {
        value(argName);
    }

    public static void setDescription(String text) {
        description(text);
    }

    public static void requireValue() {
        finish();
    }

    /** The next option may be given with or without a value. */
    public static void optionalValue() {
        OptionBuilder.hasOptionalArg();
    }
}
