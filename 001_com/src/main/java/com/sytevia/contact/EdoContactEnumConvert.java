/*
 * Converts Android ContactsContract type constants for phone, email, IM and postal entries into
 * upper-case labels, and converts labels back into constants. Int-to-label methods fall back to
 * "OTHER_" followed by the number for unmatched values. Label-to-int methods match
 * case-insensitively and fall back to a fixed default for each kind, so null or unknown labels
 * never throw.
 */
package com.sytevia.contact;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public final class EdoContactEnumConvert {
	/**
	 * Radio, telex and TTY/TDD get the same "OTHER_" plus number form as unknown types, as do
	 * Phone.TYPE_CUSTOM and the plain pager type, which have no case here.
	 */
	public final static String phoneType(int type){
		String typeStr = null;
		switch(type){
		case Phone.TYPE_ASSISTANT:
			typeStr = "ASSISTANT";
			break;
		case Phone.TYPE_CALLBACK:
			typeStr = "CALLBACK";
			break;
		case Phone.TYPE_CAR:
			typeStr = "CAR";
			break;
		case Phone.TYPE_COMPANY_MAIN:
			typeStr = "COMPANY_MAIN";
			break;
		case Phone.TYPE_FAX_HOME:
			typeStr = "FAX_HOME";
			break;
		case Phone.TYPE_FAX_WORK:
			typeStr = "FAX_WORK";
			break;
		case Phone.TYPE_HOME:
			typeStr = "HOME";
			break;
		case Phone.TYPE_ISDN:
			typeStr = "ISDN";
			break;
		case Phone.TYPE_MAIN:
			typeStr = "MAIN";
			break;
		case Phone.TYPE_MMS:
			typeStr = "MMS";
			break;
		case Phone.TYPE_MOBILE:
			typeStr = "MOBILE";
			break;
		case Phone.TYPE_OTHER:
			typeStr = "OTHER";
			break;
		case Phone.TYPE_OTHER_FAX:
			typeStr = "OTHER_FAX";
			break;
		case Phone.TYPE_RADIO:
			typeStr = "OTHER_" + type;
			break;
		case Phone.TYPE_TELEX:
			typeStr = "OTHER_" + type;
			break;
		case Phone.TYPE_TTY_TDD:
			typeStr = "OTHER_" + type;
			break;			
		case Phone.TYPE_WORK:
			typeStr = "WORK";
			break;
		case Phone.TYPE_WORK_MOBILE:
			typeStr = "WORK_MOBILE";
			break;
		case Phone.TYPE_WORK_PAGER:
			typeStr = "WORK_PAGER";
			break;
		default:
			typeStr = "OTHER_" + type;
			break;
		}
		return typeStr;
	}
	
	/**
	 * Only custom, home, other, work and mobile get names; any other value becomes "OTHER_" plus
	 * the number.
	 */
	public final static String emailType(int type) {
		String typeStr = null;
		switch(type) {
		case Email.TYPE_CUSTOM:
			typeStr = "CUSTOM";
			break;
		case Email.TYPE_HOME:
			typeStr = "HOME";
			break;
		case Email.TYPE_OTHER:
			typeStr = "OTHER";
			break;
		case Email.TYPE_WORK:
			typeStr = "WORK";
			break;
		case Email.TYPE_MOBILE:
			typeStr = "MOBILE";
			break;
		default:
			typeStr = "OTHER_" + type;
			break;
		}
		return typeStr;
	}

	
	
	
	/**
	 * Only custom, home, other and work get names; protocol values are not involved here.
	 */
	public final static String imType(int type) {
		String typeStr = null;
		switch(type) {
		case Im.TYPE_CUSTOM:
			typeStr= "CUSTOM";
			break;
		case Im.TYPE_HOME:
			typeStr= "HOME";
			break;
		case Im.TYPE_OTHER:
			typeStr= "OTHER";
			break;
		case Im.TYPE_WORK:
			typeStr= "WORK";
			break;
		default:
			typeStr= "OTHER_"+type;
			break;
		}
		return typeStr;
	}
	
	
	
	
	/**
	 * The default case is last, so its missing break changes nothing.
	 */
	public final static String addressType(int type) {
		String typeStr = null;
		switch(type) {
		case StructuredPostal.TYPE_CUSTOM:
			typeStr = "CUSTOM";
			break;
		case StructuredPostal.TYPE_HOME:
			typeStr = "HOME";
			break;
		case StructuredPostal.TYPE_OTHER:
			typeStr = "OTHER";
			break;
		case StructuredPostal.TYPE_WORK:
			typeStr = "WORK";
			break;
		default:
			typeStr = "OTHER_" + type;
		}
		return typeStr;
	}
	
	
	
	/**
	 * Labels that match nothing, including null and the "OTHER_" forms from phoneType, return
	 * Phone.TYPE_WORK. For example, phoneType(Phone.TYPE_RADIO) yields an "OTHER_" label, which
	 * this method turns into TYPE_WORK.
	 */
	public final static int getPhoneType(String type) {
		int typeNum = Phone.TYPE_WORK;

		if ("ASSISTANT".equalsIgnoreCase(type)) {

			typeNum = Phone.TYPE_ASSISTANT;
		} else if ("CALLBACK".equalsIgnoreCase(type)) {

			typeNum = Phone.TYPE_CALLBACK;
		} else if ("CAR".equalsIgnoreCase(type)) {

			typeNum = Phone.TYPE_CAR;
		} else if ("COMPANY_MAIN".equalsIgnoreCase(type)) {

			typeNum = Phone.TYPE_COMPANY_MAIN;

		} 
		
		else if ("FAX_HOME".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_FAX_HOME;
		} 
		else if ("FAX_WORK".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_FAX_WORK;
		}
		else if ("HOME".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_HOME;
		} else if ("ISDN".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_ISDN;
		} 
		
		else if ("MAIN".equalsIgnoreCase(type)) {

			typeNum = Phone.TYPE_MAIN;
		} else if ("MMS".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_MMS;
		}
		
		else if ("MOBILE".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_MOBILE;
		}
		
		else if ("OTHER".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_OTHER;
		} 
		else if ("OTHER_FAX".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_OTHER_FAX;
		}
		else if ("WORK".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_WORK;
		} else if ("WORK_MOBILE".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_WORK_MOBILE;
		} else if ("WORK_PAGER".equalsIgnoreCase(type)) {
			typeNum = Phone.TYPE_WORK_PAGER;
		}
		
		return typeNum;
	}

	
	
	
	
	
	
	
	
	
	/**
	 * Only home, mobile and work are recognized; the "CUSTOM" and "OTHER" labels from emailType,
	 * as well as null, come back as Email.TYPE_WORK.
	 */
	public final static int getEmailType(String type) {
		int typeNum = Email.TYPE_WORK;
		if ("home".equalsIgnoreCase(type)) {
			typeNum = Email.TYPE_HOME;
		} else if ("mobile".equalsIgnoreCase(type)) {
			typeNum = Email.TYPE_MOBILE;
		} else if ("work".equalsIgnoreCase(type)) {
			typeNum = Email.TYPE_WORK;
		}
		return typeNum;
	}
	
	
	
	
	/**
	 * Only home, custom and work are recognized; everything else, including null, becomes
	 * Im.TYPE_OTHER.
	 */
	public final static int getImType(String type){
		int typeNum = Im.TYPE_OTHER;
		if ("home".equalsIgnoreCase(type)) {
			typeNum = Im.TYPE_HOME;
		} else if ("custom".equalsIgnoreCase(type)) {
			typeNum = Im.TYPE_CUSTOM;
		} else if ("work".equalsIgnoreCase(type)) {
			typeNum = Im.TYPE_WORK;
		} 
		return typeNum;
	}
	
	
	
	/**
	 * Only home, custom and work are recognized; everything else, including null, becomes
	 * StructuredPostal.TYPE_OTHER.
	 */
	public final static int getStructuredPostalType(String type) {
		int typeNum = StructuredPostal.TYPE_OTHER;
		if ("home".equalsIgnoreCase(type)) {
			typeNum = StructuredPostal.TYPE_HOME;
		} else if ("custom".equalsIgnoreCase(type)) {
			typeNum = StructuredPostal.TYPE_CUSTOM;
		} else if ("work".equalsIgnoreCase(type)) {
			typeNum = StructuredPostal.TYPE_WORK;
		} 
		return typeNum;
	}
	
	
}
