package cn.zenmerel.ch347lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import adapter.SimulatedAdapter;
import cn.zenmerel.ch347lib.base.bean.SPIConfig;
import cn.zenmerel.ch347lib.base.gpio.GPIOStatus;
import cn.zenmerel.ch347lib.exception.NoPermissionException;

/** The driver layer as the app calls it, against the simulated adapter in stubs/adapter. */
@RunWith(RobolectricTestRunner.class)
public class CH347ManagerTest {
    private final CH347Manager manager = CH347Manager.getInstance();
    private final byte[] module = new byte[512];
    private final byte[] flash = new byte[32];
    private Application app;
    private UsbDevice device;

    @Before
    public void setUp() {
        for (int i = 0; i < module.length; i++) module[i] = (byte) (i * 7 + 1);
        for (int i = 0; i < flash.length; i++) flash[i] = (byte) (0xA5 ^ i);
        app = RuntimeEnvironment.getApplication();
        device = SimulatedAdapter.plugIn(app, 0x55DB, module, flash);
        manager.init(app);
    }

    @After
    public void tearDown() {
        manager.closeDevice(device);
    }

    private UsbDevice open() throws Exception {
        ArrayList<UsbDevice> devices = manager.enumDevice();
        assertEquals(1, devices.size());
        assertTrue(manager.openDevice(devices.get(0)));
        return devices.get(0);
    }

    @Test
    public void enumeratesAndOpens() throws Exception {
        assertTrue(manager.isConnected(open()));
    }

    @Test(expected = NoPermissionException.class)
    public void openWithoutPermissionThrows() throws Exception {
        shadowOf(app.getSystemService(UsbManager.class)).revokePermission(device, app.getPackageName());
        manager.openDevice(device);
    }

    @Test
    public void spiReadsJedecIdAndFlash() throws Exception {
        UsbDevice d = open();
        SPIConfig cfg = new SPIConfig();
        cfg.setiClock((byte) 1);
        cfg.setiByteOrder((byte) 1);
        assertTrue(manager.CH347SPI_Init(d, cfg));
        assertTrue(manager.CH347SPI_SetFrequency(d, 1000000));
        byte[] id = {(byte) 0x9F, 0, 0, 0};
        assertTrue(manager.CH347SPI_WriteRead(d, false, 0x80, 4, id));
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xEF, 0x40, 0x14}, id);
        byte[] read = new byte[36];
        read[0] = 0x03;
        assertTrue(manager.CH347SPI_WriteRead(d, false, 0x80, read.length, read));
        assertArrayEquals(flash, Arrays.copyOfRange(read, 4, 36));
    }

    @Test
    public void i2cReads128BytesOfA0() throws Exception {
        UsbDevice d = open();
        assertTrue(manager.CH347I2C_Set(d, 2));
        byte[] data = new byte[128];
        assertEquals(3, manager.CH347StreamI2C_RetAck(d, 2, new byte[]{(byte) 0xA0, 0x00}, 128, data));
        assertArrayEquals(Arrays.copyOf(module, 128), data);
    }

    @Test
    public void i2cWriteThenReadBack() throws Exception {
        UsbDevice d = open();
        byte[] written = {(byte) 0xA2, 0x10, 1, 2, 3, 4};
        assertTrue(manager.CH347StreamI2C(d, written.length, written, 0, null));
        byte[] read = new byte[4];
        assertTrue(manager.CH347StreamI2C(d, 2, new byte[]{(byte) 0xA2, 0x10}, 4, read));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, read);
    }

    @Test
    public void i2cReadWithNoModuleGivesMinusOne() throws Exception {
        UsbDevice d = open();
        SimulatedAdapter.setModule((File) null);
        assertEquals(-1, manager.CH347StreamI2C_RetAck(d, 2, new byte[]{(byte) 0xA0, 0x00}, 1, new byte[1]));
    }

    @Test
    public void removedTargetDevicesStopTheirReaders() throws Exception {
        CH347CoreManager core = CH347CoreManager.getInstance();
        Thread.sleep(500); // the readers of a device closed by the test before end within 300 ms
        int before = readers();
        core.addTargetDevice(device, app.getSystemService(UsbManager.class).openDevice(device));
        waitFor(() -> readers() > before);
        core.removeTargetDevice(device);
        waitFor(() -> readers() <= before);
        core.addTargetDevice(device, app.getSystemService(UsbManager.class).openDevice(device));
        waitFor(() -> readers() > before);
        core.removeAllTargetDevice();
        waitFor(() -> readers() <= before);
    }

    /** Live threads that run a device's bulk reader or receive dispatcher. */
    private static int readers() {
        int n = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("transfer.")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void gpioSetThenGet() throws Exception {
        UsbDevice d = open();
        assertTrue(manager.CH347GPIO_Set(d, (byte) 0x10, (byte) 0x10, (byte) 0x10));
        GPIOStatus status = manager.CH347GPIO_Get(d);
        assertEquals(0x10, status.getDir() & 0x10);
        assertEquals(0x10, status.getValue() & 0x10);
    }
}
