/*
 * Drives JavaScriptInterface the way a page's script would, after the library has been started on
 * a Robolectric activity. Each test reads what reached a loopback collector: the bodies it
 * received, with their messages and session id, and the headers. The tests cover settings,
 * queuing, capture on and off, sessions, posts that fail and are retried later, and the calls that
 * ask a WebView's page for a DOM capture id or for its initialization state.
 */
package com.tl.uic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import collector.Collector;

import com.tl.uic.javascript.JavaScriptInterface;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

/** The bridge's calls, made as a page's script calls them, in an app that has started the library. */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceTest {

    /**
     * A fresh collector per test. Its bodies and headers are indexed by post, in arrival order.
     */
    private Collector collector;
    private Activity activity;
    private JavaScriptInterface bridge;

    @Before
    public void startApp() throws Exception {
        collector = new Collector();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tealeaf.enable(activity.getApplication());
        // The bridge is built on the activity. screenCapture's test shows that a bridge built on
        // the Application queues no screenshot.
        bridge = new JavaScriptInterface(activity, "webView");
        bridge.setConfigurableItem("PostMessageUrl", collector.url());
        // This post sends whatever the static queue already holds, and clearing the collector's
        // records afterward makes index 0 the test's own first post.
        bridge.requestManualServerPost();
        collector.bodies.clear();
        collector.headers.clear();
    }

    @After
    public void stopCollector() {
        collector.stop();
    }

    /** Posts through the bridge and answers the messages that the collector received. */
    private JSONArray post() throws Exception {
        bridge.requestManualServerPost();
        // Reads the last body received. This depends on the post actually being sent: with capture
        // off, it would read an earlier body or fail on an empty list.
        return new JSONObject(collector.bodies.get(collector.bodies.size() - 1)).getJSONArray("messages");
    }

    @Test
    public void settingsAreSetAndReadBackWithTheCoreAsFallback() {
        assertTrue(bridge.setConfigurableItem("TestKey", "on"));
        assertEquals("on", bridge.valueForConfigurableItem("TestKey"));
        assertEquals("on", bridge.defaultValueForConfigurableItem("TestKey"));
        // DefaultLogLevel was never set through the bridge, yet reads as "1", which is the core's
        // value.
        assertEquals("1", bridge.valueForConfigurableItem("DefaultLogLevel"));
        // An empty key is refused on write and reads back as null.
        assertFalse(bridge.setConfigurableItem("", "on"));
        assertNull(bridge.valueForConfigurableItem(""));
    }

    @Test
    public void addMessageQueuesThePageMessageWithTheWebViewId() throws Exception {
        bridge.addMessage("{\"type\":\"click\"}");
        final JSONObject message = post().getJSONObject(0);
        assertEquals("click", message.getString("type"));
        assertEquals("webView", message.getString("webViewId"));
    }

    @Test
    public void logCustomEventQueuesNameDataAndLevel() throws Exception {
        assertTrue(bridge.logCustomEvent("opened"));
        assertTrue(bridge.logCustomEvent("paid", "{\"total\":\"42\"}"));
        assertTrue(bridge.logCustomEvent("failed", "{}", 3));
        // Data that is not JSON is refused, so only three messages reach the post.
        assertFalse(bridge.logCustomEvent("broken", "not json"));
        final JSONArray messages = post();
        assertEquals(3, messages.length());
        assertEquals("opened", messages.getJSONObject(0).getString("name"));
        // The one- and two-argument forms both take the default level, 1. Only the three-argument
        // form sets its own level.
        assertEquals(1, messages.getJSONObject(0).getInt("level"));
        assertEquals("42", messages.getJSONObject(1).getJSONObject("data").getString("total"));
        assertEquals(1, messages.getJSONObject(1).getInt("level"));
        assertEquals(3, messages.getJSONObject(2).getInt("level"));
    }

    @Test
    public void screenCaptureQueuesAPngOfTheActivityOnly() throws Exception {
        new JavaScriptInterface(activity.getApplication(), "webView").screenCapture();
        // The first four bytes of every PNG are 0x89 followed by "PNG".
        assertEquals(0, post().length());
        bridge.screenCapture();
        final JSONObject message = post().getJSONObject(0);
        assertEquals("jsScreenCapture", message.getString("name"));
        final byte[] png = Base64.getDecoder().decode(message.getString("image"));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }

    @Test
    public void captureOffQueuesAndPostsNothing() throws Exception {
        bridge.disableTealeafFramework();
        assertFalse(bridge.logCustomEvent("hidden"));
        bridge.addMessage("{\"type\":\"click\"}");
        // With capture off, no request is made at all, so the collector receives no body.
        bridge.requestManualServerPost();
        assertTrue(collector.bodies.isEmpty());
        bridge.enableTealeafFramework();
        // After capture is turned back on, the post carries no messages, which shows that
        // addMessage and logCustomEvent queued nothing while capture was off.
        assertEquals(0, post().length());
    }

    @Test
    public void eachNewSessionHasANewIdThatGoesWithThePost() throws Exception {
        final String first = bridge.currentSessionId();
        bridge.startNewTLFSession();
        assertNotEquals(first, bridge.currentSessionId());
        post();
        // Index 0 is this test's only post, and it carries the id of the new session.
        assertEquals(bridge.currentSessionId(), new JSONObject(collector.bodies.get(0)).getString("sessionId"));
    }

    @Test
    public void addedHeadersGoWithEveryPost() throws Exception {
        bridge.addAdditionalHttpHeader("X-First", "1");
        bridge.addAdditionalHttpHeader("X-Second", "2");
        post();
        assertEquals("1", collector.headers.get(0).getFirst("X-First"));
        assertEquals("2", collector.headers.get(0).getFirst("X-Second"));
    }

    @Test
    public void aFailedPostKeepsTheQueueForTheNextPost() throws Exception {
        bridge.addMessage("{\"type\":\"kept\"}");
        // The 500 answer still lets the body arrive, so post() sees the message, but the message
        // stays queued.
        collector.status = 500;
        assertEquals(1, post().length());
        // Posting to a server that has already stopped fails the connection, which also leaves the
        // queue unchanged.
        final Collector gone = new Collector();
        gone.stop();
        bridge.setConfigurableItem("PostMessageUrl", gone.url());
        bridge.requestManualServerPost();
        bridge.setConfigurableItem("PostMessageUrl", collector.url());
        collector.status = 200;
        assertEquals("kept", post().getJSONObject(0).getString("type"));
        // After the one successful post, the queue is empty.
        assertEquals(0, post().length());
    }

    /**
     * The WebView's id picks the name the page is given: a resource name when the id has one,
     * otherwise the tag or the number.
     */
    private WebView webView(final int id, final Object tag) {
        final WebView webView = new WebView(activity);
        webView.setId(id);
        webView.setTag(tag);
        return webView;
    }

    @Test
    public void performDOMCaptureAsksThePageAndItsAnswerIsPosted() throws Exception {
        final WebView webView = webView(android.R.id.text1, null);
        JavaScriptInterface.performDOMCapture(webView, "parent");
        // The loaded script asks the page to call back tlBridge.setDCID with the view's resource
        // name, the dcid and the parent id. The next line plays that callback.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("tlBridge.setDCID('android:id/text1', dcid, 'parent')"));
        bridge.setDCID("android:id/text1", "dcid-1", "parent");
        final JSONObject message = post().getJSONObject(0);
        assertEquals("dcid-1", message.getString("dcid"));
        assertEquals("parent", message.getString("parentLayoutId"));
    }

    @Test
    public void aWebViewWithoutResourceNameGoesByTagOrNumber() {
        final WebView webView = webView(7, "checkout");
        bridge.setConfigurableItem("WebViewSetTagForId", "true");
        JavaScriptInterface.performDOMCapture(webView, "parent");
        // Id 7 has no resource name. With WebViewSetTagForId on, the tag is used; with it off, the
        // number is used.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("setDCID('checkout'"));
        bridge.setConfigurableItem("WebViewSetTagForId", "false");
        JavaScriptInterface.performDOMCapture(webView, "parent");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("setDCID('7'"));
    }

    @Test
    public void isTLTInitializedAnswersWhatThePageSaidOrFalse() {
        bridge.setConfigurableItem("WebViewSetTagForId", "false");
        // A short delay is set before the WebView with id 12, which never answers, so its false
        // result comes back quickly.
        bridge.setConfigurableItem("WebViewDelay", "50");
        final WebView answering = new WebView(activity) {
            @Override
            public void loadUrl(final String url) {
                assertTrue(url.contains("tlBridge.setTLTInitialized('11', tltResultInitialized)"));
                // This answers during loadUrl itself, so the answer is in place before
                // isTLTInitialized returns.
                bridge.setTLTInitialized("11", "true");
            }
        };
        answering.setId(11);
        assertTrue(JavaScriptInterface.isTLTInitialized(answering));
        assertFalse(JavaScriptInterface.isTLTInitialized(webView(12, null)));
        bridge.setConfigurableItem("WebViewDelay", "5000");
        final XWalkView crosswalk = new XWalkView(activity);
        crosswalk.setId(13);
        final Thread caller = Thread.currentThread();
        // The helper answers only once the caller is in a timed wait. This shows that
        // isTLTInitialized waits for an answer that arrives during its 5000 delay, here for a
        // Crosswalk view.
        new Thread(() -> {
            while (caller.getState() != Thread.State.TIMED_WAITING) {
                Thread.yield();
            }
            bridge.setTLTInitialized("13", "true");
        }).start();
        assertTrue(JavaScriptInterface.isTLTInitialized(crosswalk));
    }

    @Test
    public void hybridBridgeRegisterCallbackGivesTheScriptAndMarksItLoaded() {
        // Reset to false first, so the check below shows that the call itself sets the loaded
        // flag.
        JavaScriptInterface.setHasLoaded(false);
        assertTrue(JavaScriptInterface.hybridBridgeRegisterCallback().startsWith("TLT.registerBridgeCallbacks("));
        assertTrue(JavaScriptInterface.getHasLoaded());
    }
}
