package uk.lansadex.cherrytree_idletextrpg;

/**
 * The token balance that a premium shop purchase left.
 */
public class PurchaseResult {
    long premiumTokens;
}
