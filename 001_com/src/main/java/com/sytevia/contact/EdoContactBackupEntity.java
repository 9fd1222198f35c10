/*
 * Holds one contact's fields for backup; email, phone, address and im are lists of string lists,
 * and toString gives the object as JSON.
 */
package com.sytevia.contact;

import com.sytevia.utils.EdoUtilities;

import java.util.List;

public class EdoContactBackupEntity {
	public String firstName;
	public String lastName;
	public String jobTitle;
	public String organization;
	public String hasImage = "1";
	public List<List<String>> email;
	public List<List<String>> phone;
	public List<List<String>> address;
	public List<List<String>> im;

	public String sourceId;

	@Override
	public String toString() {
		return EdoUtilities.objToJsonString(this);
	}
}
