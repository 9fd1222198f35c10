/*
 * Adds contact data from the action parameters to a device account chosen by account name and
 * type.
 */
package com.sytevia.clientactions;

import android.accounts.Account;

import com.sytevia.contact.EdoContactAddHelper;
import com.sytevia.utils.EdoReporting;

public class EdoActionClientAddContact extends EdoBaseAction {
    @Override
    protected int executeInternal() {
        // Any failure, including a missing account or bad parameter types, is logged and
        // swallowed, so this action always returns 0.
        try {
            String accountName = (String) params.get("accountName");
            String accountType = (String) params.get("accountType");

            Account account = EdoContactAddHelper.getAccount(accountName, accountType);
            EdoContactAddHelper.addDataToContact(params, account);
        } catch (Exception ex) {
            ex.printStackTrace();
            EdoReporting.logError("EdoClientAction", ex.getMessage());
        }
        return 0;
    }

    /**
     * Left empty, so added contact data is not removed on revert.
     */
    @Override
    public void revert() {
    }
}
