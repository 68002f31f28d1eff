package uk.lansadex.cherrytree_idletextrpg;

/**
 * An item of the premium shop, loaded from the store.
 */
public class PremiumShopItem {
    String name;
    String description;
    long amount;
    long price;
    boolean capped;
    String id;
}
