package example;

import android.app.Activity;
import android.webkit.WebView;

import collector.Collector;

import com.tl.uic.Tealeaf;
import com.tl.uic.javascript.JavaScriptInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The host app of the library, played by Robolectric: run it with mvn -q test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        final Collector collector = new Collector();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final WebView webView = new WebView(activity);
        webView.setId(1);
        activity.setContentView(webView);

        // The app's start, then the bridge on its web view.
        Tealeaf.enable(activity.getApplication());
        // The bridge comes after enable, which gives the library its Application.
        final JavaScriptInterface tlBridge = new JavaScriptInterface(activity, "webView");
        webView.getSettings().setJavaScriptEnabled(true);
        // The name must be tlBridge: the scripts the bridge sends call tlBridge.setDCID and
        // tlBridge.setTLTInitialized.
        webView.addJavascriptInterface(tlBridge, "tlBridge");
        // Robolectric's WebView runs no script. It only records the URL.
        webView.loadUrl("javascript:" + JavaScriptInterface.hybridBridgeRegisterCallback());

        // What the page's script calls.
        tlBridge.setConfigurableItem("PostMessageUrl", collector.url());
        tlBridge.addMessage("{\"type\":\"click\",\"target\":\"#buy\"}");
        tlBridge.logCustomEvent("checkout", "{\"total\":\"42\"}");
        tlBridge.screenCapture();
        // One post carries the click, the event and the screenshot.
        tlBridge.requestManualServerPost();

        // The screenshot's base64 is cut short here for reading.
        for (String body : collector.bodies) {
            // Keeps the first 40 characters of the image value and puts "..." in place of the
            // rest.
            System.out.println("The collector received: " + body.replaceAll("(\"image\":\"[^\"]{40})[^\"]*", "$1..."));
        }
        collector.stop();
    }
}
