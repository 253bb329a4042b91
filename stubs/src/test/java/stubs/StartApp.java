// The start command's launcher: starts the app the way Android would, in Robolectric, with the
// portal stand-in and the device's Keystore stand-in, and prints what the screen shows.
//   -Dstart.online=false      the device has no network
//   -Dstart.login=USER:PASS   then logs in through the login page's bridge call
//   -Dstart.download=CODE     then downloads that module through the page's bridge call, with this
//                             launcher playing Android's download service
//   -Dstart.restart=true      then closes the app and starts it again from the launcher (stored user)
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.pelbevel.retailedge.R;
import com.pelbevel.retailedge.activity.WebActivity;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app from its launch intent as a Robolectric activity, then steps through the optional
 * login, module download and restart in that order, each chosen by a system property. After each
 * step it waits a fixed number of milliseconds and then prints the WebView's last loaded URL,
 * whether the bottom navigation is shown, and any snackbar text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        PortalServer.start();
        KeystoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        Device.online(context, !"false".equals(System.getProperty("start.online")));

        ActivityController<? extends Activity> app = launch(context);
        show("started", app.get());

        String login = System.getProperty("start.login");
        if (login != null) {
            WebActivity activity = (WebActivity) app.get();
            String[] credentials = login.split(":", 2);
            Device.bridge(activity.currentWebFragment.webView,
                    bridge -> {
                        bridge.login(credentials[0], credentials.length > 1 ? credentials[1] : "");
                        return null;
                    });
            Device.settle(1500);
            show("after android.login(" + credentials[0] + ", …)", app.get());
        }
        String download = System.getProperty("start.download");
        if (download != null) {
            WebActivity activity = (WebActivity) app.get();
            Device.bridge(activity.currentWebFragment.webView, bridge -> bridge.download(download));
            Device.settle(1000);
            DownloadServiceStandIn.completeAll(context);
            Device.settle(1500);
            show("after android.download(" + download + ")", app.get());
            File modules = new File(context.getFilesDir(), "modules");
            System.out.println("   modules installed: " + Arrays.toString(modules.list()));
        }
        if ("true".equals(System.getProperty("start.restart"))) {
            app.pause().stop().destroy();
            app = launch(context);
            show("started again from the launcher", app.get());
        }
    }

    private static ActivityController<? extends Activity> launch(Context context) throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activity =
                (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launcher).setup();
        Device.settle(1500);
        return controller;
    }

    private static void show(String when, Activity activity) {
        WebActivity web = (WebActivity) activity;
        System.out.println("== " + when);
        System.out.println("   screen:            " + shadowOf(web.currentWebFragment.webView).getLastLoadedUrl());
        System.out.println("   bottom navigation: "
                + (web.binding.bottomNavigation.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        View snackbar = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        if (snackbar != null) System.out.println("   snackbar:          " + ((TextView) snackbar).getText());
    }
}
