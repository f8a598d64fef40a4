/*
 * The Builder collects one tag request, which then runs as a Runnable on whatever thread the
 * caller picks. run reads the URL from the injected SettingsLoader and posts the collected fields
 * as one JSON object. It parses the body into a TagResponse and reports to the delegate, if one is
 * set, whatever happened. The builder's fields are copied at build time, so a built task does not
 * change when the builder is reused.
 */
package com.dalrodex.services.opt;

import android.content.Context;

import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;
import com.dalrodex.utils.SettingsLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends one tag of a user (name, type, value) to the subscription server, whose address is the
 * setting "SubscriptionTagsUrl", and tells its delegate the answer (null when the request or its
 * answer failed).
 */
public class TagTask implements Runnable {

    private static final String SETTING_TAGS_URL = "SubscriptionTagsUrl";
    private static final String DEFAULT_TAGS_URL = "https://api.example/Services/SubscriptionService/json/SetTag";
    private static final int TIMEOUT_MS = 30000;

    public enum Type {
        BOOL
    }

    public interface TagTaskDelegate {
        void onSubscritionCompleted(TagTask task, TagResponse response);
    }

    private final Context mContext;
    private final Map<String, Object> mValues;
    private final TagTaskDelegate mDelegate;

    private TagTask(Builder builder) {
        mContext = builder.mContext;
        mValues = new LinkedHashMap<String, Object>(builder.mValues);
        mDelegate = builder.mDelegate;
    }

    /** A sent field: "name", "type", "value" or "userId". */
    public Object getValue(String key) {
        return mValues.get(key);
    }

    @Override
    public void run() {
        String url = MoDi.getInjector(mContext).getInstance(SettingsLoader.class)
                .readString(SETTING_TAGS_URL, DEFAULT_TAGS_URL);
        TagResponse response = null;
        // Fields never set are absent from the JSON body, so a task built without setValue posts
        // no value key.
        HttpUtils.HttpDownloadResult<String> result = HttpUtils.downloadDataAsString(url, null,
                HttpUtils.HttpRequestType.POST, null, null, null, new JSONObject(mValues).toString(), TIMEOUT_MS);
        // A null result, a null body or unparsable JSON all leave response null; only the last
        // case is logged.
        if (result != null && result.getResult() != null) {
            try {
                response = new TagResponse(result.getResult());
            } catch (JSONException e) {
                Ln.e(e, "Bad tag response: %s", result.getResult());
            }
        }
        // Called on the thread that ran the task, whether or not the request succeeded.
        if (mDelegate != null) {
            mDelegate.onSubscritionCompleted(this, response);
        }
    }

    public static class Builder {
        private final Context mContext;
        private final Map<String, Object> mValues = new LinkedHashMap<String, Object>();
        private TagTaskDelegate mDelegate;

        public Builder(Context context) {
            // The application context is kept, so a task built from an activity does not hold on
            // to that activity.
            mContext = context.getApplicationContext();
        }

        public Builder setName(String name) {
            mValues.put("name", name);
            return this;
        }

        public Builder setType(Type type) {
            // The enum's name is sent, so BOOL goes out as the string BOOL.
            mValues.put("type", type.name());
            return this;
        }

        public Builder setValue(boolean value) {
            // Stored as a Boolean so the JSON carries true or false rather than a string.
            mValues.put("value", Boolean.valueOf(value));
            return this;
        }

        public Builder setUserId(String userId) {
            mValues.put("userId", userId);
            return this;
        }

        public Builder setTaskDelegate(TagTaskDelegate delegate) {
            mDelegate = delegate;
            return this;
        }

        public TagTask build() {
            return new TagTask(this);
        }
    }
}
