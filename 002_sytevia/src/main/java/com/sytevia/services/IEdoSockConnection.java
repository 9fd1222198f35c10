/*
 * Lists the socket events EdoConsumerConnection forwards: channel errors, received data,
 * connection loss, and notices of file sends, receipts and progress.
 */
package com.sytevia.services;

public interface IEdoSockConnection {

	public void onError(int channelId, String errorString, int error);
	public void onReceive(int channelId, byte[] data);
	public void onServiceConnectionLost(int errorCode);
    public void onSendComplete(int id, String localPath, int result);
    public void onReceiveComplete(int id, String localPath, int result);
    public void onSendFile(int id, String filePath);
    public void onFileProgress(int id, long progress);
}
