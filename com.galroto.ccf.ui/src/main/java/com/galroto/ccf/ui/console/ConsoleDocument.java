package com.galroto.ccf.ui.console;

import java.util.ArrayDeque;

/**
 * Lines a console receives while it is not shown, kept until it is shown. Only the newest
 * {@link #MAX_LINES} lines are kept. Callers synchronize on the document.
 */
public class ConsoleDocument {

    /**
     * The number of lines kept; older lines are dropped.
     */
    public static final int MAX_LINES = 1000;

    private final ArrayDeque<String> lines = new ArrayDeque<String>();

    /**
     * Adds a line, dropping the oldest one when the buffer is full.
     * 
     * @param type the line's level (0 info, 1 status, 2 warning, 3 error, 4 fatal); not kept,
     *            since the console derives it again from the line's prefix
     * @param line the line
     */
    public void appendConsoleLine(int type, String line) {
        if (lines.size() == MAX_LINES) {
            lines.removeFirst();
        }
        lines.addLast(line);
    }

    /**
     * @return a copy of the kept lines, oldest first, so lines may be appended while the caller
     *         walks it
     */
    public String[] getLines() {
        return lines.toArray(new String[lines.size()]);
    }

    /**
     * Drops every kept line.
     */
    public void clear() {
        lines.clear();
    }
}
