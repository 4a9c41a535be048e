/*
 * Tests drive BluetoothLeService through its LocalBinder under Robolectric, while a hand-built
 * GATT service holding a write characteristic and a notify characteristic plays the remote device.
 * setUp creates the service and these characteristics fresh for each test. connectDevice then
 * initializes the service, connects it, makes the service discoverable and fires the connection
 * callback, which the assertions show leads on to discovery and enabling notifications. Each test
 * reads its results from the broadcasts the service sends, found newest-first by lastBroadcast, so
 * clearing broadcasts between steps stops older intents from passing later checks.
 */
package com.example.android.bluetoothlegatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * BluetoothLeService in its Android host: Robolectric starts it and its Bluetooth shadows play the
 * remote BLE serial-port device.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private BluetoothLeService service;
    private BluetoothGattService spp;
    private BluetoothGattCharacteristic writeChar;
    private BluetoothGattCharacteristic readChar;

    @Before
    public void setUp() {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), BluetoothLeService.class);
        // Checks that the manifest Robolectric reads declares the service, so a failure shows up
        // here rather than as a confusing binding error.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveService(bind, 0));
        // create() runs onCreate before onBind, and the returned binder is cast to LocalBinder to
        // reach the service instance directly.
        service = ((BluetoothLeService.LocalBinder) Robolectric.buildService(BluetoothLeService.class, bind)
                .create().get().onBind(bind)).getService();

        // Built from the SampleGattAttributes UUIDs: the service UUID, the write characteristic
        // and the notify/read characteristic.
        spp = new BluetoothGattService(UUID.fromString(SampleGattAttributes.SPP_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        writeChar = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.SPP_UUID_W),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        readChar = new BluetoothGattCharacteristic(UUID.fromString(SampleGattAttributes.SPP_UUID_R),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        spp.addCharacteristic(writeChar);
        spp.addCharacteristic(readChar);
        // The client-configuration descriptor on the read characteristic is the target of the
        // notification-enable write that the discovery test checks.
        readChar.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_WRITE));
    }

    /** Initialize, Connect, and the device offering the serial-port service, then accepting. */
    private ShadowBluetoothGatt connectDevice() {
        assertTrue(service.Initialize());
        assertTrue(service.Connect(ADDRESS));
        // The shadow of the client made by Connect lets the test add services and fire callbacks,
        // and the order matters: the service and notification permission must be in place before
        // notifyConnection, because connecting starts discovery.
        ShadowBluetoothGatt device = shadowOf(service.GetBluetoothGatt());
        device.addDiscoverableService(spp);
        device.allowCharacteristicNotification(readChar);
        device.notifyConnection(ADDRESS);
        return device;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Walks backward so the newest matching intent wins, and returns null when none matches,
        // so a missing broadcast fails as a NullPointerException in the caller.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void connect() {
        assertEquals("com.example.android.bluetoothlegatt", RuntimeEnvironment.getApplication().getPackageName());
        connectDevice();
        assertEquals(ADDRESS, lastBroadcast(BluetoothLeService.ACTION_GATT_CONNECTED)
                .getStringExtra(BluetoothLeService.MAC_ADDRESS));

        // A null address and a malformed address are both refused with false.
        assertFalse(service.Connect(null));
        assertFalse(service.Connect("not an address"));

        // Connecting again closes the client it replaces.
        BluetoothGatt first = service.GetBluetoothGatt();
        assertTrue(service.Connect(ADDRESS));
        assertTrue(shadowOf(first).isClosed());

        // A client dropped by BluetoothGattClear still discovers on itself when it connects.
        first = service.GetBluetoothGatt();
        shadowOf(first).addDiscoverableService(spp);
        service.BluetoothGattClear();
        // After BluetoothGattClear a different address is connected, yet the old client still gets
        // its own connection callback below and runs discovery, finding the one SPP service.
        assertTrue(service.Connect("00:11:22:AA:BB:DD"));
        shadowOf(first).notifyConnection(ADDRESS);
        assertEquals(1, first.getServices().size());

        BluetoothGatt gatt = service.GetBluetoothGatt();
        // The callback is called directly with GATT_FAILURE even though the state is CONNECTED,
        // and the service answers with a connect-error broadcast.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                BluetoothProfile.STATE_CONNECTED);
        assertNotNull(lastBroadcast(BluetoothLeService.ACTION_GATT_CONNECT_ERROR));
    }

    @Test
    public void discovery() {
        ShadowBluetoothGatt device = connectDevice();
        assertEquals(ADDRESS, lastBroadcast(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED)
                .getStringExtra(BluetoothLeService.MAC_ADDRESS));
        assertEquals(1, service.GetSupportedGattServices().size());
        assertEquals(spp.getUuid(), service.GetSupportedGattServices().get(0).getUuid());
        // The last bytes written through the client are ENABLE_NOTIFICATION_VALUE, showing that
        // discovery ends by enabling notifications on the read characteristic.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, device.getLatestWrittenBytes());
    }

    @Test
    public void write() {
        // With no Initialize or Connect yet, the write fails instead of throwing.
        assertFalse(service.WriteCharacteristic("AT+X"));

        ShadowBluetoothGatt device = connectDevice();
        assertTrue(service.WriteCharacteristic("AT+X"));
        // The command goes out as its ASCII bytes with 0x0D appended: "AT+X" becomes five bytes.
        assertArrayEquals(new byte[] {'A', 'T', '+', 'X', 0x0D}, device.getLatestWrittenBytes());
        assertArrayEquals(device.getLatestWrittenBytes(), writeChar.getValue());
    }

    @Test
    public void receive() {
        ShadowBluetoothGatt device = connectDevice();
        BluetoothGatt gatt = service.GetBluetoothGatt();
        // Frame: 0x2A, command 0x05, 'O', 'K', 0x24.
        byte[] reply = new PacketBluetooth().CommandAndBody(0x05, "OK".getBytes()).Packet();

        // readChar has no value yet, so the data broadcast still goes out but without the raw
        // extra.
        device.getGattCallback().onCharacteristicChanged(gatt, readChar);
        assertFalse(lastBroadcast(BluetoothLeService.ACTION_DATA_AVAILABLE).hasExtra(BluetoothLeService.EXTRA_DATA_RAW));

        readChar.setValue(reply);
        // The three-argument callback hands the value in directly, and it arrives unchanged in
        // EXTRA_DATA_RAW along with the device address.
        device.getGattCallback().onCharacteristicChanged(gatt, readChar, reply);
        Intent data = lastBroadcast(BluetoothLeService.ACTION_DATA_AVAILABLE);
        assertEquals(ADDRESS, data.getStringExtra(BluetoothLeService.MAC_ADDRESS));
        assertArrayEquals(reply, data.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_RAW));

        // Clearing ensures the check below can only match a broadcast caused by
        // ReadCharacteristic.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        readChar.setValue(new byte[] {0x2A, 0x07, 0x24});
        // The read ends with the characteristic's current bytes broadcast as raw data.
        service.ReadCharacteristic(readChar);
        assertArrayEquals(new byte[] {0x2A, 0x07, 0x24}, lastBroadcast(BluetoothLeService.ACTION_DATA_AVAILABLE)
                .getByteArrayExtra(BluetoothLeService.EXTRA_DATA_RAW));
    }

    @Test
    public void disconnectAndClose() {
        ShadowBluetoothGatt device = connectDevice();
        service.Disconnect();
        assertEquals(ADDRESS, lastBroadcast(BluetoothLeService.ACTION_GATT_DISCONNECTED)
                .getStringExtra(BluetoothLeService.MAC_ADDRESS));

        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // A disconnect started by the device, after a reconnect, also produces the disconnected
        // broadcast.
        device.notifyConnection(ADDRESS);
        device.notifyDisconnection(ADDRESS);
        assertNotNull(lastBroadcast(BluetoothLeService.ACTION_GATT_DISCONNECTED));

        // Unbinding closes the client and drops the service's reference to it.
        service.onUnbind(new Intent());
        assertTrue(device.isClosed());
        assertNull(service.GetBluetoothGatt());
    }
}
