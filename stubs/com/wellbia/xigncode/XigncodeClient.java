/*
 * Stand-in for the anti-cheat SDK's client, which cannot be had here. It keeps the user id it is
 * given, and its cookie for the server's data is an MD5 of that id and the data, in hex.
 */
package com.wellbia.xigncode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class XigncodeClient {
    private static final XigncodeClient mInstance = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return mInstance;
    }

    private String mUserInfo = "";

    public void setUserInfo(String id) {
        mUserInfo = id;
    }

    public String getCookie2(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((mUserInfo + ":" + data).getBytes(StandardCharsets.UTF_8));
            StringBuilder cookie = new StringBuilder();
            for (byte b : digest) cookie.append(String.format("%02x", b));
            return cookie.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
