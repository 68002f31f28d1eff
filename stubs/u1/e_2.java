/* Stand-in for the billing service's product details: its id, and a().a its formatted price. */
package u1;

public class e_2 {

    /** The product's one-time purchase offer. */
    public static final class Offer {
        public final String a;

        Offer(String a) {
            this.a = a;
        }
    }

    public final String productId;
    private final Offer offer;

    e_2(String productId, String price) {
        this.productId = productId;
        this.offer = new Offer(price);
    }

    public Offer a() {
        return offer;
    }
}
