/*
 * Checked exception built from a message string and nothing else at all.
 */
package cn.zenmerel.ch347lib.exception;

public class NoPermissionException extends Exception {
    public NoPermissionException(String msg) {
        super(msg);
    }
}
