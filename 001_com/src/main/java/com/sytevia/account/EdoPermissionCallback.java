package com.sytevia.account;

import java.util.HashMap;

/** Result of a permission request: 0 granted, -2 cancelled by the user. */
public interface EdoPermissionCallback {
    void callback(int result, HashMap<String, Object> extras);
}
