/*
 * Drives BroadcastActivity's GATT server under Robolectric. A shadow of the platform server
 * records response statuses and notified values, and reports each added service from a separate
 * thread. Tests call the server's callback directly, as the remote client would. They cover
 * advertising, the name and size reads, and data served window by window as chosen by writes to
 * the control characteristic. They also cover failures on unknown characteristics, time-change
 * notifications, the adapter turning on and off, and a file that fails to load.
 */
package com.zebra.ses.nfcwriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BroadcastActivityTest.Server.class})
public class BroadcastActivityTest {

    /** The Bluetooth stack's side of the GATT server: it reports added services and keeps the status of each response and each notification. */
    @Implements(BluetoothGattServer.class)
    public static class Server extends ShadowBluetoothGattServer {
        /**
         * One entry per sendResponse, in call order; lastStatus reads the newest.
         */
        final List<Integer> statuses = new ArrayList<>();
        final List<byte[]> notifications = new ArrayList<>();

        @Override
        @Implementation
        protected boolean sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value) {
            statuses.add(status);
            // Calling the base keeps Robolectric's own response list, which read takes its bytes
            // from.
            return super.sendResponse(device, requestId, status, offset, value);
        }

        /**
         * The stack reports each added service from its own thread, at once: maybe before the caller
         * waits for it. A caller still waiting after two seconds missed the report, and is woken.
         */
        @Override
        @Implementation
        protected boolean addService(BluetoothGattService service) {
            boolean added = super.addService(service);
            Thread caller = Thread.currentThread();
            Thread stack = new Thread(() -> {
                getGattServerCallback().onServiceAdded(BluetoothGatt.GATT_SUCCESS, service);
                try {
                    // Watches for up to two seconds, in 10 ms steps, while the caller's stack
                    // still shows startGattServer.
                    for (int i = 0; i < 200 && addingServices(caller); i++) {
                        Thread.sleep(10);
                    }
                } catch (InterruptedException e) {
                    return;
                }
                // Only a caller parked in an untimed wait is interrupted; a running or sleeping
                // caller is left alone.
                if (addingServices(caller) && caller.getState() == Thread.State.WAITING) {
                    caller.interrupt();
                }
            });
            stack.start();
            try {
                // Waiting up to 100 ms lets the report usually arrive before addService returns,
                // without holding the caller through the whole watch.
                stack.join(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return added;
        }

        private static boolean addingServices(Thread thread) {
            // Matches by method name on the thread's current stack, so renaming startGattServer
            // stops the wake-up.
            return Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("startGattServer"));
        }

        @Implementation
        protected boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm) {
            notifications.add(characteristic.getValue());
            return true;
        }
    }

    private final Application context = RuntimeEnvironment.getApplication();
    private final byte[] profile = TestFiles.profile(400);
    private final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Application.BLUETOOTH_SERVICE)).getAdapter();
    // The remote device named in every request the tests send to the server callback.
    private final BluetoothDevice client = adapter.getRemoteDevice("00:11:22:33:44:55");
    private File bin;

    @Before
    public void files() throws Exception {
        bin = TestFiles.write("Beacon.bin", profile);
        shadowOf(adapter).setEnabled(true);
    }

    private ActivityController<BroadcastActivity> start(String fileName) {
        return Robolectric.buildActivity(BroadcastActivity.class, new Intent().putExtra("NFCFileName", fileName)).setup();
    }

    private static BluetoothGattServer server(BroadcastActivity activity) {
        // Reads the activity's private gattServer field by reflection; it is null when no server
        // was started.
        return ReflectionHelpers.getField(activity, "gattServer");
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattServer server, UUID service, UUID uuid) {
        return server.getService(service).getCharacteristic(uuid);
    }

    private byte[] read(BluetoothGattServer server, UUID uuid, int offset) {
        // An unknown UUID gets a bare characteristic with no properties or permissions, so the
        // request still reaches the callback.
        BluetoothGattCharacteristic characteristic = server.getService(BroadcastActivity.stageNowServiceUuid).getCharacteristic(uuid);
        shadowOf(server).getGattServerCallback().onCharacteristicReadRequest(client, 1, offset,
                characteristic != null ? characteristic : new BluetoothGattCharacteristic(uuid, 0, 0));
        List<byte[]> responses = shadowOf(server).getResponses();
        return responses.get(responses.size() - 1);
    }

    private void window(BluetoothGattServer server, int number) {
        // Sends the window number as four bytes in ByteBuffer's default big-endian order (1
        // becomes 00 00 00 01), with a response requested.
        shadowOf(server).getGattServerCallback().onCharacteristicWriteRequest(client, 2,
                characteristic(server, BroadcastActivity.stageNowServiceUuid, BroadcastActivity.dataControlCharacteristicUuid),
                false, true, 0, ByteBuffer.allocate(4).putInt(number).array());
    }

    private static int lastStatus(BluetoothGattServer server) {
        List<Integer> statuses = ((Server) Shadow.extract(server)).statuses;
        return statuses.get(statuses.size() - 1);
    }

    @Test
    public void servesTheProfileWindowByWindow() {
        ActivityController<BroadcastActivity> controller = start(bin.getPath());
        BroadcastActivity activity = controller.get();
        assertEquals("Beacon", ((TextView) activity.findViewById(R.id.profile)).getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(new ParcelUuid(BroadcastActivity.stageNowServiceUuid)),
                shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getServiceUuids());

        BluetoothGattServer server = server(activity);
        assertEquals(2, server.getServices().size());
        assertEquals("Beacon", new String(read(server, BroadcastActivity.profileNameCharacteristicUuid, 0)));
        // 0x0190 is 400, the profile's length without its 8-byte header, read as big-endian.
        assertArrayEquals(new byte[]{0, 0, 1, (byte) 0x90}, read(server, BroadcastActivity.profileSizeCharacteristicUuid, 0));

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Windows hold 184 bytes, so the 400-byte payload spans windows 0 to 2 as 184 + 184 + 32.
        // Reading the control characteristic echoes the chosen window.
        for (int number = 0; number < 3; number++) {
            window(server, number);
            assertArrayEquals(new byte[]{0, 0, 0, (byte) number}, read(server, BroadcastActivity.dataControlCharacteristicUuid, 0));
            byte[] bytes = read(server, BroadcastActivity.dataBytesCharacteristicUuid, 0);
            data.write(bytes, 0, bytes.length);
        }
        assertArrayEquals(Arrays.copyOfRange(profile, 8, profile.length), data.toByteArray());

        // a read at an offset within window 1
        window(server, 1);
        // Window 1 covers payload bytes 184 to 367, so offset 100 starts at payload byte 284 and
        // runs to the window's end.
        assertArrayEquals(Arrays.copyOfRange(profile, 8 + 184 + 100, 8 + 368), read(server, BroadcastActivity.dataBytesCharacteristicUuid, 100));

        // leaving the screen stops the server
        controller.pause();
        assertTrue(shadowOf(server).isClosed());
    }

    @Test
    public void readsPastTheEndAndUnknownCharacteristics() {
        BluetoothGattServer server = server(start(bin.getPath()).get());

        // Window 3 would start at byte 552, past the 400-byte payload, so the read succeeds with
        // no value.
        window(server, 3);
        assertNull(read(server, BroadcastActivity.dataBytesCharacteristicUuid, 0));
        assertEquals(BluetoothGatt.GATT_SUCCESS, lastStatus(server));

        // A read or write on a characteristic the server does not hold is answered with failure.
        assertNull(read(server, UUID.randomUUID(), 0));
        assertEquals(BluetoothGatt.GATT_FAILURE, lastStatus(server));
        shadowOf(server).getGattServerCallback().onCharacteristicWriteRequest(client, 3,
                new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0), false, true, 0, new byte[]{1});
        assertEquals(BluetoothGatt.GATT_FAILURE, lastStatus(server));
    }

    @Test
    public void notifiesASubscribedClientOfATimeChange() {
        BluetoothGattServer server = server(start(bin.getPath()).get());
        BluetoothGattDescriptor config = characteristic(server, BroadcastActivity.currentTimeServiceUuid,
                BroadcastActivity.currentTimeCharacteristicUuid).getDescriptor(BroadcastActivity.clientConfigDescriptorUuid);

        // Enabling notifications on the descriptor subscribes the client, so the time broadcast
        // then produces exactly one notification.
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(client, 4, config, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();

        List<byte[]> notifications = ((Server) Shadow.extract(server)).notifications;
        assertEquals(1, notifications.size());
        // Ten bytes: the length of a current-time value that ends with its adjust-reason byte.
        assertEquals(10, notifications.get(0).length);
        assertEquals(0x1, notifications.get(0)[9]); // reason: manual time update
    }

    @Test
    public void bluetoothOffAtStartThenOnThenOff() {
        // With the adapter off at start, the activity turns it on but builds no server until the
        // state broadcast arrives.
        shadowOf(adapter).setEnabled(false);
        BroadcastActivity activity = start(bin.getPath()).get();
        assertTrue(adapter.isEnabled());
        assertNull(server(activity));

        // The STATE_ON broadcast starts the server with both services.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGattServer server = server(activity);
        assertEquals(2, server.getServices().size());

        // STATE_OFF closes the server that STATE_ON opened.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(server).isClosed());
    }

    @Test
    public void aFileThatDoesNotLoadClosesTheScreen() {
        // Create alone is enough, since the failed load finishes the activity. A missing .xml file
        // fails the same way as a missing .bin.
        assertTrue(Robolectric.buildActivity(BroadcastActivity.class,
                new Intent().putExtra("NFCFileName", bin.getParent() + "/Missing.xml")).create().get().isFinishing());
    }
}
