// Stand-in for Play in-app update's answer (not served here).
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int _availability;

    AppUpdateInfo(int availability) {
        _availability = availability;
    }

    public int updateAvailability() {
        return _availability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return true;
    }
}
