/*
 * Checked exception that carries only a message string, with no cause.
 */
package cn.zenmerel.ch347lib.exception;

public class CH347LibException extends Exception {
    public CH347LibException(String msg) {
        super(msg);
    }
}
