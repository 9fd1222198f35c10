/*
 * Parses an action's option list and answers questions about one option. Each option names a
 * result field and offers segments with display text and a value. composeResult maps the chosen
 * segment to {field: value}, getDefaultSelected finds the first checked segment, and getActionId
 * returns the option's actionId only when the chosen value is the text true. EdoActionData drives
 * these calls while it walks the options.
 */
package com.sytevia.actions;

import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class EdoOptionData {
	public static final String TAG = "EdoOptionData";

	public String type;
	public String header;
	/**
	 * Key under which the chosen segment's value is stored in the result map.
	 */
	private String field;
	public ArrayList<OptSeg> segments;
	/**
	 * Id reported when the chosen segment's value is true; null when the option has no actionId
	 * key.
	 */
	private String actionId;
	
	public static class OptSeg{
		public String text;
		public String value;
		public boolean checked;
		
		@Override
		public String toString() {
			return "text:" + text + ",value:" + value + ",checked:" + checked;
		}
		
	}
	
	/**
	 * Non-array input gives null; options that fail parseOption are dropped, so an array of three
	 * with one bad entry yields two.
	 */
	public static ArrayList<EdoOptionData> parseOptions(JsonNode optionsNode)
	{
		ArrayList<EdoOptionData> optList = null;
		if(optionsNode == null || !optionsNode.isArray()) {
			return optList;
		}
		try{
			optList = new ArrayList<EdoOptionData>();
			Iterator<JsonNode> iterator = optionsNode.iterator();
			while(iterator.hasNext()) {
				JsonNode optNode = iterator.next();
				EdoOptionData optData = parseOption(optNode);
				if(optData != null) {
					optList.add(optData);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			optList = null;
		}
		return optList;
	}
	
	/**
	 * Text that is not valid JSON makes readTree throw, and the catch returns null rather than an
	 * empty list.
	 */
	public static ArrayList<EdoOptionData> parseOptions(String optionsStr)
	{
		ArrayList<EdoOptionData> optList = null;
		if(optionsStr == null || optionsStr.length() == 0) {
			return optList;
		}
		try{
			optList = new ArrayList<EdoOptionData>();
			ObjectMapper mapper = EdoUtilities.jsonMapper();
			JsonNode optionsNode = mapper.readTree(optionsStr);
			Iterator<JsonNode> iterator = optionsNode.iterator();
			while(iterator.hasNext()) {
				JsonNode optNode = iterator.next();
				EdoOptionData optData = parseOption(optNode);
				if(optData != null) {
					optList.add(optData);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			optList = null;			
		}
		return optList;
	}
	
	/**
	 * The type, header and field keys are required, since a missing one makes get return null and
	 * asText throw, which the catch turns into null; a segments value that is not an array
	 * discards the option too.
	 */
	private static EdoOptionData parseOption(JsonNode optNode)
	{
		if(optNode == null) {
			return null;
		}
		EdoOptionData optData = new EdoOptionData();
		try {
			optData.type = optNode.get("type").asText();
			optData.header = optNode.get("header").asText();
			optData.field = optNode.get("field").asText();
			JsonNode actionIdNode = optNode.get("actionId");
			if(actionIdNode != null) {
				optData.actionId = actionIdNode.asText();
			}
			else {
				optData.actionId = null;
			}
			optData.segments = new ArrayList<OptSeg>();
			JsonNode segsNode = optNode.get("segments");
			if (segsNode != null && segsNode.isArray()) {
				Iterator<JsonNode> iterator = segsNode.iterator();
				while (iterator.hasNext()) {
					JsonNode segNode = iterator.next();
					JsonNode textNode = segNode.get("text");
					JsonNode valueNode = segNode.get("value");
					JsonNode checkedNode = segNode.get("checked");
					OptSeg optSeg = new OptSeg();
					// Each segment needs text and value; checked defaults to false when absent.
					optSeg.text = textNode.asText();
					optSeg.value = valueNode.asText();
					if(checkedNode != null) {
						optSeg.checked = checkedNode.asBoolean();
					}
					else {
						optSeg.checked = false;
					}
					
					optData.segments.add(optSeg);
				}
			} else {
				optData = null;
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			optData = null;
		}
		return optData;
	}
	
	public String[] getTextArray()
	{
		int count = segments.size();
		if(count > 0) {
			String[] texts = new String[count];
			for(int i = 0; i < count; i++) {
				OptSeg segData = segments.get(i);
				texts[i] = segData.text;
			}
			return texts;
		}
		
		return null;
	}
	
	/**
	 * Index of the first checked segment, or 0 when none is checked or the list is empty; with
	 * checked flags false, true, true it returns 1.
	 */
	public int getDefaultSelected()
	{
		int count = segments.size();
		if(count > 0) {
			for(int i = 0; i < count; i++) {
				OptSeg segData = segments.get(i);
				if(segData.checked)
					return i;
			}
		}
		
		return 0;
	}
	
	public HashMap<String, String> composeResult(int selected)
	{
		int count = segments.size();
		// An index past the end is clamped to the last segment, e.g. 5 with three segments becomes
		// 2.
		if(selected >= count) {
			EdoLog.e(TAG, "composeResult out of boundary selected=" + selected);
			selected = count - 1;
		}
		
		HashMap<String, String> result = new HashMap<String, String>();
		OptSeg segData = segments.get(selected);
		String value = segData.value;
		result.put(field, value);
		return result;
	}
	
	public String getActionId(int selected)
	{
		if(actionId == null) {
			return null;
		}
		
		int count = segments.size();
		if(selected >= count) {
			EdoLog.e(TAG, "getActionId out of boundary selected=" + selected);
			selected = count - 1;
		}
		
		String ret = null;
		OptSeg segData = segments.get(selected);
		String value = segData.value;
		// Only the exact text true, compared case-sensitively, yields the action id; e.g. "True"
		// or "1" give null.
		if("true".equals(value)) {
			ret = actionId;
		}
		
		return ret;
	}
	
	@Override
	public String toString()
	{
		String str = "{\"type\":\"" + type + "\",\"header\":\"" + header + 
				"\",\"field\":\"" + field + "\",\"segments\"" + segments;
		return str;
	}
}
