/*
 * Checked exception built from a message alone; it stores no other state.
 */
package cn.zenmerel.ch347lib.exception;

public class GPIOException extends Exception {
    public GPIOException(String message) {
        super(message);
    }

}
