package com.dalrodex.utils;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;

/**
 * An HttpClient whose cookies can be read and replaced.
 */
public interface IHttpClient extends HttpClient {

    CookieStore getCookieStore();

    void setCookieStore(CookieStore cookieStore);
}
