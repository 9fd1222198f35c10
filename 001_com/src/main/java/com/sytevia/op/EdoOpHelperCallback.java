package com.sytevia.op;

import java.util.HashMap;

/** Result of an operation helper; request echoes the request code the helper was given. */
public interface EdoOpHelperCallback {
    void callback(int request, int result, String resultObject, HashMap<String, Object> extras);
}
