/*
 * Runs a bound Android service that owns one GATT client connection to a remote BLE device and
 * turns its asynchronous callbacks into broadcast intents tagged with that device's address. A
 * caller binds through LocalBinder, calls Initialize to obtain the adapter, and then calls
 * Connect. When the connection comes up, the callback starts service discovery. When discovery
 * succeeds, FindCharacteristic enables notifications on the read characteristic, so incoming
 * values arrive as ACTION_DATA_AVAILABLE broadcasts carrying the raw bytes. Outgoing commands go
 * through WriteCharacteristic, which appends a carriage return and writes to the write
 * characteristic of the same service. Every method shares the single mBluetoothGatt field; Connect
 * and unbinding close it, and most methods return early while it is null.
 */
package com.example.android.bluetoothlegatt;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The single active GATT client. It is null before Connect, after Close and after
     * BluetoothGattClear. Connect replaces it, so only one device is served at a time.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Actions broadcast from the callback. Each intent carries the device address under
     * MAC_ADDRESS, so receivers can tell devices apart.
     */
    public final static String ACTION_GATT_CONNECTED           = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED        = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE           = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_SERVICES_DISCOVER_ERROR           = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVER_ERROR";
    public final static String ACTION_GATT_SERVICES_DISCOVERY_NOT_START           = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERY_NOT_START";
    public final static String ACTION_GATT_CONNECT_ERROR           = "com.example.bluetooth.le.ACTION_GATT_CONNECT_ERROR";

    /**
     * Extra keys. Of these, the broadcasts in this class fill only MAC_ADDRESS and EXTRA_DATA_RAW.
     */
    public final static String EXTRA_DATA        = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_DATA_STRING = "com.example.bluetooth.le.EXTRA_DATA_STRING";
    public final static String EXTRA_DATA_RAW    = "com.example.bluetooth.le.EXTRA_DATA_RAW";
    public final static String MAC_ADDRESS       = "com.example.bluetooth.le.MAC_ADDRESS";

    public final static String UUID_STRING       = "com.example.bluetooth.le.UUID_STRING";
    public final static String UUID_INTENT = "com.example.bluetooth.le.UUID_INTENT";

    /**
     * Sends an intent that carries only the action and the address of the given client's device;
     * it is used for connection and discovery state changes.
     */
    private void BroadcastUpdate(final String action, final BluetoothGatt gatt)
    {
        final Intent intent = new Intent(action);
        intent.putExtra(MAC_ADDRESS, gatt.getDevice().getAddress());

        sendBroadcast(intent);
    }

    // 인자로 받은 action 의 값을 가지는 인텐트를 브로드캐스트합니다.
    private void BroadcastUpdate( final String action, final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
    {
        Log.i( TAG, "Service broadcastUpdate_0 :" + characteristic.getUuid().toString() );

        final Intent intent = new Intent(action);

        intent.putExtra(MAC_ADDRESS, gatt.getDevice().getAddress());

        // characteristic 으로부터 값을 검색합니다.
        final byte[] data = characteristic.getValue();
        Log.i( TAG, "Service broadcastUpdate_1 :" + (data == null ? 0 : data.length) );
        // EXTRA_DATA_RAW is attached only for a non-empty value, so receivers must handle an
        // intent that lacks it.
        if( data != null && data.length > 0 )
        {
            // Each byte becomes two uppercase hex digits and a space, so {0x0A, (byte)0xFF} logs
            // "0A FF ". The string is only logged; receivers get the raw array.
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for(byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));

            Log.i( TAG, "Service broadcastUpdate_2 :" + characteristic.getUuid().toString() + " " + stringBuilder.toString() );
            intent.putExtra( EXTRA_DATA_RAW, data);
        }
        sendBroadcast(intent);
    }

    // 메서드 오버라이드 : mGattCallback
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            Log.w(TAG, "onConnectionStateChange : status "+status+" newState "+newState +" (0:discon. 2:con.)");
            Log.w("BLEdata", "onConnectionStateChange : status "+status+" newState "+newState +" (0:discon. 2:con.)");
            Log.d("BLEdata", "gatt.hashCode = " + gatt.hashCode());

            // Any non-success status is reported as ACTION_GATT_CONNECT_ERROR whatever newState
            // is. On success, any state other than connected or disconnected broadcasts nothing.
            if( status == BluetoothGatt.GATT_SUCCESS )
            {
                if (newState == BluetoothProfile.STATE_CONNECTED)
                {
                    Log.i(TAG, "Connected to GATT server.");
                    // GATT 서버에서 Service 검색 시작.
                    boolean isDiscovering = gatt.discoverServices();
                    Log.i(TAG, "Attempting to start service discovery:" + isDiscovering);

                    // ACTION_GATT_CONNECTED is sent only when discovery actually started, so its
                    // receiver can wait for ACTION_GATT_SERVICES_DISCOVERED or the discover-error
                    // action.
                    if( isDiscovering ) {
                        BroadcastUpdate(ACTION_GATT_CONNECTED, gatt);
                    }
                    else
                    {
                        BroadcastUpdate(ACTION_GATT_SERVICES_DISCOVERY_NOT_START, gatt);
                    }
                }
                else if (newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    Log.i(TAG, "Disconnected from GATT server.");

                    BroadcastUpdate(ACTION_GATT_DISCONNECTED, gatt);
                }
            }
            else
            {
                BroadcastUpdate(ACTION_GATT_CONNECT_ERROR, gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            Log.w(TAG, "onServicesDiscovered received: " + status);
            // FindCharacteristic runs before ACTION_GATT_SERVICES_DISCOVERED is broadcast, so the
            // notification setup has already been requested when receivers see that action.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                FindCharacteristic();
                BroadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt);
            }
            else
            {
                BroadcastUpdate(ACTION_GATT_SERVICES_DISCOVER_ERROR, gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            Log.i( TAG, "onCharacteristicRead() : status "+ status );
            // Failed reads are dropped without a broadcast. Successful reads use the same action
            // as notifications.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                BroadcastUpdate(ACTION_DATA_AVAILABLE, gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            Log.i( TAG, "onCharacteristicChanged() : getAddress " + gatt.getDevice().getAddress());
            Log.d("BLEdata", "gatt.hashCode = " + gatt.hashCode() + " getAddress " + gatt.getDevice().getAddress());
            // The callback reports no status for a change, so every notification is broadcast.
            BroadcastUpdate(ACTION_DATA_AVAILABLE, gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // Write results are only logged. A caller learns only whether the write was started,
            // from WriteCharacteristic's return value.
            Log.i( TAG, "onCharacteristicWrite_length() : status " + status );
        }
    };

    public class LocalBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            // Lets a client in the same process that has bound to the service call its public
            // methods directly.
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Closing here releases the connection once all clients have unbound.
        Close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * @return Return true if the initialization is successful.
     */
    public boolean Initialize()
    {
        // The manager is fetched once and cached, but the adapter is re-read on every call.
        // Connect and the other methods that check mBluetoothAdapter refuse to act until this has
        // succeeded.
        if (mBluetoothManager == null)
        {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null)
            {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if ( mBluetoothAdapter == null)
        {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    public boolean Connect(final String address)
    {
        return Connect( address, false );
    }

    /**
     * Returning true means the connection attempt was started, not that it connected; the outcome
     * arrives later as a broadcast from onConnectionStateChange. A malformed address makes
     * getRemoteDevice throw, and the catch turns that into false.
     */
    public boolean Connect(final String address, boolean autoConnect)
    {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        try
        {
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (device == null) {
                Log.w(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            String myBTaddress = mBluetoothAdapter.getAddress();
            Log.d(TAG, "my BT address " + myBTaddress );

            // The client being replaced is released first.
            Close();
            // The same callback object serves every connection. Broadcasts take the address from
            // the gatt passed into the callback, not from this field.
            mBluetoothGatt = device.connectGatt(this, autoConnect, mGattCallback);
        }
        catch(Exception e)
        {
            Log.w(TAG, "Unable to connect: " + e);
            return false;
        }

        Log.d(TAG, "Trying to create a new connection.");

        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void Disconnect()
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.w(TAG, "Bluetooth disconnect" );
        // The client object is kept after this call. Close or a later Connect releases it.
        mBluetoothGatt.disconnect();
    }
    /**
     * Close() existing connection.
     *  release mBluetoothGatt
     */
    public void Close()
    {
        // A second call returns at once because the field is already null.
        if (mBluetoothGatt == null)
        {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Reads the requested characteristic from the associated remote device.
     *
     * The result of the read operation
     * is reported asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)} callback.
     *
     * characteristic The characteristic to read from.
     */
    public void ReadCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The result arrives in onCharacteristicRead and is broadcast only if the read succeeded.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * characteristic Characteristic to act on.
     *            true : enabled = Notifications on, false : Notifications off
     */
    public void SetCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        if (mBluetoothAdapter == null || mBluetoothGatt == null)
        {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // This only enables delivery on the local side. The remote device also needs its client
        // configuration descriptor written, which FindCharacteristic does and this method does
        // not.
        boolean bResult = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        Log.w(TAG, "setCharacteristicNotification bResult "+ bResult );
    }

    /**
     * Retrieves a list of supported GATT services on the connected device. This should be
     * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
     *
     * @return A {@code List} of supported services.
     */
    public List<BluetoothGattService> GetSupportedGattServices()
    {
        // Returns null rather than an empty list when there is no client. The list is filled only
        // after discovery succeeds.
        if (mBluetoothGatt == null)
        {
            return null;
        }
        return mBluetoothGatt.getServices();
    }

    public void BluetoothGattClear()
    {
        // Drops the reference without closing the client, so a later Close has nothing to release.
        mBluetoothGatt = null;
    }
    public BluetoothGatt GetBluetoothGatt()
    {
        return mBluetoothGatt;
    }

    public boolean WriteCharacteristic(String strCommand)
    {
        // Encodes with the platform default charset and then delegates; a null command throws.
        return WriteCharacteristic( strCommand.getBytes() );
    }

    public boolean WriteCharacteristic(byte[] Cmd)
    {
        if( mBluetoothGatt == null ) {
            Log.e(TAG, "lost connection");
            return false;
        }
        // The write characteristic is looked up in the SPP_UUID service on every call. This needs
        // a connected client whose services have been discovered, and the method returns false at
        // the first missing step.
        BluetoothGattService RxService = mBluetoothGatt.getService(UUID.fromString(SampleGattAttributes.SPP_UUID));
        if( RxService == null ) {
            Log.e(TAG, "service not found!");
            return false;
        }
        BluetoothGattCharacteristic RxChar = RxService.getCharacteristic(UUID.fromString(SampleGattAttributes.SPP_UUID_W));
        if( RxChar == null ) {
            Log.e(TAG, "char not found!");
            return false;
        }

        // The buffer is one byte longer than the command so the carriage return fits at index
        // Cmd.length. For example, "AT" becomes {0x41, 0x54, 0x0D}.
        byte[] mBuffer = new byte[Cmd.length + 1];
        System.arraycopy(Cmd, 0, mBuffer, 0, Cmd.length);

        // 패킷 끝에 CR 붙임
        mBuffer[Cmd.length] = (byte)0x0D;

        RxChar.setValue( mBuffer );

        // True means only that the write was started. The completion goes to
        // onCharacteristicWrite, which logs it.
        boolean status = mBluetoothGatt.writeCharacteristic(RxChar);
        Log.e(TAG, "writeCharacteristic status " + status );
        return status;
    }

    public void FindCharacteristic()
    {
        // Called after successful discovery. It finds the read characteristic in the same service
        // used for writes and enables notifications both locally and on the remote device. Each
        // missing step logs and returns without broadcasting anything.
        if( mBluetoothGatt == null ) {
            Log.e(TAG, "lost connection - (read)");
            return;
        }
        BluetoothGattService TxService = mBluetoothGatt.getService(UUID.fromString(SampleGattAttributes.SPP_UUID));
        if( TxService == null ) {
            Log.e(TAG, "service not found! - (read)");
            return;
        }
        BluetoothGattCharacteristic TxChar = TxService.getCharacteristic(UUID.fromString(SampleGattAttributes.SPP_UUID_R));
        if( TxChar == null ) {
            Log.e(TAG, "char not found! - (read)");
            return;
        }

        boolean status = mBluetoothGatt.setCharacteristicNotification( TxChar, true );
        // The remote device sends notifications only once its client configuration descriptor
        // enables them.
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        // Without a configuration descriptor, only the local flag is set. The status combines both
        // results, so the log shows false if either one failed.
        if( descriptor != null ) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            status &= mBluetoothGatt.writeDescriptor(descriptor);
        }
        Log.e(TAG, "findCharacteristic status "+ status );
    }
}
