// Stand-in for the Optimove SDK (not served here): it sends nothing and keeps the user id.
package com.optimove.android;

public class Optimove {
    private static final Optimove _instance = new Optimove();
    public String userId;

    public static Optimove getInstance() {
        return _instance;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
