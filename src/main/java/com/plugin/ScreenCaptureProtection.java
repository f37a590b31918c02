/*
 * A Cordova plugin that lets page script turn the host activity's FLAG_SECURE window flag on or
 * off, which blocks or allows screenshots and screen recording of that window. The screenshot and
 * record actions share one handler each and answer through the callback once the UI thread has
 * changed the flag. It also listens for display events on the main looper and keeps a list of
 * display ids, adding and removing them on the UI thread.
 */
package com.plugin;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class ScreenCaptureProtection extends CordovaPlugin{

    private DisplayManager displayManager;
    private Context appContext;
    private Activity activity;
    private ContentObserver contentObserver = null;
    Handler handler;
    /**
     * Holds ids of added displays for which getDisplay returned null; an id leaves the list when
     * that display is removed.
     */
    private List<Integer> displayIds;
    private DisplayManager.DisplayListener displayListener;

    public ScreenCaptureProtection() {

    }
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
        appContext = activity.getApplicationContext();
        displayIds = new ArrayList<>();

        this.displayManager = (DisplayManager) appContext.getSystemService(Context.DISPLAY_SERVICE);
        // Bound to the main looper so the display listener's callbacks arrive on the main thread;
        // the callback returns false and so consumes no message.
        handler = new Handler(appContext.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                return false;
            }
        });
        displayListener = new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(final int displayId) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The id is stored only when the lookup yields no Display object.
                        Display disp = displayManager.getDisplay(displayId);
                        if(disp == null){
                            displayIds.add(Integer.valueOf(displayId));
                        }
                        try {
                            Log.d("CaptureProtection", "=> display add event " + displayId);
                        }  catch (Exception e){
                            Log.e("CaptureProtection", "display add event Error with displayId: " + displayId + ", error: " + e.getMessage());
                        }
                    }
                });

            }

            @Override
            public void onDisplayRemoved(final int displayId) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Finds the position first and then removes by position, because
                        // remove(int) takes an index; for example, id 5 at position 0 gives
                        // indexOf 0 and remove(0).
                        int index = displayIds.indexOf(displayId);
                        if(index > -1){
                            displayIds.remove(index);
                        }
                        Log.d("CaptureProtection", "=> display remove event " + displayId);
                    }
                });
            }

            @Override
            public void onDisplayChanged(int displayId) {
                // Only logs, straight on the handler's thread, without going through
                // runOnUiThread.
                Log.d("CaptureProtection", "=> display change event " + displayId);
            }
        };
        // Must come after displayListener is assigned above, or a null listener would be
        // registered.
        displayManager.registerDisplayListener(displayListener, handler);
    }

    @Override
    public void onDestroy() {
        // Stops display callbacks once the plugin is torn down, so they no longer reach this
        // instance's activity.
        displayManager.unregisterDisplayListener(displayListener);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        // Returns true once the work is queued; the real result reaches script later through
        // callbackContext, and unknown actions return false.
        if(action.equals("allowScreenshot") || action.equals("allowScreenRecord")){
            allowScreenshot(callbackContext);
        } else if (action.equals("preventScreenshot") || action.equals("preventScreenRecord")){
            preventScreenshot(callbackContext);
        } else {
            return false;
        }
        return true;
    }
    
    private void preventScreenshot(final CallbackContext callbackContext){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
                try{
                    // Window flags are changed inside runOnUiThread; any exception is reported to
                    // script as an error instead of escaping.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    callbackContext.success();
                } catch(Exception e){
                    callbackContext.error("preventScreenshot error");
                }
            }
        });
    }
    
    private void allowScreenshot(final  CallbackContext callbackContext){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Clearing the flag when it was never set still succeeds.
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    callbackContext.success();
                } catch(Exception e){
                    callbackContext.error("allowScreenshot error");
                }
            }
        });
    }
}
