package uk.lansadex.cherrytree_idletextrpg;

/**
 * ShopItem represents an item that can be purchased from the game store.
 */
public class ShopItem {

    /**
     * name of the item
     */
    private final String itemName;

    /**
     * The description that describes the item
     */
    private final String itemDescription;

    /**
     * The currency that the item is being purchased with
     */
    private final String purchaseCurrency;

    /**
     * The amount that the purchase will award.
     */
    private final long purchaseAmount;

    /**
     * The price of the item, in ((purchaseCurrency))
     */
    private final long purchasePrice;

    /**
     * Initialises a new instance of ShopItem, given its name, description, purchase currency, amount and price
     * @param itemName The name of the item that is for sale
     * @param itemDescription The description of the item that is for sale
     * @param purchaseCurrency The currency used to purchase the item
     * @param purchaseAmount The amount that is awarded when the item is bought
     * @param purchasePrice The cost price of the item, in ((purchaseCurrency))
     */
    public ShopItem(String itemName, String itemDescription, String purchaseCurrency, long purchaseAmount, long purchasePrice) {
        // Stored as given with no checks: null strings, zero or negative amounts and prices are
        // all accepted, so callers must validate before constructing.
        this.itemName = itemName;
        this.itemDescription = itemDescription;
        this.purchaseCurrency = purchaseCurrency;
        // Amount and price are independent; for example an item awarding 500 for a price of 100
        // keeps both values unchanged, with no ratio computed here.
        this.purchaseAmount = purchaseAmount;
        // All fields are final, so an item never changes after construction; a new price or amount
        // needs a new ShopItem.
        this.purchasePrice = purchasePrice;
    }

    /**
     * Return the item description
     * @return The item's description
     */
    public String getItemDescription() {
        return this.itemDescription;
    }

    /**
     * Return the item name
     * @return The item's name
     */
    public String getItemName() {
        return this.itemName;
    }

    /**
     * Return the purchase amount (the amount of what the user receives) when purchasing this item
     * @return The amount of what the user receives on purchase
     */
    public long getPurchaseAmount() {
        return this.purchaseAmount;
    }

    /**
     * Return the currency used to purchase this item
     * @return The currency to purchase the item with
     */
    public String getPurchaseCurrency() {
        // The currency is a plain string, so any comparison against a balance's currency must
        // match it exactly, including case.
        return this.purchaseCurrency;
    }

    /**
     * Return the amount paid for this item in ((purchaseCurrency))
     * @return The price of the item, in ((purchaseCurrency))
     */
    public long getPurchasePrice() {
        return this.purchasePrice;
    }
}
