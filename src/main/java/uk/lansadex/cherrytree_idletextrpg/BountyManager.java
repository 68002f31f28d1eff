/*
 * Loads the active community bounty once the player is online, keeps the player's own progress in
 * three maps, uploads it in a transaction and lets the player claim finished tasks' rewards in
 * another. Progress moves from pendingProgress into uploadingProgress while an upload runs, then
 * is dropped on success or merged back into pendingProgress on failure. An "expired" result sets
 * disabled and drops all pending progress. activeBounty stays null until loadBounty's three
 * chained reads finish, and every method that walks the tasks needs it set, as refreshBounties and
 * showRows need timeRemaining and bountiesWrap assigned.
 */
package uk.lansadex.cherrytree_idletextrpg;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The community bounties: the active bounty and its tasks from the store, the player's progress,
 * its uploads (counted in EventManager.checkWeeklyEvent), the bounty board and its rewards.
 * The bounty lives in communityBounties/activeBounty, its tasks in its bounties collection and each
 * player's progress in its participants collection.
 */
public class BountyManager {

    MainActivity activity;
    DatabaseManager databaseManager;
    /**
     * Null until loadBounty succeeds; tasks() reads its d field as the task list.
     */
    com.google.android.gms.common.api.internal.j_2 activeBounty;

    ScrollView bountyScreen;
    TextView timeRemaining;
    LinearLayout bountiesWrap;
    View claimRewardsView, learnMoreView;

    /** The player's progress per task id, including what is not uploaded yet. */
    HashMap<String, Long> myProgress = new HashMap<>();
    /** Progress counted but not yet sent. */
    HashMap<String, Long> pendingProgress = new HashMap<>();
    /** Progress being sent by the running upload. */
    HashMap<String, Long> uploadingProgress = new HashMap<>();
    /**
     * Ids whose reward was already claimed, rebuilt from the participant document on load and
     * extended after each successful claim; showRows marks these "Claimed".
     */
    List<String> claimedTasks = new ArrayList<>();
    /**
     * disabled is set when an upload result is anything but "success"; both upload callbacks clear
     * uploading.
     */
    boolean disabled = false, uploading = false;
    long lastActionTime = 0, lastUploadTime = 0;

    public BountyManager(MainActivity activity, DatabaseManager databaseManager) {
        this.activity = activity;
        this.databaseManager = databaseManager;
    }

    /**
     * All four must hold; DatabaseManager leaves firestore null and offlineMode true when nobody
     * signs in, so this is false offline.
     */
    public boolean isLoggedIn() {
        return databaseManager != null && databaseManager.firestore != null && databaseManager.currentUser != null && !databaseManager.offlineMode;
    }

    public u7.j_2 getEventRef() {
        return databaseManager.firestore.a("communityBounties").d("activeBounty");
    }

    /** Loads the active bounty, its tasks and the player's progress. */
    public void loadBounty() {
        if (!isLoggedIn()) {
            return;
        }
        // Three reads run in sequence: the bounty document, then its tasks, then this player's
        // participant document, so activeBounty exists before onMyProgress walks the tasks.
        getEventRef().b().addOnSuccessListener(event -> {
            // A bounty document without an id or end date leaves activeBounty null, so
            // refreshBounties and claimRewards then do nothing.
            if (!event.c() || event.i("id") == null || event.j("endDate") == null) {
                return;
            }
            getEventRef().a("bounties").a().addOnSuccessListener(tasks -> {
                // A missing or non-true active field counts as false.
                activeBounty = new com.google.android.gms.common.api.internal.j_2(Boolean.TRUE.equals(event.e("active")),
                        event.i("id"), event.j("endDate"), readTasks(tasks));
                // Restarts the upload clock at load, measured as elapsed time since boot, so
                // changes to the device clock do not move it.
                lastUploadTime = android.os.SystemClock.elapsedRealtime();
                getEventRef().a("participants").d(databaseManager.currentUser.b.a).b().addOnSuccessListener(this::onMyProgress);
            });
        });
    }

    private static ArrayList<BountyTask> readTasks(u7.h0_2 snapshots) {
        ArrayList<BountyTask> tasks = new ArrayList<>();
        for (u7.k_2 snapshot : snapshots) {
            BountyTask task = new BountyTask();
            task.id = snapshot.g();
            task.skill = snapshot.i("skill");
            task.method = snapshot.i("method");
            // Numeric fields go through DatabaseManager.getLong, so a missing one reads as 0.
            task.target = DatabaseManager.getLong(snapshot, "target");
            task.progress = DatabaseManager.getLong(snapshot, "progress");
            task.reward = snapshot.i("reward");
            task.rewardAmount = DatabaseManager.getLong(snapshot, "rewardAmount");
            // A task without a skill or method is left out, so it gets no row, upload or reward.
            if (task.skill != null && task.method != null) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Throws NullPointerException while activeBounty is still null; callers check it first or run
     * only after loadBounty has set it.
     */
    @SuppressWarnings("unchecked")
    private List<BountyTask> tasks() {
        return (List<BountyTask>) activeBounty.d;
    }

    private void onMyProgress(u7.k_2 snapshot) {
        for (BountyTask task : tasks()) {
            Long progress = snapshot.h(task.id);
            if (progress != null) {
                // The shown figure adds progress counted here but not yet uploaded: 40 stored plus
                // 5 pending shows 45. A task with no stored value keeps whatever myProgress
                // already holds.
                myProgress.put(task.id, progress + pendingProgress.getOrDefault(task.id, 0L));
            }
        }
        // Cleared first so the list matches the participant document rather than growing on each
        // reload.
        claimedTasks.clear();
        // A missing or non-list field leaves no claimed tasks; each id becomes a string through
        // String.valueOf.
        if (snapshot.d("claimedTasks") instanceof List) {
            for (Object id : (List<?>) snapshot.d("claimedTasks")) {
                claimedTasks.add(String.valueOf(id));
            }
        }
    }

    /**
     * Reads the bounty and its tasks, then adds the uploaded progress to each task and to the
     * player's participant document. A bounty that is gone, replaced or ended takes nothing.
     */
    public String runUploadTransaction(u7.j_2 eventRef, u7.j_2 participantRef, Map<String, u7.j_2> bountyRefs, String bountyId,
                                       Map<String, Long> toUpload, String userId, u7.p0_2 transaction) throws u7.u_2 {
        // Every document is read before the first write in the transaction.
        u7.k_2 event = transaction.a(eventRef);
        Map<String, u7.k_2> bounties = new HashMap<>();
        for (Map.Entry<String, u7.j_2> ref : bountyRefs.entrySet()) {
            bounties.put(ref.getKey(), transaction.a(ref.getValue()));
        }
        t5.p_2 end = event.j("endDate");
        // Any failed check returns "expired" before a write, so neither the tasks nor the
        // participant document change; the id check keeps progress counted for an earlier bounty
        // off a new one.
        if (!event.c() || !bountyId.equals(event.i("id")) || !Boolean.TRUE.equals(event.e("active")) || end == null || end.b(t5.p_2.d()) <= 0) {
            return "expired";
        }
        Map<String, Object> updates = new HashMap<>();
        updates.put("displayName", userId);
        for (Map.Entry<String, Long> entry : toUpload.entrySet()) {
            // Entries whose task snapshot fails the same c() check as the event are skipped both
            // for the task and for the participant's fields.
            if (bounties.get(entry.getKey()).c()) {
                transaction.d(bountyRefs.get(entry.getKey()), "progress", u7.s_2.b(entry.getValue()));
                updates.put(entry.getKey(), new u7.q_2(entry.getValue()));
            }
        }
        // One write carries all the participant's fields, after the task writes.
        transaction.c(participantRef, updates, u7.l0_2.c);
        return "success";
    }

    /** The in-flight copy is cleared; a bounty that was no longer open stops counting. */
    public void onUploadSuccess(String bountyId, String result) {
        // Both callbacks drop the in-flight copy, so it never outlives its upload.
        uploading = false;
        uploadingProgress.clear();
        if (!"success".equals(result)) {
            // Dropping pending progress here means nothing more is sent for this bounty.
            disabled = true;
            pendingProgress.clear();
        }
    }

    /** The in-flight copy goes back into the pending progress for the next upload. */
    public void onUploadFailure(String bountyId, Map<String, Long> toUpload, Exception e) {
        uploading = false;
        uploadingProgress.clear();
        // Summing keeps progress counted during the upload: pending {a: 3} plus a failed batch {a:
        // 5} becomes {a: 8}.
        for (Map.Entry<String, Long> entry : toUpload.entrySet()) {
            pendingProgress.merge(entry.getKey(), entry.getValue(), Long::sum);
        }
    }

    /** Shows the time left and one row per task, with the community's progress read anew. */
    public void refreshBounties() {
        if (activeBounty == null) {
            return;
        }
        // activeBounty's c field is read as the end timestamp and compared with the corrected
        // server time; 0 or less shows "Ended".
        long remaining = ((t5.p_2) activeBounty.c).i().getTime() - databaseManager.getServerTime();
        timeRemaining.setText(remaining > 0 ? formatTime(remaining) : "Ended");
        // Rows are drawn at once from the cached progress, then again when fresh community
        // progress arrives and replaces each matching task's progress by id.
        getEventRef().a("bounties").a().addOnSuccessListener(snapshots -> {
            for (BountyTask fresh : readTasks(snapshots)) {
                for (BountyTask task : tasks()) {
                    if (task.id.equals(fresh.id)) {
                        task.progress = fresh.progress;
                    }
                }
            }
            showRows();
        });
        showRows();
    }

    private void showRows() {
        bountiesWrap.removeAllViews();
        for (BountyTask task : tasks()) {
            // Claimed wins over Complete, which needs community progress at or above the target;
            // 900 of 1,000 shows "In progress".
            String state = claimedTasks.contains(task.id) ? "Claimed" : task.progress >= task.target ? "Complete" : "In progress";
            bountiesWrap.addView(activity.createInfoRow(activity.getItemIcon(task.reward), task.method + " (" + task.skill + ")",
                    "Community: " + MainActivity.formatNumber(task.progress) + " / " + MainActivity.formatNumber(task.target)
                            + "\nYou: " + MainActivity.formatNumber(myProgress.getOrDefault(task.id, 0L))
                            + "\nReward: " + MainActivity.formatNumber(task.rewardAmount) + "x " + task.reward + " - " + state));
        }
    }

    public void showBountyInfo() {
        activity.openInfoDialog("Community Bounties Info");
        activity.dialogList.addView(activity.createInfoRow(R.drawable.help, "How does it work?",
                "Everyone's skilling actions count towards the bounty tasks below, at most one action every 3 seconds. Your progress is uploaded every 10 minutes."));
        activity.dialogList.addView(activity.createInfoRow(R.drawable.bountyboard, "Rewards",
                "Once the community finishes a task, everyone who helped with it can claim its reward once."));
    }

    /**
     * Gives the reward of each finished task that the player helped with and has not claimed, in
     * one transaction that records the claimed tasks, so a second claim gives nothing.
     */
    public void claimRewards() {
        if (!isLoggedIn() || activeBounty == null) {
            return;
        }
        u7.j_2 participantRef = getEventRef().a("participants").d(databaseManager.currentUser.b.a);
        // References come from the cached task list, so only tasks known since the last load can
        // be claimed.
        Map<String, u7.j_2> taskRefs = new HashMap<>();
        for (BountyTask task : tasks()) {
            taskRefs.put(task.id, getEventRef().a("bounties").d(task.id));
        }
        databaseManager.showLoading();
        // On failure the loading view is hidden and the error's message shown, which covers the
        // abort thrown when nothing is left to claim.
        databaseManager.firestore.d(u7.q0_2.b, t -> claimTransaction(participantRef, taskRefs, t))
                .addOnSuccessListener(this::onRewardsClaimed)
                .addOnFailureListener(e -> {
                    databaseManager.hideLoading();
                    activity.showToast(e.getMessage());
                });
    }

    private List<BountyTask> claimTransaction(u7.j_2 participantRef, Map<String, u7.j_2> taskRefs, u7.p0_2 transaction) throws u7.u_2 {
        u7.k_2 participant = transaction.a(participantRef);
        // A missing or non-list claimedTasks counts as nothing claimed yet.
        List<?> claimed = participant.d("claimedTasks") instanceof List ? (List<?>) participant.d("claimedTasks") : new ArrayList<>();
        List<BountyTask> rewards = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (BountyTask task : tasks()) {
            u7.k_2 snapshot = transaction.a(taskRefs.get(task.id));
            // Three rules per task: the freshly read community progress has reached the cached
            // target, the player's own stored count for the task is above 0, and the task is not
            // already claimed.
            if (DatabaseManager.getLong(snapshot, "progress") >= task.target && DatabaseManager.getLong(participant, task.id) > 0
                    && !claimed.contains(task.id)) {
                rewards.add(task);
                ids.add(task.id);
            }
        }
        // Throwing aborts the transaction, so nothing is written and the failure listener shows
        // this message.
        if (rewards.isEmpty()) {
            throw new u7.u_2("You have no bounty rewards to claim", u7.t_2.ABORTED);
        }
        // Only the ids claimed in this run are written under claimedTasks, in the same transaction
        // as the reads that checked them.
        transaction.d(participantRef, "claimedTasks", new u7.o_2(ids));
        return rewards;
    }

    private void onRewardsClaimed(List<BountyTask> rewards) {
        databaseManager.hideLoading();
        for (BountyTask task : rewards) {
            claimedTasks.add(task.id);
            // showGain is false because each reward gets its own notification; an "Avatar # Name"
            // reward unlocks that avatar instead of adding an item.
            activity.addItem(task.rewardAmount, task.reward, false);
            activity.showNotification(activity.getItemIcon(task.reward), "Bounty Reward", "You received " + MainActivity.formatNumber(task.rewardAmount) + "x " + task.reward + "!");
        }
        showRows();
    }

    /** "2d 5h", "5h 30m" or "30m". */
    public static String formatTime(long ms) {
        // 190,800,000 ms gives 2 days and 53 % 24 = 5 hours, so "2d 5h"; 19,800,000 ms gives "5h
        // 30m". Minutes are dropped once days appear.
        long days = ms / 86400000L, hours = ms / 3600000L % 24, minutes = ms / 60000L % 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        return hours > 0 ? hours + "h " + minutes + "m" : minutes + "m";
    }
}
