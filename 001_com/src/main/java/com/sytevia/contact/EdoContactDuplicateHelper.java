/*
 * Finds raw contacts that share a name and organization summary, either within one account or
 * among contacts whose account name matches no device account, and merges each such group into one
 * raw contact. findDuplicateContact(Cursor) reads rows from the RawContactsEntity view and folds
 * them into one summary per raw contact. It hands each summary to checkForDuplicate, which buckets
 * it in a probed SparseArray keyed by a hash. mergeAccount turns every group into
 * ContentProviderOperations that copy distinct data rows onto the group's first raw contact and
 * delete the rest, and it applies them in batches. A JSON snapshot of each group's rows is written
 * through the restore DAL once its batch is applied. Methods that reach the resolver get their
 * Context from AQUtility.getContext(), except queryAllContacts, which is given one.
 */
package com.sytevia.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContactsEntity;
import android.text.TextUtils;
import android.util.SparseArray;

import com.androidquery.util.AQUtility;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.dal.EdoContactDuplicateRestoreDAL;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoReporting;
import com.sytevia.utils.EdoUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * API Introduction
 * getDataByRawId: get all data rows of a raw contact
 * queryAllContacts:list all of the contacts
 * findDuplicateContact: find duplicate contact entity by given some parameters
 * mergeAccount: merge duplicate contact for the given account	
 *
 **/
public final class EdoContactDuplicateHelper {
	/**
	 * Tag for log lines and the label for most errors sent to EdoReporting.
	 */
	final static String TAG = EdoContactDuplicateHelper.class.getSimpleName();

	/**
	 * Columns that findDuplicateContact(Cursor) reads: the raw contact _ID, the DATA_ID and
	 * CONTACT_ID it stores in each summary, MIMETYPE to choose a branch, and the DATA columns it
	 * copies per mimetype. Every query whose cursor goes to findDuplicateContact or mergeAccount
	 * uses this projection; a column left out would make getColumnIndex return -1 and its read
	 * fail.
	 */
	final static String[] RAW_CONTACTS_ENTITY_PROJECTION = new String[] {
		 	RawContacts.Entity.MIMETYPE,
        	RawContacts.Entity._ID,
        	RawContacts.Entity.DATA_ID,
        	RawContacts.Entity.DATA1,
        	RawContacts.Entity.DATA2,
        	RawContacts.Entity.DATA3,
        	RawContacts.Entity.DATA4,
        	RawContacts.Entity.DATA5,
        	RawContacts.Entity.DATA6,
        	RawContacts.Entity.DATA7,
        	RawContacts.Entity.DATA8,
        	RawContacts.Entity.DATA9,
        	RawContacts.Entity.DATA10,
        	RawContacts.Entity.DATA11,
        	RawContacts.Entity.DATA12,
        	RawContacts.Entity.DATA13,
        	RawContacts.Entity.DATA14,
        	RawContacts.Entity.DATA15,
        	ContactsContract.Data.CONTACT_ID
	};
	/**
	 * Columns that isEqualDataEntity compares to decide whether two data rows hold the same value,
	 * and the only columns insertData copies when a row moves to the base raw contact.
	 */
	final static String[] DATA_ENTITY_PROJECTION = new String[] {
	 	RawContacts.Entity.MIMETYPE,
    	RawContacts.Entity.DATA1,
    	RawContacts.Entity.DATA2,
    	RawContacts.Entity.DATA3,
    	RawContacts.Entity.DATA4,
    	RawContacts.Entity.DATA5,
    	RawContacts.Entity.DATA6,
    	RawContacts.Entity.DATA7,
    	RawContacts.Entity.DATA8,
    	RawContacts.Entity.DATA9,
    	RawContacts.Entity.DATA10,
    	RawContacts.Entity.DATA12,
    	RawContacts.Entity.DATA13,
    	RawContacts.Entity.DATA14,
    	RawContacts.Entity.DATA15,
    }; 
	
	/** 
	 * get contact information by special data id 
	 * 
	 * @param Data_id
	 * @return
	 */
	public final static ContentValues getDataById(final int Data_id)
	{
		// Reads the single Data row with this _ID into ContentValues keyed by column name, with
		// DATA15 as bytes and every other column as a string. Returns null when no row matches.
		Context ctx = AQUtility.getContext();
		Cursor cursor = null;
		ContentValues retVal = null;
		cursor = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data._ID + "=?", new String[]{Data_id + ""}, null);
		if (cursor.moveToFirst()) {
			int iCnt = cursor.getColumnCount();
			retVal = new ContentValues();
			for (int i = 0; i < iCnt; i++) {
				// DATA15 is read with getBlob, so binary content such as photo bytes stays intact
				// instead of going through a string.
				if (ContactsContract.Data.DATA15.equals(cursor.getColumnName(i)))
				{
					retVal.put(cursor.getColumnName(i), cursor.getBlob(i));
					continue;
				}
				retVal.put(cursor.getColumnName(i), cursor.getString(i));
			}
		}
		cursor.close();
		cursor = null;
		return retVal;
	}
	
	/** 
	 * get contact information by special rawId 
	 * 
	 * @param rawId
	 * @return all the data
	 */
	public final static List<ContentValues> getDataByRawId(long rawId) {
		// Collects every Data row of one raw contact, one ContentValues per row with all columns,
		// because the projection is null. mergeAccount uses these rows both as the restore
		// snapshot and as the rows it compares, copies or deletes, so it relies on MIMETYPE, _ID
		// and RAW_CONTACT_ID being present.
		Context ctx = AQUtility.getContext();
		Cursor cursor = null;
		List<ContentValues> retVal = new ArrayList<ContentValues>();
		try {
			
			cursor = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + "=?", new String[]{rawId + ""}, null);
			while (cursor.moveToNext()) {
				int iCnt = cursor.getColumnCount();
				ContentValues cv = new ContentValues();
				for (int i = 0; i < iCnt; i++) {
					if (ContactsContract.Data.DATA15.equals(cursor.getColumnName(i)))
					{
						cv.put(cursor.getColumnName(i), cursor.getBlob(i));
						continue;
					}
					cv.put(cursor.getColumnName(i), cursor.getString(i));
				}
				retVal.add(cv);
			}
		} catch(Exception ex) {
			// A failure is only printed, so the caller gets the rows read before it, possibly
			// none; the finally block still closes the cursor.
			ex.printStackTrace();
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return retVal;
	}
	
	/**
	 * get all of the contact information
	 * 
	 * @param ctx
	 * @return all data
	 */
	public final static List<ContentValues> queryAllContacts(final Context ctx)
	{
		// Copies every row of RawContactsEntity, with no selection, into a list and logs each one.
		// DATA15 is dropped rather than read as text, and whatever was read before any failure is
		// returned.
		Cursor cursor = null;
		List<ContentValues> list = new ArrayList<ContentValues>();
		try {
			cursor = ctx.getContentResolver().query(RawContactsEntity.CONTENT_URI, null, null, null, null);
			int iCount = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				for (int i = 0; i < iCount; i++) {
					String columnName = cursor.getColumnName(i);
					if (ContactsContract.Data.DATA15.equals(columnName)) {
						continue;
					}
					cv.put(columnName, cursor.getString(i));
				}
				EdoLog.i(TAG, cv.toString());
				list.add(cv);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return list;
	}

	/**
	 * get raw ids
	 * 
	 * @param cvQuery
	 * @return
	 */
	public final static List<ContentValues> queryRawIds(HashMap<String, Object> cvQuery) {
		// Builds a selection from the map by joining one condition per key with and, with each key
		// wrapped in square brackets. It then returns the matching RawContactsEntity rows, without
		// DATA15.
		Context ctx = AQUtility.getContext();
		Cursor cursor = null;
		List<ContentValues> list = new ArrayList<ContentValues>();
		try {
			StringBuilder sb = new StringBuilder();
			Set<String> set = cvQuery.keySet();
			for (String key : set) {
				if (sb.length() > 0) {
					sb.append(" and ");
				}
				Object value = cvQuery.get(key);
				if (value != null)
				{
					// An empty string matches a column that is either NULL or ''. Any other string
					// is compared as a quoted literal with single quotes doubled, so it's becomes
					// 'it''s'.
					if (value instanceof String) {
						if (TextUtils.isEmpty(value.toString())) {
							sb.append("([").append(key).append("] is null or [").append(key).append("]= '')");
							continue;
						}
						sb.append("[").append(key).append("]='").append(value.toString().replace("'", "''")).append("'");
						continue;
					}
					// Non-string values are appended unquoted through toString; for example, key
					// deleted with value 0 gives [deleted]=0.
					sb.append("[").append(key).append("]=").append(value.toString());
				}
			}
			cursor = ctx.getContentResolver().query(RawContactsEntity.CONTENT_URI, null, sb.toString(), null, null);
			int iCount = cursor.getColumnCount();
			while (cursor.moveToNext()) {
				ContentValues cv = new ContentValues();
				for (int i = 0; i < iCount; i++) {
					String columnName = cursor.getColumnName(i);
					if (ContactsContract.Data.DATA15.equals(columnName)) {
						continue;
					}
					cv.put(columnName, cursor.getString(i));
				}
				list.add(cv);
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			// Errors here are reported under the method name rather than TAG.
			EdoReporting.logError("queryRawIds", ex.getMessage());
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			EdoReporting.logError("queryRawIds", ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return list;
	}

	/**
	 * Scans each device account separately and labels its groups with that account, then scans the
	 * remaining contacts as one LOCAL set. Two hard-coded accounts, matched by name or by type,
	 * are not scanned. Their names are still added to strWhere, so their contacts do not fall into
	 * the LOCAL scan either.
	 */
	public final static List<EdoContactMergeEntity> findDuplicateContact() {
		List<EdoContactMergeEntity> list = new ArrayList<EdoContactMergeEntity>();
		try {
			Context ctx = AQUtility.getContext();
			AccountManager accountManager = AccountManager.get(ctx);
			Account[] accounts = accountManager.getAccounts();
			StringBuilder strWhere = new StringBuilder();
			for (int i = 0; i < accounts.length; i++) {
				if ("WebEx".equals(accounts[i].name) || "com.viber.voip.account".equals(accounts[i].type)){
					if (strWhere.length() > 0) {
						strWhere.append(",");
					}
					strWhere.append("'").append(accounts[i].name.replace("'", "''")).append("'");
					EdoLog.i(TAG, "Skip " + accounts[i].name);
					continue;
				}
				// Each account name joins a comma-separated list, quoted with single quotes
				// doubled, for the not in clause below.
				SparseArray<EdoContactMergeEntity> temp = findDuplicateContact(accounts[i].name, accounts[i].type);
				if (strWhere.length() > 0) {
					strWhere.append(",");
				}
				strWhere.append("'").append(accounts[i].name.replace("'", "''")).append("'");
				if (temp != null) {
					for (int j = 0; j < temp.size(); j++) {
						EdoContactMergeEntity cv = temp.valueAt(j);
						// A null type becomes empty, and an empty account name falls back to the
						// type as the label shown for the group.
						cv.accountType = accounts[i].type == null ? "" : accounts[i].type;
						cv.account = TextUtils.isEmpty(accounts[i].name) ? cv.accountType : accounts[i].name;
						list.add(cv);
					}
				}
			}
			// The LOCAL set is contacts whose account_name is NULL or matches none of the listed
			// names; with no accounts at all, 1=1 takes every undeleted row. The not in test looks
			// at names only, so a contact under a listed name but another type is also kept out of
			// LOCAL.
			String where = accounts.length > 0 ? String.format("(account_name not in (%s) or account_name is null)",strWhere.toString()) : "1=1";
			SparseArray<EdoContactMergeEntity> temp = findDuplicateContact(where);
			if (temp != null) {
				for (int j = 0; j < temp.size(); j++) {
					EdoContactMergeEntity cv = temp.valueAt(j);
					cv.account = "LOCAL";
					cv.accountType = "LOCAL";
					list.add(cv);
				}
			}
		} catch(Exception ex) {
			// Any failure ends the scan, and the groups collected up to that point are still
			// returned.
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		}
		return list;
	}


	/**
	 * Reads the undeleted entity rows of one account, binding name and type as arguments, and
	 * groups them. Returns null if the query throws before a result is assigned.
	 */
	public final static SparseArray<EdoContactMergeEntity> findDuplicateContact(String accountName, String accountType) {
		Context ctx = AQUtility.getContext();
		Cursor cursor = null;
		SparseArray<EdoContactMergeEntity> resultHash = null;
		try {
			cursor = ctx.getContentResolver().query(RawContactsEntity.CONTENT_URI,
					RAW_CONTACTS_ENTITY_PROJECTION,
					"deleted=0 and account_name=? and account_type=?",
					new String[]{accountName, accountType}, null);
			resultHash = findDuplicateContact(cursor);
		} catch(Exception ex) {
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return resultHash;
	}

	/**
	 * The caller's SQL text is appended after deleted=0 and, so it must be a complete condition
	 * that needs no bound arguments.
	 */
	public final static SparseArray<EdoContactMergeEntity> findDuplicateContact(String where) {
		Context ctx = AQUtility.getContext();
		Cursor cursor = null;
		SparseArray<EdoContactMergeEntity> resultHash = null;
		try {
			cursor = ctx.getContentResolver().query(RawContactsEntity.CONTENT_URI,
					RAW_CONTACTS_ENTITY_PROJECTION,
					"deleted=0 and " + where,
					null, null);
			resultHash = findDuplicateContact(cursor);
		} catch(Exception ex) {
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return resultHash;
	}

	/**
	 * Folds consecutive rows with the same raw contact _ID into one summary, lastCV, and passes
	 * each finished summary to checkForDuplicate. The result maps a probed identity key to each
	 * group of two or more raw contacts. This relies on all rows of a raw contact arriving next to
	 * each other in the cursor. The cursor is only read here; closing it is left to the caller.
	 */
	public final static SparseArray<EdoContactMergeEntity> findDuplicateContact(Cursor cursor) {
		ContentValues lastCV = new ContentValues();
		int lastRawId = 0;
		String mimetype = null;

		SparseArray<EdoContactMergeEntity> resultHash = new SparseArray<EdoContactMergeEntity>();
		SparseArray<ContentValues> indexTable = new SparseArray<ContentValues>();
		try {
			int indexId = cursor.getColumnIndex(RawContacts.Entity._ID);
			int indexDataId = cursor.getColumnIndex(RawContacts.Entity.DATA_ID);
			int indexMimetype = cursor.getColumnIndex(RawContacts.Entity.MIMETYPE);
			int indexData1 = cursor.getColumnIndex(RawContacts.Entity.DATA1);
			int indexData2 = cursor.getColumnIndex(RawContacts.Entity.DATA2);
			int indexData3 = cursor.getColumnIndex(RawContacts.Entity.DATA3);
			int indexData4 = cursor.getColumnIndex(RawContacts.Entity.DATA4);
			int indexData5 = cursor.getColumnIndex(RawContacts.Entity.DATA5);
			int indexData6 = cursor.getColumnIndex(RawContacts.Entity.DATA6);
			int indexData7 = cursor.getColumnIndex(RawContacts.Entity.DATA7);
			int indexData8 = cursor.getColumnIndex(RawContacts.Entity.DATA8);
			int indexData9 = cursor.getColumnIndex(RawContacts.Entity.DATA9);
			int indexContactID = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			while (cursor.moveToNext()) {
				int rawRawId = cursor.getInt(indexId);
				// A change of raw contact id means the previous summary is complete. lastRawId of
				// 0 marks the first row, where there is nothing yet to flush.
				if (lastRawId != 0 && lastRawId != rawRawId)
				{
					checkForDuplicate(lastCV, resultHash, indexTable);
					lastCV = new ContentValues();
				}
				lastRawId = rawRawId;
				mimetype = cursor.getString(indexMimetype);
				// Each kind stores its main value under the mimetype itself and the other fields
				// under mimetype-prefixed keys. The ids that mergeAccount needs later are stored
				// only in this branch; a raw contact without a name row has no _ID in its summary,
				// and checkForDuplicate skips it because its name is empty.
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
					lastCV.put(mimetype, cursor.getString(indexData1));
					lastCV.put(mimetype + "_given_name", cursor.getString(indexData2));
					lastCV.put(mimetype + "_family_name", cursor.getString(indexData3));
					lastCV.put(mimetype + "_middle_name", cursor.getString(indexData5));
					lastCV.put(RawContacts.Entity.DATA_ID, cursor.getString(indexDataId));
					lastCV.put(RawContacts.Entity._ID, cursor.getString(indexId));
					lastCV.put(ContactsContract.Data.CONTACT_ID, cursor.getString(indexContactID));
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype)) {
					
					// The organization value joins company and title. Company Sales and title Lead
					// give Sales - Lead, one of them alone gives just that one, and neither gives
					// empty. The joined text becomes part of the duplicate identity.
					String org = cursor.getString(indexData1) ;
					String title = cursor.getString(indexData4);
					String result = "";
					if (!TextUtils.isEmpty(org) && !TextUtils.isEmpty(title)) {
						result = org + " - " + title;
					} else if(!TextUtils.isEmpty(org)) {
						result = org;
					} else if(!TextUtils.isEmpty(title)) {
						result = title;
					}
					
					
					lastCV.put(mimetype, result);
					lastCV.put(mimetype + "_company", cursor.getString(indexData1));
					lastCV.put(mimetype + "_type", cursor.getString(indexData2));
					lastCV.put(mimetype + "_title", cursor.getString(indexData4));
					lastCV.put(mimetype + "_department", cursor.getString(indexData5));
					lastCV.put(mimetype + "_job_description", cursor.getString(indexData6));
					lastCV.put(mimetype + "_symbol", cursor.getString(indexData7));
					lastCV.put(mimetype + "_phonetic_name", cursor.getString(indexData8));
					lastCV.put(mimetype + "_office_location", cursor.getString(indexData9));
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
					// For these kinds only the main value and the type are kept. A later row of
					// the same mimetype overwrites an earlier one, so a summary holds only the
					// last phone, email, note, IM or website seen.
					lastCV.put(mimetype, cursor.getString(indexData1));
					lastCV.put(mimetype + "_type", cursor.getString(indexData2));
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
					lastCV.put(mimetype, cursor.getString(indexData1));
					lastCV.put(mimetype + "_type", cursor.getString(indexData2));
				} else if (Note.CONTENT_ITEM_TYPE.equals(mimetype)) {
					lastCV.put(mimetype, cursor.getString(indexData1));
				} else if (Im.CONTENT_ITEM_TYPE.equals(mimetype)) {
					lastCV.put(mimetype, cursor.getString(indexData1));
					lastCV.put(mimetype + "_data2", cursor.getString(indexData2));
					lastCV.put(mimetype + "_data3", cursor.getString(indexData3));
					lastCV.put(mimetype + "_data4", cursor.getString(indexData4));
					lastCV.put(mimetype + "_data5", cursor.getString(indexData5));
					lastCV.put(mimetype + "_data6", cursor.getString(indexData6));
					lastCV.put(mimetype + "_data7", cursor.getString(indexData7));
					lastCV.put(mimetype + "_data8", cursor.getString(indexData8));
					lastCV.put(mimetype + "_data9", cursor.getString(indexData9));
				} else if (Website.CONTENT_ITEM_TYPE.equals(mimetype)) {
					lastCV.put(mimetype, cursor.getString(indexData1));
					lastCV.put(mimetype + "_type", cursor.getString(indexData2));
				}
			}
			// The last raw contact has no following id change, so it is flushed here. An empty
			// cursor leaves lastCV empty, and nothing is checked.
			if (lastCV.size() > 0) {
				checkForDuplicate(lastCV, resultHash, indexTable);
			}
		} catch(Exception ex) {
			// A failure is reported, and the groups found so far are returned.
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		}
		
		return resultHash;
	}

	/**
	 * Merges every device account in turn, then the contacts outside those accounts as LOCAL, and
	 * returns the summed number of merged groups. Unlike findDuplicateContact(), this loop skips
	 * no account.
	 */
	public final static int mergeAccount(EdoDialogFragment processDialog) {
		Context ctx = AQUtility.getContext();
		
		AccountManager accountManager = AccountManager.get(ctx);
		Account[] accounts = accountManager.getAccounts();
		int counter = 0;
		StringBuilder accountSQL = new StringBuilder();
		for (int i = 0; i < accounts.length; i++) {
			EdoLog.i(TAG, accounts[i].type + "-->" + accounts[i].name);
			counter += EdoContactDuplicateHelper.mergeAccount(accounts[i].name, accounts[i].type, processDialog);
			if (accountSQL.length() > 0) {
				accountSQL.append(",");
			}
			// Names are gathered into the same kind of not in list that findDuplicateContact()
			// builds, for the LOCAL pass below.
			accountSQL.append("'").append(accounts[i].name.replace("'", "''")).append("'");
		}
		Cursor cursor = null;
		try {
			EdoLog.i(TAG, "LOCAL CONTACT");
			//Contacts not belonging to any account are merged as local contacts
			String filterAccounts = null;
			if (accounts.length > 0) {
				filterAccounts = String.format("(account_name not in (%s) or account_name is null)", accountSQL.toString());
			} else {
				filterAccounts = "1=1";
			}
			// Sorting by _ID keeps each raw contact's rows together for
			// findDuplicateContact(Cursor). It also puts the lowest id first in each group, and
			// that raw contact becomes the merge base.
			cursor = ctx.getContentResolver().query(RawContactsEntity.CONTENT_URI,
					RAW_CONTACTS_ENTITY_PROJECTION,
					"deleted=0 and " + filterAccounts,
					null, RawContactsEntity._ID);
			counter += EdoContactDuplicateHelper.mergeAccount(cursor, "LOCAL", "LOCAL", processDialog);
		} catch(Exception ex) {
			// A failure in the LOCAL pass is only printed; the counts from the account passes are
			// kept.
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			cursor = null;
		}
		return counter;
	}
	
	/**
	 * Merges only the raw contacts whose ids are listed and labels their restore records with the
	 * given account. The ids are pasted into an in list exactly as given, so each entry must be
	 * numeric text. No progress dialog is updated.
	 */
	public static int mergeAccount(String accountName, String accountType,
			String[] rawContactList) {
		Context ctx = AQUtility.getContext();
		Cursor cursor = null;
		int counter = 0;
		try {
			StringBuilder accountSQL = new StringBuilder();
			if (rawContactList.length > 0) {
				accountSQL.append("(");
				for (int i = 0, len = rawContactList.length; i < len; i++) {
					if (i > 0) {
						accountSQL.append(",");
					}
					accountSQL.append(rawContactList[i]);
				}
				accountSQL.append(")");
			} else {
				accountSQL.append("1=0");
			}
			cursor = ctx.getContentResolver().query(RawContactsEntity.CONTENT_URI,
					RAW_CONTACTS_ENTITY_PROJECTION,
					"deleted=0 and _id in " + accountSQL.toString(),
					null, RawContactsEntity._ID);
			counter += EdoContactDuplicateHelper.mergeAccount(cursor, accountName, accountType, null);
		} catch(Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return counter;
	}

	/**
	 * Merge account's contact
	 * Returns Duplicated count
	 * 
	 * @param accountName
	 */
	public final static int mergeAccount(String accountName, String account_type, EdoDialogFragment processDialog) {
		Context ctx = AQUtility.getContext();
		Cursor cursor = null;
		int counter = 0;
		try {
			// Rows are selected by account_name and account_type; the account type also goes into
			// the restore record.
			cursor = ctx.getContentResolver().query(RawContactsEntity.CONTENT_URI,
					RAW_CONTACTS_ENTITY_PROJECTION,
					"deleted=0 and account_name=? and account_type=?",
					new String[] {accountName, account_type}, RawContactsEntity._ID);
			// Returns 0 when the query throws, because counter is only assigned once the merge
			// returns.
			counter = mergeAccount(cursor, accountName, account_type, processDialog);
		} catch(Exception ex) {
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
			EdoReporting.logError(TAG, ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
		return counter;
	}
	
	/**
	 * Merges every group found in the cursor into its first raw contact, items[0]. The callers
	 * here sort by _ID, so that is the lowest id in the group. Returns the number of groups whose
	 * operations were applied, not the number of rows or raw contacts removed.
	 */
	final static int mergeAccount(final Cursor cursor, final String accountName, final String accountType, EdoDialogFragment processDialog) {
		// All groups share one operation list, which is flushed whenever it holds more than 200
		// operations. pendingCount and pendingRestore track the groups and restore rows whose
		// operations sit in the list not yet applied.
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		if (processDialog != null) {
			processDialog.setMsg2("Finding duplicat contacts...");
		}
		Context ctx = AQUtility.getContext();
		
		SparseArray<EdoContactMergeEntity> resultHash = findDuplicateContact(cursor);
		EdoContactDuplicateRestoreDAL restoreContact = new EdoContactDuplicateRestoreDAL();
		int mergedCount = 0;
		int pendingCount = 0;
		List<ContentValues> pendingRestore = new ArrayList<ContentValues>();
		for (int i = 0; i < resultHash.size(); i++) {
			// For each group, contactInfo maps a mimetype to the rows already kept on the base raw
			// contact, and every later row is compared against it.
			HashMap<String, List<ContentValues>> contactInfo = new HashMap<String, List<ContentValues>>();
			EdoContactMergeEntity values = resultHash.valueAt(i);
			
			if (processDialog != null) {
				processDialog.setMsg2(String.format("Merging %s(%s)", values.name, accountName));
			}
			ContentValues restoreCV = new ContentValues();
			restoreCV.put("contact_name", values.name);
			restoreCV.put("account_name", accountName);
			restoreCV.put("account_type", accountType);
			List<List<ContentValues>> restoreContactInfo = new ArrayList<List<ContentValues>>();
			
			// The base _ID was stored as text in the summary; getAsInteger parses it.
			int baseRawContactId = values.items.get(0).getAsInteger(RawContacts.Entity._ID);
			for (int j = 0; j < values.items.size(); j++) {
				ContentValues tmpCV = values.items.get(j);
				int rawContactId = tmpCV.getAsInteger(RawContacts.Entity._ID);
				// Each member's rows are read fresh from the Data table. The full list goes into
				// the restore snapshot before any operation is built for that member.
				List<ContentValues> cvs = getDataByRawId(rawContactId);
				
				restoreContactInfo.add(cvs);
				// On the base raw contact the first row of each mimetype is kept. A later row that
				// isEqualDataEntity matches against a kept row is deleted, so the same phone
				// number stored twice on the base loses its second copy.
				if (baseRawContactId == rawContactId) {
					for (ContentValues cv : cvs) {
						String mimetype = cv.getAsString(RawContacts.Entity.MIMETYPE);
						if (contactInfo.containsKey(mimetype) == false) {
							List<ContentValues> items = new ArrayList<ContentValues>();
							contactInfo.put(mimetype, items);
							items.add(cv);
						} else {
							List<ContentValues> items = contactInfo.get(mimetype);
							boolean isEqual = false;
							for (ContentValues item : items) {
								isEqual = isEqualDataEntity(cv, item, DATA_ENTITY_PROJECTION);
								if (isEqual) {
									ContentProviderOperation ope = ContentProviderOperation
											.newDelete(ContentUris.withAppendedId(
				                    				ContactsContract.Data.CONTENT_URI,
				                    				cv.getAsInteger(ContactsContract.Data._ID))).build();
									operations.add(ope);
									break;
								}
							}
							if (isEqual == false) {
								items.add(cv);
							}
						}
					}
				} else {
					//redirect to base raw contact id
					for (ContentValues cv : cvs) {
						// Rows of the other members are compared with what the base already holds.
						// A new value is copied onto the base with insertData and its original row
						// deleted. A value already present is left alone and goes away with its
						// raw contact.
						String mimetype = cv.getAsString(RawContacts.Entity.MIMETYPE);
						if (contactInfo.containsKey(mimetype) == false) {
							List<ContentValues> items = new ArrayList<ContentValues>();
							contactInfo.put(mimetype, items);
							items.add(cv);
							// insertData returns null only when the row already belongs to the
							// base, and then no copy or delete is queued.
							ContentProviderOperation ope = insertData(baseRawContactId, cv);
							if(ope != null) {
								operations.add(ope);
								ope = ContentProviderOperation
										.newDelete(ContentUris.withAppendedId(
	                    				ContactsContract.Data.CONTENT_URI,
	                    				cv.getAsInteger(ContactsContract.Data._ID))).build();
								operations.add(ope);
							}
						} else {
							List<ContentValues> items = contactInfo.get(mimetype);
							boolean isEqual = false;
							for (ContentValues item : items) {
								isEqual = isEqualDataEntity(cv, item, DATA_ENTITY_PROJECTION);
								if (isEqual) {
									break;
								}
							}
							if (isEqual == false) {
								items.add(cv);
								ContentProviderOperation ope = insertData(baseRawContactId, cv);
								if(ope != null) {
									operations.add(ope);
									ope = ContentProviderOperation
											.newDelete(ContentUris.withAppendedId(
		                    				ContactsContract.Data.CONTENT_URI,
		                    				cv.getAsInteger(ContactsContract.Data._ID))).build();
									operations.add(ope);
								}
							}
						}
					}
					//redirect to base raw contact id end.
					//delete duplicate contact
					ContentProviderOperation ope = ContentProviderOperation
							.newDelete(ContentUris.withAppendedId(
    				ContactsContract.RawContacts.CONTENT_URI,
    				rawContactId)).build();
					// Once its distinct rows are queued for copying, the member raw contact itself
					// is deleted. This delete follows its row operations in the same list.
					operations.add(ope);
				}
			}
			// The restore record is stored once the batch holding the group has been applied. A
			// failed write is only printed, and merging still goes ahead.
			try {
				// The snapshot holds one list of Data rows per member, base first, serialized to
				// JSON together with the contact name and account.
				restoreCV.put("contact_info", EdoUtilities.objToJsonString2(restoreContactInfo));
				pendingRestore.add(restoreCV);
			} catch(Exception ex) {
				ex.printStackTrace();
			} catch(OutOfMemoryError ex) {
				ex.printStackTrace();
			}
			// The size check runs only after a whole group is queued, so a group's operations are
			// never split across two batches. One large group can push the list well past 200.
			pendingCount++;
			if (operations.size() > 200) {
				try {
					// A group counts as merged, and its restore rows are stored, only if its batch
					// applies without an exception. On failure both are dropped when the lists are
					// cleared below.
					ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
					mergedCount += pendingCount;
					insertRestore(restoreContact, pendingRestore);
				} catch (RemoteException e) {
					e.printStackTrace();
					EdoReporting.logError(TAG, e.getMessage());
				} catch (OperationApplicationException e) {
					e.printStackTrace();
					EdoReporting.logError(TAG, e.getMessage());
				}
				pendingCount = 0;
				pendingRestore.clear();
				operations.clear();
			}
		}
		try {
			if (processDialog != null) {
				processDialog.setMsg2("Saving contacts...");
			}
			// The remainder is applied even when the list is empty; its groups are counted and
			// their restore rows stored only if this call succeeds.
			ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
			mergedCount += pendingCount;
			insertRestore(restoreContact, pendingRestore);
		} catch (RemoteException e) {
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		} catch (OperationApplicationException e) {
			e.printStackTrace();
			EdoReporting.logError(TAG, e.getMessage());
		} catch(OutOfMemoryError ex) {
			ex.printStackTrace();
		}
		return mergedCount;
	}

	/**
	 * Inserts each restore row on its own, so one failed insert is printed and the remaining rows
	 * are still written.
	 */
	private static void insertRestore(EdoContactDuplicateRestoreDAL restoreContact, List<ContentValues> rows) {
		for (ContentValues row : rows) {
			try {
				restoreContact.insert(row);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	//TEST
		public final static void addContactForTestBatch(int iSum) {
			// Creates iSum raw contacts with no account, each with a display name and a mobile
			// number built from j + 1000; j = 0 gives Name1000 and number 1000.
			Context ctx = AQUtility.getContext();
			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
			for (int j = 0; j < iSum; j++) {
				// first the raw contacts
				int refNumber = operations.size();
				// refNumber is the index of this raw contact insert within the current list, and
				// both data inserts point back to it. For that reason the list is only flushed
				// after all three operations of a contact are added.
				operations.add(ContentProviderOperation
					.newInsert(ContactsContract.RawContacts.CONTENT_URI)
	                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
	                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
	                .build());

				operations.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
	                .withValueBackReference(
	                		ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, refNumber)
	                .withValue(ContactsContract.Data.MIMETYPE,
	                		ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
	                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
	                        "Name" + (j + 1000))
	                .build());
				
				operations.add(ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI)
		                .withValueBackReference(
		                		ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, refNumber)
		                .withValue(ContactsContract.Data.MIMETYPE,
		                		ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
		                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
		                		j + 1000)
		                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
		                .withYieldAllowed(true)
		                .build());				
				// Flushing at more than 400 operations keeps each batch bounded. Back references
				// stay valid because refNumber is taken from the list after any earlier clear.
				if (operations.size() > 400) {
					try {
						ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
					} catch (RemoteException e) {
						e.printStackTrace();
					} catch (OperationApplicationException e) {
						e.printStackTrace();
					}
					operations.clear();
				}
			}
			try {
				// Applies the contacts left over after the last flush.
				ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			} catch(OutOfMemoryError ex) {
				ex.printStackTrace();
			}
		}

	/**
	 * Builds an insert that copies a Data row onto raw contact orignRawId, taking only the
	 * non-null columns of DATA_ENTITY_PROJECTION and setting RAW_CONTACT_ID. It returns null when
	 * the row already belongs to that raw contact. For example, a phone row of raw contact 12
	 * moved to base 7 becomes an insert of its MIMETYPE, DATA1 number and DATA2 type with
	 * raw_contact_id 7.
	 */
	final static ContentProviderOperation insertData(long orignRawId, ContentValues cv) {
    	ContentValues cvAdded = null;
    	if (cv.getAsInteger(ContactsContract.Data.RAW_CONTACT_ID) == orignRawId) {
    		return null;
    	}
    	cvAdded = new ContentValues();
		for (String key : DATA_ENTITY_PROJECTION) {
			// DATA15 is carried as bytes and every other column as text, matching how
			// getDataByRawId read them.
			if (ContactsContract.Data.DATA15.equals(key)) {
            	byte[] obj = cv.getAsByteArray(key);
            	if (obj != null) {
					cvAdded.put(key, obj);
            	}
            } else {
            	if (cv.getAsString(key) != null) {
            		cvAdded.put(key, cv.getAsString(key));
            	}
            }
		}
		cvAdded.put(ContactsContract.Data.RAW_CONTACT_ID, orignRawId);

		ContentProviderOperation ope = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
		.withValues(cvAdded)
		.build();
		return ope;
    }
    
	/**
	 * Decides whether row cv holds the same data as the kept row cv2 over the given columns. Text
	 * is compared ignoring case, and DATA15 is compared byte for byte. A column that is null in
	 * cv2 matches anything, while a value present in cv2 but null in cv makes the rows differ, so
	 * argument order matters. For example, cv2 with DATA1 Sales and null DATA3 matches cv with
	 * DATA1 SALES and DATA3 Work.
	 */
	final static boolean isEqualDataEntity(ContentValues cv, ContentValues cv2, String[] columns) {
		if (cv2 == null) {
			return true;
		}
		if (cv == null) {
			return false;
		}
		boolean isEqual = true;
		for (String key : columns) {
			
			if (ContactsContract.Data.DATA15.equals(key)) {
            	byte[] obj1 = cv.getAsByteArray(key);
            	byte[] obj2 = cv2.getAsByteArray(key);
            	if (obj2 == null) {
            		isEqual = true;
            	} else if(obj1 == null) {
            		isEqual = false;
				} else {
					isEqual = Arrays.equals(obj2, obj1);
				}
            } else {
            	String obj1 = cv.getAsString(key);
            	String obj2 = cv2.getAsString(key);
            	if (obj2 == null) {
            		isEqual = true;
            	} else if(obj1 == null) {
            		isEqual = false;
				} else {
					isEqual = obj2.equalsIgnoreCase(obj1);
				}
            }
			// The first column that differs ends the check.
			if (isEqual == false) {
				return isEqual;
			}
		}
		return isEqual;
	}
	
	/**
	 * Files one raw contact summary into the groups. Summaries whose name is empty or the text
	 * null are ignored. The first summary seen with an identity is parked in indexTable, and a
	 * second one with the same trimmed, lowercased organization and name creates a group holding
	 * both. Later matches are appended, so every group has at least two members in the order seen.
	 */
	@SuppressLint("DefaultLocale")
	final static void checkForDuplicate(final ContentValues lastCV, final SparseArray<EdoContactMergeEntity> resultHash, final SparseArray<ContentValues> indexTable) {
		String name = lastCV.getAsString(StructuredName.CONTENT_ITEM_TYPE);
		if ("null".equals(name) || TextUtils.isEmpty(name)) {
			return;
		}
		name = name.trim();
		String organization = lastCV.getAsString(Organization.CONTENT_ITEM_TYPE);
		if (organization == null) {
			organization = "";
		} else {
			organization = organization.trim();
		}
		// The identity text is organization followed by name; organization Sales - Lead and name
		// Ann Lee give Sales - LeadAnn Lee.
		String equalCheckField = organization + name;
		// The key starts at the hashCode of the lowercased string; a slot holding a contact with a
		// different organization or name is skipped, so contacts are grouped by those values
		// themselves. Locale.ENGLISH keeps lowercasing independent of the device locale.
		int identity = equalCheckField.toLowerCase(Locale.ENGLISH).hashCode();
		 ContentValues oldCV = indexTable.get(identity);
		// Probing goes one slot at a time. Organization ab with name c hashes the same as
		// organization a with name bc, but their parts differ, so the search moves to identity + 1
		// and onward until it finds a matching or empty slot.
		while (oldCV != null && !Arrays.equals(identityParts(oldCV), identityParts(lastCV))) {
			identity++;
			oldCV = indexTable.get(identity);
		}
		if (oldCV != null) {
			// resultHash uses the same probed key as indexTable, so a group is found again at the
			// slot where its first member was parked.
			EdoContactMergeEntity cvs = resultHash.get(identity);
			if (cvs == null) {
				cvs = new EdoContactMergeEntity();
				resultHash.put(identity, cvs);
				ArrayList<ContentValues> items = new ArrayList<ContentValues>();	
				// The group's name fields come from the member that created the group, which is
				// the second one seen.
				cvs.name = name;
				cvs.firstName = lastCV.getAsString(StructuredName.CONTENT_ITEM_TYPE + "_given_name");
				cvs.lastName = lastCV.getAsString(StructuredName.CONTENT_ITEM_TYPE + "_family_name");
				cvs.items = items;
				items.add(oldCV);
			}
			cvs.items.add(lastCV);
		} else {
			//first contact seen with this identity
			indexTable.put(identity, lastCV);
		}
	}

	/**
	 * Returns the trimmed, lowercased organization and name, with null read as empty. Probing
	 * therefore compares the two values separately, so contacts whose concatenated text happens to
	 * match are not grouped together.
	 */
	private static String[] identityParts(final ContentValues cv) {
		String name = cv.getAsString(StructuredName.CONTENT_ITEM_TYPE);
		String org = cv.getAsString(Organization.CONTENT_ITEM_TYPE);
		return new String[] {
				org == null ? "" : org.trim().toLowerCase(Locale.ENGLISH),
				name == null ? "" : name.trim().toLowerCase(Locale.ENGLISH) };
	}
}
