/*
 * Writes contacts into the Android contacts provider and resolves the account they belong to. One
 * path takes raw data-row maps, keyed by mimetype and data1..data14, and copies them into a new
 * raw contact with an optional suffix on the name. The other path takes a params map with name,
 * phones, emails, notes, organization and address. It looks up a raw contact with the same name,
 * then either adds only the values that contact lacks or creates a new raw contact. Each write is
 * one applyBatch on the context from AQUtility, and a separate method opens the system insert
 * screen instead. The account helpers turn a name and type, or the stored default, into an
 * Account, and map a name equal to the localized "local" string to an Account of that name.
 */
package com.sytevia.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;
import com.sytevia.R;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no state; every member is a static method.
 */
public final class EdoContactAddHelper {

	/**
	 * Add a new raw contact built from the given data rows.
	 * The suffix is appended to the first non-empty part of the name.
	 * 
	 * @return number of applied operations, 0 if the data has no name or the batch failed
	 */
	public static final int addDataToContact(String suffixName, ArrayList<Map<String, Object>> data, Account account) {
		// Tag used for the log and for error reports in this method.
		final String TAG = "Contact";
		// Stays 0 unless the batch succeeds, so 0 means there was no name row or the batch threw.
		int result = 0;
		// 使用事务添加联系人

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The raw contact insert is always op 0, and every data row back-references this index.
		// The provider then fills RAW_CONTACT_ID with the id that op 0 produced, so this insert
		// must stay first in ops.
		int rawContactInsertIndex = ops.size(); // 有了它才能给真正的TABLE加入val
		// With a null account, both ACCOUNT_TYPE and ACCOUNT_NAME are written as null.
		ops.add(ContentProviderOperation //
				.newInsert(RawContacts.CONTENT_URI)//
				.withValue(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type) //
				.withValue(RawContacts.ACCOUNT_NAME, account == null ? null : account.name).build());

		boolean hasName = false;
		// The first pass finds the first StructuredName row only, and the break below ends the
		// loop after it.
		for (Map<String, Object> v : data) {
			// Every map must hold a non-null mimetype. These loops run outside the try, so a
			// missing one throws to the caller.
			String mimeType = v.get("mimetype").toString();
			if (!CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
				continue;
			}
			// 有了raw_contact_id,才能真正往TABLE里去添加
			ContentProviderOperation.Builder builder = ContentProviderOperation //
					.newInsert(ContactsContract.Data.CONTENT_URI) //
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)//
					.withValue(ContactsContract.Data.MIMETYPE, mimeType);

			// These keys are the StructuredName columns: data4 PREFIX, data6 SUFFIX, data2
			// GIVEN_NAME, data5 MIDDLE_NAME, data3 FAMILY_NAME.
			Object prefix = v.get("data4");
			Object suffix = v.get("data6");
			Object first = v.get("data2");
			Object middle = v.get("data5");
			Object last = v.get("data3");

			// An empty suffixName starts the flag as true, so nothing is appended. Otherwise it
			// goes onto the first non-empty part among given, middle and family. Example:
			// suffixName "(2)", given "", middle "Ann", family "Lee" gives middle "Ann(2)" and
			// display name "Ann(2) Lee".
			boolean addedSuffix = TextUtils.isEmpty(suffixName);
			StringBuilder sb = new StringBuilder();
			if (prefix != null && prefix.toString().length() > 0) {
				sb.append(prefix).append(" ");
			}
			if (first != null && first.toString().length() > 0) {
				if (!addedSuffix) {
					first = first + suffixName;
					addedSuffix = true;
				}
				sb.append(first).append(" ");
			}
			if (middle != null && middle.toString().length() > 0) {
				if (!addedSuffix) {
					middle = middle + suffixName;
					addedSuffix = true;
				}
				sb.append(middle).append(" ");
			}
			// Family is the last part that can take the suffix, so the flag is not set here.
			if (last != null && last.toString().length() > 0) {
				if (!addedSuffix) {
					last = last + suffixName;
				}
				sb.append(last).append(" ");
			}
			// The name suffix (data6) never takes suffixName and adds no trailing space.
			if (suffix != null && suffix.toString().length() > 0) {
				sb.append(suffix);
			}

			// The changed parts are written, so the given, middle or family column itself carries
			// the appended suffix, not only the display name.
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.PREFIX, prefix);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.SUFFIX, suffix);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, first);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, last);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, middle);
			// trim drops the trailing space that each appended part leaves.
			builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, sb.toString().trim());
			ops.add(builder.build());
			hasName = true;
			break;
		}

		// Without a name row, nothing is sent to the provider and the method returns 0.
		if (!hasName) {
			EdoLog.i(TAG, "has no name");
			return result;
		}

		// The second pass copies every non-name row's data1..data14 as they are. Every
		// StructuredName row is skipped, so only the one chosen above is written.
		for (Map<String, Object> v : data) {
			String mimeType = v.get("mimetype").toString();
			if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
				continue;
			}
			ops.add(ContentProviderOperation //
					.newInsert(ContactsContract.Data.CONTENT_URI) //
					.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)//
					.withValue(ContactsContract.Data.MIMETYPE, mimeType)//
					.withValue(ContactsContract.Data.DATA1, v.get("data1")) //
					.withValue(ContactsContract.Data.DATA2, v.get("data2")) //
					.withValue(ContactsContract.Data.DATA3, v.get("data3")) //
					.withValue(ContactsContract.Data.DATA4, v.get("data4")) //
					.withValue(ContactsContract.Data.DATA5, v.get("data5")) //
					.withValue(ContactsContract.Data.DATA6, v.get("data6")) //
					.withValue(ContactsContract.Data.DATA7, v.get("data7")) //
					.withValue(ContactsContract.Data.DATA8, v.get("data8")) //
					.withValue(ContactsContract.Data.DATA9, v.get("data9")) //
					.withValue(ContactsContract.Data.DATA10, v.get("data10")) //
					.withValue(ContactsContract.Data.DATA11, v.get("data11")) //
					.withValue(ContactsContract.Data.DATA12, v.get("data12")) //
					.withValue(ContactsContract.Data.DATA13, v.get("data13")) //
					.withValue(ContactsContract.Data.DATA14, v.get("data14")) //
					.withYieldAllowed(true).build());
		}

		try {
			// 真正添加
			Context context = AQUtility.getContext();
			// applyBatch runs all ops as one batch, so a failure in any op gives no results.
			ContentProviderResult[] resArr = context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
			// On success this equals ops.size(): one raw contact plus one op per row written.
			result = resArr.length;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		}

		return result;
	}

	/**
	 * Add or merge Contact
	 */
	public static final int addDataToContact(Map<String, Object> params, Account account) {
		
		// Plain casts: a non-String value throws ClassCastException to the caller, because this
		// method has no try.
		String firstName = (String)params.get("firstName");
		String lastName = (String)params.get("lastName");
		// findContactByName returns 0 when no name row matches or the query fails, so any positive
		// id selects the merge path.
		int rawContactId = findContactByName(firstName, lastName);
		int result = 0;
		if(rawContactId > 0) {
			result = addDataToContactWithMerge(rawContactId, params);
			EdoLog.d("Contact", String.format("merge %s %s result:%d", firstName, lastName, result));
		}
		else {
			result = addDataToContactWithoutMerge(params, account);
			EdoLog.d("Contact", String.format("add %s %s result:%d", firstName, lastName, result));
		}
		return result;
	}
	
	/**
	 * Add Contact without merge and don't check if exists
	 */
	public static final int addDataToContactWithoutMerge(Map<String, Object> params, Account account) {
		// add first name and last name
		try {
			// Same layout as the data-row method: the raw contact insert at index 0 and data rows
			// back-referencing it.
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			int rawContactInsertIndex = ops.size(); // 有了它才能给真正的TABLE加入val
			ops.add(ContentProviderOperation //
					.newInsert(RawContacts.CONTENT_URI)//
					.withValue(RawContacts.ACCOUNT_TYPE, account == null ? null : account.type) //
					.withValue(RawContacts.ACCOUNT_NAME, account == null ? null : account.name).build());
			// The display name is "first last", and a space is added only when both parts produce
			// text. Example: first "", last "Lee" gives "Lee".
			StringBuilder displayName = new StringBuilder();
			String firstName = (String)params.get("firstName");
			String lastName = (String)params.get("lastName");
			@SuppressWarnings("unchecked")
			Map<String, String> emails = (Map<String, String>)params.get("emails");
			@SuppressWarnings("unchecked")
			Map<String, String> phoneNums = (Map<String, String>)params.get("phones");
			String newOrganization = (String)params.get("organization");
			String newNote = (String)params.get("notes");
			String address = (String)params.get("address");
			
			if(firstName != null) {
				displayName.append(firstName);
			}
			if(lastName != null) {
				if(displayName.length() > 0)
					displayName.append(" ");
				displayName.append(lastName);
			}
			// When both names are null or empty, no name row is added, but the raw contact and the
			// other rows are still inserted.
			if(displayName.length() > 0) {
				ops.add(ContentProviderOperation //
						.newInsert(ContactsContract.Data.CONTENT_URI) //
						.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)//
						.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)//
						.withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, displayName.toString()) //
						.withValue(CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
						.withValue(CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
						.build());
			}
			// phone
			if(phoneNums != null && phoneNums.size() > 0) {
				// One Phone row per map entry. The key is passed to
				// EdoContactEnumConvert.getPhoneType to get the TYPE column.
				Set<String> keys = phoneNums.keySet();
				for(String key : keys) {
					ops.add(ContentProviderOperation //
							.newInsert(ContactsContract.Data.CONTENT_URI) //
							.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)//
							.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)//
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNums.get(key)) //
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, EdoContactEnumConvert.getPhoneType(key)) //
							.withYieldAllowed(true).build());
				}
			}
			// email
			if(emails != null && emails.size() > 0) {
				// One Email row per entry, with its key passed to getEmailType.
				Set<String> keys = emails.keySet();
				for(String key : keys) {
					ops.add(ContentProviderOperation //
							.newInsert(ContactsContract.Data.CONTENT_URI) //
							.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)//
							.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)//
							.withValue(ContactsContract.CommonDataKinds.Email.DATA, emails.get(key)) //
							.withValue(ContactsContract.CommonDataKinds.Email.TYPE, EdoContactEnumConvert.getEmailType(key)) //
							.withYieldAllowed(true).build());
				}
			}
			
			// notes
			if(!TextUtils.isEmpty(newNote)) {
				ops.add(ContentProviderOperation //
						.newInsert(ContactsContract.Data.CONTENT_URI) //
						.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)//
						.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE)//
						.withValue(ContactsContract.CommonDataKinds.Note.NOTE, newNote) //
						.withYieldAllowed(true).build());
			}
			// organization
			if(!TextUtils.isEmpty(newOrganization)) {
				// jobTitle is read only when an organization is present, so a title alone is never
				// written.
				String newJobTitle = (String)params.get("jobTitle");
				ops.add(ContentProviderOperation //
						.newInsert(ContactsContract.Data.CONTENT_URI) //
						.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)//
						.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)//
						.withValue(CommonDataKinds.Organization.TYPE, CommonDataKinds.Organization.TYPE_WORK)//
						.withValue(CommonDataKinds.Organization.COMPANY, newOrganization) //
						.withValue(CommonDataKinds.Organization.TITLE, newJobTitle) //
						.withYieldAllowed(true).build());
			}
			
			// address
			if(!TextUtils.isEmpty(address)) {
				// The address goes in as one formatted string with type OTHER; its street and city
				// parts are not split out.
				ops.add(ContentProviderOperation //
						.newInsert(ContactsContract.Data.CONTENT_URI) //
						.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactInsertIndex)//
						.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)//
						.withValue(CommonDataKinds.StructuredPostal.TYPE, CommonDataKinds.StructuredPostal.TYPE_OTHER)//
						.withValue(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address) //
						.withYieldAllowed(true).build());
			}

			// 真正添加
			Context context = AQUtility.getContext();
			ContentProviderResult[] resArr = context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
			// 0 is kept for failure here, so an empty result array still counts as 1.
			return resArr.length == 0 ? 1 : resArr.length;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError("Contact", e.getMessage());
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			EdoReporting.logError("Contact", e.getMessage());
		}
		
		return 0;
	}
	
	/**
	 * Add data to existing Contact with merging all contents
	 */
	public static final int addDataToContactWithMerge(long rawContactId, Map<String, Object> params) {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> emails = (Map<String, String>)params.get("emails");
			@SuppressWarnings("unchecked")
			Map<String, String> phoneNums = (Map<String, String>)params.get("phones");
			String newOrganization = (String)params.get("organization");
			String newNote = (String)params.get("notes");
			String address = (String)params.get("address");

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Loads the contact's existing data rows so that values already present can be dropped
			// from the new ones before inserting.
			List<ContentValues> list = EdoContactDuplicateHelper.getDataByRawId(rawContactId);
			for (ContentValues values : list) {
				
				String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
				if(CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType) && emails != null) {
					String oldEmail = values.getAsString(ContactsContract.CommonDataKinds.Email.DATA);
					String needRemoveKey = null;
					// The break removes at most one new entry for each existing row.
					for(String key : emails.keySet()) {
						String newEmail = emails.get(key);
						if(oldEmail.equalsIgnoreCase(newEmail)) {
							needRemoveKey = key;
							EdoLog.i("Contact", "ignore email:" + newEmail);
							break;
						}
					}
					if(!TextUtils.isEmpty(needRemoveKey)) {
						emails.remove(needRemoveKey);
					}
				}
				else if(CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType) && phoneNums != null) {
					String oldPhone = values.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER);
					String needRemoveKey = null;
					for(String key : phoneNums.keySet()) {
						String newPhone = phoneNums.get(key);
						// Phone numbers must match as whole strings, ignoring case, so the same
						// number written with other spacing or punctuation counts as new.
						if(oldPhone.equalsIgnoreCase(newPhone)) {
							needRemoveKey = key;
							EdoLog.i("Contact", "ignore phone:" + newPhone);
							break;
						}
					}
					if(!TextUtils.isEmpty(needRemoveKey)) {
						phoneNums.remove(needRemoveKey);
					}
				}
				else if(CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(mimeType)) {
					String oldNote = values.getAsString(ContactsContract.CommonDataKinds.Note.NOTE);
					// The note is dropped only when an existing note matches it ignoring case.
					if(!TextUtils.isEmpty(oldNote) && oldNote.equalsIgnoreCase(newNote)) {
						newNote = null;
					}
				}
				else if(CommonDataKinds.Organization.CONTENT_ITEM_TYPE.equals(mimeType)) {
					String oldOrganization = values.getAsString(ContactsContract.CommonDataKinds.Organization.COMPANY);
					// The organization is compared case-sensitively on COMPANY alone; a differing
					// title does not keep it.
					if(!TextUtils.isEmpty(oldOrganization) && oldOrganization.equals(newOrganization) ) {
						newOrganization = null;
					}
					
				}
			}
			// phone
			if(phoneNums != null && phoneNums.size() > 0) {
				Set<String> keys = phoneNums.keySet();
				for(String key : keys) {
					ops.add(ContentProviderOperation //
							.newInsert(ContactsContract.Data.CONTENT_URI) //
							.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)//
							.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)//
							.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNums.get(key)) //
							.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, EdoContactEnumConvert.getPhoneType(key)) //
							.withYieldAllowed(true).build());
				}
			}
			// email
			if(emails != null && emails.size() > 0) {
				Set<String> keys = emails.keySet();
				for(String key : keys) {
					ops.add(ContentProviderOperation //
							.newInsert(ContactsContract.Data.CONTENT_URI) //
							.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)//
							.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)//
							.withValue(ContactsContract.CommonDataKinds.Email.DATA, emails.get(key)) //
							.withValue(ContactsContract.CommonDataKinds.Email.TYPE, EdoContactEnumConvert.getEmailType(key)) //
							.withYieldAllowed(true).build());
				}
			}
			
			// notes
			if(!TextUtils.isEmpty(newNote)) {
				ops.add(ContentProviderOperation //
						.newInsert(ContactsContract.Data.CONTENT_URI) //
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)//
						.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE)//
						.withValue(ContactsContract.CommonDataKinds.Note.NOTE, newNote) //
						.withYieldAllowed(true).build());
			}
			// organization
			if(!TextUtils.isEmpty(newOrganization)) {
				String newJobTitle = (String)params.get("jobTitle");
				ops.add(ContentProviderOperation //
						.newInsert(ContactsContract.Data.CONTENT_URI) //
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)//
						.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE)//
						.withValue(CommonDataKinds.Organization.COMPANY, newOrganization) //
						.withValue(CommonDataKinds.Organization.TITLE, newJobTitle) //
						.withYieldAllowed(true).build());
			}
			
			// address
			if(!TextUtils.isEmpty(address)) {
				// Addresses are not looked at in the loop above, so any non-empty address is
				// inserted.
				ops.add(ContentProviderOperation //
						.newInsert(ContactsContract.Data.CONTENT_URI) //
						.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)//
						.withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)//
						.withValue(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address) //
						.withYieldAllowed(true).build());
			}
	
			// 真正添加
			Context context = AQUtility.getContext();
			ContentProviderResult[] resArr = context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
			// When every value was already present, ops is empty and applyBatch returns no
			// results. That case returns 1, marking the merge as done with nothing added.
			return resArr.length == 0 ? 1 : resArr.length;
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			EdoReporting.logError("Contact", e.getMessage());
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
			EdoReporting.logError("Contact", e.getMessage());
		}
		return 0;
	}
	
	/**
	 * Show CONTACT_ADD UI
	 */
	public static final void tryToAddContact(Context context, Map<String, Object> params) {
		
		try {
			StringBuilder displayName = new StringBuilder();
			String firstName = (String)params.get("firstName");
			String lastName = (String)params.get("lastName");
			if(firstName != null) {
				displayName.append(firstName);
			}
			if(lastName != null) {
				if(displayName.length() > 0)
					displayName.append(" ");
				displayName.append(lastName);
			}

			@SuppressWarnings("unchecked")
			Map<String, String> emails = (Map<String, String>)params.get("emails");
			@SuppressWarnings("unchecked")
			Map<String, String> phoneNums = (Map<String, String>)params.get("phones");
			String newOrganization = (String)params.get("organization");
			String newNote = (String)params.get("notes");
			String address = (String)params.get("address");
			// The extra keys used below are the string values of ContactsContract.Intents.Insert,
			// which the system insert screen reads to prefill its fields.
			Intent mIntent = new Intent("android.intent.action.INSERT", android.provider.ContactsContract.Contacts.CONTENT_URI);
			mIntent.putExtra("name", displayName.toString());
			// i picks the slot for each value. Insert offers three phone slots and three email
			// slots, so a fourth value is reported and the rest are dropped.
			int i = 0;
			/* phones */
			if (phoneNums != null) {
				for (String key : phoneNums.keySet()) {
					int type = EdoContactEnumConvert.getPhoneType(key);
					if (i == 0) {
						mIntent.putExtra("phone", phoneNums.get(key));
						mIntent.putExtra("phone_type", type);
					} else if (i == 1) {
						mIntent.putExtra("secondary_phone", phoneNums.get(key));
						mIntent.putExtra("secondary_phone_type", type);
					} else if (i == 2) {
						mIntent.putExtra("tertiary_phone", phoneNums.get(key));
						mIntent.putExtra("tertiary_phone_type", type);
					} else {
						EdoReporting.logError("Error adding contact", "reach the limition");
						break;
					}
					i++;
				}
			}
			/* end phones */

			/* email */
			if (emails != null) {
				// The counter is reset so that emails fill their own three slots.
				i = 0;
				for (String key : emails.keySet()) {
					int type = EdoContactEnumConvert.getEmailType(key);
					if (i == 0) {
						mIntent.putExtra("email", emails.get(key));
						mIntent.putExtra("email_type", type);

					} else if (i == 1) {
						mIntent.putExtra("secondary_email", emails.get(key));
						mIntent.putExtra("secondary_email_type", type);
					} else if (i == 2) {
						mIntent.putExtra("tertiary_email", emails.get(key));
						mIntent.putExtra("tertiary_email_type", type);
					} else {
						EdoReporting.logError("Error adding contact", "reach the limition");
						break;
					}
					i++;
				}
			}
			/* end email */
			/* company */
			if(!TextUtils.isEmpty(newOrganization)) {
				mIntent.putExtra("company", newOrganization);
			}
			/* end company */
			if (!TextUtils.isEmpty(newNote)) {
				mIntent.putExtra("notes", newNote);
			}
			if(!TextUtils.isEmpty(address)) {
				mIntent.putExtra("postal", address);
			}

			// Only opens the editor; nothing is saved unless the user saves it. Any failure, such
			// as no activity to handle the intent, is printed and swallowed.
			context.startActivity(mIntent);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Find Contact by FirstName and LastName if not exists, return 0
	 */
	public static final int findContactByName(String firstName, String lastName) {
		Cursor rawCur = null;
		int rawContactId = 0;
		try {
			Context context = AQUtility.getContext();
			
			// Builds "first last" to compare with the stored display name (data1). Example: first
			// "Ann", last null gives "Ann".
			StringBuilder sbDisplayName = new StringBuilder();
			if(!TextUtils.isEmpty(firstName)) {
				sbDisplayName.append(firstName).append(" ");
			}
			if(!TextUtils.isEmpty(lastName)) {
				sbDisplayName.append(lastName);
			}
			
			// Matches non-deleted name rows whose given and family names both equal the inputs, or
			// whose display name equals the built string. A null input is bound as "".
			rawCur = context.getContentResolver().query(
					ContactsContract.RawContactsEntity.CONTENT_URI,
					new String[]{Data._ID}, 
					"mimetype='vnd.android.cursor.item/name' and deleted=0 and ((data2=? and data3=?) or data1=?)",
					new String[]{firstName == null ? "" : firstName, lastName == null ? "" : lastName, sbDisplayName.toString().trim()},
					null);
			// When several contacts match, only the first row returned is used.
			if(rawCur.moveToNext()) {
				rawContactId = rawCur.getInt(0);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// The cursor is closed even when the query or the read throws; the id then stays 0.
			if(rawCur != null) {
				rawCur.close();
			}
		}
		return rawContactId;
	}
	
	
	/**
	 * return null if has no account
	 */
	public static final Account getAccount(String name, String type) {
		
		Account account = null;
		try {
			// The "local" string comes from resources, so what counts as a local name depends on
			// the device language.
			String localName = AQUtility.getContext().getString(R.string.local);
			// A null name, a name equal to "local" ignoring case, or a name starting with
			// "vnd.sec.contact" is treated as local when the type check also passes. Example: name
			// "Local", type null gives Account("Local", "Local").
			if ((name == null || localName.equalsIgnoreCase(name) || name.startsWith("vnd.sec.contact"))
					&& (type == null || localName.equalsIgnoreCase(type) || name.startsWith("vnd.sec.contact"))) {
				account = new Account(localName, localName);
			} else {
				// Otherwise only an existing account whose type and name match exactly is
				// returned; if none matches, null is returned.
				AccountManager am = AccountManager.get(AQUtility.getContext());
				Account[] accounts = am.getAccounts();
				for (Account c : accounts) {
					if (c.type.equals(type) && c.name.equals(name)) {
						account = c;
						break;
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return account;
	}
	
	/**
	 * return null if has no default account; a stored default that no longer exists is cleared
	 */
	public static final Account getDefaultAccount() {
		Account account = null;
		try {
			// Both stored values are needed; if either is missing, there is no default.
			String defaultAccountName = EdoUtilities.getPref("defaultAccountName");
			String defaultAccountType = EdoUtilities.getPref("defaultAccountType");
			if(defaultAccountName == null || defaultAccountType == null) {
				return account;
			}
			String localName = AQUtility.getContext().getString(R.string.local);
			// Local only when both the stored name and type equal "local" ignoring case.
			if ((localName.equalsIgnoreCase(defaultAccountName) && localName.equalsIgnoreCase(defaultAccountType))) {
				account = new Account(localName, localName);
			} else {
				AccountManager am = AccountManager.get(AQUtility.getContext());
				Account[] accounts = am.getAccounts();
				for (Account c : accounts) {
					if (c.type.equals(defaultAccountType) && c.name.equals(defaultAccountName)) {
						account = c;
						break;
					}
				}
				// A stored default that matches no account is removed, so later calls return null
				// without searching again.
				if (account == null) {
					EdoUtilities.removePref("defaultAccountName");
					EdoUtilities.removePref("defaultAccountType");
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return account;
	}
	
}
