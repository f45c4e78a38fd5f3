/*
 * Stand-in for a door lock and the phone's radio, which aren't here: it works over Robolectric's
 * Bluetooth shadows. It turns the phone's Bluetooth on and declares BLE, advertises the lock's scan
 * record, accepts a GATT connection with its generation's services and answers the open command
 * from the key it was given, as BleLockImpl (firmware 20) and BleDoorImpl (firmware 32) read it.
 * A second-generation lock can also send its stored access records.
 */
package com.dranoto.smartlife.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public final class LockStub {
    private static final UUID SERVICE = UUID.fromString("00002560-0000-1000-8000-00805f9b34fb");

    public final String mac;
    public final int firmware;
    public final int devId;
    private final String key;
    /** When set, the lock takes the connection but never answers the open command. */
    public boolean silent;

    private BluetoothGatt gatt;
    private BluetoothGattCallback sdk;
    private BluetoothGattCharacteristic openChar;
    private BluetoothGattCharacteristic notifyChar;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();

    /** firmware 20 is a first-generation lock, 32 a second. */
    public LockStub(String mac, int firmware, int devId, String key) {
        this.mac = mac;
        this.firmware = firmware;
        this.devId = devId;
        this.key = key;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public static void radioOn(Context context, boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The advertisement a scan sees: flags, the 0x2560 service, then the lock's own data. */
    public byte[] scanRecord() {
        byte[] m = macBytes();
        if (firmware == 20) {
            return new byte[]{2, 1, 6, 3, 3, 0x60, 0x25, 7, (byte) 0xFF, m[5], m[4], m[3], m[2], m[1], m[0]};
        }
        return new byte[]{2, 1, 6, 3, 3, 0x60, 0x25, 0x0F, (byte) 0xFF, 0x4C, 0x4F, 2, (byte) firmware,
                (byte) (devId >> 24), (byte) (devId >> 16), (byte) (devId >> 8), (byte) devId,
                m[0], m[1], m[2], m[3], m[4], m[5]};
    }

    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac),
                ScanRecord.parseFromBytes(scanRecord()), -50, System.nanoTime());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
    }

    /** While set, the phone's stack refuses every write, as it does while another is pending. */
    public void refuseWrites(boolean refuse) {
        shadowOf(gatt).setWriteCharacteristicResult(refuse ? 1 : 0);
    }

    /**
     * Sends records as the lock stores them: card id, time (seconds, UTC+8) and opened (1) or
     * refused (0); five to a packet, the rest padded.
     */
    public void sendAccessRecords(int[] cardIds, long[] times, int[] opened) {
        byte[] records = new byte[60];
        Arrays.fill(records, (byte) 0xEE);
        for (int i = 0; i < cardIds.length; i++) {
            int t = (int) (times[i] + 8 * 3600);
            int base = i * 12;
            for (int b = 0; b < 4; b++) {
                records[base + b] = (byte) (cardIds[i] >> (8 * b));
                records[base + 4 + b] = (byte) (t >> (8 * b));
            }
            records[base + 8] = (byte) opened[i];
        }
        for (int i = 0; i < 5; i++) {
            byte crc = 0;
            for (int j = 0; j < 11; j++) {
                crc ^= records[12 * i + j];
            }
            records[12 * i + 11] = crc;
        }
        reply((byte) 0xa3, records);
    }

    private void accept(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        sdk = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        String[] chars = firmware == 20 ? new String[]{"2561", "2562", "2563", "2564", "2565"}
                : new String[]{"2561", "2562", "2563"};
        for (String c : chars) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                    UUID.fromString("0000" + c + "-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            service.addCharacteristic(ch);
        }
        openChar = service.getCharacteristics().get(0);
        notifyChar = service.getCharacteristics().get(firmware == 20 ? 3 : 1);
        shadow.addDiscoverableService(service);
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
    }

    /** What the phone wrote: the first generation takes the key alone, the second a framed command. */
    private void received(BluetoothGattCharacteristic ch, byte[] value) {
        if (ch != openChar || silent) {
            return;
        }
        if (firmware == 20) {
            boolean ok = key.equals(new String(value, StandardCharsets.ISO_8859_1));
            notify(new byte[]{(byte) (ok ? 85 : 95)});
            return;
        }
        command.write(value, 0, value.length);
        byte[] buf = command.toByteArray();
        int length = (buf[2] & 0xFF) + 4;
        if (buf.length < length) {
            return;
        }
        command.reset();
        if (buf[1] == (byte) 0x81) {
            byte[] sent = Arrays.copyOfRange(buf, 3, length - 1);
            boolean ok = key.equals(new String(sent, StandardCharsets.ISO_8859_1));
            reply((byte) 0xa0, new byte[]{(byte) 0x81, (byte) (ok ? 0 : 1)});
        }
    }

    /** 0x55, type, length, data, XOR check; notified 20 bytes at a time. */
    private void reply(byte type, byte[] data) {
        byte[] buf = new byte[data.length + 4];
        buf[0] = 0x55;
        buf[1] = type;
        buf[2] = (byte) data.length;
        System.arraycopy(data, 0, buf, 3, data.length);
        byte check = 0;
        for (int i = 1; i < buf.length - 1; i++) {
            check ^= buf[i];
        }
        buf[buf.length - 1] = check;
        for (int i = 0; i < buf.length; i += 20) {
            notify(Arrays.copyOfRange(buf, i, Math.min(buf.length, i + 20)));
        }
    }

    private void notify(byte[] value) {
        notifyChar.setValue(value);
        sdk.onCharacteristicChanged(gatt, notifyChar);
    }

    private byte[] macBytes() {
        String[] parts = mac.split(":");
        byte[] m = new byte[6];
        for (int i = 0; i < 6; i++) {
            m[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return m;
    }

    /** Passes every callback on to the SDK's, seeing the writes on the way. */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            sdk.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            sdk.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue().clone();
            sdk.onCharacteristicWrite(g, ch, status);
            received(ch, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            sdk.onDescriptorWrite(g, d, status);
        }
    }
}
