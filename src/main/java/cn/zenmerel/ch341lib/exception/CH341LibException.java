/*
 * Checked exception carrying only a message, for library-level failures.
 */
package cn.zenmerel.ch341lib.exception;

public class CH341LibException extends Exception {
    public CH341LibException(String message) {
        super(message);
    }

}
