package com.teldefen.mdinativeshelllib.models;

public interface INativeShellAppModelDelegate {
    String getUserAgentBase(NativeShellAppModel model);

    void stateChanged(NativeShellAppModel model);

    void resourcesUpdated(NativeShellAppModel model);

    // An empty name selects the bundled raw resource "config".
    String willLoadConfigData(NativeShellAppModel model);

    // An empty name selects the bundled raw resource "static_config".
    String willLoadStaticConfigData(NativeShellAppModel model);

    String getAppName(NativeShellAppModel model);
}
