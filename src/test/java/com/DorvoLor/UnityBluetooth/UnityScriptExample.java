package com.DorvoLor.UnityBluetooth;

// An example, not a test: it plays the Unity script's part, which can't run here. Robolectric is
// the Android host, and its Bluetooth shadows stand in for the radio and the remote serial device.
// Run it with: mvn -q test -Dtest=UnityScriptExample

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample
{
    @Test
    public void run() throws Exception
    {
        // The stand-in device: adapter on, two paired devices, and what the remote one sends.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice first = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(first).setName("HC-05");
        shadowOf(second).setName("Arduino");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(first, second)));
        shadowOf(first.createRfcommSocketToServiceRecord(UUID.randomUUID()))
                .getInputStreamFeeder().write("hello".getBytes("US-ASCII"));

        // What a Unity script calls, in its order.
        UnityBluetooth bluetooth = UnityBluetooth.GetInstance();
        System.out.println("ErrorFeedback: " + bluetooth.ErrorFeedback());
        System.out.println("GetPairedDeviceNames: " + Arrays.toString(bluetooth.GetPairedDeviceNames()));
        System.out.println("ConnectToDevice: " + bluetooth.ConnectToDevice("HC-05")
                + ", connected: " + bluetooth.connected);
        System.out.println("ReadBytes: " + Arrays.toString(bluetooth.ReadBytes()));
        bluetooth.Close();
        System.out.println("Close, connected: " + bluetooth.connected);
    }
}
