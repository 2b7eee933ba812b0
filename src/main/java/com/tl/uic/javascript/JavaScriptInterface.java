/*
 * Connects JavaScript running in a WebView or Crosswalk XWalkView page to the native Tealeaf SDK.
 * The injected scripts call an instance of it as tlBridge. Instance methods take calls from the
 * page and pass them to Tealeaf, TLFCache and EOCore. The static methods build JavaScript, load it
 * into a given web view, and the page sends its answer back through setDCID or setTLTInitialized.
 * isTLTInitialized and setTLTInitialized share a static latch and map, which carry the page's
 * answer back to the waiting native caller.
 */
package com.tl.uic.javascript;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ibm.eo.EOCore;
import com.ibm.eo.util.LogInternal;
import com.tl.uic.TLFCache;
import com.tl.uic.Tealeaf;
import com.tl.uic.TealeafEOLifecycleObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

/**
 * Each bridge method carries both the Android and the Crosswalk annotation, so the same object can
 * be exposed to either kind of web view.
 */
public class JavaScriptInterface {

    /**
     * Read only by screenCapture, which needs an Activity to reach a window.
     */
    private Context context;
    /**
     * Attached to every message from addMessage so the cache can tell which web view sent it.
     */
    private String webViewId;
    /**
     * Static and shared by all instances. It becomes true once the registration script string has
     * been built, not when a page has run it.
     */
    private static Boolean hasLoaded = false;
    /**
     * A new latch is created by each isTLTInitialized call. setTLTInitialized counts down
     * whichever latch is current at that moment.
     */
    private static volatile CountDownLatch tltSync = null;
    /**
     * Maps a web view name to the page's last reported TLT state. It is synchronized because
     * JavaScript bridge calls arrive on a different thread from the native caller that reads it.
     */
    private static Map<String, Boolean> tltMap = Collections.synchronizedMap(new HashMap<>());

    public JavaScriptInterface(Context context, String webViewId) {
        this.setContext(context);
        this.setWebViewId(webViewId);
    }

    public final Context getContext() {
        return context;
    }

    public final void setContext(final Context context) {
        this.context = context;
    }

    public final String getWebViewId() {
        return webViewId;
    }

    public final void setWebViewId(final String webViewId) {
        this.webViewId = webViewId;
    }

    public static Boolean getHasLoaded() {
        return hasLoaded;
    }

    public static void setHasLoaded(Boolean hasLoaded) {
        JavaScriptInterface.hasLoaded = hasLoaded;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void addMessage(String data) {
        // Passes the raw page data on unchanged, tagged with this bridge's web view id.
        TLFCache.addMessageFromJSBridge(data, getWebViewId());
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void screenCapture() {
        try {
            // Only an Activity gives access to a window decor view to capture. Any other context
            // is logged and skipped, and failures are logged rather than sent back to the page.
            if (context instanceof Activity) {
                final View currentView = ((Activity)context).getWindow().getDecorView();
                Tealeaf.takeScreenShot(currentView, "jsScreenCapture");
                LogInternal.log("JavaScriptInterface:  screenCapture");
            } else {
                LogInternal.log("JavaScriptInterface does not have an Activity context. Cannot take screenshot");
            }
        }catch(Exception e) {
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: screenCapture issue.");
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void enableTealeafFramework() {
        // The state check avoids calling enable when the SDK is already on. The log line is
        // written in both cases.
        if(!Tealeaf.isEnabled()) {
            Tealeaf.enable();
        }
        LogInternal.log("JavaScriptInterface:  enable Tealeaf framework");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void disableTealeafFramework() {
        // Mirrors enableTealeafFramework: disable is called only while the SDK is on.
        if(Tealeaf.isEnabled()) {
            Tealeaf.disable();
        }
        LogInternal.log("JavaScriptInterface:  disable Tealeaf framework");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void requestManualServerPost() {
        Tealeaf.requestManualServerPost();
        LogInternal.log("JavaScriptInterface:  request manual server post");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void startNewTLFSession() {
        Tealeaf.startSession();
        LogInternal.log("JavaScriptInterface:  start a new session");
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final String currentSessionId() {
        String currentSessionId = Tealeaf.getCurrentSessionId();
        LogInternal.log("JavaScriptInterface:  get current session ID = " + currentSessionId);
        return currentSessionId;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final boolean setConfigurableItem(String configKey, String configValue) {
        boolean result = false;
        // A null or empty key never reaches EOCore, so the page gets false and the pair is only
        // logged.
        if (configKey != null && configKey.length() > 0) {
            result = EOCore.updateConfig(configKey, configValue, TealeafEOLifecycleObject.getInstance());
        } else {
            LogInternal.log(String.format("JavaScriptInterface:  setConfigurableItem(%s, %s)", configKey, configValue));
        }
        return result;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final String valueForConfigurableItem(String configKey) {
        String result = null;
        if (configKey != null && configKey.length() > 0) {
            // The Tealeaf module configuration is checked first, then the EOCore configuration.
            // The result is null if neither has the key or the key is null or empty.
            result = EOCore.getConfigItemString(configKey, TealeafEOLifecycleObject.getInstance());
            if (result == null) {
                result = EOCore.getConfigItemString(configKey, EOCore.getInstance());
            }
        }
        LogInternal.log(String.format("JavaScriptInterface:  valueForConfigurableItem(%s)", configKey));
        return result;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final String defaultValueForConfigurableItem(String configKey) {
        // Uses exactly the same two-step lookup as valueForConfigurableItem, so both methods
        // return the same string for a given key.
        String result = null;
        if (configKey != null && configKey.length() > 0) {
            result = EOCore.getConfigItemString(configKey, TealeafEOLifecycleObject.getInstance());
            if (result == null) {
                result = EOCore.getConfigItemString(configKey, EOCore.getInstance());
            }
        }
        LogInternal.log(String.format("JavaScriptInterface:  defaultValueForConfigurableItem(%s)", configKey));
        return result;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void addAdditionalHttpHeader(String headerKey,String headerValue) {
        // The current header map may be null, in which case a new one is started. A repeated key
        // replaces its earlier value, and the map is always written back through
        // setAdditionalHeaders.
        HashMap<String, String> httpHeader = Tealeaf.getAdditionalHeaders();
        if(httpHeader == null) {
            httpHeader = new HashMap<String, String>();
        }
        httpHeader.put(headerKey, headerValue);
        LogInternal.log(String.format("JavaScriptInterface:  addAdditionalHttpHeader(%s, %s)", headerKey, headerValue));
        Tealeaf.setAdditionalHeaders(httpHeader);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final boolean logCustomEvent(String screenName) {
        LogInternal.log(String.format("JavaScriptInterface:  logCustomEvent(%s)", screenName));
        return Tealeaf.logCustomEvent(screenName);
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final boolean logCustomEvent(String screenName,String customDictionary) {
        // With no priority given, EOCore's default log level is used.
        return logCustomEvent(screenName,customDictionary,EOCore.getDefaultLogLevel());
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final boolean logCustomEvent(String screenName,String customDictionary,int priority) {
        // customDictionary must be JSON object text. getString turns each value into a string, so
        // '{"a":1}' becomes a=1 as text. Malformed JSON is logged and returns false without
        // logging any event.
        HashMap<String, String> customData = new HashMap <>();
        try {
            JSONObject obj = new JSONObject (customDictionary);
            Iterator<String> iterator = obj.keys();
            while(iterator.hasNext()) {
                String key = iterator.next();
                customData.put(key,obj.getString(key));
            }
        } catch (JSONException e) {
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: logCustomEvent issue.");
            return false;
        }
        LogInternal.log(String.format(Locale.getDefault(),"JavaScriptInterface:  logCustomEvent(%s, %s, %d)", screenName, customDictionary, priority));
        return Tealeaf.logCustomEvent(screenName,customData,priority);
    }
    /**
     * Each cbType the page's TLT library asks for is mapped to the tlBridge method of the same
     * purpose. The exception is logCustomEventBridge, which maps to the three-argument
     * logCustomEvent. The page must expose this object under the name tlBridge for these callbacks
     * to resolve.
     */
    public static final String hybridBridgeRegisterCallback() {
        String javascriptString = "TLT.registerBridgeCallbacks([ " +
                "{enabled: true, cbType: 'screenCapture', cbFunction: function (){tlBridge.screenCapture();}}," +
                "{enabled: true, cbType: 'enableTealeafFramework', cbFunction: function (){tlBridge.enableTealeafFramework();}}," +
                "{enabled: true, cbType: 'disableTealeafFramework', cbFunction: function (){tlBridge.disableTealeafFramework();}}," +
                "{enabled: true, cbType: 'requestManualServerPost', cbFunction: function (){tlBridge.requestManualServerPost();}}," +
                "{enabled: true, cbType: 'startNewTLFSession', cbFunction: function (){tlBridge.startNewTLFSession();}}," +
                "{enabled: true, cbType: 'currentSessionId', cbFunction: function (){return tlBridge.currentSessionId()}}," +
                "{enabled: true, cbType: 'setConfigurableItem', cbFunction: function (configItem, value){return tlBridge.setConfigurableItem(configItem, value);}}," +
                "{enabled: true, cbType: 'valueForConfigurableItem', cbFunction: function (configItem){return tlBridge.valueForConfigurableItem(configItem);}}," +
                "{enabled: true, cbType: 'defaultValueForConfigurableItem', cbFunction: function (configItem){return tlBridge.defaultValueForConfigurableItem(configItem);}}," +
                "{enabled: true, cbType: 'addAdditionalHttpHeader', cbFunction: function (key, value){return tlBridge.addAdditionalHttpHeader(key, value);}}," +
                "{enabled: true, cbType: 'logCustomEventBridge', cbFunction: function (eventName, jsonData, logLevel){return tlBridge.logCustomEvent(eventName, jsonData, logLevel);}}," +
                "{enabled: true, cbType: 'messageRedirect', cbFunction: function (data){tlBridge.addMessage(data);}}" +
                "]);";

        setHasLoaded(true);
        return javascriptString;
    }

    /**
     * Sends a DOM capture request to the page and always returns null. The capture id arrives
     * later, asynchronously, through setDCID.
     */
    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final static String performDOMCapture(Object wv, String parentLayoutId) {

        WebView androidWV = null;
        XWalkView xwalkWV = null;
        String webViewName = getWebViewStringId(wv);

        // Views are told apart by type, and Crosswalk by its exact class name. A view of neither
        // type leaves both references null, so the load call below throws, and the exception is
        // caught and logged.
        if(wv instanceof WebView) {
            androidWV = (WebView) wv;
        } else if ("org.xwalk.core.XWalkView".equals(wv.getClass().getName())) {
            xwalkWV = (XWalkView) wv;
        }

        // The web view name and parentLayoutId are inserted inside single-quoted JavaScript
        // literals, so a null name appears as the text 'null'. setDCID is called even when TLT or
        // logDOMCapture is missing, in which case it receives a null dcid.
        String webViewDCID = "function performDOMCapture() {" +
                                "    var dcid = null;" +
                                "    if (typeof TLT === \"undefined\") {" +
                                "        console.log('TLT is undefined!');" +
                                "    } else if (TLT.logDOMCapture === undefined) {" +
                                "        console.log('Could not invoke TLT.logDOMCapture API!');" +
                                "    } else {" +
                                "        dcid = TLT.logDOMCapture(window.document, {});" +
                                "        console.log('Native:logDOMCapture:' + dcid);" +
                                "    }" +
                                "     tlBridge.setDCID('" + webViewName + "', dcid, '"+parentLayoutId+"');};" +
                                "performDOMCapture();";

        try {
            // Loading a javascript: URL runs the script in the page that is currently loaded
            // rather than navigating away.
            if (androidWV != null)
                androidWV.loadUrl("javascript:" + webViewDCID);
            else
                xwalkWV.load("javascript:" + webViewDCID, null);
        } catch (Exception e) {
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: performDOMCapture issue.");
        }

        return null;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void setDCID(String webViewName, String dcidJS,String parentLayoutId){
        try {
            // Any exception from the cache is logged here instead of being thrown back into the
            // page's JavaScript.
            TLFCache.setDCID(webViewName, dcidJS, parentLayoutId);
            LogInternal.log("WebView Id is: " + webViewName + ", DCID value is: " + dcidJS+ ", parentLayoutId value is: "+parentLayoutId);
        }catch(Exception e){
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: setDCID issue.");
        }
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final static Boolean isTLTInitialized(Object wv) {
        // Blocks the calling thread until the page answers or a timeout passes, then returns the
        // page's answer, or false if there is none.
        Boolean tltResult = false;
        // The latch is created before the script is loaded so that an answer that arrives quickly
        // still finds a latch to count down.
        tltSync = new CountDownLatch(1);
        WebView androidWV = null;
        XWalkView xwalkWV = null;
        String webViewName = getWebViewStringId(wv);
        // Removing the previous entry ensures that a missing answer reads as false rather than as
        // an earlier result.
        tltMap.remove(webViewName);

        if(wv instanceof WebView) {
            androidWV = (WebView) wv;
        } else if ("org.xwalk.core.XWalkView".equals(wv.getClass().getName())) {
            xwalkWV = (XWalkView) wv;
        }

        // The script reports back in every case. It sends 'false' when TLT or isInitialized is
        // absent or throws, so the wait ends early instead of running to the timeout.
        String webViewTLTInitialized = "function performTLTInitialized() {" +
                                        "    var tltResultInitialized = 'false';" +
                                        "    try {" +
                                        "         if (typeof TLT === \"undefined\") {" +
                                        "             console.log('TLT is undefined!');" +
                                        "         } else if (TLT.isInitialized === undefined) {" +
                                        "             console.log('TLT.isInitialized is undefined!');" +
                                        "         } else {" +
                                        "             tltResultInitialized = TLT.isInitialized().toString();" +
                                        "             console.log('tltResultInitialized:' + tltResultInitialized);" +
                                        "         }" +
                                        "      } catch(err) {" +
                                        "      }" +
                                        "      tlBridge.setTLTInitialized('" + webViewName + "', tltResultInitialized);};" +
                                        "performTLTInitialized();";

        try {
            if (androidWV != null)
                androidWV.loadUrl("javascript:" + webViewTLTInitialized);
            else
                xwalkWV.load("javascript:" + webViewTLTInitialized, null);

            // WebViewDelay is in milliseconds. For example, with 500 and no reply within 500 ms,
            // await returns, the map has no entry, and the method returns false.
            int webViewDelay = EOCore.getConfigItemInt("WebViewDelay", TealeafEOLifecycleObject.getInstance());
            tltSync.await(webViewDelay, TimeUnit.MILLISECONDS);
            LogInternal.log("WebView Id is: " + webViewName + ", tltInitialized value is: " + tltMap.get(webViewName));
            // A missing entry, whether from a timeout or a reply for another view name, becomes
            // false.
            tltResult = tltMap.get(webViewName)==null?false:tltMap.get(webViewName);

        } catch (InterruptedException e) {
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: performTLTInitialized issue.");
        }

        return tltResult;
    }

    @JavascriptInterface
    @org.xwalk.core.JavascriptInterface
    public final void setTLTInitialized(String webViewId, String tltResultInitializedJS){
        try {
            // Replies are ignored until some isTLTInitialized call has created a latch.
            // Boolean.valueOf gives true only for "true" in any letter case, and null is treated
            // as false.
            if (tltSync != null) {
                Boolean convertBool = tltResultInitializedJS==null?false:Boolean.valueOf(tltResultInitializedJS);
                tltMap.put(webViewId, convertBool);
                tltSync.countDown();
            }
        }catch(Exception e){
            com.tl.uic.util.LogInternal.logException(e, "JavaScriptInterface: setTLTInitialized issue.");
        }
    }

    /**
     * Builds the name used to match page replies with web views. It returns null when the view has
     * no id or the application is unavailable.
     */
    private static String getWebViewStringId(Object wv){

        WebView androidWV = null;
        XWalkView xwalkWV = null;
        String webViewName = null;
        int webViewId = View.NO_ID;
        Object webViewTag = null;

        // Only an Android WebView has its tag read, so the tag fallback below never applies to an
        // XWalkView.
        if(wv instanceof WebView) {
            androidWV = (WebView) wv;
            webViewId = androidWV.getId();
            webViewTag = androidWV.getTag();
        } else if ("org.xwalk.core.XWalkView".equals(wv.getClass().getName())) {
            xwalkWV = (XWalkView) wv;
            webViewId = xwalkWV.getId();
        }

        // View.NO_ID is -1, so a view without an id keeps a null name.
        if (webViewId >= 0) {
            if (Tealeaf.getApplication()!=null) {
                Resources resources = Tealeaf.getApplication().getResources();
                try {
                    // For an id declared in resources this returns the full "package:type/entry"
                    // name.
                    webViewName = resources.getResourceName(webViewId);
                } catch(Resources.NotFoundException nfe){
                    // For an id that is not a resource, such as 12, the name is the view's String
                    // tag if WebViewSetTagForId is on and the tag is a String, for example
                    // "checkout". Otherwise it is the text "12".
                    boolean isTagEnabled = EOCore.getConfigItemBoolean("WebViewSetTagForId", TealeafEOLifecycleObject.getInstance());
                    if(isTagEnabled && wv instanceof WebView && webViewTag!=null && webViewTag instanceof String){
                        webViewName = (String) webViewTag;
                    }else{
                        webViewName = String.valueOf(webViewId);
                    }
                }
            }else{
                // Without the application the resources cannot be read, so the name stays null.
                LogInternal.log("Tealeaf application is null");
            }
        }

        LogInternal.log("WebView Id is: " + webViewName);
        return webViewName;
    }

}
