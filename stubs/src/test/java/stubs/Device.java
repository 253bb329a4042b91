// The device stand-in for the tests and the start command: Robolectric is the device here, and this
// sets it up as a phone would be (a Wi-Fi network, or none) and runs calls as the device runs them
// (page bridge calls on the WebView's own thread while the main looper keeps going).
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;
import com.pelbevel.retailedge.web.AndroidWebInterface;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public final class Device {
    static {
        // Android's libraries (Retrofit, OkHttp) ask the VM's name to know they run on Android, and
        // Retrofit then answers on the main thread as on a device.
        System.setProperty("java.vm.name", "Dalvik");
    }

    private Device() {
    }

    /** Connects the device to an unmetered Wi-Fi network (online) or to no network at all. */
    public static void online(Context context, boolean online) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        org.robolectric.shadows.ShadowConnectivityManager shadow = shadowOf(manager);
        shadow.clearAllNetworks();
        if (!online) {
            shadow.setActiveNetworkInfo(null);
            shadow.setDefaultNetworkActive(false);
            return;
        }
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI);
        shadow.addNetwork(network, info);
        shadow.setActiveNetworkInfo(info);
        shadow.setDefaultNetworkActive(true);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadow.setNetworkCapabilities(network, capabilities);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setLinkSpeed(866);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /** Runs the main looper until the condition holds (background threads post their results to it). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper for a while, letting background work finish. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("settling", () -> System.currentTimeMillis() > end);
    }

    /**
     * Calls the page's `android` bridge as the WebView does: on a looper thread of its own (as the
     * WebView's JavaBridge thread is), while the main looper runs. Returns what the call returns and
     * rethrows what it throws.
     */
    public static <T> T bridge(WebView webView, Function<AndroidWebInterface, T> call) {
        AndroidWebInterface bridge = (AndroidWebInterface) shadowOf(webView).getJavascriptInterface("android");
        AtomicReference<Object> result = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            Looper.prepare();
            try {
                result.set(new Object[] {call.apply(bridge)});
            } catch (Throwable error) {
                result.set(error);
            }
        }, "JavaBridge");
        thread.start();
        waitUntil("the bridge call", () -> result.get() != null);
        if (result.get() instanceof RuntimeException) throw (RuntimeException) result.get();
        if (result.get() instanceof Throwable) throw new AssertionError((Throwable) result.get());
        @SuppressWarnings("unchecked")
        T value = (T) ((Object[]) result.get())[0];
        return value;
    }
}
