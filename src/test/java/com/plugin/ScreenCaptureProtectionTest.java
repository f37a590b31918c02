/*
 * Builds a Cordova web view around a Robolectric activity, with plugin entries and preferences
 * loaded from plugin.xml, and keeps every plugin result in a list instead of sending it to
 * JavaScript. Each test sends an action name through the plugin manager, then checks the returned
 * status and the window's FLAG_SECURE bit or the log. setUp must run first, because the plugin
 * manager exists only after init.
 */
package com.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Xml;
import android.view.WindowManager;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

/**
 * Runs the plugin in Cordova's own host classes, registered from the project's plugin.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureProtectionTest {
    private static final String SERVICE = "ScreenCaptureProtection";
    private static final int SECURE = WindowManager.LayoutParams.FLAG_SECURE;

    private final List<PluginResult> results = new ArrayList<>();
    private Activity activity;
    private CordovaWebViewImpl webView;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The path is relative, so the working directory must hold plugin.xml, or setup throws and
        // every test fails.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
            // Keeping results here is what lets exec read a status back.
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.add(result);
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());
    }

    /**
     * Each call gets a new callback id from the result count; for example, after two calls the id
     * is callback2 and get(2) is read, assuming each exec adds one result. getStatus gives an int,
     * hence the ordinal() comparisons.
     */
    private int exec(String action) {
        webView.getPluginManager().exec(SERVICE, action, "callback" + results.size(), "[]");
        return results.get(results.size() - 1).getStatus();
    }

    private int windowFlags() {
        return activity.getWindow().getAttributes().flags;
    }

    @Test
    public void preventActionsSetFlagSecure() {
        for (String action : new String[]{"preventScreenshot", "preventScreenRecord"}) {
            // Clearing first proves that the flag seen afterwards was set by this action.
            activity.getWindow().clearFlags(SECURE);
            assertEquals(action, PluginResult.Status.OK.ordinal(), exec(action));
            assertEquals(action, SECURE, windowFlags() & SECURE);
        }
    }

    @Test
    public void allowActionsClearFlagSecure() {
        for (String action : new String[]{"allowScreenshot", "allowScreenRecord"}) {
            // Setting the flag first proves that this action cleared it.
            activity.getWindow().addFlags(SECURE);
            assertEquals(action, PluginResult.Status.OK.ordinal(), exec(action));
            assertEquals(action, 0, windowFlags() & SECURE);
        }
    }

    @Test
    public void unknownActionIsInvalidAndLeavesTheWindowAlone() {
        int flags = windowFlags();
        // An empty name matches no action, so the whole flag word must stay unchanged.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec(""));
        assertEquals(flags, windowFlags());
    }

    @Test
    public void displayEventsAreLogged() {
        // Fetching the plugin creates it, so it is running before the display events fire.
        webView.getPluginManager().getPlugin(SERVICE);
        int id = ShadowDisplayManager.addDisplay("w480dp-h800dp");
        // Each idle drains the main looper so the display callback runs before the next change.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDisplayManager.changeDisplay(id, "w800dp-h480dp");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDisplayManager.removeDisplay(id);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> lines = new ArrayList<>();
        // The collected messages are printed on failure to show what was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CaptureProtection")) {
            lines.add(item.msg);
        }
        assertTrue(lines.toString(), lines.contains("=> display add event " + id));
        assertTrue(lines.toString(), lines.contains("=> display change event " + id));
        assertTrue(lines.toString(), lines.contains("=> display remove event " + id));
    }
}
