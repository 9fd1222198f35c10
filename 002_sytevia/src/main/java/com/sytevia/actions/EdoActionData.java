/*
 * Parses JSON action descriptions into EdoActionData objects, then walks each action's option list
 * as a small state machine. A caller loops on hasNextOption and calls handleNextOption to make an
 * option current. It reads that option's header, texts and default, calls setResult with the
 * chosen index, and calls finishCurrOption to advance; cancelOption restarts the walk. Picks
 * collect in optsResult and distinct action ids in actionIds, which the action classes in this
 * package read when they execute.
 */
package com.sytevia.actions;

import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class EdoActionData {
	public static final String TAG = "EdoActionData";
	
	public int action;
	public String button;
	public ArrayList<EdoOptionData> options;
	public HashMap<String, String> parameters;
	
	/**
	 * Index of the option being walked; only finishCurrOption moves it forward and only
	 * cancelOption sets it back to 0.
	 */
	private int currOptionIndex = 0;
	private EdoOptionData currOption;
	/**
	 * Field-to-value picks from every finished option; a later option with the same field
	 * overwrites an earlier pick through putAll.
	 */
	protected HashMap<String, String> optsResult = new HashMap<String, String>();
	protected ArrayList<String> actionIds = new ArrayList<String>();
	
	/**
	 * Returns null for null or empty text and for malformed JSON, since the parse exception is
	 * caught and printed.
	 */
	public static EdoActionData parseAction(String actionStr)
	{
		if(actionStr == null || actionStr.length() == 0) {
			return null;
		}
		try {
			ObjectMapper mapper = EdoUtilities.jsonMapper();
			JsonNode actNode = mapper.readTree(actionStr);
			return parseAction(actNode);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public static EdoActionData parseAction(JsonNode actNode)
	{
		if(actNode == null) {
			return null;
		}

		EdoActionData actData = new EdoActionData();
		try {
			ObjectMapper mapper = EdoUtilities.jsonMapper();
			
			// A missing action key makes get return null so asInt throws, and the catch turns that
			// into a null result.
			actData.action = actNode.get("action").asInt();
			if(actNode.has("button"))
				actData.button = actNode.get("button").asText();
			else 
				actData.button = null;
			
			if(actNode.has("parameters"))
			{
				JsonNode pnode = actNode.get("parameters");
				actData.parameters = new HashMap<String, String>();
				// Values are converted to strings and entries with null or empty values are
				// dropped; if none remain the whole action is rejected, e.g. parameters {"a":""}
				// yield null rather than an action without parameters.
				HashMap<String, String> pmap = mapper.convertValue(pnode,
						new TypeReference<HashMap<String, String>>(){});
				Iterator<String> it = pmap.keySet().iterator();
				while (it.hasNext()) {
					String keyStr = (String) it.next();
					String valStr = (String)pmap.get(keyStr);
					if(valStr != null && valStr.length() > 0) {
						actData.parameters.put(keyStr, valStr);
					}
				}
				if(actData.parameters.size() == 0) {
					EdoLog.i(TAG, "No valid parameters");
					return null;
				}
			}
			else 
				actData.parameters = null;
			
			if(actNode.has("options")){
				JsonNode optsNode = actNode.get("options");
				// Options may arrive as an embedded JSON string or as a JSON array, so each form
				// goes to the matching parseOptions overload.
				if(optsNode.isTextual()) {
					actData.options = EdoOptionData.parseOptions(optsNode.asText());
				}
				else {
					actData.options = EdoOptionData.parseOptions(optsNode);
				}
				EdoLog.v(TAG, "options="+actData.options);
			}
			else {
				actData.options = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			actData = null;
		}
		
		return actData;
	}
	
	public static ArrayList<EdoActionData> parseActions(String actionsStr)
	{
		if(actionsStr == null || actionsStr.length() == 0) {
			return null;
		}
		try {
			ObjectMapper mapper = EdoUtilities.jsonMapper();
			JsonNode actionsNode = mapper.readTree(actionsStr);
			if(!actionsNode.isArray()) {
				EdoLog.w(TAG, "Invalid actions array");
				return null;
			}
			return parseActions(actionsNode);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Accepts a JSON array, or a text node holding a serialized array that is reparsed through the
	 * String overload; anything else gives null. Elements that fail parseAction are skipped, so
	 * the list can be shorter than the input or empty.
	 */
	public static ArrayList<EdoActionData> parseActions(JsonNode actionsNode)
	{
		ArrayList<EdoActionData> actionDataList = null;
		if(actionsNode == null) {
			EdoLog.w(TAG, "Empty actions array");
		}
		else if(actionsNode.isTextual()){
			actionDataList = parseActions(actionsNode.asText());
		}
		else if(!actionsNode.isArray()) {			
			EdoLog.w(TAG, "Invalid actions array");
		}
		else {
			actionDataList = new ArrayList<EdoActionData>();
			Iterator<JsonNode> iterator = actionsNode.iterator();
			while (iterator.hasNext()) {
				JsonNode actNode = (JsonNode) iterator.next();
				EdoActionData actData = EdoActionData.parseAction(actNode);
				if(actData != null) {
					actionDataList.add(actData);
				}
			}
		}
		return actionDataList;
	}
	
	/**
	 * True while an option remains at or after currOptionIndex; with three options it stays true
	 * until finishCurrOption has run three times.
	 */
	public boolean hasNextOption()
	{
		boolean hasMore = (options != null && options.size() > 0 && 
				currOptionIndex < options.size());
		return hasMore;
	}	
	
	public void handleNextOption()
	{
		if(options == null || options.size() == 0 || 
				currOptionIndex >= options.size())
		{
			EdoLog.e(TAG, "handleNextOption error");
		}
		
		currOption = options.get(currOptionIndex);
	}
	
	public void finishCurrOption()
	{
		if(options == null || options.size() == 0 || 
				currOptionIndex >= options.size())
		{
			EdoLog.e(TAG, "finishCurrOption error");
		}
		// The reference comparison flags a finish that was not preceded by handleNextOption for
		// this index; either way the current option is cleared and the index advances.
		if(currOption != options.get(currOptionIndex))
		{
			EdoLog.e(TAG, "finishCurrOption option not match");
		}
		
		currOption = null;
		currOptionIndex++;
	}
	
	public void cancelOption()
	{
		currOptionIndex = 0;
		currOption = null;
		optsResult = new HashMap<String, String>();
		actionIds = new ArrayList<String>();
	}
	
	public String getOptionHeader()
	{
		return currOption.header;
	}
	
	public String[] getTextArray()
	{
		return currOption.getTextArray();
	}
	
	/**
	 * Needs a current option from handleNextOption. Merges the option's field/value pick into
	 * optsResult and appends the segment's action id, if any, only once.
	 */
	public void setResult(int selected)
	{
		HashMap<String, String> result = currOption.composeResult(selected);
		EdoLog.d(TAG, "setResult result=" + result);
		optsResult.putAll(result);
		
		String actionId = currOption.getActionId(selected);
		if(actionId != null && !actionIds.contains(actionId)) {
			actionIds.add(actionId);
		}
	}
	
	public int getDefaultSelected()
	{
		return currOption.getDefaultSelected();
	}
}
