/*
 * Declares an empty public class with no fields or methods.
 */
package com.sytevia.services;

public class EdoDataServiceImp {
}
