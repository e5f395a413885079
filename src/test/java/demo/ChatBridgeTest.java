/*
 * Each test launches MainActivity through Robolectric, takes the FrameLayout that onCreate set as
 * the content view, and drives ChatBridge's static calls. After a call it idles the main looper so
 * that posted work runs. It then reads what the game received from the newest log entry that
 * ConchJNI.RunJS writes. The tests cover the overlay's show, hide and remove, the rows of the
 * message list, counting and sending typed text, the emoji bar, the Enter key, and both branches
 * of the device-id request.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevel.game.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

// The chat overlay and the device id, driven through ChatBridge as the game's script calls them.
@RunWith(RobolectricTestRunner.class)
public class ChatBridgeTest {
    private MainActivity activity;
    private ViewGroup gameView;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // android.R.id.content holds the activity's content view; its first child is the
        // FrameLayout from onCreate.
        gameView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private ChatView showChat() {
        // 750 by 1334 is the design size; idling runs any posted UI work before the overlay is
        // read back as the first child.
        ChatBridge.showChatView(750, 1334);
        idle();
        return (ChatView) gameView.getChildAt(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String gameReceived() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ConchJNI");
        // The last ConchJNI entry is the latest script sent to the game; this throws if nothing
        // has been sent yet.
        return logs.get(logs.size() - 1).msg;
    }

    private static String callBack(String literal) {
        // Wraps a literal that is already in script form, quotes included, in the expected
        // callback call.
        return "PlatformNative.prototype.CallBackFuncXXX(" + literal + ")";
    }

    @Test
    public void showHideShowAgainAndRemoveOneOverlay() {
        ChatView chat = showChat();
        assertEquals(View.VISIBLE, chat.getVisibility());

        // true hides the overlay and false shows it again; remove leaves it GONE.
        ChatBridge.hideChatView(true);
        assertEquals(View.GONE, chat.getVisibility());
        ChatBridge.hideChatView(false);
        assertEquals(View.VISIBLE, chat.getVisibility());
        ChatBridge.removeChatView();
        assertEquals(View.GONE, chat.getVisibility());

        // Removing only hides the overlay: the game view still holds exactly one child, the same
        // instance.
        assertEquals(1, gameView.getChildCount());
        assertSame(chat, gameView.getChildAt(0));
    }

    @Test
    public void listsMessagesWithTimeLabelsAvatarsFramesAndEmoji() {
        RecyclerView list = (RecyclerView) showChat().findViewById(R.id.recylerView);
        final StringBuilder inserted = new StringBuilder();
        // Records each insertion as "start+count" so the grouping of time labels shows up in one
        // string.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.append(positionStart).append('+').append(itemCount).append(' ');
            }
        });
        int now = (int) (System.currentTimeMillis() / 1000);
        // Two days back makes the first message older than today, so its time label carries the
        // month and day.
        int old = now - 2 * 86400;

        // Arguments run content, own flag, icon, name, send time in seconds as a string, frame;
        // the second message has an empty frame.
        ChatBridge.addMsg("hello", false, "icon/touxiang_0.png", "Ann", "" + old, "icon/touxiang_0.png");
        ChatBridge.addMsg("/01", false, "icon/touxiang_0.png", "Ann", "" + (old + 100), "");
        ChatBridge.addMsg("mine", true, "file:///no/such.png", "Me", "" + (old + 300), "");
        ChatBridge.addMsg("later", false, "", "Bob", "" + (now - 60), "");
        idle();

        // Traced: the first message adds a time label and a row at 0 (0+2); the next two come 100
        // and 300 seconds after the first and add one row each (2+1, 3+1); the last comes about
        // two days later and adds a new label plus a row (4+2), six items in all.
        assertEquals("0+2 2+1 3+1 4+2 ", inserted.toString());
        // Going by the rows, 1003 is a time label, 1001 another user's message and 1002 the
        // player's own, which is the "mine" row at index 3.
        int[] types = {1003, 1001, 1001, 1002, 1003, 1001};
        assertEquals(types.length, list.getAdapter().getItemCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], list.getAdapter().getItemViewType(i));
        }
        View first = row(list, 1);
        View emoji = row(list, 2);
        // An older label reads "MM-dd HH:mm", a recent one only "HH:mm".
        assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(new Date(old * 1000L)), text(row(list, 0), R.id.timeLabel));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date((now - 60) * 1000L)), text(row(list, 4), R.id.timeLabel));
        assertEquals("hello", text(first, R.id.tv));
        assertEquals("mine", text(row(list, 3), R.id.tv));
        assertEquals("later", text(row(list, 5), R.id.tv));

        assertEquals(R.mipmap.touxiang_0, shadowOf(((ImageView) first.findViewById(R.id.ic_user)).getDrawable()).getCreatedFromResId());
        // The "mine" row's icon path can't be loaded, yet it shows touxiang_0 just as the row
        // whose icon names it does.
        assertEquals(R.mipmap.touxiang_0, shadowOf(((ImageView) row(list, 3).findViewById(R.id.ic_user)).getDrawable()).getCreatedFromResId());
        // The frame is visible when a frame path is given and invisible, still keeping its space,
        // when the path is empty.
        assertEquals(View.VISIBLE, first.findViewById(R.id.frame).getVisibility());
        assertEquals(View.INVISIBLE, emoji.findViewById(R.id.frame).getVisibility());

        Spanned spanned = (Spanned) ((TextView) emoji.findViewById(R.id.tv)).getText();
        // The three characters of "/01" are drawn as a single ImageSpan rather than as text.
        assertEquals(1, spanned.getSpans(0, 3, ImageSpan.class).length);
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void typedTextIsCountedAndSentTrimmed() {
        ChatView chat = showChat();
        EditText input = (EditText) chat.findViewById(R.id.editText);
        TextView count = (TextView) chat.findViewById(R.id.wordCount);

        input.setText(" hello ");
        // The count includes the spaces: " hello " is 7 of a 100-character limit.
        assertEquals("7/100", count.getText().toString());

        chat.findViewById(R.id.sendButton).performClick();
        // The text is sent trimmed, then the input is cleared and the count goes back to 0/100.
        assertEquals(callBack("\"hello\""), gameReceived());
        assertEquals("", input.getText().toString());
        assertEquals("0/100", count.getText().toString());

        input.setText("it's \"ok\"\nC:\\");
        chat.findViewById(R.id.sendButton).performClick();
        // Traced through quoting: the double quotes become \", the newline becomes \n and the
        // backslash becomes \\, while the apostrophe is left as it is.
        assertEquals(callBack("\"it's \\\"ok\\\"\\nC:\\\\\""), gameReceived());
    }

    @Test
    public void emojiBarTogglesAndSendsTheTappedCode() {
        ChatView chat = showChat();
        RecyclerView bar = (RecyclerView) chat.findViewById(R.id.emotion);
        View button = chat.findViewById(R.id.emotionButton);

        button.performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        button.performClick();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        button.performClick();
        // Idling lets the reopened bar lay out its children before the first one is tapped.
        idle();

        bar.getChildAt(0).performClick();
        // An emoji code reaches the game in single quotes, not in the double quotes that
        // JSONObject.quote gives, and the tap closes the bar.
        assertEquals(callBack("'/01'"), gameReceived());
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void enterInTheInputHidesTheSystemBars() {
        showChat().findViewById(R.id.editText).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Only these three flag bits are compared, so other visibility bits on the decor view
        // don't affect the result.
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
    }

    @Test
    public void deviceIdAfterARefusedPermissionFallsBackToAndroidId() {
        // The permission is not granted here, so reqIEMI has to ask for it and the fallback id is
        // built from this ANDROID_ID.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        ChatBridge.reqIEMI();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // On refusal the id is "as_" followed by the ANDROID_ID and then Build.SERIAL.
        assertEquals(callBack("\"as_a1b2c3" + Build.SERIAL + "\""), gameReceived());
    }

    @Test
    public void deviceIdWithPermissionIsTheHashedImei() {
        // Pins getMD5 to a 32-character lowercase hex digest, using the known MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Common.getMD5("abc"));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        ChatBridge.reqIEMI();
        // With the permission granted, the id is "imei_" plus the MD5 of the IMEI, sent at once
        // with no permission request.
        assertEquals(callBack("\"imei_af2d48f2495881aed1737bb21017f9b6\""), gameReceived());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
