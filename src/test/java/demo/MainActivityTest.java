/*
 * Builds MainActivity through its whole create-start-resume lifecycle, then checks that onCreate
 * stored it as the static instance and gave MarketLibFun a billing handler.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import eldetia.game.Market.MarketLibFun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: launches the game shell as Android would.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchesAndHandsTheBillingHandlerToTheShop() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity, MainActivity.getActivity());
        // "[]" is an empty product array, the list the registered handler reports when no products
        // have been set.
        assertEquals("[]", MarketLibFun.getProductListForGooglePlay().toString());
    }
}
