/*
 * Checked exception that wraps just a message string and no cause.
 */
package cn.zenmerel.ch347lib.exception;

public class I2CException extends Exception {
    public I2CException(String message) {
        super(message);
    }

}
