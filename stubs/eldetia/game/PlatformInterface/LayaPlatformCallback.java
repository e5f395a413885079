// Stand-in for the LayaBox engine's platform callback into the game's script.
// The engine is not rebuilt here: each callback logs what the game would receive.
package eldetia.game.PlatformInterface;

import android.util.Log;

public class LayaPlatformCallback {
    private static final LayaPlatformCallback instance = new LayaPlatformCallback();

    public static LayaPlatformCallback GetInstance() {
        return instance;
    }

    public void LP_BuyPropsCallback(String result) {
        Log.d("LayaPlatformCallback", result);
    }
}
