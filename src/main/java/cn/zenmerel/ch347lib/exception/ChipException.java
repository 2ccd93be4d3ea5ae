/*
 * Checked exception holding only a message, without any cause or extra fields.
 */
package cn.zenmerel.ch347lib.exception;

public class ChipException extends Exception {
    public ChipException(String msg) {
        super(msg);
    }
}
