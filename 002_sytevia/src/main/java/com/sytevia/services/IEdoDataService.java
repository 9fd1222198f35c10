/*
 * Lists what a bound client can ask of the accessory service: register listeners, find peers, send
 * text, make id-matched get requests, and check or close the connection.
 */
package com.sytevia.services;

public interface IEdoDataService {
	public void listen(IEdoServiceCallback callback, int type);
	public void disconnect(IEdoServiceCallback callback, int type);
	public boolean closeConnection();
	public void findPeers();
	public void sendMessage(String message);
	public void get(String type, String data, IEdoServiceCallback callback);
	public boolean isConnected();
}
