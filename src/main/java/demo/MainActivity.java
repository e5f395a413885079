/*
 * Hosts the game in a FrameLayout content view and exposes UI and device calls that the game
 * script drives. onCreate stores the activity in a static field and registers a billing handler
 * with MarketLibFun, so every other call needs onCreate to have run first. The chat overlay is
 * built lazily on the UI thread and kept in a field that the message and send methods use. Each
 * result for the game, whether chat text or device id, goes through callBackGame, which runs one
 * fixed JavaScript callback with the value quoted as a string.
 */
package demo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import eldetia.game.Market.MarketLibFun;
import eldetia.game.browser.ConchJNI;
import googleBilling.GoogleBillingHandler;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Lets onRequestPermissionsResult recognise the answer to this activity's own phone-state
     * request.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;
    /**
     * Null until the first onCreate, so getActivity and showIEMIWithPermissionCheck depend on the
     * activity having been created.
     */
    private static MainActivity activity;

    // the LayaBox engine's game view would stand here
    private FrameLayout gameView;
    /**
     * Stays null until showChatView(true, ...) first runs, so addChatMsg and sendChatMessage need
     * the overlay to have been shown.
     */
    private ChatView chatView;

    public static MainActivity getActivity() {
        return activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        gameView = new FrameLayout(this);
        setContentView(gameView);
        // MarketLibFun's shop calls go through this handler, so it must be registered before the
        // game calls them.
        MarketLibFun.setGoogleBillingHandler(new GoogleBillingHandler());
    }

    // width and height are the game's design size; the overlay covers the screen
    public void showChatView(final boolean show, int width, final int height) {
        // View changes are done on the UI thread, so callers on any thread can use this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay is built only once; later calls just toggle its visibility, so the
                // screen size read on the first call is kept.
                if (show && chatView == null) {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // The overlay starts at 0,0 and fills the screen in pixels, and the design
                    // height is passed on to ChatView.
                    chatView = new ChatView(MainActivity.this, 0, 0, dm.widthPixels, dm.heightPixels, height);
                    gameView.addView(chatView);
                }
                // A hide request that arrives before any show does nothing, because no overlay
                // exists yet.
                if (chatView != null) {
                    chatView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    public void addChatMsg(final String message, final boolean isOwn, final String userName, final String userIcon, final int sendTime, final String userFrame) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatView.addMessage(message, isOwn, userName, userIcon, sendTime, userFrame);
            }
        });
    }

    public void getChatContent() {
        sendChatMessage();
    }

    public void sendChatMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the overlay's current text on the UI thread and hands it to the game.
                callBackGame(chatView.getContent());
            }
        });
    }

    public void hideBottomUIMenu() {
        // Hides the navigation and status bars; the immersive-sticky flag hides them again after a
        // swipe briefly reveals them.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showIEMIWithPermissionCheck() {
        // With the permission already granted the id is answered at once; otherwise the answer
        // comes later from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            callBackGame(Common.getDeviceId(activity));
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers to any other request code are ignored.
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            // Common.getDeviceId falls back by itself when the permission is refused
            callBackGame(Common.getDeviceId(this));
        }
    }

    private static void callBackGame(String value) {
        // JSONObject.quote turns the value into a double-quoted literal with escapes, so quotes,
        // backslashes and newlines stay inside the one string argument; for example hello gives
        // CallBackFuncXXX("hello").
        ConchJNI.RunJS("PlatformNative.prototype.CallBackFuncXXX(" + JSONObject.quote(value) + ")");
    }
}
