/*
 * Tests UnityBluetooth against Robolectric's Bluetooth shadows, set up with one enabled adapter
 * bonded to a single device named HC-05. setUp builds that state and keeps the device's RFCOMM
 * socket. The tests then act as the remote side through that socket: they feed its input stream,
 * close it, or check whether it is still connected. connect() is the shared path: it refreshes the
 * paired list, connects by name and asserts the success message.
 */
package com.DorvoLor.UnityBluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class UnityBluetoothTest
{
    private BluetoothAdapter adapter;
    /**
     * The socket is kept so tests can feed, close or inspect the same socket that UnityBluetooth
     * connects through.
     */
    private BluetoothSocket socket;

    @Before
    public void setUp() throws Exception
    {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("HC-05");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(device)));
        // The shadow device hands this same socket to UnityBluetooth's later connect until
        // ShadowBluetoothDevice.reset, so writes and closes made here reach the code under test.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * RefreshPairedDevices must come before ConnectToDevice, because ConnectToDevice searches only
     * the refreshed list.
     */
    private UnityBluetooth connect()
    {
        UnityBluetooth bluetooth = new UnityBluetooth();
        bluetooth.RefreshPairedDevices();
        assertEquals("Connection Successful", bluetooth.ConnectToDevice("HC-05"));
        return bluetooth;
    }

    @Test
    public void statusAnswersForEachAdapterState()
    {
        assertEquals("BT_OK", new UnityBluetooth().ErrorFeedback());
        shadowOf(adapter).setEnabled(false);
        assertEquals("BT_NOT_ENABLED", new UnityBluetooth().ErrorFeedback());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals("BT_NOT_SUPPPORTED", new UnityBluetooth().ErrorFeedback());
    }

    @Test
    public void pairedDeviceNames()
    {
        // There is no refresh here, so GetPairedDeviceNames must read the adapter's bonded set by
        // itself.
        assertArrayEquals(new String[] {"HC-05"}, new UnityBluetooth().GetPairedDeviceNames());
    }

    @Test
    public void pairedDeviceNamesAreNullWithNothingPairedOrNoAdapter()
    {
        UnityBluetooth bluetooth = new UnityBluetooth();
        bluetooth.RefreshPairedDevices();
        // The bonded set is emptied after the refresh, and the result is still null rather than an
        // empty array, so the names come from the adapter at call time.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>());
        assertNull(bluetooth.GetPairedDeviceNames());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertNull(new UnityBluetooth().GetPairedDeviceNames());
    }

    @Test
    public void connectToPairedDevice()
    {
        assertTrue(connect().connected);
    }

    @Test
    public void connectAgainClosesTheEarlierSocket()
    {
        UnityBluetooth bluetooth = connect();
        ShadowBluetoothDevice.reset(); // the next connect gets a new socket, as on a device
        assertEquals("Connection Successful", bluetooth.ConnectToDevice("HC-05"));
        assertTrue(bluetooth.connected);
        // The earlier socket from setUp is disconnected by the second ConnectToDevice.
        assertFalse(socket.isConnected());
    }

    @Test
    public void connectFindsOnlyNamesInTheRefreshedList()
    {
        UnityBluetooth bluetooth = new UnityBluetooth();
        // Before any refresh the list is empty, so even a paired name is not found.
        assertEquals("could not find the device", bluetooth.ConnectToDevice("HC-05"));
        bluetooth.RefreshPairedDevices();
        assertEquals("could not find the device", bluetooth.ConnectToDevice("Unknown"));
        assertFalse(bluetooth.connected);
    }

    @Test
    public void connectFailsWhenTheSocketWontConnect() throws Exception
    {
        // A socket closed in advance cannot connect, which drives the failure message and leaves
        // connected false.
        socket.close();
        UnityBluetooth bluetooth = new UnityBluetooth();
        bluetooth.RefreshPairedDevices();
        assertEquals("Unable to connect to socket", bluetooth.ConnectToDevice("HC-05"));
        assertFalse(bluetooth.connected);
    }

    @Test
    public void readBytesGivesJustTheBytesReceived() throws Exception
    {
        UnityBluetooth bluetooth = connect();
        byte[] sent = {1, 2, 3, 4, 5};
        shadowOf(socket).getInputStreamFeeder().write(sent);
        // Five bytes fed give back exactly those five bytes, so the result is trimmed to the count
        // actually read.
        assertArrayEquals(sent, bluetooth.ReadBytes());
    }

    @Test
    public void endOfStreamGivesNullAndCloses() throws Exception
    {
        UnityBluetooth bluetooth = connect();
        // Closing the feeder makes the socket's input stream report end of stream on the next
        // read.
        shadowOf(socket).getInputStreamFeeder().close();
        assertNull(bluetooth.ReadBytes());
        assertFalse(bluetooth.connected);
        bluetooth.Close(); // the script's own Close after the link is gone
    }

    @Test
    public void closeDisconnects()
    {
        UnityBluetooth bluetooth = connect();
        // This is checked first so that the false after Close shows that Close itself disconnected
        // the socket.
        assertTrue(socket.isConnected());
        bluetooth.Close();
        assertFalse(bluetooth.connected);
        assertFalse(socket.isConnected());
    }
}
