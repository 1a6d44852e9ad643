/*
 * Stand-in for a bike's Bluetooth lock (a device), run under Robolectric's Bluetooth shadows.
 * It advertises its MAC to the app's LE scans, offers on each GATT connection the lock's service
 * of SampleGattAttributes (a write characteristic, a notify characteristic with its 0x2902
 * descriptor) and answers each 16-byte AES/ECB frame, encrypted with the bike's key, by
 * notification, in the layout the app's frame code builds and reads (payload length in byte 2):
 *   06 01 01 01               -> 06 02 04 T0 T1 T2 T3  (a new 4-byte token for the connection)
 *   02 01 01 01 token         -> 02 02 01 battery
 *   05 0E 01 01 token         -> 05 0F 01 state        (01 closed, 00 open)
 *   05 01 06 pass(6) token    -> 05 02 01 result       (00 opened, 01 wrong pass)
 * Frames with another token are ignored. close() shuts the lock, reports it to the server as the
 * lock does (BackendServer.closeLock) and pushes 05 08 01 00 to a connected app.
 * It and the server stand-in share the bike (number, mac, key, pass, lock state, battery).
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obroro.baike.controller.bluetooth.SampleGattAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public final class LockStandIn {
    private final BackendServer server;
    public final BackendServer.Bike bike;
    private final BluetoothManager manager;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private volatile boolean advertising = true;
    /** How long the lock takes to answer a service discovery, in ms of the main looper's clock. */
    public long discoveryMs;
    /** The connection that enabled notifications last. */
    private Link link;

    /** Puts the lock of the server's bike in range: it advertises until stop(). */
    public LockStandIn(BackendServer server, String bikeNumber) {
        this.server = server;
        this.bike = server.bike(bikeNumber);
        Context app = RuntimeEnvironment.getApplication();
        manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        device = manager.getAdapter().getRemoteDevice(bike.mac);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                ShadowBluetoothGatt g = shadowOf(gatt);
                g.addDiscoverableService(newService());
                g.setGattCallback(new Link(g.getGattCallback()));
            }
        });
        Thread beacon = new Thread(new Runnable() {
            @Override
            public void run() {
                while (advertising) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (advertising) advertise();
                        }
                    });
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "lock-" + bike.number);
        beacon.setDaemon(true);
        beacon.start();
    }

    /** The lock goes out of range. */
    public void stop() {
        advertising = false;
    }

    /** The rider shuts the lock. */
    public void close() {
        server.closeLock(bike.number);
        if (link != null) link.notifyApp(link.gatt, new byte[]{0x05, 0x08, 0x01, 0x00});
    }

    private BluetoothGattService newService() {
        BluetoothGattService s = new BluetoothGattService(SampleGattAttributes.bltServerUUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(SampleGattAttributes.readDataUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(read);
        s.addCharacteristic(new BluetoothGattCharacteristic(SampleGattAttributes.writeDataUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return s;
    }

    /** One advertisement: a scan result to every running scan that lets this MAC through. */
    private void advertise() {
        BluetoothAdapter adapter = manager.getAdapter();
        if (!adapter.isEnabled()) return;
        // Every advertisement has a fixed RSSI of -60 and no scan record: null here, and an empty
        // array for the legacy callback. A real lock's signal strength varies and its
        // advertisements carry data. Android's ScanFilter rejects a null record whenever the
        // filter tests anything in the record, such as name, service UUID or data. So only scans
        // with no filters, or filters on the MAC alone, receive this lock.
        ScanResult result = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        List<ShadowBluetoothLeScanner.ScanParams> scans = new ArrayList<ShadowBluetoothLeScanner.ScanParams>();
        try {
            if (scanner != null) scans.addAll(shadowOf(scanner).getActiveScans());
        } catch (RuntimeException concurrentStart) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams p : scans) {
            ScanCallback callback = p.scanCallback();
            boolean pass = p.scanFilters() == null || p.scanFilters().isEmpty();
            if (!pass) for (ScanFilter f : p.scanFilters()) pass |= f.matches(result);
            if (callback != null && pass) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
                shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, new byte[0]);
        }
    }

    private byte[] aes(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(mode, new SecretKeySpec(bike.key, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The lock's end of one GATT connection. The shadows call back at once, inside the app's call;
     * a device answers later, so each event reaches the app's callback through the main looper.
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        BluetoothGatt gatt;
        byte[] token;
        boolean notifying;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED)
                        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                    app.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            main.postDelayed(new Runnable() {
                @Override
                public void run() {
                    app.onServicesDiscovered(gatt, status);
                }
            }, discoveryMs);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor d, final int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying = true;
                this.gatt = gatt;
                link = this;
            }
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onDescriptorWrite(gatt, d, status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic c, final int status) {
            final byte[] frame = c.getValue() == null || c.getValue().length != 16 ? null
                    : aes(Cipher.DECRYPT_MODE, c.getValue());
            main.post(new Runnable() {
                @Override
                public void run() {
                    app.onCharacteristicWrite(gatt, c, status);
                    if (frame != null) answer(gatt, frame);
                }
            });
        }

        void answer(BluetoothGatt gatt, byte[] f) {
            if (f[0] == 0x06 && f[1] == 0x01) {
                token = new byte[4];
                random.nextBytes(token);
                notifyApp(gatt, new byte[]{0x06, 0x02, 0x04, token[0], token[1], token[2], token[3]});
            } else if (f[0] == 0x02 && f[1] == 0x01 && tokenAt(f, 4)) {
                notifyApp(gatt, new byte[]{0x02, 0x02, 0x01, (byte) bike.battery});
            } else if (f[0] == 0x05 && f[1] == 0x0E && tokenAt(f, 4)) {
                notifyApp(gatt, new byte[]{0x05, 0x0F, 0x01, (byte) (bike.lockOpen ? 0 : 1)});
            } else if (f[0] == 0x05 && f[1] == 0x01 && tokenAt(f, 9)) {
                boolean right = Arrays.equals(Arrays.copyOfRange(f, 3, 9), bike.passBytes());
                if (right) bike.lockOpen = true;
                notifyApp(gatt, new byte[]{0x05, 0x02, 0x01, (byte) (right ? 0 : 1)});
            }
        }

        boolean tokenAt(byte[] f, int at) {
            return token != null && Arrays.equals(Arrays.copyOfRange(f, at, at + 4), token);
        }

        void notifyApp(BluetoothGatt gatt, byte[] payload) {
            if (!notifying || shadowOf(gatt).isClosed()) return;
            BluetoothGattCharacteristic read = gatt.getService(SampleGattAttributes.bltServerUUID)
                    .getCharacteristic(SampleGattAttributes.readDataUUID);
            byte[] value = aes(Cipher.ENCRYPT_MODE, Arrays.copyOf(payload, 16));
            read.setValue(value);
            app.onCharacteristicChanged(gatt, read, value);
        }
    }
}
