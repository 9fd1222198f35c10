package com.sytevia.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.util.SparseArray;

import com.sytevia.utils.EdoLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads raw contacts from the device's contacts provider into EdoContactBackupEntity records for
 * the contact backup.
 */
public final class EdoContactBackupHelper {
	static final String TAG = "Contact";

	/**
	 * The raw contacts matching a RawContacts selection, keyed by raw contact id: name, company,
	 * title, whether a photo exists, and [label, value] pairs of phones, e-mails, addresses and IMs
	 * (labels from EdoContactEnumConvert). Empty when nothing matches or the provider fails.
	 */
	public static SparseArray<EdoContactBackupEntity> listContact(Context ctx, String rawContactsSelection) {
		SparseArray<EdoContactBackupEntity> contacts = new SparseArray<EdoContactBackupEntity>();
		Cursor cursor = null;
		try {
			cursor = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
					new String[] {ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID},
					rawContactsSelection, null, null);
			while (cursor != null && cursor.moveToNext()) {
				EdoContactBackupEntity entity = new EdoContactBackupEntity();
				entity.sourceId = cursor.getString(1);
				entity.hasImage = "0";
				entity.phone = new ArrayList<List<String>>();
				entity.email = new ArrayList<List<String>>();
				entity.address = new ArrayList<List<String>>();
				entity.im = new ArrayList<List<String>>();
				contacts.put(cursor.getInt(0), entity);
			}
		} catch (Exception e) {
			EdoLog.e(TAG, "listContact: raw contacts query failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (contacts.size() == 0) {
			return contacts;
		}

		StringBuilder selection = new StringBuilder(ContactsContract.Data.RAW_CONTACT_ID + " IN (");
		String[] args = new String[contacts.size()];
		for (int i = 0; i < contacts.size(); i++) {
			selection.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(contacts.keyAt(i));
		}
		selection.append(")");

		try {
			cursor = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
					new String[] {ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
							ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3,
							ContactsContract.Data.DATA4},
					selection.toString(), args, null);
			while (cursor != null && cursor.moveToNext()) {
				EdoContactBackupEntity entity = contacts.get(cursor.getInt(0));
				String mime = cursor.getString(1);
				String data1 = cursor.getString(2);
				int type = cursor.isNull(3) ? 0 : cursor.getInt(3);
				if (entity == null || mime == null) {
					continue;
				}
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
					entity.firstName = cursor.getString(3);
					entity.lastName = cursor.getString(4);
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
					entity.organization = data1;
					entity.jobTitle = cursor.getString(5);
				} else if (Photo.CONTENT_ITEM_TYPE.equals(mime)) {
					entity.hasImage = "1";
				} else if (data1 == null) {
					continue;
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
					entity.phone.add(Arrays.asList(EdoContactEnumConvert.phoneType(type), data1));
				} else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
					entity.email.add(Arrays.asList(EdoContactEnumConvert.emailType(type), data1));
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mime)) {
					entity.address.add(Arrays.asList(EdoContactEnumConvert.addressType(type), data1));
				} else if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
					entity.im.add(Arrays.asList(EdoContactEnumConvert.imType(type), data1));
				}
			}
		} catch (Exception e) {
			EdoLog.e(TAG, "listContact: data query failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return contacts;
	}
}
