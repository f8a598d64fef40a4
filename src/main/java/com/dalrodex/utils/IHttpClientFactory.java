package com.dalrodex.utils;

public interface IHttpClientFactory {

    /** A new client whose connect and read timeouts are {@code timeout} milliseconds. */
    IHttpClient create(int timeout);
}
