package com.teldefen.mdimobilelib;

public interface ISgiPushNotificationServiceDelegate {
    String getDeviceUdid(SgiPushNotificationService source);

    String getUserAgentString(SgiPushNotificationService source);

    String getCookies(SgiPushNotificationService source);

    void registerDeviceSucceeded(SgiPushNotificationService source, String gcmDeviceId);

    void registerDeviceFailed(SgiPushNotificationService source, int errorCode, String errorMessage);
}
