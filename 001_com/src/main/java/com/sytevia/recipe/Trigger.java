package com.sytevia.recipe;

import com.sytevia.common.Pojo;

import java.util.ArrayList;

/**
 * A trigger definition from the server (edoTriggers.json). Its permissions gate discovery of the
 * recipes that use it.
 */
public class Trigger extends Pojo {
    private static final long serialVersionUID = 1L;

    public int id;
    /**
     * Groups of alternative permissions; every group must have one granted.
     */
    public ArrayList<ArrayList<String>> permissions;

    public Trigger() {
    }
}
