/*
 * Unchecked, so methods that throw it need not declare it.
 */
package com.milatro.exception;

/**
 * Thrown when an object is used without the MilatroClient it needs.
 */
public class MilatroException extends RuntimeException {
    public MilatroException(String message) {
        super(message);
    }
}
