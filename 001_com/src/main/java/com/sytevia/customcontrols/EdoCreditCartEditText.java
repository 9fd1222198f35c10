/*
 * Turns an EditText into a card number field that groups digits in fours, guesses the issuer from
 * the leading digits, and flags numbers that fail a Luhn check. init registers the view as its own
 * TextWatcher and focus listener and fills maps with one prefix regex per issuer name. Each edit
 * goes through afterTextChanged, which reformats the text, restores the cursor, and sets
 * creditCardType and the trailing icon when exactly one pattern matches. Losing focus runs
 * isCreditCardValid, and getCreditCardNum and getCreditCardType hand callers the bare digits and a
 * numeric issuer code.
 */
package com.sytevia.customcontrols;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.sytevia.R;
import com.sytevia.utils.EdoLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EdoCreditCartEditText extends EditText implements TextWatcher, View.OnFocusChangeListener {
	static final String TAG = "EdoCreditCartEditText";
	String creditCardType;
	public EdoCreditCartEditText(Context context) {
		super(context);
		init();
	}

	public EdoCreditCartEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public EdoCreditCartEditText(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Keys are issuer names. getCreditCardType and getCreditCardIcon recognise only some of them
	 * and fall back to 0 or the generic icon for the rest.
	 */
	HashMap<String, Pattern> maps = new HashMap<String, Pattern>();
	private void init() {
		setInputType(InputType.TYPE_CLASS_NUMBER);
		addTextChangedListener(this);
		setOnFocusChangeListener(this);
		maps.put("American Express", Pattern.compile("^((34)|(37))\\d*"));
		maps.put("Bankcard", Pattern.compile("^((5610)|(56022[1-5]))\\d*"));
		maps.put("China UnionPay", Pattern.compile("^((62)|(88))\\d*"));
		maps.put("Diners Club Carte Blanche", Pattern.compile("^(30)[0-5]\\d*"));
		maps.put("Diners Club enRoute", Pattern.compile("^((2014)|(2149))\\d*"));
		maps.put("Diners Club International", Pattern.compile("^(36)\\d*"));
		maps.put("Diners Club United States", Pattern.compile("^((44)|(45))\\d*"));
		maps.put("Discover Card", Pattern.compile("^((6011)|(65)|(622))\\d*"));
		maps.put("InstaPayment", Pattern.compile("^63[7-9]\\d*"));
		maps.put("JCB", Pattern.compile("^35((2[8|9])|([^0129]\\d))\\d*"));
		maps.put("Laser", Pattern.compile("^((6304)|(6706)|(6771)|(6709))\\d*"));
		maps.put("Maestro", Pattern.compile("^((5018)|(5020)|(5038)|(5893)|(6304)|(6759)|(6761)|(6762)|(6763)|(0604))\\d*"));
		maps.put("MasterCard", Pattern.compile("^5[1-5]\\d*"));
		maps.put("Solo", Pattern.compile("^((6334)|(6767))\\d*"));
		maps.put("Switch", Pattern.compile("^((4903)|(4905)|(4911)|(4936)|(564182)|(633110)|(6333)|(6759))\\d*"));
		maps.put("Visa", Pattern.compile("^4\\d*"));
		maps.put("Visa Electron", Pattern.compile("((4026)|(417500)|(4405)|(4508)|(4844)|(4913)|(4917))\\d*"));
	}
	
	boolean enableCheck = true;
	
	/**
	 * Disabling removes the formatting watcher and makes the field unfocusable. onFocusChange also
	 * checks this flag, so no validity error is raised while it is false.
	 */
	public void setEnableCheck(boolean enableCheck) {
		if (this.enableCheck != enableCheck) {
			this.enableCheck = enableCheck;
			if (enableCheck) {
				addTextChangedListener(this);
			} else {
				removeTextChangedListener(this);
				setFocusable(false);
			}
		}
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	private boolean spaceDeleted;
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	    // Records whether this edit removes exactly one space, meaning the user deleted a
	    // separator. afterTextChanged uses this to step the cursor past the space that formatting
	    // puts back.
	    spaceDeleted = " ".equals(s.subSequence(start, start + count).toString());
	}
	

	@Override
	public void afterTextChanged(Editable editable) {
        // Stop monitoring  
        this.removeTextChangedListener(this);  
        // Record current cursor position  
        int initPosition = this.getSelectionStart();  
        // Keep only the digits and group them by four, separated by spaces
        String text = formatText(editable);
        // setText would trigger afterTextChanged again, which is why the watcher is removed above
        // and added back only after the cursor is placed.
        setText(text);  
        // Determines the position of the cursor displayed at  
        setSelection(text.length()- editable.length() + initPosition);
        // The cursor keeps its old offset, shifted by the length change: typing a fifth digit into
        // 1234 gives 1234 5, and 6 - 5 + 5 = 6. Deleting the space in 1234 5 with the cursor at 5
        // reformats to 1234 5 with the cursor at 6 - 5 + 4 = 5, so it is stepped back to 4, before
        // the space.
        if (spaceDeleted) {
        	setSelection(getSelectionStart() - 1);
        	spaceDeleted = false;
        }
        this.addTextChangedListener(this); 
        // Several patterns can match one prefix; 4026 matches both Visa and Visa Electron. With
        // more than one match, the type and icon are left as they were.
        HashSet<String> list = checkIssuer(text);
        if (list.size() == 0) {
        	creditCardType = "";
        	setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        	// The error is shown only once more than six characters, spaces included, are present,
        	// so short prefixes that match nothing show no error yet.
        	if (text.length() > 6)
        		setError("Invalid Credit Card");
        } else if (list.size() == 1) {
        	creditCardType = list.iterator().next();
        	int res = getCreditCardIcon(creditCardType);
        	setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(res), null);
        }
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus && enableCheck) {
			boolean isValid = isCreditCardValid(getEditableText().toString());
			if (!isValid)
				setError("Invalid Credit Card");
		}
	}
	
	/**
	 * Drops every non-digit and inserts a space before digits 5, 9, 13 and so on, so 4111-1111 1
	 * becomes 4111 1111 1.
	 */
	private String formatText(CharSequence text) {
        StringBuilder formatted = new StringBuilder();
        int count = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (Character.isDigit(text.charAt(i))) {
                if (count % 4 == 0 && count > 0)
                    formatted.append(" ");
                formatted.append(text.charAt(i));
                ++count;
            }
        }
        return formatted.toString();
    }

    final HashSet<String> checkIssuer(String num) {
    	// Spaces are removed before matching. Each pattern ends in \d*, so matches() accepts any
    	// length after the prefix.
    	num = num.replace(" ", "");
    	HashSet<String> list = new HashSet<String>();
    	Set<String> keys = maps.keySet();
    	Iterator<String> iterator = keys.iterator();
    	while(iterator.hasNext()) {
    		String key = iterator.next();
			Pattern pattern = maps.get(key);
			Matcher matcher = pattern.matcher(num);
			if (matcher.matches()) {
				list.add(key);
				EdoLog.i(TAG, key);
			}
    	}
    	
    	return list;
    }
    
    // Luhn checksum over the digits; the text length (with spaces) must be 16 to 22
    static boolean isCreditCardValid(String creditCardNum) {
			// The length bounds apply to the text as given. For text grouped by formatText, that
			// means 13 to 18 digits, since 18 digits plus 4 spaces is 22.
			boolean isValid = true;
			if (creditCardNum.length() < 16 || creditCardNum.length() > 22)
				isValid = false;
			else {
				int sum = 0;
				boolean alternate = false;
				for (int i = creditCardNum.length() - 1; i >= 0; i--) {
					char c = creditCardNum.charAt(i);
					if (Character.isDigit(c)) {
						int digit = Integer.parseInt(String.valueOf(c));
						// Every second digit from the right is doubled, and a two-digit result is
						// folded back: 7 doubles to 14, and 14 % 10 + 1 = 5. The number is valid
						// when the sum ends in 0.
						if (alternate) {
							digit *= 2;
							if (digit > 9)
								digit = (digit % 10) + 1;
						}
						sum += digit;
						alternate = !alternate;
					}
				}
				int modulus = sum % 10;
				if (modulus != 0) {
					isValid = false;
				}
			}
			return isValid;
    }

    public String getCreditCardNum() {
    	String value = getEditableText().toString();
    	// Returns the digits without spaces only when the number passes isCreditCardValid, and
    	// null otherwise.
    	if (isCreditCardValid(value)) {
    		value = value.replace(" ", "");
    	} else
    		value = null;
    	return value;
    }
    
    /**
     * After a non-matching edit creditCardType is empty, which falls through every branch of the
     * static overload to 0.
     */
    public int getCreditCardType() {
		return this.creditCardType == null ? 0 : getCreditCardType(this.creditCardType);
    }

    /**
     * Codes are Visa 1, MasterCard 2, American Express 3, names starting with Discover 4 and names
     * starting with Diners 5; anything else is 0. getCreditCardIcon(int) maps the same codes to
     * icons.
     */
    public final static int getCreditCardType(String creditCardType) {
		int type = 0;
		if ("Visa".equals(creditCardType))
			type = 1;
		else if ("MasterCard".equals(creditCardType))
			type = 2;
		else if ("American Express".equals(creditCardType))
			type = 3;
		else if (creditCardType.startsWith("Discover"))
			type = 4;
		else if (creditCardType.startsWith("Diners"))
			type = 5;
    	return type;
    }
    
    public static int getCreditCardIcon(int type) {
    	int drawable = R.drawable.other_credit_card;
    	switch (type) {
    	case 1:
    		drawable = R.drawable.edo_visa;
    		break;
    	case 2:
    		drawable = R.drawable.edo_master_card;
    		break;
    	case 3:
    		drawable = R.drawable.edo_amexicon;
    		break;
    	case 4:
    		drawable = R.drawable.edo_discovericon;
    		break;
    	case 5:
    		drawable = R.drawable.edo_dinersicon;
    		break;
    	}
    	return drawable;
    }
    
    /**
     * Uses the same name tests as getCreditCardType, so every Diners Club variant shares one icon
     * and unlisted issuers get the generic one.
     */
    public static int getCreditCardIcon(String creditCardType) {
    	int drawable = R.drawable.other_credit_card;
    	if ("Visa".equals(creditCardType))
    		drawable = R.drawable.edo_visa;
    	else if ("MasterCard".equals(creditCardType))
    		drawable = R.drawable.edo_master_card;
    	else if ("American Express".equals(creditCardType))
    		drawable = R.drawable.edo_amexicon;
    	else if (creditCardType.startsWith("Discover"))
    		drawable = R.drawable.edo_discovericon;
    	else if (creditCardType.startsWith("Diners"))
    		drawable = R.drawable.edo_dinersicon;
    	return drawable;
    }
}
