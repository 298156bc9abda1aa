/*
 * Lets the user edit how a shared plan's data is split between devices, through a
 * DataAllocationFragment that is attached once the engine connects. The plan config is fetched
 * lazily from the intent's plan mode type and kept across recreation in the instance state. Save
 * runs asynchronously: it checks the network, sets the saving flag, shows a loading spinner and
 * sends a group update request. The success and failure callbacks then clear the flag and either
 * close the screen with a toast or show a dialog offering retry or leave. Leaving with unsaved
 * quota changes asks for confirmation first, and refreshPlan keeps the menu's save and reset
 * buttons in step with the fragment.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.fragments.DataAllocationFragment;
import com.velnovel.android.mdm.client.common.interfaces.ISharedPlanView;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanPlanConfig;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanQuotaTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanRequestTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanResponse;
import com.velnovel.android.mdm.common.util.CommonUtils;

import java.util.List;

/**
 * Activity to manipulate the data allocation feature
 */
public class DataAllocationActivity extends UsageViewBaseActivity implements ISharedPlanView
{

    /**
     * Bundle key under which the plan config is parcelled across recreation.
     */
    private final String configKey = "shared_plan_config";
    /**
     * Kept for refreshPlan, which does nothing while this is null.
     */
    private Menu                    menu;
    // SharedPlanPlanConfig
    private SharedPlanPlanConfig    sharedPlanConfig;
    // UI tracking
    private boolean                 saving;
    // Allocation fragment
    private DataAllocationFragment  allocationFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_allocation_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The cancel icon is tinted with the theme's action bar text color and used as the up
        // indicator.
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_cancel);
        if (drawable != null) {
            int color = resolveThemeAttribute(R.attr.action_bar_text_color);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        if (actionBar != null)
        {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(drawable);
        }
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, getInsetsListener());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Stored before the early return, so refreshPlan always sees the latest menu.
        this.menu = menu;
        // Don't inflate menu if it already exists.
        if (menu.findItem(R.id.btn_save) != null)
        {
            // The menu already holds the buttons, so inflating again would duplicate them.
            return true;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.data_allocation_menu, menu);
        // Update the reset and save buttons.
        refreshPlan();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        navigateBack();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Home maps to the same guarded navigateBack as the back button; unknown items fall
        // through to the base class.
        switch (item.getItemId())
        {
            case android.R.id.home:
                navigateBack();
                return true;
            case R.id.btn_reset:
                resetAllocations();
                return true;
            case R.id.btn_save:
                saveAllocations();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Lets the edited config survive recreation without being fetched again.
        outState.putParcelable(configKey, sharedPlanConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Only restores when the key exists; otherwise getSharedPlanConfig loads lazily.
        if (savedInstanceState.containsKey(configKey))
        {
            sharedPlanConfig = savedInstanceState.getParcelable(configKey);
        }
    }

    //******** Utility Methods ********
    //*********************************

    /**
     * Starts the update of plan config
     */
    private void saveAllocations ()
    {
        if (!CommonUtils.isNetworkAvailable(getBaseContext()))
        {
            // A null response makes onSharedPlanFailure show the no-internet dialog, not the retry
            // dialog.
            onSharedPlanFailure((SharedPlanResponse) null);
            return;
        }

        // The saving flag blocks duplicate sends while a request is outstanding; both result
        // callbacks clear it.
        if (!saving && allocationFragment != null)
        {
            saving = true;
            // If nothing is allocated, clear the allocations.
            if (allocationFragment.getAllocatedTotal() == 0)
            {
                allocationFragment.clearAllocations();
            }

            // Show loading spinner while async task is running.
            showDialog(DialogType.LoadingSpinner);

            // Send group update request.
            if (allocationFragment != null)
            {
                // Whether the quota is relative comes from the group's quota type;
                // getSharedPlanConfig may fetch the config first.
                asyncSendGroupUpdateRequest(getGuid(), null, getSharedPlanConfig(), getSharedPlanConfig().getSharedPlanGroup().getQuotaType().equals(SharedPlanQuotaTypeEnum.Relative), allocationFragment.getDevices(), true);
            }
        }
    }

    /**
     * Clears the current allocations.
     */
    private void resetAllocations()
    {
        if (allocationFragment != null)
        {
            // Only clears the allocations; refreshPlan decides how the buttons respond.
            allocationFragment.clearAllocations();

        }
    }

    //********* Listeners **************
    //**********************************

    @Override
    protected final void onSharedPlanSuccess (SharedPlanResponse response)
    {
        // Only group update responses are handled here; every other request type goes to the base
        // class.
        if (response.getRequestType() == SharedPlanRequestTypeEnum.SendGroupUpdateRequest)
        {
            dismissDialogsOfType(DialogType.LoadingSpinner);

            // Toasting and closing only while saving limits this to responses for this screen's
            // own save.
            if (saving)
            {
                saving = false;
                // Show bottom popup: first parameter is current context, this or getBaseContext() will work,
                // second parameter is text to show in the popup, third length of time to be visible
                Toast.makeText(this, R.string.ZeroRatedTime_Dialog_Save_Toast, Toast.LENGTH_SHORT).show();
                // Leave the screen once saved.
                super.onBackPressed();
                // Slides the screen out downward; every exit in this class uses the same
                // transition.
                overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
            }
        }
        else
        {
            super.onSharedPlanSuccess(response);
        }
    }

    @Override
    protected final void onSharedPlanFailure (SharedPlanResponse response)
    {
        // Dismiss loading spinner (if applicable).
        if ((response != null) && (response.getRequestType() == SharedPlanRequestTypeEnum.SendGroupUpdateRequest))
        {
            dismissDialogsOfType(DialogType.LoadingSpinner);
            // Cleared so a retry from the dialog can send again.
            saving = false;
            // Show DataAllocationDialog.
            showDialog(DialogType.DataAllocationDialog);
        }
        else
        {
            // Show no internet dialog.
            showDialog(DialogType.NoInternetDialog);
        }
    }

    @Override
    public final void onDialogNegative (BaseDialog dialog)
    {
        // On the save-failed dialog, the negative button retries the save; on the unsaved-changes
        // dialog, it discards the changes and leaves.
        switch (dialog.getDialogType())
        {
            case DataAllocationDialog:
                saveAllocations();
                break;
            case DataAllocationChangeNoSaveDialog:
                super.onBackPressed();
                overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);

        }
    }

    @Override
    public final void onDialogConfirmed (BaseDialog dialog)
    {
        // Confirming the save-failed dialog leaves without saving; confirming the unsaved-changes
        // dialog only dismisses it and stays.
        switch (dialog.getDialogType())
        {
            case DataAllocationDialog:
                super.onBackPressed();
                overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
                break;
            case DataAllocationChangeNoSaveDialog:
                dialog.dismiss();

        }
    }

    //********** Overrides ***********
    //********************************

    private void navigateBack ()
    {
        // When the user tries to navigate away with unsaved changes to the data allocation, ask before leaving.
        if ((allocationFragment != null) && allocationFragment.hasQuotaChanges())
        {
            // The dialog's buttons decide, in onDialogNegative and onDialogConfirmed, whether to
            // leave.
            showDialog(DialogType.DataAllocationChangeNoSaveDialog);
            return;
        }

        // Finish activity if there are no changes made to the data allocation.
        super.onBackPressed();
        overridePendingTransition(R.anim.none, R.anim.slide_out_bottom);
    }

    @Override
    protected final void fetchData () {

        // Marks the activity inactive; allocation data comes from the fragment, not from here.
        setActiveState(false);
    }

    @Override
    protected final void onEngineConnected () {

        super.onEngineConnected();

        // Check if engine is connected.
        if (!checkEngineConnection())
        {
            // Stops here, so the fragment is only created once the engine really is connected.
            return;
        }

        // First connection creates and adds the fragment. A later connection re-adds the same
        // instance through addFragment only if it is no longer attached.
        if (allocationFragment == null)
        {
            // Create allocation fragment.
            allocationFragment = new DataAllocationFragment();

            // load child fragment to holder
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, allocationFragment, null)
                    .commit();
        }
        else if (!allocationFragment.isAdded())
        {
            addFragment(allocationFragment);
        }

    }

    //********** Getters ************
    //******************************

    @Override
    public final SharedPlanPlanConfig getSharedPlanConfig ()
    {
        // If shared plan config is null, query the database and create it.
        if (sharedPlanConfig == null)
        {
            // Without extras the config stays null; it is only fetched when the
            // "ARG_PLAN_MODE_TYPE" extra can be read.
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                sharedPlanConfig = syncFetchSharedPlanConfigForPlanModeType((PlanModeTypeEnum) extras.getParcelable("ARG_PLAN_MODE_TYPE"));
            }
        }

        return sharedPlanConfig;
    }

    @Override
    public final List<SharedPlanDevice> getDevices ()
    {
        // Queries the devices on every call; nothing is cached.
        return syncFetchAllSharedPlanDevices();
    }

    @Override
    public final Context getContext () {

        // Returns the base context.
        return getBaseContext();
    }

    //*********** UI Changes
    //******************************

    @Override
    public final void refreshPlan () {

        // Skipped until both the menu and an attached fragment exist, because either call site may
        // come first.
        if (menu != null && allocationFragment != null && allocationFragment.isAdded())
        {
            MenuItem resetMenu = menu.findItem(R.id.btn_reset);
            MenuItem saveButton = menu.findItem(R.id.btn_save);

            // If device size is 1, hide reset button.
            if (allocationFragment.getDevices().size() == 1)
            {
                // A single device means there is nothing to reset, so reset is hidden. Nothing
                // here shows it again.
                resetMenu.setVisible(false);
            }

            // Save is enabled only while the fragment reports quota changes.
            saveButton.setEnabled(allocationFragment.hasQuotaChanges());
            // A visible reset is disabled when fully allocated and enabled otherwise. For example,
            // with two devices and the whole quota assigned, reset is greyed out.
            if (allocationFragment.isFullyAllocated() && resetMenu.isVisible())
            {
                resetMenu.setEnabled(false);
            }
            else if (resetMenu.isVisible())
            {
                resetMenu.setEnabled(true);
            }
        }

    }
}
