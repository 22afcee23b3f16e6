package com.prirono.bio2.network;

import android.os.AsyncTask;
import android.util.Log;

import com.prirono.bio2.core.G;
import com.prirono.bio2.core.StartupServerAddress;
import com.prirono.bio2.model.ProtocolMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Sends queued ProtocolMessages over one lazily opened TCP socket. It runs until destroy(), or
 * until stop() after the queue has been flushed.
 */
public class SocketAsyncTask extends AsyncTask<Void, Void, Void>{
	
	/**
	 * When set to true the task has to be terminated.
	 * It is set by the "destroy" function. Every iteration checks the value and in case it is true the socket is closed
	 * and pending messages are dropped.
	 */
	private volatile boolean mustDestroyNow = false;
	
	/**
	 * Checked once per loop pass; when set, the remaining messages are flushed and doInBackground
	 * returns.
	 */
	private volatile boolean userHasStopped = false;
	
	private Socket socket = null;
	private DataOutputStream dataoutPutStream = null;
	private BlockingQueue<ProtocolMessage> _queue = null;
	
	public SocketAsyncTask(){
		super();
		//Fixes the maximum number of messages that can be waiting to be sent.
		_queue = new ArrayBlockingQueue<ProtocolMessage>(1024);
	}
	
	/**
	 * Sets a flag to signal that this task has to stop.
	 * After this is called, all messages sent to this task will be ignored.
	 */
	public void destroy(){
		mustDestroyNow = true;
	}

	/**
	 * Sets a flag to signal that the transmission has to stop.
	 */
	public void stop(){
		userHasStopped = true;
	}
	
	/**
	 * Allows transmission
	 */
	public void start() {
		userHasStopped = false;
	}
	
	/**
	 * Adds a new ProtocolMessage that will be sent to the server.
	 */
	public void send(ProtocolMessage message){
		try {
			// Non-blocking: a message offered while 1024 are pending is lost rather than waited
			// on.
			_queue.add(message);
		} catch (Exception e) {
			Log.e("SocketAsyncTask", " _queue.add:" + e);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		//We leave the task loop when is forced to finish.
		while(!mustDestroyNow){
			
			//Short pause while no message is waiting.
			if(_queue.isEmpty()){
				
				try {
					// Keeps the loop from spinning while the queue is empty.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Log.e("BVP", "" , e);
				}
			}
			
			while(!_queue.isEmpty() && !mustDestroyNow){
				// The message is removed before writing, so a failed write loses it. The next
				// message opens a new connection.
				ProtocolMessage message = _queue.remove();
				try {
					DataOutputStream dataOutputStream = getDataOutputStream();
					if (dataOutputStream != null) {
						dataOutputStream.write(message.buffer);
					} else {
						closeSocket();
					}
				} catch (Exception ex) {
					closeSocket();
					Log.e("BVP", "Failed to write to socket", ex);
				}
			}
			
			//We leave the task when user wants to.
			if(userHasStopped){ 
				
				//If there are pending messages, send them before leaving.
				while(!_queue.isEmpty() && !mustDestroyNow){
					
					ProtocolMessage message = _queue.remove();
					try {
						DataOutputStream dataOutputStream = getDataOutputStream();
						// A null stream throws here; the catch closes the socket and the next
						// message tries to reconnect.
						dataOutputStream.write(message.buffer);
					} catch (Exception ex) {
						closeSocket();
						Log.e("BVP", "Failed to write to socket", ex);
					}
				}
				
				if(!_queue.isEmpty()){
					_queue.clear();			
				}
				
				closeSocket();
				
				//Leaves the function.
				return null;
			}
		}

		// Reached only after destroy(); anything still queued is discarded, not sent.
		if(!_queue.isEmpty()){
			_queue.clear();			
		}
		
		closeSocket();
		
		//Leaves the function.
		return null;
	}

	/**
	 * Opens the socket on first use or after closeSocket, parsing the port each time. Returns null
	 * when the connection or stream cannot be opened.
	 */
	private DataOutputStream getDataOutputStream() {
		if (socket == null) {
			dataoutPutStream = null;
			try {
				socket = new Socket(StartupServerAddress.forConnection(G.communication_ip), Integer.parseInt(G.communication_port));
			} catch (NumberFormatException e) {
				Log.e("BVP", "NumberFormatException Failed to open socket" + e.toString());
			} catch (UnknownHostException e) {
				Log.e("BVP", "UnknownHostException Failed to open socket" + e.toString());
			} catch (IOException e) {
				Log.e("BVP", "IOException Failed to open socket" + e.toString());
			}
			
		}
		if (socket != null && dataoutPutStream == null) {
			try {
				dataoutPutStream = new DataOutputStream(socket.getOutputStream());
			} catch (IOException e) {
				Log.e("BVP", "Failed to open DataOutputStream", e);
			}
		}
		
		return dataoutPutStream;
	}
	
	private void closeSocket() {
		if (dataoutPutStream != null) {
			try {
				dataoutPutStream.close();
			} catch (IOException ex) {
				Log.e("BVP", "Failed to close DataOutputStream", ex);
			} finally {
				// Cleared in finally so the next write reconnects even when close threw.
				dataoutPutStream = null;
			}
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e("BVP", "Failed to close socket", e);
			} finally {
				socket = null;
			}
		}
	}
}
