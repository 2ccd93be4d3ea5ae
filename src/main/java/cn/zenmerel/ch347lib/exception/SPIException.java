/*
 * Checked exception that records only a message passed by the caller.
 */
package cn.zenmerel.ch347lib.exception;

public class SPIException extends Exception {
    public SPIException(String message) {
        super(message);
    }
}
