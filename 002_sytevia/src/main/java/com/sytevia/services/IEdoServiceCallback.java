/*
 * Defines a single callback used for service events, with its codes. Negative results mark
 * failures, while 101, 102 and 201 mark a peer found, a connection made and a peer indication.
 */
package com.sytevia.services;

public interface IEdoServiceCallback {
	public void callback(int req, int result, String message, Object data);
	public static final int	OP_ERROR = -1, OP_SUCCESS = 0;
	public static final int	FIND_PEER_SUCCESS = 101, FIND_PEER_ERROR = -101;		//result
	public static final int	REQ_CONNECTION_SUCCESS = 102,REQ_CONNECTION_ERROR = -102;	//result
	public static final int	IND_CONNECTION_LOST = -103;		//result
	public static final int IND_SERVICE = 201;
}
