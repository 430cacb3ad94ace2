package com.bratarex.dagdetectionuhf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

public class BtInterface {

	private BluetoothDevice device = null;
	private BluetoothSocket socket = null;
	private InputStream receiveStream = null;
	private OutputStream sendStream = null;

	Handler handler;



	private class ReceiverThread extends Thread {
		Handler handlerRx;

		/* Constructor storing of the handler to signal activity that calls this module (MainActivity) */
		ReceiverThread ( Handler h) {
			handlerRx = h;
		}

		public void run() {
			byte[] buffer = new byte[1000];  // buffer store for the stream
			int bytes; // bytes returned from read()
			int i;
			Thread thisThread = Thread.currentThread();

			/* Keep listening to the InputStream until close() releases this thread */
			while (receiverThread == thisThread) {
				try {
					// Read from the InputStream
					if(receiveStream.available()>0)
					{
						bytes = receiveStream.read(buffer,0,buffer.length);

						if (bytes > 0)
						{
							byte[] TRAM = new byte[bytes];

							for(i=0;i<bytes;i++)
							{	
								TRAM[i] = buffer[i];
							}

							// Each read becomes a separate message decoded with the default
							// charset. One frame may arrive split across several messages.
							String strTram = new String(TRAM);

							// send the obtained bytes to the handler of the main actvity
							Message msg = handlerRx.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("receivedData", strTram);
							msg.setData(bundle);
							handlerRx.sendMessage(msg);
						}
					} 

				} catch (IOException e) {
					e.printStackTrace();
					// Lien perdu sans close() : le contrôleur est prévenu (arg1 = 2) et la lecture s'arrête
					if (receiverThread == thisThread) {
						Message msg = handler.obtainMessage();
						msg.arg1 = 2;
						handler.sendMessage(msg);
					}
					break;
				}
			}
		}

	}



	/* Create thread that listens to the input */
	private volatile ReceiverThread receiverThread;

	public BtInterface(Handler handlerController, Handler handlerRx, String sDeviceName) {
		/**
		 * Constructor to creates a new bluetooth interface
		 * 
		 */

		/* gets the bluetooth adapter */
		BluetoothAdapter btAdapt = BluetoothAdapter.getDefaultAdapter();

		// if it exists and it is off, enables it
		if(btAdapt != null  &&  !btAdapt.isEnabled())  {
			// enable() returns before the adapter is actually on, so the bonded list read next may
			// not reflect it yet.
			btAdapt.enable();
		}

		//Create object to find device 
		Set<BluetoothDevice> bl = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		BluetoothDevice[] result = bl.toArray(new BluetoothDevice[bl.size()]);

		for(int i=0;i<result.length;i++)
		{

			/* check for the device with the appropriate name */
			if (result[i].getName().contains(sDeviceName)) 
			{

				device = result[i];
				
				//creates the socket  
				try {					
					// This is the standard Serial Port Profile UUID, used for RFCOMM serial links.
					socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
					receiveStream = socket.getInputStream(); // Get Input Stream
					sendStream = socket.getOutputStream(); // Get Output Stream
				} catch (IOException e) {
					e.printStackTrace();
				}		                		
				break;
			}
		}

		// store controller handler
		this.handler = handlerController;

		// Create the receiving thread
		receiverThread = new ReceiverThread(handlerRx);
	}

	public void sendData(String TobeSent)
	{
		sendData(TobeSent,false);
	}

	public void sendData(String TobeSent,boolean bDebug)
	{
		try {
			if (sendStream == null) {
				throw new IOException("No bonded device with this name");
			}
			sendStream.write(TobeSent.getBytes());
			sendStream.flush();

		} catch(IOException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Create a thread to connect (it may not be on the UI thread)
	 */
	public void connect() {
		Thread connectionThread = new Thread() {
			public void run() {
				try {
					// Try connecting to the bluetooth socket
					if (socket == null) {
						throw new IOException("No bonded device with this name");
					}
					socket.connect();
					
					// Send a message to the handler that the connection is completed
					Message msg = handler.obtainMessage();
					// arg1 = 1 tells the controller handler that the socket connected. The
					// receiver starts only after this succeeds.
					msg.arg1 = 1;
					handler.sendMessage(msg);
					
				    // start the receiver thread
					receiverThread.start();
					
				} catch (IOException e) {
					Log.v("BluetoothLink","Connection Failed : " + e.getMessage());
					e.printStackTrace();
					// The socket is released and the controller told (arg1 = 2)
					close();
					Message msg = handler.obtainMessage();
					msg.arg1 = 2;
					handler.sendMessage(msg);
				}
			}
		};
		connectionThread.start();  // Start the thread for connecting
	}


	public void close() {
		// If the close functions is called, delete the thread and close the socket
		try {
			// Cleared before closing the socket so the receive loop exits on its next check.
			receiverThread = null;
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public BluetoothDevice getDevice()
	{
		return device;
	}

}
