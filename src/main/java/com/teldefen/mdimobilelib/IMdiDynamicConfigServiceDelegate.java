package com.teldefen.mdimobilelib;

public interface IMdiDynamicConfigServiceDelegate {
    String getUserAgentString(MdiDynamicConfigService source);

    void configUpdateInitiated();

    void configUpdateFailed();

    void configDataUpdated();
}
