/*
 * Wraps the phone's default Bluetooth adapter in one shared object whose calls report results as
 * strings, arrays or null rather than exceptions. RefreshPairedDevices fills the bondedDevices
 * list, which GetPairedDeviceNames reports and ConnectToDevice searches by name, so a refresh must
 * happen before connecting. A successful connect opens an RFCOMM socket to the Serial Port Profile
 * UUID and keeps its streams in fields. ReadBytes reads from those streams, and Close clears them.
 */
package com.DorvoLor.UnityBluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class UnityBluetooth
{
    private BluetoothAdapter btAdapter;
    private BluetoothDevice connectedDevice;
    private BluetoothSocket connectionSocket;
    private InputStream bluetoothInputStream;
    private OutputStream bluetoothOutputStream;
    private byte[] buffer;

    private ArrayList<BluetoothDevice> bondedDevices = new ArrayList<BluetoothDevice>();

    /**
     * Created when the class loads, so the adapter lookup in the constructor runs once for this
     * shared instance.
     */
    private final static UnityBluetooth ourInstance = new UnityBluetooth();
    public static UnityBluetooth GetInstance() {return ourInstance;}

    /**
     * Becomes true only after the socket connects and both streams are obtained; Close sets it
     * back to false.
     */
    public boolean connected = false;

    /**
     * Standard Serial Port Profile service UUID, used to open the RFCOMM channel.
     */
    private static final UUID bluetooth_spp = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    public UnityBluetooth()
    {
        // This is null on hardware without Bluetooth, which ErrorFeedback and the device-list
        // methods check for.
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public String ErrorFeedback()
    {
        // The null check comes first because isEnabled cannot be called on a missing adapter.
        if (btAdapter == null)
        {
            return "BT_NOT_SUPPPORTED";
        }
        else if (!btAdapter.isEnabled())
        {
            return "BT_NOT_ENABLED";
        }
        else return "BT_OK";
    }

    public String[] GetPairedDeviceNames()
    {
        RefreshPairedDevices();

        // With no adapter or no paired devices, the caller gets null rather than an empty array.
        if (btAdapter == null || bondedDevices.size() <= 0)
        {
            return null;
        }
        else
        {
            String[] deviceNames = new String[bondedDevices.size()];

            for (int i = 0; i < bondedDevices.size(); i++)
            {
                deviceNames[i] = bondedDevices.get(i).getName();
            }

            return deviceNames;
        }
    }

    public String ConnectToDevice(String deviceToConnectTo)
    {
        // search for tje name that corresponds to the name we specified
        BluetoothDevice connectingTo = null;
        // The loop does not break, so if two paired devices share a name the later one is chosen;
        // a null name throws on equals.
        for(int i = 0; i < bondedDevices.size(); i++) {
            if(deviceToConnectTo.equals(bondedDevices.get(i).getName())) {
                connectingTo = bondedDevices.get(i);
            }
        }

        if(connectingTo == null) return "could not find the device";

        BluetoothSocket tmp = null;
        try {
            tmp = connectingTo
                    .createRfcommSocketToServiceRecord(bluetooth_spp);
        } catch (IOException e) {
            return e.getMessage();
        }
        // an earlier connection is closed before its socket and streams are replaced
        Close();
        connectionSocket = tmp;
        connectedDevice = connectingTo;

        InputStream tmpInput = null;
        OutputStream tmpOutput = null;

        // connect or close if failed
        try {
            connectionSocket.connect();
        } catch (IOException e) {
            // On failure the fixed message is returned, or the close error's message if closing
            // also fails; connected stays false from the earlier Close.
            try {
                connectionSocket.close();
            } catch (IOException c) {
                return c.getMessage();
            }
            return "Unable to connect to socket";
        }

        // get input stream from connection
        try {
            tmpInput = connectionSocket.getInputStream();
        } catch (IOException e) {
            return "unable to get input stream";
        }

        // get output stream from connection
        try {
            tmpOutput = connectionSocket.getOutputStream();
        } catch (IOException e) {
            return "Unable to get output stream";
        }

        // The streams are stored only once both have been obtained.
        bluetoothInputStream = tmpInput;
        bluetoothOutputStream = tmpOutput;

        connected = true;

        return "Connection Successful";
    }

    public byte[] ReadBytes() {
        // read blocks until data arrives and fills at most these 1024 bytes.
        buffer = new byte[1024];
        try {
            // Read from the InputStream
            int numBytes = bluetoothInputStream.read(buffer);
            // end of stream: the remote side closed the connection
            if (numBytes < 0) {
                Close();
                return null;
            }
            // If read returns 12, only the first 12 bytes are copied out.
            return Arrays.copyOf(buffer, numBytes);
        } catch (IOException e) {
            // A read error is treated like end of stream, so the caller sees null in both cases.
            Close();
            return null;
        }
    }

    public void Close()
    {
        try
        {
            // nothing to close once the link has already been closed, or before any connection
            if (connectionSocket != null) connectionSocket.close();
            // These resets run only if close returns normally; an IOException leaves every field
            // as it was.
            connected = false;
            connectedDevice = null;
            connectionSocket = null;
            bluetoothInputStream = null;
            bluetoothOutputStream = null;
        }
        catch (IOException e)
        {
            return;
        }
    }

    public void RefreshPairedDevices()
    {
        // The list is cleared first, so devices that are no longer paired drop out, and it stays
        // empty when there is no adapter.
        bondedDevices.clear();
        if (btAdapter == null || btAdapter.getBondedDevices().size() <= 0)
        {
            return;
        }

        for (BluetoothDevice device : btAdapter.getBondedDevices())
        {
            bondedDevices.add(device);
        }
    }
}
