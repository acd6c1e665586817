/*
 * Checked exception that carries only a message string.
 */
package com.weldabex.utillib;

public class UtilException extends Exception {
    public UtilException(String message) {
        super(message);
    }
}
