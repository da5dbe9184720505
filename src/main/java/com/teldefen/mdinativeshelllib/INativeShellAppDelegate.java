package com.teldefen.mdinativeshelllib;

import com.teldefen.mdinativeshelllib.models.NativeShellAppModel;

/**
 * The app's hooks into NativeShellActivity.
 */
public interface INativeShellAppDelegate {
    void onNativeShellReady(NativeShellActivity mainActivity);

    void onNativeShellPause(NativeShellActivity mainActivity);

    void onNativeShellResume(NativeShellActivity mainActivity);

    String getAppName(NativeShellAppModel model);

    boolean shouldEnableDebugView();
}
