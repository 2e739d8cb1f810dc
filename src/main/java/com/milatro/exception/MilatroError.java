/*
 * An immutable code and message pair; both fields are public and final, so they are read directly.
 */
package com.milatro.exception;

/**
 * An error reported to a listener: a code (the server's r, or a negative local code) and its text.
 */
public class MilatroError {
    public final int code;
    public final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
