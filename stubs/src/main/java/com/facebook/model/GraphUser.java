// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphUser).
package com.facebook.model;

/** A Facebook user as the Graph API returns it; a getter gives null for a missing field. */
public interface GraphUser extends GraphObject {
    String getId();

    String getFirstName();

    String getLastName();

    String getBirthday();
}
