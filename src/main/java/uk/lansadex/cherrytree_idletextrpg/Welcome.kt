/*
 * Shows a launch screen that asks Google Play whether an app update is available before letting
 * the player into MainActivity. onCreate hides the update notes and continue button, registers an
 * UpdateListener with the update manager and requests update info. onAppUpdateInfo either hands
 * that info to startUpdateFlow for an immediate update or calls showContinueButton, which also
 * serves as the fallback for every failure path. onResume repeats the info request so an immediate
 * update that is already under way can be picked up again.
 */
package uk.lansadex.cherrytree_idletextrpg

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

class Welcome : AppCompatActivity() {
    private lateinit var mainIntent: Intent
    private lateinit var continueButton: TextView
    private lateinit var loadingText: TextView
    private lateinit var updateLogText: TextView
    private lateinit var versionText: TextView
    private lateinit var updatesScrollView: ScrollView
    private lateinit var eventPatchLayout: ConstraintLayout

    /**
     * registerForActivityResult has to run before the activity reaches STARTED, so the launcher is
     * created as a property initializer rather than inside onCreate.
     */
    private val updateLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult(), this::onUpdateResult)

    private var updateManager: AppUpdateManager? = null
    private var updateListener: UpdateListener? = null
    /**
     * Set by the first showContinueButton call so that later calls, from failures or repeated
     * checks, do not rebuild the screen or attach another click listener.
     */
    private var continueShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        mainIntent = Intent(this, MainActivity::class.java)
        versionText = findViewById(R.id.wel_version)
        updateLogText = findViewById(R.id.updateLog)
        continueButton = findViewById(R.id.acceptUpdates)
        loadingText = findViewById(R.id.loadingPleaseWait)
        updatesScrollView = findViewById(R.id.updatesv)
        eventPatchLayout = findViewById(R.id.eventPatch)

        // Hide everything initially, show only loading text
        updatesScrollView.visibility = View.GONE
        eventPatchLayout.visibility = View.GONE
        continueButton.visibility = View.GONE
        versionText.text = getString(R.string.lastestUpdate)
        updateLogText.text = getString(R.string.updateLog)
        loadingText.text = "Checking for updates..."
        loadingText.visibility = View.VISIBLE

        // Fresh update check on every launch
        val manager = AppUpdateManagerFactory.create(this)
        updateManager = manager
        val listener = UpdateListener(this)
        updateListener = listener
        manager.registerListener(listener)
        // If the info request fails, for example because the Play Store cannot be reached, the
        // continue button is shown so the screen does not stay on the loading text.
        val appUpdateInfoTask = updateManager?.appUpdateInfo
        appUpdateInfoTask
            ?.addOnSuccessListener(::onAppUpdateInfo)
            ?.addOnFailureListener { showContinueButton() }
    }

    override fun onDestroy() {
        // Runs before super.onDestroy so the manager stops holding a listener that was built with
        // this activity.
        unregisterUpdateListener()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Only success is handled here; a failure on resume leaves the screen as it is.
        updateManager?.appUpdateInfo
            ?.addOnSuccessListener(::onAppUpdateInfo)
    }

    private fun onAppUpdateInfo(appUpdateInfo: AppUpdateInfo?) {
        if (appUpdateInfo != null &&
            appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
            appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            startUpdateFlow(appUpdateInfo)
            return
        }

        // With a null appUpdateInfo, every safe-call comparison gives null, which never equals a
        // constant, so updateInProgress is false and the method falls through to
        // showContinueButton.
        val updateInProgress = appUpdateInfo?.updateAvailability() ==
            UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ||
            appUpdateInfo?.installStatus() == InstallStatus.DOWNLOADING ||
            appUpdateInfo?.installStatus() == InstallStatus.INSTALLING

        if (updateInProgress) {
            startUpdateFlow(appUpdateInfo)
            return
        }

        showContinueButton()
    }

    private fun onUpdateResult(result: ActivityResult) {
        // Only codes other than RESULT_CANCELED and RESULT_OK, such as an in-app update failure,
        // reveal the continue button; these two return and leave the screen unchanged.
        if (result.resultCode == RESULT_CANCELED || result.resultCode == RESULT_OK) {
            return
        }

        showContinueButton()
    }

    fun unregisterUpdateListener() {
        val manager = updateManager
        if (manager != null) {
            val listener = updateListener
            if (listener != null) {
                manager.unregisterListener(listener)
                updateListener = null
            }
        }
        // The manager is cleared even when no listener was held, so later onResume calls do
        // nothing and startUpdateFlow takes its fallback branch.
        updateManager = null
    }

    fun showContinueButton() {
        if (continueShown) return
        continueShown = true

        loadingText.visibility = View.GONE
        updatesScrollView.visibility = View.VISIBLE
        eventPatchLayout.visibility = View.VISIBLE
        continueButton.visibility = View.VISIBLE
        continueButton.text = "Continue to Game"
        continueButton.setOnClickListener {
            startActivity(mainIntent)
            // Finishing the activity after launching MainActivity takes the welcome screen off the
            // back stack.
            finishAfterTransition()
        }
    }

    fun startUpdateFlow(appUpdateInfo: AppUpdateInfo?) {
        val manager = updateManager
        // The manager is null once unregisterUpdateListener has run, so a late call falls back to
        // the continue button instead of starting a flow.
        if (manager == null || appUpdateInfo == null) {
            showContinueButton()
            return
        }

        try {
            manager.startUpdateFlowForResult(
                appUpdateInfo,
                updateLauncher,
                AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE)
            )
        } catch (exception: Exception) {
            // Any exception from starting the flow, for example an info object that was already
            // used, leads to the continue button rather than a crash.
            showContinueButton()
        }
    }
}
