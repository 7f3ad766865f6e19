/*
 * Checked exception carrying a message and optional cause, handed to listeners on failure.
 */
package com.elnoro.mds;

/**
 * Why a connection or a request to a sensor failed.
 */
public class MdsException extends Exception {

    public MdsException(String message) {
        super(message);
    }

    public MdsException(String message, Throwable cause) {
        super(message, cause);
    }
}
