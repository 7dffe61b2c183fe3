package com.calrolia.util.logging;

/**
 * The CLSLogHolder class is the base of classes that log through a CLSLog handed to them.
 */
public abstract class CLSLogHolder {
    private final CLSLog log;

    public CLSLogHolder(CLSLog log) {
        this.log = log;
    }

    protected void logDump(String message) {
        log.log("DUMP", null, message);
    }

    protected void logDiag(String message) {
        log.log("DIAG", null, message);
    }

    protected void logInfo(String message) {
        log.log("INFO", null, message);
    }

    protected void logWarn(String message) {
        log.log("WARN", null, message);
    }

    protected void logError(String message) {
        log.log("ERROR", null, message);
    }

    protected void logError(Throwable t, String message) {
        log.log("ERROR", t, message);
    }
}
