package com.dalrodex.utils;

import android.net.Uri;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.DateUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * HTTP requests of the SDK through an Apache HttpClient (a default one when none is given).
 * Failures are logged and give null.
 */
public class HttpUtils {

    public enum HttpRequestType {
        GET, POST
    }

    /**
     * What a download brought: its body (null when not modified), the server's clock at the
     * reply (its Date header), the resource's last change (Last-Modified) and its ETag, all times
     * in milliseconds since the epoch, 0 when the server gave none.
     */
    public static class HttpDownloadResult<T> {
        private final T mResult;
        private final long mServerCurrentTimestamp;
        private final long mTimestamp;
        private final boolean mModified;
        private final String mEtag;

        HttpDownloadResult(T result, long serverCurrentTimestamp, long timestamp, boolean modified, String etag) {
            mResult = result;
            mServerCurrentTimestamp = serverCurrentTimestamp;
            mTimestamp = timestamp;
            mModified = modified;
            mEtag = etag;
        }

        public T getResult() {
            return mResult;
        }

        public long getServerCurrentTimestamp() {
            return mServerCurrentTimestamp;
        }

        public long getTimestamp() {
            return mTimestamp;
        }

        public boolean isModified() {
            return mModified;
        }

        public String getEtag() {
            return mEtag;
        }
    }

    public static HttpDownloadResult<String> downloadDataAsString(String url, HttpClient client, HttpRequestType type,
            String eTag, Map<String, String> headers, Map<String, String> cookies, String body, int timeout) {
        HttpDownloadResult<HttpEntity> download = downloadEntity(url, client, type, eTag, headers, cookies, body, timeout);
        if (download == null) {
            return null;
        }
        try {
            String text = download.getResult() == null ? null : EntityUtils.toString(download.getResult(), "UTF-8");
            return new HttpDownloadResult<String>(text, download.getServerCurrentTimestamp(),
                    download.getTimestamp(), download.isModified(), download.getEtag());
        } catch (IOException e) {
            Ln.e(e, "Cannot read the reply of %s", url);
            return null;
        }
    }

    /**
     * @param eTag sent as If-None-Match; a 304 reply gives a result that is not modified
     * @param headers more request headers, may be null
     * @param cookies sent in the Cookie header, may be null
     * @param body the POST body (JSON), ignored for GET
     */
    public static HttpDownloadResult<HttpEntity> downloadEntity(String url, HttpClient client, HttpRequestType type,
            String eTag, Map<String, String> headers, Map<String, String> cookies, String body, int timeout) {
        if (client == null) {
            client = createDefaultClient(timeout);
        }
        try {
            HttpRequestBase request;
            if (type == HttpRequestType.POST) {
                HttpPost post = new HttpPost(url);
                if (body != null) {
                    StringEntity entity = new StringEntity(body, "UTF-8");
                    entity.setContentType("application/json; charset=utf-8");
                    post.setEntity(entity);
                }
                request = post;
            } else {
                request = new HttpGet(url);
            }
            if (eTag != null) {
                request.setHeader("If-None-Match", eTag);
            }
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    request.setHeader(header.getKey(), header.getValue());
                }
            }
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder cookieHeader = new StringBuilder();
                for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                    if (cookieHeader.length() > 0) {
                        cookieHeader.append("; ");
                    }
                    cookieHeader.append(cookie.getKey()).append('=').append(cookie.getValue());
                }
                request.setHeader("Cookie", cookieHeader.toString());
            }

            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            long serverTime = getDateHeader(response, "Date");
            long lastModified = getDateHeader(response, "Last-Modified");
            Header etagHeader = response.getFirstHeader("ETag");
            String etag = etagHeader == null ? null : etagHeader.getValue();
            if (status == HttpStatus.SC_NOT_MODIFIED) {
                return new HttpDownloadResult<HttpEntity>(null, serverTime, lastModified, false, etag);
            }
            HttpEntity entity = response.getEntity();
            if (status < 200 || status >= 300) {
                Ln.e("HTTP %d from %s", status, url);
                if (entity != null) {
                    EntityUtils.consume(entity);
                }
                return null;
            }
            return new HttpDownloadResult<HttpEntity>(entity == null ? null : new BufferedHttpEntity(entity),
                    serverTime, lastModified, true, etag);
        } catch (IOException e) {
            Ln.e(e, "HTTP request to %s failed", url);
        } catch (RuntimeException e) {
            Ln.e(e, "HTTP request to %s failed", url);
        }
        return null;
    }

    /**
     * Asks (HEAD) whether the resource changed after {@code lastTimestamp} (milliseconds). True
     * when it did, when the server gives no Last-Modified, or when it cannot be asked.
     */
    public static boolean serverHasFreshData(String url, long lastTimestamp, int timeout) {
        try {
            HttpResponse response = createDefaultClient(timeout).execute(new HttpHead(url));
            long lastModified = getDateHeader(response, "Last-Modified");
            return lastModified == 0 || lastModified > lastTimestamp;
        } catch (IOException e) {
            Ln.e(e, "HEAD %s failed", url);
            return true;
        }
    }

    public static String addQueryParam(String url, String name, String value) {
        return url + (url.indexOf('?') < 0 ? '?' : '&') + Uri.encode(name) + '=' + Uri.encode(value);
    }

    public static String addQueryParams(String url, Map<String, String> params) {
        String result = url;
        for (Map.Entry<String, String> param : params.entrySet()) {
            result = addQueryParam(result, param.getKey(), param.getValue());
        }
        return result;
    }

    /** Adds a query parameter of the current time, so no cache between here and the server answers. */
    public static String dontCacheUrl(String url) {
        return addQueryParam(url, "nocache", Long.toString(System.currentTimeMillis()));
    }

    private static HttpClient createDefaultClient(int timeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        return new DefaultHttpClient(params);
    }

    private static long getDateHeader(HttpResponse response, String name) {
        Header header = response.getFirstHeader(name);
        if (header == null) {
            return 0;
        }
        Date date = DateUtils.parseDate(header.getValue());
        return date == null ? 0 : date.getTime();
    }
}
