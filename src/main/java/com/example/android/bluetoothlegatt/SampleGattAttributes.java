package com.example.android.bluetoothlegatt;

/**
 * GATT UUIDs of the BLE serial-port service: one characteristic the app writes commands to, and
 * one whose notifications carry the device's replies (the Nordic UART Service layout).
 */
public class SampleGattAttributes {
    public static final String SPP_UUID   = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String SPP_UUID_W = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String SPP_UUID_R = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
