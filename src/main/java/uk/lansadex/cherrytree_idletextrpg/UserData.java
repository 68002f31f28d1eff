package uk.lansadex.cherrytree_idletextrpg;

/**
 * The player's online balances, loaded from the userinfo document.
 */
public class UserData {
    long premiumTokens;
    long passTokens;
    long friendGifts;
    long eventTokens;
}
