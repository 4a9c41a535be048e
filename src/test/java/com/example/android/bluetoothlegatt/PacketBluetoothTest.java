package com.example.android.bluetoothlegatt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The '*', command, body, '$' frames that travel over the BLE link. */
public class PacketBluetoothTest {

    @Test
    public void buildsFrame() {
        byte[] frame = new PacketBluetooth().CommandAndBody(0x01, "AB".getBytes()).Packet();
        assertArrayEquals(new byte[] {0x2A, 0x01, 0x41, 0x42, 0x24}, frame);
        assertArrayEquals(frame, new PacketBluetooth().CommandAndBody(new byte[] {0x01, 0x7F}, "AB".getBytes()).Packet());
        assertArrayEquals(new byte[] {0x2A, 0x03, 0x24}, new PacketBluetooth().CommandAndBody(0x03, null).Packet());

        PacketBluetooth six = new PacketBluetooth().CommandAndBody(0xFF, "ABC".getBytes());
        assertEquals("/42/-1/65/66/67//36/", six.PrintPackct());
        assertArrayEquals(frame, six.CommandAndBody(0x01, "AB".getBytes()).Packet());
        assertEquals("AB", six.Value());
        assertArrayEquals(new byte[] {0x2A, 0x01, 0x41, 0x42, 0x43, 0x44, 0x24}, six.CommandAndBody(0x01, "ABCD".getBytes()).Packet());
    }

    @Test
    public void readsFrame() {
        PacketBluetooth packet = new PacketBluetooth();
        assertTrue(packet.fromArray(new byte[] {0x2A, (byte) 0xFF, 'O', 'K', ' ', 0, 0x24}));
        assertEquals("OK", packet.Value());
        assertEquals("255", packet.Command());
        assertEquals("", packet.Serial());

        assertTrue(packet.fromArray("*\u0001body=...SN123456..$".getBytes()));
        assertEquals("SN123456", packet.Serial());
        assertArrayEquals(new byte[] {0x2A, 0x01, 0x41, 0x24}, packet.CommandAndBody(0x01, "A".getBytes()).Packet());

        assertTrue(packet.fromArray(new byte[] {0x2A, 0x01, 0x24}));
        assertEquals("", packet.Value());

        assertFalse(packet.fromArray(new byte[] {0x2B, 0x01, 0x24}));
        assertFalse(packet.fromArray(new byte[] {0x2A, 0x01, 0x41, 0x23}));
        assertFalse(packet.fromArray(new byte[] {0x2A, 0x24}));
    }
}
