/*
 * Checked exception carrying only its message; no cause or fields are kept.
 */
package cn.zenmerel.ch347lib.exception;

public class JTagException extends Exception {
    public JTagException(String message) {
        super(message);
    }
}
