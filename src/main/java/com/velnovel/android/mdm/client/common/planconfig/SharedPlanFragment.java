package com.velnovel.android.mdm.client.common.planconfig;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.dialog.BaseDialog;
import com.velnovel.android.mdm.client.common.dialog.DialogType;
import com.velnovel.android.mdm.client.common.view.CustomTextView;
import com.velnovel.android.mdm.client.common.view.IcomoonIcon;
import com.velnovel.android.mdm.common.sdk.entities.SharedPlanDevice;

/**
 * Base fragment for all shared plan fragment subclasses
 */
public abstract class SharedPlanFragment extends BaseSetPlanFragment implements SharedPlanView
{
    /**
     * Creates a shared plan member row view.
     * @param container The parent view, used for LayoutInflater
     * @param device The device model object containing the data for this member
     * @param adminMode True if in the shared plan member admin mode, or False if not.
     * @return A member row view that can be rendered in the list
     */
    private View createDeviceRow(ViewGroup container, final SharedPlanDevice device, boolean adminMode)
    {
        // Which layout is inflated depends on both whether the row's device is the admin and
        // whether the viewer is in admin mode.
        View view;

        // Is this the admin row?
        if (device.getIsAdmin())
        {
            view = getLayoutInflater().inflate(R.layout.shared_plan_connected_device_row_admin, container, false);

            // In admin mode the viewer is the admin, so the admin row is labelled as this device.
            if (adminMode)
            {
                ((CustomTextView) view.findViewById(R.id.text_this_device)).setText(getString(R.string
                                .PlanConfigScreen_Shared_This_Device));
            }
            else
            {
                ((CustomTextView) view.findViewById(R.id.text_this_device)).setText(getString(R.string
                                .PlanConfigScreen_Shared_Plan_Admin));
            }
        }
        else
        {
            // If we are viewing as the admin - then show not admin devices as users.
            if (adminMode)
            {
                // Only non-admin rows seen by the admin get a remove control; the admin row never
                // does.
                view = getLayoutInflater().inflate(R.layout.shared_plan_connected_device_row_user, container, false);
                view.findViewById(R.id.remove_member_container).setVisibility(View.VISIBLE);
                view.findViewById(R.id.remove_member_container).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public final void onClick(View v)
                    {
                        // The device is stored before the dialog opens so the confirmation can act
                        // on it; the bundle carries only its display name.
                        planState.setSharedPlanDevice(device);

                        // Show the delete device dialog
                        Bundle bundle = new Bundle();
                        bundle.putString("device_to_delete", device.getDisplayName());
                        host.openDialog(BaseDialog.createWithArguments(DialogType.SharedPlanRemoveMemberConfirmationDialog,
                                        bundle));
                    }
                });
            }
            // otherwise show devices as read-only
            else
            {
                // Read-only members reuse the admin row layout, with the cog hidden and a phone
                // icon shown.
                view = getLayoutInflater().inflate(R.layout.shared_plan_connected_device_row_admin, container, false);

                if (device.equals(planState.getSharedPlanDevice()))
                {
                    ((CustomTextView) view.findViewById(R.id.text_this_device)).setText(getString(R.string
                                    .PlanConfigScreen_Shared_This_Device));
                }
                else
                {
                    ((CustomTextView) view.findViewById(R.id.text_this_device)).setText(getString(R.string
                                    .PlanConfigScreen_Shared_Member));
                }

                view.findViewById(R.id.ic_cog).setVisibility(View.GONE);
                ((IcomoonIcon) view.findViewById(R.id.ic_device)).setText(getString(R.string.ic_mobile));
            }
        }

        // Set the display name of the device.
        ((TextView) view.findViewById(R.id.txt_plan_member_display_name)).setText(device.getDisplayName());
        // The server device id is stored as the tag, so rows can be matched to devices after they
        // are built.
        view.setTag(device.getServerDeviceId());
        return view;
    }

    /**
     * Populate the rows that display the devices giving the current state of the shared plan already in the
     * container with the data models set to planState
     */
    protected final void populateDeviceRows(ViewGroup container, boolean isAdmin)
    {
        // The managed device
        SharedPlanDevice device = planState.getSharedPlanDevice();

        // Update the device's display name
        device.setDisplayName(planState.getGroupName());

        // Remove all existing member rows
        container.removeAllViews();

        // Flag to track if the managed device exists in the list
        boolean inList = false;

        // Admin rows are inserted at index 0 and the others appended, so the admin comes first
        // whatever its place in the list.
        for (SharedPlanDevice member : planState.getSharedPlanDevices())
        {
            // Is this the managed device?
            if (device.getServerDeviceId().equals(member.getServerDeviceId()))
            {
                // Devices are matched by server device id, not equals, so the managed device is
                // not added twice.
                inList = true;
            }

            // Admin controls appear only when the caller asks for them and the managed device
            // really is the admin.
            View newDeviceRow = createDeviceRow(container, member, isAdmin && device.getIsAdmin());
            if (member.getIsAdmin())
            {
                container.addView(newDeviceRow, 0);
            }
            else
            {
                container.addView(newDeviceRow);
            }
        }

        // Add the managed device if it is not in the list
        if (!inList)
        {
            // The managed device always gets a row, even when the server list leaves it out or is
            // empty.
            View newDeviceRow = createDeviceRow(container, device, isAdmin && device.getIsAdmin());
            if (device.getIsAdmin())
            {
                container.addView(newDeviceRow, 0);
            }
            else
            {
                container.addView(newDeviceRow);
            }
        }
    }

    /**
     * Empty defaults let subclasses override only the callbacks they need.
     */
    @Override
    public void showDevice(SharedPlanDevice device)
    {

    }

    @Override
    public void onDevicesChanged()
    {

    }

    @Override
    public void onDeviceRemoved()
    {

    }

    @Override
    public void setEnabled(final boolean created)
    {

    }

    @Override
    public void showError(String message)
    {

    }

    @Override
    public void showDialog(BaseDialog dialog)
    {

    }

    @Override
    public void setLoading(boolean loading)
    {

    }

    @Override
    public void setAdminMode(final boolean adminMode)
    {

    }

    @Override
    public void setSubtitle(final String subtitle)
    {

    }

    @Override
    public void setVisible(final boolean visible)
    {

    }

    @Override
    public void setSelectedIndex(int index)
    {

    }

    @Override
    public boolean isSharedPlanEnabled()
    {
        return planState != null && planState.isSharedPlanActive();
    }


}
