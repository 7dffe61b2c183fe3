package com.calrolia.util;

/**
 * The CLSException class is the base of the Calrolia utilities' exceptions.
 */
public class CLSException extends Exception {
    public CLSException(String message) {
        super(message);
    }

    public CLSException(String message, Throwable cause) {
        super(message, cause);
    }
}
