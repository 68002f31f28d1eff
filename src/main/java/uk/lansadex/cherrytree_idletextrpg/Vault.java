/*
 * Vault holds only ActiveVault, a record of one vault event's state. Its fields are
 * package-private, so code in this package can change them directly, while the getters only read.
 */
package uk.lansadex.cherrytree_idletextrpg;

/**
 * The Vault event: a code the community works out together before the time runs out.
 */
public class Vault {

    public static class ActiveVault {
        boolean vaultAvailable;
        boolean finished;
        String reward;
        String code;
        t5.p_2 endDate;
        long rewardAmount;
        boolean claimedVault;
        long hintChance;

        /**
         * Arguments come in a different order from the fields; finished is not a parameter and
         * always starts false.
         */
        public ActiveVault(boolean vaultAvailable, String reward, long rewardAmount, t5.p_2 endDate, boolean claimedVault, String code, long hintChance) {
            this.vaultAvailable = vaultAvailable;
            this.reward = reward;
            this.rewardAmount = rewardAmount;
            this.endDate = endDate;
            this.claimedVault = claimedVault;
            this.code = code;
            this.finished = false;
            this.hintChance = hintChance;
        }

        public boolean isAvailable() {
            return vaultAvailable;
        }

        public boolean isFinished() {
            return finished;
        }

        public String getReward() {
            return reward;
        }

        public long getRewardAmount() {
            return rewardAmount;
        }

        public t5.p_2 getEndDate() {
            return endDate;
        }

        public boolean claimedVault() {
            return claimedVault;
        }

        public String getCode() {
            return code;
        }

        public long getHintChance() {
            return hintChance;
        }
    }
}
