// Stand-in for the LayaBox (Conch) engine's JNI bridge, which runs JavaScript in the game.
// The engine is not rebuilt here: RunJS logs the script the game would receive.
package eldetia.game.browser;

import android.util.Log;

public class ConchJNI {
    public static void RunJS(String script) {
        Log.d("ConchJNI", script);
    }
}
