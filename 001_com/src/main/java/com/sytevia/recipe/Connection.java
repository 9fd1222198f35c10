package com.sytevia.recipe;

import com.sytevia.common.Pojo;

/**
 * A connection (recipe group) definition from the server (edoConnections.json). color is
 * "#rrggbb" or empty.
 */
public class Connection extends Pojo {
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public int displayOrder;
    public String color;

    public Connection() {
    }
}
