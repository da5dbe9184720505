// Stand-in for the Play store's in-app updates (not served here): the store answers that no update
// is available unless a test's own call to setUpdateAvailable says otherwise; a started update
// flow is only noted.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    private static boolean _updateAvailable;
    // the AppUpdateType of each flow started, in order
    public static final List<Integer> startedFlows = new ArrayList<Integer>();

    public static void setUpdateAvailable(boolean updateAvailable) {
        _updateAvailable = updateAvailable;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<AppUpdateInfo>(new AppUpdateInfo(_updateAvailable
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        startedFlows.add(appUpdateType);
        return true;
    }
}
