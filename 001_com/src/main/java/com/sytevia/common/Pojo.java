package com.sytevia.common;

/** Base of the plain data objects that Jackson builds from the server's JSON. */
public abstract class Pojo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
}
