/*
 * Static entry points that forward chat requests to MainActivity and keep no state of their own.
 * Most calls go through MainActivity.getActivity(), so they assume an activity is already
 * available.
 */
package demo;

import android.util.Log;

public class ChatBridge {
    private static String TAG = "[ChatBridge]";

    public static void showChatView(int width, int height) {
        Log.d(TAG, "showChatView**************** Width " + width + " Height " + height);

        MainActivity.getActivity().showChatView(true, width, height);
    }

    /**
     * hideChatView(true) hides the panel and hideChatView(false) shows it; zero width and height
     * are passed either way.
     */
    public static void hideChatView(boolean isHide) {
        Log.d(TAG, "hideChatView++++++++++++++");
        MainActivity.getActivity().showChatView(!isHide, 0, 0);
    }

    public static void removeChatView() {
        MainActivity.getActivity().showChatView(false, 0, 0);
    }


    public static void sendMsg() {
        Log.d(TAG, "sendMsg---------------------");
        MainActivity.getActivity().getChatContent();
    }

    public static void doSendMessage(){
        MainActivity.getActivity().sendChatMessage();
    }

    public static void addMsg(String message, boolean isOwn, String userIcon, String userName, String sendTime, String userFrame) {
        Log.d(TAG, "addMsg=================");
        // sendTime arrives as text and is parsed to an int, so a non-numeric value throws
        // NumberFormatException.
        MainActivity.getActivity().addChatMsg(message, isOwn, userName, userIcon, Integer.parseInt(sendTime), userFrame);
    }

    public static void reqIEMI() {
        MainActivity.showIEMIWithPermissionCheck();
    }
}
