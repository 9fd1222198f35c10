/*
 * Tracks get requests sent to the peer and routes each response to its callback by id. get turns
 * an EdoProtocolData into JSON and posts it to the service's handler as MSG_SEND_DATA. It then
 * stores the EdoOperation in opList. A response removes its entry through takeOperation and calls
 * that entry's callback. currOp keeps the latest request; it also receives any response whose id
 * matches nothing pending.
 */
package com.sytevia.services;

import android.os.Handler;
import android.os.Message;

import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.samsung.android.sdk.accessory.SASocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Builds request messages for the accessory link and matches incoming responses to the pending
 * request with the same id.
 */
public class EdoHttpService {	
	static String TAG = "EdoHttpService";
	public static int OP_IND = 0, OP_GET = 1, OP_RSP = 2;
	public static class EdoProtocolData {
		public int op, id;
		public String type, data;
	}
	public static class EdoOperation {
		public int op, id;
		public String type, data;
		public String filepath;
		public IEdoServiceCallback callback;
	}
	/**
	 * Static, so ids keep counting across instances within the process.
	 */
	private static int idIndex = 0;
	private SASocket mSocket = null;
	private Handler handler = null;
    private WeakHashMap<IEdoServiceCallback,Integer> listenCbMap = null;
    private ArrayList<EdoOperation> opList = new ArrayList<EdoOperation>();
    private EdoOperation	currOp = null;
	
	public EdoHttpService(Handler hd) {
		handler = hd;
	}
	
	/**
	 * Each call replaces currOp and queues the operation until a response with its id arrives.
	 */
	void get(String type, String data, IEdoServiceCallback callback) {
		currOp = new EdoOperation();
		currOp.op = OP_GET; 
		// The first get gets id 0 and the second id 1; the peer's response must echo the id.
		currOp.id = idIndex++;
		currOp.type = type;
		currOp.data = data;
		currOp.callback = callback;
		
		EdoProtocolData pd = new EdoProtocolData();
		pd.op = currOp.op;
		pd.id = currOp.id;
		pd.type = currOp.type;
		pd.data = currOp.data;
		String pdString = EdoUtilities.objToJsonString(pd);
		
		Message msg = Message.obtain();
		msg.what = EdoConsumerService.MSG_SEND_DATA;
		msg.arg1 = 0;
		msg.obj = pdString;
		handler.sendMessage(msg);
		opList.add(currOp);
	}
	
	/**
	 * Parses raw JSON itself. op 0 is ignored, any other op needs a numeric id, and a parse
	 * failure returns false. Only OP_RSP returns true.
	 */
	public boolean onReceive(String data) {
		boolean handled = false;
		ObjectMapper mapper = EdoUtilities.jsonMapper();
		try {
			JsonNode destNode = mapper.readTree(data);
			HashMap<String,String> dataMap = mapper.convertValue(destNode, new TypeReference<HashMap<String,String>>(){});
			String opStr = dataMap.get("op");
			int op = Integer.parseInt(opStr);
			if ( op != OP_IND ) {
				String idStr = dataMap.get("id");
				int id = Integer.parseInt(idStr);
				if ( op == OP_RSP ) {
					String resulstStr = dataMap.get("result");
					String dataPayload = dataMap.get("data");	
					EdoOperation matched = takeOperation(id);
					if ( matched != null ) {
						matched.callback.callback(0, IEdoServiceCallback.OP_SUCCESS, resulstStr, dataPayload);
					} else {
						currOp.callback.callback(0, IEdoServiceCallback.OP_ERROR, resulstStr, dataPayload);
					}
					handled = true;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return handled;
	}
	
	/**
	 * Takes fields EdoConsumerService has already parsed. It returns false for any op but OP_RSP,
	 * so the caller can pass the message on to the listeners.
	 */
	public boolean onReceive(int op, int index, String resultStr, String payload) {
		boolean handled = false;
		if ( op == OP_RSP ) {
			// A response goes with req 0 to the callback of the pending operation with the same id;
			// an unknown id is reported as OP_ERROR to currOp's callback.
			EdoOperation matched = takeOperation(index);
			if ( matched != null ) {
				matched.callback.callback(0, IEdoServiceCallback.OP_SUCCESS, resultStr, payload);
			} else {
				currOp.callback.callback(0, IEdoServiceCallback.OP_ERROR, resultStr, payload);
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Searches in list order and removes the first entry with the id, so each request completes
	 * once. For example, a second response with id 3 finds nothing and goes to currOp as OP_ERROR.
	 */
	private EdoOperation takeOperation(int id) {
		for (int i = 0; i < opList.size(); i++) {
			if (opList.get(i).id == id) {
				return opList.remove(i);
			}
		}
		return null;
	}
	
	private void nextOperation() {
		
	}
}
