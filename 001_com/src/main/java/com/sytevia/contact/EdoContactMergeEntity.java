/*
 * Holds one contact's account, name parts and data rows as ContentValues, and reads values back
 * out of those rows: the first non-empty organization, and each row's _ID as text or as a number.
 */
package com.sytevia.contact;

import android.content.ContentValues;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.text.TextUtils;

import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.List;

public class EdoContactMergeEntity {
	public String account;
	public String accountType;
	public String name;
	public String firstName;
	public String lastName;
	public List<ContentValues> items;
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("account:").append(account);
		sb.append("\naccountType:").append(accountType);
		sb.append("\nname:").append(name);
		sb.append("\nfirstName:").append(firstName);
		sb.append("\nlastName:").append(lastName);
		sb.append("\nitem:").append(EdoUtilities.objToJsonString2(items));
		return sb.toString();
	}
	
	/**
	 * Scans the rows in order and returns the first non-empty value stored under the organization
	 * MIME-type key; returns an empty string when no row has one or items is empty.
	 */
	public String getOrganization() {
		String organization;
		for(ContentValues cv : items) {
			organization = cv.getAsString(Organization.CONTENT_ITEM_TYPE);
			if(!TextUtils.isEmpty(organization)) {
				return organization;
			}
		}
		return "";
	}
	
	/**
	 * Adds one entry per row in row order, so a row without _ID adds null rather than being
	 * skipped; getIds2 does the same with Long values.
	 */
	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		for(ContentValues cv : items) {
			String temp = cv.getAsString(BaseColumns._ID);
			ids.add(temp);
		}
		return ids;
	}
	
	public List<Long> getIds2() {
		List<Long> ids = new ArrayList<Long>();
		for(ContentValues cv : items) {
			Long temp = cv.getAsLong(BaseColumns._ID);
			ids.add(temp);
		}
		return ids;
	}
}
