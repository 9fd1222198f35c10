package com.sytevia.recipe;

import com.sytevia.common.Pojo;

import java.util.ArrayList;

/**
 * An action definition from the server (edoActions.json). executorType 1 runs on the device, any
 * other value on the server through methodName and parameters.
 */
public class Action extends Pojo {
    private static final long serialVersionUID = 1L;

    public int id;
    public int executorType;
    public String methodName;
    public ArrayList<String> parameters;
    /**
     * Groups of alternative permissions; every group must have one granted.
     */
    public ArrayList<ArrayList<String>> permissions;

    public Action() {
    }
}
