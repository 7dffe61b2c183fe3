package com.calrolia.util.logging;

import java.io.PrintStream;

/**
 * The CLSLog class writes each message as one line with its level to a print stream,
 * followed by the stack trace of the throwable where one is given.
 */
public class CLSLog {
    private final PrintStream out;

    public CLSLog(PrintStream out) {
        this.out = out;
    }

    public synchronized void log(String level, Throwable t, String message) {
        out.println("[" + level + "] " + message);
        if (t != null)
            t.printStackTrace(out);
        out.flush();
    }
}
