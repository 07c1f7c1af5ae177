package com.jalnenix.shanzhen.service.business;

import com.jalnenix.shanzhen.BuildConfig;

/**
 * Settings shared by every service call: the HTTP methods a service enum can name, the client
 * version sent with each request, and the query appended to every service URL.
 */
public class SZServiceConfig {

    /**
     * How SZHTTPClient sends a request: GET with a query string, POST as form or JSON (by the
     * enum's type), POST_JSON as one urlencoded "data" field, UPLOAD_FILE as forced multipart.
     */
    public enum HTTPMethodEnum {
        GET,
        POST,
        POST_JSON,
        UPLOAD_FILE
    }

    /**
     * Sent as the "version" parameter of every request; the app's version name.
     */
    public static final String CLIENT_VERSION = BuildConfig.VERSION_NAME;

    /**
     * Appended to every service URL before the parameters. Empty: the services take no fixed
     * query.
     */
    public static final String api_query = "";
}
