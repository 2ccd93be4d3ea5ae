/*
 * Checked exception that carries only a message string, passed straight to Exception.
 */
package cn.zenmerel.ch347lib.base.ch346;

public class CH346LibException extends Exception{

    public CH346LibException(String e){
        super(e);
    }
}
