/*
 * Stand-in for the U8 host's login token: only the U8 user id the adapter reads.
 */
package com.u8.sdk;

public class UToken {

    private final int userID;

    public UToken(int userID) {
        this.userID = userID;
    }

    public int getUserID() {
        return userID;
    }
}
