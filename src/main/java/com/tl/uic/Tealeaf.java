/*
 * Holds the library's shared static state: whether capture is on, the session id, the Application
 * and the extra HTTP headers. Custom events and screenshots are built as JSON messages and handed
 * to TLFCache, which refuses them while capture is off. requestManualServerPost takes a snapshot
 * of the queue and posts it as one JSON body, together with the session id, to the URL in the
 * TealeafEOLifecycleObject module's PostMessageUrl setting. Only after a 2xx answer does it remove
 * exactly the posted number of messages. Nothing is queued or posted until enable has been called,
 * and the first enable also starts a session.
 */
package com.tl.uic;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import com.ibm.eo.EOCore;
import com.ibm.eo.util.LogInternal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Capture on and off, the session, custom events and screenshots, and the post to the collector. */
public final class Tealeaf {

    private static Application application;
    /**
     * Read by TLFCache.addMessage and requestManualServerPost, so while it is false nothing is
     * queued and nothing is posted.
     */
    private static boolean enabled;
    /**
     * Null until the first enable or startSession. Because enable starts a session when none
     * exists, the id is set whenever capture is on.
     */
    private static String currentSessionId;
    /**
     * Applied to each post after Content-Type, so an entry named Content-Type replaces it.
     * setAdditionalHeaders swaps in the given map itself, and changes made to the map from
     * getAdditionalHeaders reach later posts.
     */
    private static HashMap<String, String> additionalHeaders = new HashMap<>();

    private Tealeaf() {
    }

    /** The app's start: hands the library its Application and turns capture on. */
    public static void enable(final Application app) {
        application = app;
        enable();
    }

    public static Application getApplication() {
        return application;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void enable() {
        enabled = true;
        // A session starts only when none exists, so disable followed by enable keeps the same id.
        if (currentSessionId == null) {
            startSession();
        }
    }

    public static void disable() {
        // The queue is not cleared: messages queued before this call are sent with the first post
        // after capture is turned back on.
        enabled = false;
    }

    public static void startSession() {
        // The id is read at post time, not stored per message, so messages queued before a new
        // session are posted under the new id.
        currentSessionId = UUID.randomUUID().toString();
    }

    public static String getCurrentSessionId() {
        return currentSessionId;
    }

    public static HashMap<String, String> getAdditionalHeaders() {
        return additionalHeaders;
    }

    public static void setAdditionalHeaders(final HashMap<String, String> headers) {
        additionalHeaders = headers;
    }

    public static boolean logCustomEvent(final String name) {
        // The level is the core's DefaultLogLevel setting, read on every call. A missing key gives
        // 0, and a non-numeric value throws NumberFormatException.
        return logCustomEvent(name, new HashMap<String, String>(), EOCore.getDefaultLogLevel());
    }

    public static boolean logCustomEvent(final String name, final HashMap<String, String> data, final int level) {
        try {
            // Returns false when capture is off, because addMessage then refuses the message.
            return TLFCache.addMessage(new JSONObject().put("type", "customEvent").put("name", name)
                    .put("data", new JSONObject(data)).put("level", level));
        } catch (JSONException e) {
            com.tl.uic.util.LogInternal.logException(e, "Tealeaf: logCustomEvent issue.");
            return false;
        }
    }

    /** Draws the view into a bitmap and queues it as a PNG, in base64. */
    public static boolean takeScreenShot(final View view, final String name) throws JSONException {
        // A view that has not been laid out has width or height 0, and createBitmap throws on zero
        // dimensions instead of this method returning false.
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The pixel memory can be freed here because the compressed bytes are already in png.
        bitmap.recycle();
        // NO_WRAP keeps the base64 free of line breaks, and it is about 4/3 the size of the PNG.
        // The bitmap is still drawn and encoded when capture is off; only the queuing is refused.
        return TLFCache.addMessage(new JSONObject().put("type", "screenshot").put("name", name)
                .put("image", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)));
    }

    /** Posts the queue to the collector; only a 2xx answer empties it of what was posted. */
    public static boolean requestManualServerPost() {
        if (!enabled) {
            // Checked before the snapshot, so a post made while capture is off sends no request at
            // all.
            return false;
        }
        // Messages queued while the request is under way sit behind the snapshot, and they stay
        // queued because removal later counts only from the front.
        final List<JSONObject> posted = TLFCache.getMessages();
        HttpURLConnection connection = null;
        try {
            // The URL is read again on each post, so a changed PostMessageUrl applies from the
            // next post onward.
            final String url = EOCore.getConfigItemString("PostMessageUrl", TealeafEOLifecycleObject.getInstance());
            // The body is {"sessionId":…, "messages":[…]} in UTF-8. An empty queue is still
            // posted, as an empty array.
            final byte[] body = new JSONObject().put("sessionId", currentSessionId).put("messages", new JSONArray(posted))
                    .toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // These are set after Content-Type, so they can override it.
            for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The stream is closed before the response code is read, which ends the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // Blocks until the collector answers. A refused or broken connection shows up as an
            // IOException here or from getOutputStream and lands in the catch.
            final int status = connection.getResponseCode();
            // Integer division puts any status from 200 to 299 in class 2. For example, 204/100 is
            // 2 and clears the posted messages, while 500/100 is 5 and keeps them.
            if (status / 100 != 2) {
                LogInternal.log("Tealeaf: the collector answered " + status + ", the messages stay queued");
                return false;
            }
            // Removes only what was posted, counted from the front of the queue.
            TLFCache.removeMessages(posted.size());
            return true;
        } catch (IOException | JSONException e) {
            com.tl.uic.util.LogInternal.logException(e, "Tealeaf: requestManualServerPost issue, the messages stay queued.");
            return false;
        } finally {
            // The connection is still null if building the body or opening the URL failed, so
            // there is nothing to disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
