package com.norvalia.data;

/**
 * The back end's base URL, ending in mRechargeWSA/. The system property backend.url, or
 * setBaseUrl, points it at another server.
 */
public class UrlConfig {

    private static String baseUrl = System.getProperty("backend.url", "http://www.sampleshop24.example/mRechargeWSA/");

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }
}
