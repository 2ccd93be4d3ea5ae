/*
 * Checked exception holding a single message string, with no wrapped cause.
 */
package cn.zenmerel.ch347lib.exception;

public class UartException extends Exception {
    public UartException(String msg) {
        super(msg);
    }
}
