// Stand-in for the page inside the WebView: Robolectric's WebView runs no JavaScript and keeps only
// the last script. This one keeps every script the app evaluates, and answers each callback on the
// main looper as a page would, with the value the test gives it (JavaScript's "null" by default).
package stubs;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();
    public Function<String, String> page = script -> "null";

    public static PageWebView of(WebView webView) {
        return Shadow.extract(webView);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
        }
        if (callback != null) {
            String value = page.apply(script);
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(value));
        }
    }

    /** The scripts evaluated so far that contain the given text. */
    public List<String> scripts(String containing) {
        List<String> found = new ArrayList<>();
        synchronized (scripts) {
            for (String script : scripts) if (script.contains(containing)) found.add(script);
        }
        return found;
    }
}
