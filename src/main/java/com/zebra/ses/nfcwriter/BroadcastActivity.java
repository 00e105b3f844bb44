/*
 * Runs this device as a Bluetooth LE peripheral: it advertises a custom service and hosts a GATT
 * server that exposes the current time, the time zone, and the name, size and bytes of the profile
 * held by ProfileStore. onResume registers both receivers, then either starts advertising and the
 * server at once or enables the adapter. In the second case, bluetoothStateReceiver starts them
 * when the STATE_ON broadcast arrives, and onPause stops and unregisters everything. Clients fetch
 * the profile in 184-byte chunks: they write a chunk index to the data-control characteristic,
 * which is kept per device in deviceAddresses, and then read the data-bytes characteristic for
 * that chunk. Clients that enable notifications on the current-time descriptor are kept in
 * connectedDevices and receive a fresh time on every tick or clock change.
 */
package com.zebra.ses.nfcwriter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class BroadcastActivity extends AppCompatActivity
{
    /**
     * Stays empty until onCreate accepts a profile intent; profile-name reads return its bytes, so
     * an empty name gives an empty value.
     */
    private String profileName = "";
    private TextView profileView;
    /**
     * Taken from ApplicationEx when the activity is constructed; the same store supplies the name,
     * the size and the chunked bytes.
     */
    private ProfileStore profileStore = ApplicationEx.getProfileStore();

    // UUIDs for the new service and characteristics
    public  static final UUID stageNowServiceUuid          = UUID.nameUUIDFromBytes("Zebra-StageNow".getBytes());
    /**
     * Standard 16-bit Bluetooth UUIDs placed on the Bluetooth base UUID; the GATT server and the
     * descriptor handlers match requests against them.
     */
    public  static final UUID currentTimeServiceUuid      = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    public  static final UUID currentTimeCharacteristicUuid      = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    public  static final UUID localTimeInfoCharacteristicUuid    = UUID.fromString("00002a0f-0000-1000-8000-00805f9b34fb");
    public  static final UUID clientConfigDescriptorUuid         = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Name-based UUIDs built from fixed strings, so every install computes the same values that
     * clients must look for.
     */
    public  static final UUID timeZoneCharacteristicUuid         = UUID.nameUUIDFromBytes("Zebra-TimeZone".getBytes());
    public  static final UUID dataControlCharacteristicUuid      = UUID.nameUUIDFromBytes("Zebra-DataControl".getBytes());
    public  static final UUID dataBytesCharacteristicUuid        = UUID.nameUUIDFromBytes("Zebra-DataBytes".getBytes());
    public  static final UUID profileNameCharacteristicUuid      = UUID.nameUUIDFromBytes("Zebra-ProfileName".getBytes());
    public  static final UUID profileSizeCharacteristicUuid      = UUID.nameUUIDFromBytes("Zebra-ProfileSize".getBytes());
    public  static final UUID deviceDataCharacteristicUuid       = UUID.nameUUIDFromBytes("Zebra-DeviceData".getBytes());


    private  BluetoothManager bluetoothManager;
    private  BluetoothAdapter bluetoothAdapter;
    private  BluetoothLeAdvertiser leAdvertiser;

    /**
     * Replaced on each startGattServer call; every callback answers through whichever server this
     * field holds at that moment.
     */
    private BluetoothGattServer gattServer;
    // Changed from the Bluetooth stack's threads while the main thread reads them
    private Set<BluetoothDevice> connectedDevices = new CopyOnWriteArraySet<>();
    /**
     * Holds the last chunk index each client wrote to data-control, stored as an unsigned 32-bit
     * value; a device with no entry is treated as index 0.
     */
    private ConcurrentHashMap<BluetoothDevice, Long> deviceAddresses = new ConcurrentHashMap<>();
    /**
     * Monitor that startGattServer waits on and that onServiceAdded notifies, so the two services
     * are added one after the other.
     */
    private Object serverLock = new Object();


    /**
     * Calendar numbers the week from SUNDAY = 1, while this value runs from 1 = Monday to 7 =
     * Sunday; for example Calendar.SUNDAY becomes 7, and anything unmapped becomes 0.
     */
    private byte toBluetoothWeekday(int calendarDay) {
        switch (calendarDay) {
            case Calendar.MONDAY:    return 1;
            case Calendar.TUESDAY:   return 2;
            case Calendar.WEDNESDAY: return 3;
            case Calendar.THURSDAY:  return 4;
            case Calendar.FRIDAY:    return 5;
            case Calendar.SATURDAY:  return 6;
            case Calendar.SUNDAY:    return 7;
            default:                 return 0; // Unknown
        }
    }

    /**
     * Takes the DST offset in half-hour units, as computed by buildLocalTimeInfo: one hour arrives
     * as 2 and is sent as 4; any other count returns -1, which goes out as 0xFF.
     */
    private byte toDstBluetoothValue(int calendarDstOffset) {
        switch (calendarDstOffset) {
            case 0:    return 0;    // Standard Time
            case 1:    return 2;    // Half an hour of daylight saving time
            case 2:    return 4;    // One hour of daylight saving time
            case 4:    return 8;    // Two Hours of daylight saving time
            default:   return -1;   // Unknown
        }
    }

    /**
     * Builds the ten-byte current-time value from the clock in the default zone: year, month, day,
     * hour, minute, second, weekday, fraction of a second and a reason byte, in that order.
     */
    private byte[] buildCurrentTime(int changeReasonBits) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        byte[] bytes = new byte[10];
        int year = calendar.get(Calendar.YEAR);
        // The year is stored little-endian, with the low byte first and the high byte second.
        bytes[0] = (byte) (year & 0xFF);
        bytes[1] = (byte) ((year >> 8) & 0xFF);
        // Calendar months start at 0, so one is added to give January as 1.
        bytes[2] = (byte) (calendar.get(Calendar.MONTH) + 1);
        bytes[3] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        bytes[4] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        bytes[5] = (byte) calendar.get(Calendar.MINUTE);
        bytes[6] = (byte) calendar.get(Calendar.SECOND);
        bytes[7] = toBluetoothWeekday(calendar.get(Calendar.DAY_OF_WEEK));
        // Scales milliseconds to 1/256 of a second: 500 ms gives 500*256/1000 = 128, and 999 ms
        // gives 255, so the result always fits in one byte.
        bytes[8] = (byte) (calendar.get(Calendar.MILLISECOND) * 256 / 1000);
        // Reads and minute ticks pass 0; timeChangeReceiver passes 0x1 or 0x4 when the clock or
        // the zone was changed.
        bytes[9] = (byte) (changeReasonBits);
        return bytes;
    }



    /**
     * Leaves without an exit animation; onBackButton also routes through here.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
        overridePendingTransition(0, 0 );
    }


    /**
     * Keeps the screen on, rejects launches that carry no profile, shows the profile name and
     * fetches the Bluetooth manager and adapter that onResume then relies on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without a profile intent the activity closes before any Bluetooth setup, so no name or
        // bytes are ever served.
        if ( !profileStore.hasProfileIntent(this, getIntent()) )
        {
            finish();
            overridePendingTransition(0, 0 );
            return;
        }

        // The name is read only after hasProfileIntent has accepted this intent.
        profileName = profileStore.getProfileName();

        profileView = findViewById(R.id.profile);
        profileView.setText(profileName);

        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
        {
            finish();
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();

        // Analytics is optional; the screen is reported only when ApplicationEx returns an
        // instance.
        FirebaseAnalytics firebaseAnalytics = ApplicationEx.getAnalytics();
        if (firebaseAnalytics != null)
            firebaseAnalytics.setCurrentScreen(this, null, null);

    }

    /**
     * Builds the two-byte local time information: the zone offset in 15-minute units, then the DST
     * code from toDstBluetoothValue.
     */
    public byte[] buildLocalTimeInfo()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        byte[] bytes = new byte[2];
        // ZONE_OFFSET is in milliseconds: UTC+5:30 is 19,800,000 / 900,000 = 22, and UTC-5 gives
        // -20, which the cast keeps as a signed byte.
        bytes[0] = (byte) (calendar.get(Calendar.ZONE_OFFSET)/(15*60*1000));
        // DST_OFFSET divided by 1,800,000 gives half hours; an hour of DST, 3,600,000 ms, becomes
        // 2 and is then mapped to 4.
        bytes[1] = toDstBluetoothValue(calendar.get(Calendar.DST_OFFSET) / (30 * 60 * 1000));
        return bytes;
    }

    /**
     * Undoes onResume. Both receivers must stay registered there, because Android throws
     * IllegalArgumentException when a receiver that is not registered is unregistered.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        stopLeAdvertising();
        stopGattServer();

        unregisterReceiver(timeChangeReceiver);
        unregisterReceiver(bluetoothStateReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The receivers are registered before enable() is called, so the STATE_ON broadcast that
        // enable() triggers is caught and starts the server.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, filter);

        IntentFilter timeFilter = new IntentFilter();
        timeFilter.addAction( Intent.ACTION_TIME_TICK);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(timeChangeReceiver, timeFilter);

        // When the adapter is off, starting waits for bluetoothStateReceiver; when it is on,
        // advertising and the server start directly.
        if (!bluetoothAdapter.isEnabled())
        {
            bluetoothAdapter.enable();
        }
        else
        {
            startLeAdvertising();
            startGattServer();
        }
    }

    /**
     * Only logs the result. This same instance is passed to stopAdvertising, which uses it to
     * identify which advertisement to stop.
     */
    private AdvertiseCallback advertiseCallback  = new AdvertiseCallback()
    {
        @Override
        public void onStartFailure(int errorCode)
        {
            Log.w("NFCWriter-BCastAct", "LE Advertise Failed: " + errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect)
        {
            Log.i("NFCWriter-BCastAct", "LE Advertise Started.");
        }

    };


    // Build and start advertising the new service.
    private void startLeAdvertising() {

        // The advertiser is fetched again on each start because the adapter may have been switched
        // off and on; it is null while Bluetooth is off, which the check below covers.
        leAdvertiser = bluetoothManager.getAdapter().getBluetoothLeAdvertiser();

        // Uses low latency and high power, is connectable so clients can reach the GATT server,
        // and has timeout 0 so advertising runs until stopAdvertising is called.
        AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();

        // The payload carries the TX power, one manufacturer-data byte and stageNowServiceUuid, so
        // scanners can filter for this service without the device name.
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(true)
                .addManufacturerData(0x1F1, new byte[]{ 0x00 })
                .addServiceUuid(new ParcelUuid(stageNowServiceUuid))
                .build();

        if ( null != leAdvertiser )
            leAdvertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
        Log.i("NFCWriter-BCastAct", "LE Advertise Start.");
    }

    /**
     * Runs on Bluetooth stack threads. Every request that needs one is answered through
     * gattServer.sendResponse, and unknown characteristics or descriptors get GATT_FAILURE.
     */
    private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback()
    {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                                                int requestId,
                                                int offset,
                                                BluetoothGattCharacteristic characteristic)
        {
            // Time values are rebuilt on every read rather than stored, so each read reports the
            // moment of the request.
            if ( currentTimeCharacteristicUuid.equals(characteristic.getUuid()) )
            {
                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_SUCCESS, 0, buildCurrentTime(0));
            }
            else if ( localTimeInfoCharacteristicUuid.equals(characteristic.getUuid()) )
            {
                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_SUCCESS, 0, buildLocalTimeInfo());
            }
            else if ( timeZoneCharacteristicUuid.equals(characteristic.getUuid()) )
            {
                // Sends the zone ID, such as a region/city name, in the default charset, echoing
                // the requested offset.
                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_SUCCESS, offset, TimeZone.getDefault().getID().getBytes());
            }
            else if ( profileNameCharacteristicUuid.equals(characteristic.getUuid()) )
            {
                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_SUCCESS, offset, profileName.getBytes());
            }
            else if ( profileSizeCharacteristicUuid.equals(characteristic.getUuid()) )
            {
                // Sends the profile length as four big-endian bytes, since ByteBuffer is
                // big-endian by default: 400 bytes gives 00 00 01 90, which tells the client it
                // needs chunks 0, 1 and 2 of 184 bytes.
                byte[] bytes = new byte[4];
                ByteBuffer wrapped = ByteBuffer.wrap(bytes);
                wrapped.putInt( profileStore.getProfileBytes().length );

                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_SUCCESS, 0, bytes);
            }
            else if ( dataControlCharacteristicUuid.equals(characteristic.getUuid()) )
            {
                // Returns this device's last written chunk index, or 0 if it has none, as four
                // big-endian bytes; intValue keeps the low 32 bits.
                Long lastAddress = deviceAddresses.containsKey(device) ? deviceAddresses.get(device) : 0L;
                byte[]  bytes = new byte[4];
                ByteBuffer wrapped = ByteBuffer.wrap(bytes);
                wrapped.putInt( lastAddress.intValue() );
                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_SUCCESS, 0, bytes);
            }
            else if ( dataBytesCharacteristicUuid.equals(characteristic.getUuid()) )
            {
                // Serves part of the profile starting at chunk index × 184 plus offset; a nonzero
                // offset comes from a long read continuing a value the client has only partly
                // received.
                Long lastAddress = deviceAddresses.containsKey(device) ? deviceAddresses.get(device) : 0L;
                byte[]  profileData = profileStore.getProfileBytes();
                // Computed as a long so a large index cannot wrap before the range check; it is
                // narrowed to an int only for use after that check.
                long readAddr = (lastAddress * 184) + offset;
                int writeAddr = (int) readAddr;

                // Logs the whole profile once, on the first read of chunk 0.
                if ( writeAddr == 0 && offset == 0 )
                {
                    Log.i("NFCWriter-BCastAct", "Sending :" + Base64.encodeToString(profileData, Base64.NO_WRAP));
                }

                // An offset outside 0..184, or a start beyond the end of the profile, is answered
                // with success and a null value.
                if ( offset < 0 || offset > 184 || readAddr < 0 || readAddr > profileData.length )
                {
                    gattServer.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, 0, null);
                }
                else
                {
                    // The window stops at the chunk boundary, so long reads of one chunk never
                    // spill into the next. For example, with index 2, offset 0 and a 400-byte
                    // profile, the start is 368 and the size of 184 is clipped to 400 - 368 = 32.
                    int writeSize = 184 - offset;
                    if ( (writeAddr+writeSize) > profileData.length )
                        writeSize = profileData.length - writeAddr;

                    byte[]  readData = new byte[writeSize];

                    Log.i("NFCWriter-BCastAct", "Send Address: " + writeAddr + "  offset:" + offset + "  Len: " + readData.length);

                    System.arraycopy( profileData, writeAddr, readData, 0, writeSize );
                    gattServer.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, offset, readData);
                }
            }
            else
            {
                // Send error response ...
                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_FAILURE, 0, null);
            }
        }

        // Handles client writes: data-control sets the chunk index, device-data is only logged,
        // and any other characteristic is refused.
        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                    int requestId,
                                                    BluetoothGattCharacteristic characteristic,
                                                    boolean preparedWrite,
                                                    boolean responseNeeded,
                                                    int offset,
                                                    byte[] value)
        {
            if ( dataControlCharacteristicUuid.equals(characteristic.getUuid()) )
            {
                // The value fills a four-byte buffer from the left, so shorter values are padded
                // with zeros on the right: {0,0,0,2} reads as 2, but {2} reads as 0x02000000.
                ByteBuffer  bb = ByteBuffer.allocate(4).put(value);
                bb.position(0);
                // The mask keeps the value unsigned, so FF FF FF FF becomes 4294967295 rather than
                // -1.
                Long address = (long) bb.getInt() & 0xFFFFFFFFL;

                // Later data-control and data-bytes reads from this device use this index until it
                // disconnects or the adapter changes state.
                deviceAddresses.put(device, address);

                if ( responseNeeded )
                {
                    gattServer.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, 0, null);
                }

                Log.i("NFCWriter-BCastAct", "Set Address :" + address);
            }
            else if ( deviceDataCharacteristicUuid.equals(characteristic.getUuid()) )
            {
                // Decoded with the default charset for logging only; nothing is stored.
                Log.i("NFCWriter-BCastAct", "Device Data : " + new String(value));
                if ( responseNeeded )
                {
                    gattServer.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, 0, null);
                }
            }
            else
            {
                if ( responseNeeded )
                {
                    // Send error response ...
                    gattServer.sendResponse(device, requestId,
                            BluetoothGatt.GATT_FAILURE, 0, null);
                }
            }
        }

        // Connecting adds nothing; a device joins connectedDevices only by writing the enable
        // value to the descriptor. On disconnect its subscription and chunk index are dropped, so
        // a reconnect starts at chunk 0 with notifications off.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED)
                Log.i("NFCWriter-BCastAct", "BluetoothDevice CONNECTED: " + device);

            if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                Log.i("NFCWriter-BCastAct", "BluetoothDevice DISCONNECTED: " + device);
                connectedDevices.remove(device);
                deviceAddresses.remove(device);
            }
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device,
                                             int requestId,
                                             int offset,
                                             BluetoothGattDescriptor descriptor)
        {

            if (clientConfigDescriptorUuid.equals(descriptor.getUuid())) {
                Log.i("NFCWriter-BCastAct", "Client Config Read Request");
                byte[] returnValue;
                // All clients share one descriptor object, so the per-device state comes from
                // membership in connectedDevices rather than from the descriptor's value.
                if (connectedDevices.contains(device)) {
                    returnValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                } else {
                    returnValue = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                }
                gattServer.sendResponse(device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        returnValue);
            }
            else
            {
                // Send error response ...
                gattServer.sendResponse(device, requestId,
                        BluetoothGatt.GATT_FAILURE, 0, null);
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device,
                                             int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite,
                                             boolean responseNeeded,
                                             int offset,
                                             byte[] value)
        {

            if (clientConfigDescriptorUuid.equals(descriptor.getUuid())) {
                Log.i("NFCWriter-BCastAct", "Client Config Write Request");
                // A value equal to neither constant leaves the set unchanged but is still answered
                // with success.
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value)) {
                    connectedDevices.add(device);
                }
                if (Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value)) {
                    connectedDevices.remove(device);
                }
                if (responseNeeded) {
                    gattServer.sendResponse(device,
                            requestId,
                            BluetoothGatt.GATT_SUCCESS,
                            0,
                            null);
                }
            }
            else
            {
                if ( responseNeeded )
                {
                    gattServer.sendResponse(device, requestId,
                            BluetoothGatt.GATT_FAILURE, 0, null);
                }
            }
        }


        // Wakes startGattServer so it adds the second service. notifyAll runs whatever the status
        // is, so a failed add also releases the wait.
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            synchronized ( serverLock )
            {
                serverLock.notifyAll();
            }
        }
    };

    /**
     * Pushes the current time to subscribed clients on each minute tick, on a manual clock change
     * and on a zone change.
     */
    private BroadcastReceiver timeChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            int changeReasonBits = 0;

            String action = intent.getAction();

            // A clock change sets bit 0 and a zone change sets bit 2 of the reason byte, while a
            // tick leaves it at 0.
            switch ( action )
            {
                case Intent.ACTION_TIME_CHANGED:
                    changeReasonBits = 0x1;
                    break;

                case Intent.ACTION_TIMEZONE_CHANGED:
                    changeReasonBits = 0x4;
                    break;

                case Intent.ACTION_TIME_TICK:
                default:
                    break;
            }

            // With no subscribers, no time value is built and nothing is sent.
            if (connectedDevices.isEmpty())
                return;
            byte[] currentTime = buildCurrentTime(changeReasonBits);
            // Every subscriber gets the same bytes, set on the running server's characteristic and
            // sent as a notification, since the confirm flag is false.
            for ( BluetoothDevice device : connectedDevices ) {
                BluetoothGattCharacteristic characteristic = gattServer
                        .getService(currentTimeServiceUuid)
                        .getCharacteristic(currentTimeCharacteristicUuid);
                characteristic.setValue(currentTime);
                gattServer.notifyCharacteristicChanged(device, characteristic, false);
            }
        }
    };

    /**
     * Follows the adapter: turning off stops the server and advertising, turning on restarts them,
     * and either change forgets all clients.
     */
    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the state extra is treated as STATE_OFF.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_OFF) {
                stopGattServer();
                stopLeAdvertising();
            }
            else if (state == BluetoothAdapter.STATE_ON) {
                startLeAdvertising();
                startGattServer();
            }
            else {
                // Intermediate states such as turning on or off change nothing and keep the device
                // maps.
                return;
            }
            // After a full off or on change, clients from the earlier session are gone, so their
            // subscriptions and chunk indexes are cleared.
            connectedDevices.clear();
            deviceAddresses.clear();
        }
    };

    /**
     * Does nothing if startLeAdvertising never obtained an advertiser.
     */
    private void stopLeAdvertising()
    {
        if ( null != leAdvertiser )
        {
            leAdvertiser.stopAdvertising(advertiseCallback);
            Log.i("NFCWriter-BCastAct", "LE Advertise Stop.");
        }
    }

    /**
     * Opens a server, builds the time service with three characteristics, adds it, waits for
     * onServiceAdded, and only then builds and adds the second service.
     */
    private void startGattServer()
    {
        Log.i("NFCWriter-BCastAct", "LE Server Start.");
        // Each call opens a new server and replaces the field that the callbacks use for their
        // responses.
        gattServer = bluetoothManager.openGattServer(this, gattServerCallback);

        BluetoothGattService timeService = new BluetoothGattService(currentTimeServiceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic currentTimeCharacteristic =
                new BluetoothGattCharacteristic(currentTimeCharacteristicUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ |
                                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ);

        // The client configuration descriptor is readable and writable so clients can subscribe;
        // onDescriptorWriteRequest tracks the subscription for each device.
        currentTimeCharacteristic.addDescriptor(
                new BluetoothGattDescriptor(
                        clientConfigDescriptorUuid,
                        BluetoothGattDescriptor.PERMISSION_READ |
                                BluetoothGattDescriptor.PERMISSION_WRITE));

        BluetoothGattCharacteristic localTimeInfoCharacteristic =
                new BluetoothGattCharacteristic (localTimeInfoCharacteristicUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattCharacteristic timeZoneCharacteristic =
                new BluetoothGattCharacteristic(timeZoneCharacteristicUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ,
                        BluetoothGattCharacteristic.PERMISSION_READ);


        //======================================
        // StageNow Service / Characteristics
        //======================================
        BluetoothGattCharacteristic dataControlCharacteristic = new BluetoothGattCharacteristic(dataControlCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);

        // Data-bytes is read-only; clients choose which chunk to read by writing data-control, not
        // by writing here.
        BluetoothGattCharacteristic dataBytesCharacteristic = new BluetoothGattCharacteristic(dataBytesCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattCharacteristic profileNameCharacteristic = new BluetoothGattCharacteristic(profileNameCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattCharacteristic profileSizeCharacteristic = new BluetoothGattCharacteristic(profileSizeCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);

        // Write-only; its values are handled only by logging them in onCharacteristicWriteRequest.
        BluetoothGattCharacteristic deviceDataCharacteristic = new BluetoothGattCharacteristic(deviceDataCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE );

        //==========================================
        // Build Gatt services and add to gattServer
        //==========================================
        timeService.addCharacteristic(currentTimeCharacteristic);
        timeService.addCharacteristic(localTimeInfoCharacteristic);
        timeService.addCharacteristic(timeZoneCharacteristic);

        // Wait until the time service has been added before adding the StageNow service. It is
        // added under the lock, so its callback cannot notify before the wait begins.
        synchronized ( serverLock )
        {
            try {
                gattServer.addService(timeService);
                // Blocks the calling thread, which is the main thread from onResume or the
                // receiver thread, until onServiceAdded calls notifyAll.
                serverLock.wait();
                BluetoothGattService stageNowService = new BluetoothGattService(stageNowServiceUuid,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);
                stageNowService.addCharacteristic(dataControlCharacteristic);
                stageNowService.addCharacteristic(dataBytesCharacteristic);
                stageNowService.addCharacteristic(profileNameCharacteristic);
                stageNowService.addCharacteristic(profileSizeCharacteristic);
                stageNowService.addCharacteristic(deviceDataCharacteristic);
                gattServer.addService(stageNowService);
            }
            catch ( Exception iex ) { }
        }
    }

    /**
     * Closing the server drops its connections; connectedDevices and deviceAddresses are cleared
     * only by the handlers.
     */
    private void stopGattServer()
    {
        Log.i("NFCWriter-BCastAct", "LE Server Stop.");
        if ( null == gattServer )
        {
            return;
        }
        gattServer.close();
    }

    /**
     * Takes a View so it can act as a layout click handler, and follows the same path as the back
     * key.
     */
    public void onBackButton( View view )
    {
        onBackPressed();
    }
}
