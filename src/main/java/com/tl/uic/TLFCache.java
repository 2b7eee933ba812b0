/*
 * Keeps one static in-memory queue of JSON messages, locked on the class. Messages are added at
 * the end only while capture is on. A post copies the queue out and, once the post succeeds,
 * removes that many messages from the front. The two bridge entry points turn page data into
 * messages tagged with the web view's id.
 */
package com.tl.uic;

import com.tl.uic.util.LogInternal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** The queue of messages that Tealeaf posts to the collector, oldest first. */
public final class TLFCache {

    /**
     * Unbounded: it grows until a post succeeds. Every read and write goes through the
     * synchronized static methods below.
     */
    private static final List<JSONObject> messages = new ArrayList<>();

    private TLFCache() {
    }

    /**
     * The data must be the text of a JSON object. On a parse failure the error is logged and
     * nothing is queued. A webViewId already in the data is overwritten.
     */
    public static void addMessageFromJSBridge(final String data, final String webViewId) {
        try {
            addMessage(new JSONObject(data).put("webViewId", webViewId));
        } catch (JSONException e) {
            LogInternal.logException(e, "TLFCache: addMessageFromJSBridge issue.");
        }
    }

    public static void setDCID(final String webViewName, final String dcid, final String parentLayoutId) throws JSONException {
        addMessage(new JSONObject().put("type", "DOMCapture").put("parentLayoutId", parentLayoutId)
                .put("webViewId", webViewName).put("dcid", dcid));
    }

    /**
     * While capture is off, the message is dropped and false is returned.
     */
    static synchronized boolean addMessage(final JSONObject message) {
        if (!Tealeaf.isEnabled()) {
            return false;
        }
        messages.add(message);
        return true;
    }

    static synchronized List<JSONObject> getMessages() {
        // Returns a copy, so the caller can serialize it outside the lock while new messages keep
        // arriving.
        return new ArrayList<>(messages);
    }

    static synchronized void removeMessages(final int count) {
        // The count must not exceed the queue's size. A count of 0 removes nothing.
        messages.subList(0, count).clear();
    }
}
