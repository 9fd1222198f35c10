/*
 * Runs a bound accessory agent that finds a peer, keeps one socket to it and exchanges JSON text
 * on channel 538. A get request goes to EdoHttpService, which posts MSG_SEND_DATA to MsgHandler on
 * the main looper, and sendData then writes it to the socket. Data arriving on channel 538 is
 * parsed here and offered to EdoHttpService first; anything it does not handle goes to the
 * listeners. Connection, peer and indication events reach the listeners through checkListenCb.
 * onCreate must run before the other methods, because it creates the listener map, the handler and
 * EdoHttpService.
 */
package com.sytevia.services;

import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.WeakHashMap;

public class EdoConsumerService extends SAAgent  implements IEdoDataService , IEdoSockConnection{
		   static String TAG = "EdoConsumerService";

		    private EdoConsumerConnection mSocket = null;
		    private Handler handler = null;
		    private EdoHttpService httpService = null;
		    /**
		     * Listeners are held weakly, so a callback with no other reference drops out without
		     * disconnect. The stored int type is never read here.
		     */
		    private WeakHashMap<IEdoServiceCallback,Integer> listenCbMap = null;
		    
		    public static final int MSG_SEND_RSP = 1;
		    public static final int MSG_SEND_DATA = 2;
		    
		    /**
		     * Acts only on MSG_SEND_DATA. MSG_SEND_RSP and any other what value fall to default
		     * and are ignored.
		     */
		    class MsgHandler extends Handler {

		    	public MsgHandler(Looper looper) {
					super(looper);
				}

				@Override
				public void handleMessage(Message msg) {
					switch(msg.what) {
					default:
						break;
					case MSG_SEND_DATA:
						sendData(msg.obj);
						break;				
					}
				}
		    };
		    
		    /**
		     * Lets an in-process client that binds get this service as an IEdoDataService.
		     */
		    public class LocalBinder extends Binder {
		        public IEdoDataService getService() {
		            return EdoConsumerService.this;
		        }
		    }

			@Override
	    public void onError(int channelId, String errorString, int error) {
	        Log.e(TAG, "Connection is not alive ERROR: " + errorString + "  " + error);
	    }
		    
		    @Override
		    public void onReceive(int channelId, byte[] data){
		    	Log.d(TAG, "onReceive channelId=" + channelId);
		    	// Only channel 538 is handled; data on any other channel is logged and dropped.
		    	if ( channelId == 538 ) {
		    	String providerMessage = new String(data);
		        Log.d(TAG, "Received " + providerMessage);
		        ObjectMapper mapper = EdoUtilities.jsonMapper();
		        int op=0, id = 0;
		        String resultStr = null, payloadStr = null;
		        // If parsing fails, the message is logged and dropped, so it never reaches
		        // EdoHttpService or the listeners.
		        try {
		        	// A message such as {"op":"2","id":"5","result":"ok","data":"x"} yields op 2
		        	// and id 5. A missing op makes parseInt throw, so the message is dropped. A
		        	// missing id leaves id at 0.
		        	JsonNode destNode = mapper.readTree(data);
		    		HashMap<String,String> dataMap = mapper.convertValue(destNode, new TypeReference<HashMap<String,String>>(){});
		            String opStr = dataMap.get("op");
		            op = Integer.parseInt(opStr);
		            String idStr = dataMap.get("id");
		            if ( idStr != null )
		            	id = Integer.parseInt(idStr);
		            resultStr = dataMap.get("result");
		            payloadStr = dataMap.get("data");
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        	return;
		        }
		    	// recvFlag is false for every op except OP_RSP, so an indication with op 0 reaches
		    	// the listeners as IND_SERVICE with its result and data strings.
		    	boolean recvFlag = httpService.onReceive(op, id, resultStr, payloadStr);
		    	if ( recvFlag==false ) {
		    		checkListenCb(IEdoServiceCallback.OP_SUCCESS, IEdoServiceCallback.IND_SERVICE, resultStr, payloadStr);
		    	}
		    	}
		    }
		    
		    @Override
		    public void onServiceConnectionLost(int errorCode) {
		        Log.e(TAG, "onServiceConectionLost  socket = "+ mSocket+" errorCode =" + errorCode);
		        // Clearing the socket makes isConnected return false, so sendMessage shows its
		        // toast and sendData returns false until a new connection succeeds.
		        mSocket = null;
		        checkListenCb(IEdoServiceCallback.OP_SUCCESS, IEdoServiceCallback.IND_CONNECTION_LOST, null, null);
		    }
		    

		    @Override
		    public void onSendComplete(int id, String localPath, int result) {
		        Log.d(TAG, "File Send Result " + result);
		    }

		    @Override
		    public void onReceiveComplete(int id, String localPath, int result) {
		        Log.d(TAG, "File Receive Result " + result);
		    }

		    @Override
		    public void onSendFile(int id, String filePath) {

		    }

		    @Override
		    public void onFileProgress(int id, long progress) {
		        Log.d(TAG, "On File Progress " + progress);
		    }

		    public EdoConsumerService() {
		        // The framework creates its sockets as EdoConsumerConnection, which is why
		        // onServiceConnectionResponse can cast them.
		        super(TAG, EdoConsumerConnection.class);
		    }

		    @Override
		    public void onCreate() {
		        Log.d(TAG, "EdoConsumerService::onCreate");
		        super.onCreate();
		        listenCbMap = new WeakHashMap<IEdoServiceCallback, Integer>();
		        // Using the main looper means sendData and every listener callback run on the main
		        // thread, whatever thread triggered them.
		        handler = new MsgHandler(Looper.getMainLooper());
		        httpService = new EdoHttpService(handler);
		    }

		    @Override
		    public void onDestroy() {
		        Log.d(TAG, "EdoConsumerService::onDestroy");
		        super.onDestroy();
		    }

		    @Override
		    protected void onFindPeerAgentResponse(SAPeerAgent remotePeer, int result) {
		        Log.d(TAG, "onFindPeerAgentResponse");
		        if ((remotePeer != null) && (result == SAAgent.PEER_AGENT_FOUND)) {
		            Log.d(TAG, "peer  agent is found  and  try to  connect");
		            requestServiceConnection(remotePeer);
		            Log.d(TAG, "peer connection done");
		            // FIND_PEER_SUCCESS is sent right after the connection is requested. Whether
		            // the connection succeeds is reported later, through
		            // onServiceConnectionResponse.
		            checkListenCb(IEdoServiceCallback.OP_SUCCESS, IEdoServiceCallback.FIND_PEER_SUCCESS, null, null);
		        } else {
		            Log.d(TAG, "no peers  are  present  tell the UI");
		            checkListenCb(IEdoServiceCallback.OP_SUCCESS, IEdoServiceCallback.FIND_PEER_ERROR, null, null);
		        }

		    }

		    @Override
		    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
		        super.onServiceConnectionRequested(peerAgent);
		        Log.d(TAG, "onServiceConnectionRequested");
		        // Every incoming request is accepted without checking the peer.
		        acceptServiceConnectionRequest();
		    }

		    @Override
		    protected void onServiceConnectionResponse(SASocket socket, int result) {

		        if (result == SAAgent.CONNECTION_SUCCESS) {
		        	mSocket = (EdoConsumerConnection) socket;
		        	// Without setAgency, the socket's first forwarded event would hit a null
		        	// mSockConn. After this call, data and connection loss arrive at this
		        	// service's onReceive and onServiceConnectionLost.
		        	mSocket.setAgency(this);
		            Log.d(TAG, "Service connection establishment done");
		            checkListenCb(IEdoServiceCallback.OP_SUCCESS, IEdoServiceCallback.REQ_CONNECTION_SUCCESS, null, null);
		        }
		        else {
		            Log.e(TAG, "Service connection establishment result " + result);
		            checkListenCb(IEdoServiceCallback.OP_SUCCESS, IEdoServiceCallback.REQ_CONNECTION_ERROR, null, null);
		        }

		    }

			@Override
			public IBinder onBind(Intent intent) {
				return mBinder;
			}
			
			/**
			 * Created once with the service, so every bind gets the same binder.
			 */
			private final IBinder mBinder = new LocalBinder();
			
			@Override
			public void findPeers() {
				findPeerAgents();
			}

			@Override
			public void sendMessage(String message) {
				if (mSocket != null) {
			    	try {
			    		mSocket.send(538, message.getBytes());
			    	} catch ( IOException e ) {
			    		e.printStackTrace();
			    	}
			    } else {
			        // With no socket, the message is not sent or queued; the user only sees a
			        // toast. A send error is only printed.
			        Toast.makeText(getBaseContext(), "Not Connected to Sytevia", Toast.LENGTH_LONG).show();
			    }
			}
			
			/**
			 * MsgHandler calls this. It returns false when there is no socket or when send throws.
			 * The object's toString is sent as bytes in the platform default charset.
			 */
			public boolean sendData(Object data) {
				boolean result = false;
				if (mSocket != null) {
			    	try {
			    		String message = data.toString();
			    		Log.d(TAG, "sendData: " + message);
			    		mSocket.send(538, message.getBytes());
			    		result = true;
			    	} catch ( IOException e ) {
			    		e.printStackTrace();
			    	}
			    }
				return result;
			}
			
		    @Override
		    protected void onError(String errorMessage, int errorCode) {
		        Log.d(TAG, "Error Message " + errorMessage + " Error Code " + errorCode);
		    }

			@Override
			public void listen(IEdoServiceCallback callback, int type) {
				listenCbMap.put(callback, type);
			}

			@Override
			public void disconnect(IEdoServiceCallback callback,
					int type) {
				// Removes the callback whatever type is given.
				listenCbMap.remove(callback);
			}

			@Override
			public boolean closeConnection() {
				if ( mSocket != null ) {
					mSocket.close();
					mSocket = null;
				} else {
					EdoLog.d(TAG, "closeConnection: Called when no connection");
				}
				// Returns true whether or not a socket was open.
				return true;
			}
			
			/**
			 * Posts one runnable per listener, so the callbacks run later on the main thread, in
			 * the map's iteration order. Both branches return true.
			 */
			private boolean checkListenCb(int req, int result, String message, Object data) {
				if ( listenCbMap.isEmpty() == false )  {
					for (final IEdoServiceCallback cb:listenCbMap.keySet() )  {
						handler.post(new Runnable() {
						    @Override
						    public void run() {
						    	EdoLog.d(TAG, "ListenCallback : " + cb.toString());
						        cb.callback(req, result, message, data);
						    }
						});
					}
					return true;
				} else {
					return true;
				}
			}

			@Override
			public void get(String type, String data, IEdoServiceCallback callback) {
				// The response comes back through onReceive, which hands OP_RSP messages to
				// httpService to match by id.
				httpService.get(type, data, callback);
			}

			@Override
			public boolean isConnected() {
				return (mSocket != null);
			}

}
