/*
 * Action of the USB permission broadcast that UsbStateReceiver listens for.
 */
package receiver;

public class PermissionConstants {
    public static final String PERMISSION_ACTION = "cn.zenmerel.uartlib.permission";
}
