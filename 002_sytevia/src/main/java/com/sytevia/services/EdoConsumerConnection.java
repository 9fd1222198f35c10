/*
 * Logs each accessory socket event and forwards it unchanged to the IEdoSockConnection set through
 * setAgency. The accessory framework creates the socket. setAgency must run before any event
 * arrives, because every override calls mSockConn without a null check.
 */
package com.sytevia.services;

import android.util.Log;

import com.samsung.android.sdk.accessory.SASocket;

public class EdoConsumerConnection extends SASocket {
	public static final String	TAG	= "EdoConsumerConnection";
	private IEdoSockConnection	mSockConn;

	public void setAgency(IEdoSockConnection pAgency) {
		mSockConn = pAgency;
	}

	/**
	 * Passes its own class name to SASocket as the socket name.
	 */
	public EdoConsumerConnection() {
		super(EdoConsumerConnection.class.getName());
	}

	@Override
	public void onError(int channelId, String errorString, int error) {
		Log.e(TAG, "Connection is not alive ERROR: " + errorString + "  " + error);
		mSockConn.onError(channelId, errorString, error);
	}

	@Override
	public void onReceive(int channelId, byte[] data) {
		Log.d(TAG, "onReceive channelId=" + channelId);
		mSockConn.onReceive(channelId, data);
	}

	@Override
	public void onServiceConnectionLost(int errorCode) {
		Log.e(TAG, "onServiceConectionLost  errorCode =" + errorCode);
		mSockConn.onServiceConnectionLost(errorCode);
	}

	@Override
	protected void onSendComplete(int id, String localPath, int result) {
		Log.d(TAG, "File Send Result " + result);
		mSockConn.onSendComplete(id, localPath, result);
	}

	@Override
	protected void onReceiveComplete(int id, String localPath, int result) {
		Log.d(TAG, "File Receive Result " + result);
		mSockConn.onReceiveComplete(id, localPath, result);
	}

	@Override
	protected void onSendFile(int id, String filePath) {
		mSockConn.onSendFile(id, filePath);
	}

	@Override
	protected void onFileProgress(int id, long progress) {
		Log.d(TAG, "On File Progress " + progress);
		mSockConn.onFileProgress(id, progress);
	}
}
