/*
 * Holds fixed server base addresses, request path pieces, device command names and a log format
 * string whose two %s placeholders take the serial and the Bluetooth MAC.
 */
package com.ixlero.net;

public class WebServerUrls {
    public static final String DEF_WEB_SERVER = "https://service.example/TTS";
    public static final String DEF_USERS_POST_URL = "/SP_USERS";
    public static final String DEF_TEST_WEB_SERVER = "http://test-server.example/ttsserial";//테스트용 웹서버

    public static final String DEF_DEVICE_CREATE = "sp_device_create";
    public static final String DEF_DEVICE_UPDATE = "sp_device_update";

    public static final String DEF_ADD_LOG_GET_URL = "/addlog.php?serial=%s&btmac=%s";

}
