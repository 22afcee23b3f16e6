/*
 * Holds the digits typed on a keypad, at most limit characters; while the initial value is still
 * selected, the next key replaces it rather than editing it.
 */
package com.prirono.bio2.activities;

/** Controller numeric keypad state. */
final class PicoNumericEntry {
    private String value;
    private boolean selected;
    private final int limit;

    PicoNumericEntry(String initial, int limit) {
        value = initial;
        this.limit = limit;
        selected = !initial.isEmpty();
    }

    String value() {
        return value;
    }

    boolean selected() {
        return selected;
    }

    void key(String symbol) {
        // Selected text counts as empty: with "12" selected, "5" gives "5" and backspace gives "".
        // An unknown symbol only drops the selection.
        String current = selected ? "" : value;
        selected = false;
        if ("\u00d7".equals(symbol)) {
            value = "";
        } else if ("\u232b".equals(symbol)) {
            value = current.isEmpty() ? "" : current.substring(0, current.length() - 1);
        } else if (symbol.length() == 1 && symbol.charAt(0) >= '0' && symbol.charAt(0) <= '9') {
            value = current.length() < limit ? current + symbol : current;
        }
    }
}
