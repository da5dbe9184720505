package com.teldefen.mdimobilelib;

public interface ISgiMobileGatewayServiceDelegate {
    String getDeviceUdid();

    void getNativeShellConfigUriFailed(int errorCode, String message);

    void getNativeShellConfigUriSucceeded(String uri);

    String getUserAgentString(SgiMobileGatewayService source);
}
