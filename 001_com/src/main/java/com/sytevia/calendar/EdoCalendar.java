/*
 * Holds one calendar's id and account fields, with toString rendering them as a JSON-like object.
 */
package com.sytevia.calendar;

public class EdoCalendar {

	public long id;
	public String account_name;
	public String account_type;
	public String ownerAccount;

	/**
	 * Strings are quoted without escaping, so a null field prints as "null" inside quotes, e.g.
	 * {"id":3,"account_name":"null",...}.
	 */
	@Override
	public String toString(){

		StringBuilder sb = new StringBuilder();
		sb.append("{");

		sb.append("\"id\":").append(id).append(",");
		sb.append("\"account_name\":").append("\"").append(account_name).append("\",");
		sb.append("\"account_type\":").append("\"").append(account_type).append("\",");
		sb.append("\"ownerAccount\":").append("\"").append(ownerAccount).append("\"");

		sb.append("}");

		return sb.toString();
	}

}
