/*
 * Stand-in for the billing service (plain, no store behind it): it connects at once, lists the
 * products asked for with their prices from the "billing" settings (SharedPreferences, key the
 * product id, "£0.99" when unset), and answers every purchase unpaid. Only a test sets paid.
 */
package u1;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    /** The outcome of one purchase flow. */
    public interface PurchaseListener {
        void onPurchaseResult(e_2 product, boolean paid);
    }

    public static boolean paid = false;

    private final SharedPreferences settings;

    public BillingClient(Context context) {
        settings = context.getSharedPreferences("billing", Context.MODE_PRIVATE);
    }

    public void startConnection(Runnable onReady) {
        onReady.run();
    }

    /** The products, in the order asked. */
    public List<e_2> queryProducts(List<String> productIds) {
        List<e_2> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(new e_2(id, settings.getString(id, "£0.99")));
        }
        return products;
    }

    public void launchPurchase(e_2 product, PurchaseListener listener) {
        listener.onPurchaseResult(product, paid);
    }
}
