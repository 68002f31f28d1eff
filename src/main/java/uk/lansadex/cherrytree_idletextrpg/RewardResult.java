package uk.lansadex.cherrytree_idletextrpg;

/**
 * What a claimed challenge reward gave, with the new token balance.
 */
public class RewardResult {
    long premiumTokens;
    long reward;
}
