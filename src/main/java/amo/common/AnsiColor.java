package amo.common;

/**
 * ANSI escape sequences used to color the console output
 */
public enum AnsiColor {
    TEXT_RED("\u001B[31m"),
    TEXT_GREEN("\u001B[32m"),
    TEXT_BLUE("\u001B[34m"),
    TEXT_RESET("\u001B[0m");

    public final String value;

    AnsiColor(String value) {
        this.value = value;
    }
}
