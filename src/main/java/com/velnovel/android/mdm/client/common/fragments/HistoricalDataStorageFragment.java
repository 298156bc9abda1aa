package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IHistoricalUsageStore;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;
import com.velnovel.android.mdm.client.common.view.IcomoonIconButton;
import com.velnovel.android.mdm.common.sdk.entities.HistoricalUsageInterval;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;

/**
 * Fragment with two dropdown rows for how much history to keep. Its host activity must implement
 * IHistoricalUsageStore, since the listener is used without a null check.
 */
public final class HistoricalDataStorageFragment extends BaseFragment
        implements PopupMenu.OnMenuItemClickListener
{
    /**
     * @return a new instance of this fragment
     */
    public static HistoricalDataStorageFragment newInstance()
    {
        return new HistoricalDataStorageFragment();
    }

    /**
     *  This is our listener
     */
    private IHistoricalUsageStore listener;

    /**
     *  Inflates our view. We also look to the listener (the activity holding this fragment)
     *  for the latest interval (for the new monthly dropdown)
     *
     * @param inflater
     * @param parent
     * @param savedInstanceState
     * @return the root view, hidden until {@link #refresh()} is called
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState)
    {
        // Inflater and context are kept because refresh() and formatInterval() run later, outside
        // this callback.
        layoutInflater = inflater;
        activityContext = getActivity();
        // We ask the fragment activity for the interval
        usageInterval = listener.getLatestInterval();
        // This is where we inflate the linear layout
        rootView = layoutInflater.inflate(R.layout.linear_layout_vertical, parent, false);
        // Resources are cached for the plural lookups in formatInterval().
        resources = getResources();
        // Set up the view hierarchy
        container = (LinearLayout) rootView.findViewById(R.id.root);
        // The header row is created against the container, while the two dropdown rows are created
        // without it; all three are then added in order.
        titleView = RowViewFactory.createHeaderRowFromResource(activityContext , R.string.HistoricalDataStorage_Title, layoutInflater, container);
        dataLimitView = RowViewFactory.createDropdownRowFromResource(activityContext, R.string.HistoricalDataStorage_Data_Limit, R.string.HistoricalDataStorage_Data_Limit_Description, layoutInflater);
        hourlyLimitView = RowViewFactory.createDropdownRowFromResource(activityContext, R.string.HistoricalDataStorage_Hourly_Limit, R.string.HistoricalDataStorage_Hourly_Limit_Description, layoutInflater);
        // Add views to the container
        container.addView(titleView);
        // Row order here sets the on-screen order: title, data limit, hourly limit.
        container.addView(dataLimitView);
        container.addView(hourlyLimitView);
        // Let's hide it
        rootView.setVisibility(View.INVISIBLE);
        // Return this to the fragment manager
        return rootView;
    }

    /**
     * Picks up the fragment activity as the history store, if it implements it
     *
     * @param context
     */
    @Override
    public void onAttach(final Context context)
    {
        // The host activity is stored as the listener only if it implements the interface;
        // otherwise listener stays null and onCreateView fails on first use.
        super.onAttach(context);
        // A context that does not implement the callback interface is ignored
        try{
            listener = (IHistoricalUsageStore) context;
        } catch (ClassCastException e){

        }
    }

    /**
     * Called by hosting fragment activity onResume to update the current visible
     * interval time intervals for both monthly and hourly history
     */
    public void refresh(){
        // Grab the dropdown views
        dataLimitDropdown = (IcomoonIconButton) dataLimitView.findViewById(
                R.id.dropdown);
        // Both rows come from the same factory, so each holds its own R.id.dropdown and the
        // lookups do not collide.
        hourlyLimitDropdown = (IcomoonIconButton) hourlyLimitView.findViewById(
                R.id.dropdown);
        // Set up the default dropdown menus for monthly and hourly
        HistoricalUsageInterval defaultDataLimitInterval = new HistoricalUsageInterval(
                IntervalTypeEnum.Monthly, -1);
        // Count -1 marks an unset interval; formatInterval shows it as "all history".
        HistoricalUsageInterval defaultHourlyLimitInterval = new HistoricalUsageInterval(
                IntervalTypeEnum.Monthly, -1);
        // Set up the intervals used to show information
        HistoricalUsageInterval dataLimitInterval = listener.getPreviousInterval(
                defaultDataLimitInterval);
        // The data row takes the previous interval and the hourly row the next one, each asked for
        // with the same monthly -1 default.
        HistoricalUsageInterval hourlyLimitInterval = listener.getNextInterval(
                defaultHourlyLimitInterval);
        // Gets the interval information
        dataLimitText = formatInterval(dataLimitInterval);
        hourlyLimitText = formatInterval(hourlyLimitInterval);
        // Sets up the text based on the date interval
        dataLimitDropdown.setText(dataLimitText);
        hourlyLimitDropdown.setText(hourlyLimitText);
        // Create both of the popup menus
        createPopupMenu(this, DATA_LIMIT_PREFERENCE,
                dataLimitDropdown, dataLimitIds);
        // Only the hourly popup gets the extra item for the stored interval; it must be built
        // first so that item can be ordered among the existing ones.
        addCurrentIntervalItem(createPopupMenu(this, HOURLY_LIMIT_PREFERENCE, hourlyLimitDropdown,
                hourlyLimitIds));
        // Show the now populated view
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Formats the given interval into readable text
     * @param interval the interval to format
     * @return the text, or the "all history" text if the interval has no positive count
     */
    private String formatInterval(final HistoricalUsageInterval interval)
    {
        // This is the fallback for counts of zero or below and for interval types not handled
        // below.
        String text = activityContext.getString(R.string.HistoricalDataStorage_Data_Limit_All_History);
        // Grab the number of the intervals from the object passed in
        int intervalNumber = interval.getIntervalCount();
        // If the interval is valid...
        if (interval.getIntervalCount() > 0)
        {
            // Pick the appropriate text
            interval.getIntervalCount();
            switch (interval.getIntervalType())
            {
                case Monthly:
                    // The plural form is picked by count, e.g. 1 gives the singular month text and
                    // 3 the plural, and the count is then formatted into it.
                    text = String.format(resources.getQuantityString(R.plurals.Month_Text_Quantity, intervalNumber), intervalNumber);
                    break;
                case Weekly:
                    text = String.format(resources.getQuantityString(R.plurals.Week_Text_Quantity, intervalNumber), intervalNumber);
                    break;
                case Daily:
                    text = String.format(resources.getQuantityString(R.plurals.Day_Text_Quantity, intervalNumber), intervalNumber);
                    break;
                default:
                    break;
            }
        }

        // Otherwise, let us return what we started with
        return text;
    }

    /**
     * Creates a popup menu on the given view, with one item per title resource,
     * and shows it when the view is clicked.
     *
     * @param listener receives the item clicks
     * @param groupID menu group of the items
     * @param view anchor view of the popup
     * @param menuItemTitlesInt title resources, also used as item ids
     * @return the popup menu
     */
    private PopupMenu createPopupMenu(PopupMenu.OnMenuItemClickListener listener,
                              int groupID, View view, int[] menuItemTitlesInt)
    {
        // Just making a standard popup menu
        final PopupMenu popup = new PopupMenu(getContext(), view);
        // Add the items to the list
        int i = 1;
        // Each title resource id doubles as the item id, so intervalFromId() can map a clicked
        // item straight back to an interval. Order starts at 1, leaving order 0 free in front of
        // the first item.
        for (int menuItemTitleInt : menuItemTitlesInt)
        {
            // New menu items are added with the group, the id, the order (i)
            // and the title (as id)
            popup.getMenu().add(groupID, menuItemTitleInt, i, menuItemTitleInt);
            ++i;
        }
        // Item clicks go to the given listener
        popup.setOnMenuItemClickListener(listener);

        // We set up an on click listener just to show the popup
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // A new OnClickListener is set on each refresh, replacing the one from the old
                // popup.
                popup.show();
            }
        });

        return popup;
    }

    /**
     * Adds a special, current interval item to the hourly limit popup. This is only done
     * when the stored interval does not match one of the predefined intervals.
     *
     * @param popup
     */
    private void addCurrentIntervalItem(final PopupMenu popup)
    {
        // Without a stored interval there is nothing to add.
        if (usageInterval != null)
        {
            int insertAt = 0;
            int currentDays = usageInterval.toDays();
            // Stays set when no predefined interval matches or is longer
            boolean shouldInsert = true;
            // First we'll calculate the menu item order to insert the current interval at
            for (final int limitId : hourlyLimitIds)
            {
                // insertAt tracks the last id checked; if the loop ends without a break, it is the
                // id of the final item.
                insertAt = limitId;
                HistoricalUsageInterval currentInterval = intervalFromId(limitId);
                // This relies on HistoricalUsageInterval.equals comparing by value, since
                // intervalFromId builds a new object every time.
                if (usageInterval.equals(currentInterval))
                {
                    // If the current interval is found then do nothing (ie: don't insert)
                    shouldInsert = false;
                    break;
                }
                // Otherwise if we encounter a longer interval
                if (currentDays < currentInterval.toDays())
                {
                    // Found one that's bigger then it's safe to insert before the rest
                    shouldInsert = true;
                    break;
                }
            }
            if (shouldInsert)
            {
                // All we are really getting here is the order
                MenuItem currentIntervalItem = popup.getMenu().findItem(insertAt);
                // The new item goes one order slot before the first longer entry. For example, 2
                // weeks sits before "1 month" (order 2), at order 1, which ties with "1 week".
                // Ties keep insertion order, so the new item lands after "1 week".
                int currentIntervalIndex = currentIntervalItem.getOrder() - 1;
                // Then adds it to the popup menu
                popup.getMenu().add(HOURLY_LIMIT_PREFERENCE,
                        currentLimitId, currentIntervalIndex, formatInterval(usageInterval));
            }
        }
    }

    /**
     * This id is the sentinel for the inserted current-interval item; intervalFromId() matches it
     * through the literal Integer.MAX_VALUE, so the two must stay equal.
     */
    private final int currentLimitId = Integer.MAX_VALUE;
    int[] dataLimitIds = new int[]{
            R.string.HistoricalDataStorage_Data_Limit_1_Month,
            R.string.HistoricalDataStorage_Data_Limit_3_Months,
            R.string.HistoricalDataStorage_Data_Limit_6_Months,
            R.string.HistoricalDataStorage_Data_Limit_All_History};

    /**
     * The entries must stay in increasing length, because addCurrentIntervalItem stops at the
     * first longer one.
     */
    int[] hourlyLimitIds = {
            R.string.HistoricalDataStorage_Hourly_Limit_1_Week,
            R.string.HistoricalDataStorage_Data_Limit_1_Month,
            R.string.HistoricalDataStorage_Data_Limit_3_Months,
            R.string.HistoricalDataStorage_Data_Limit_All_History};

    /**
     * Text that appears in the monthly dropdown.
     * The purpose is to see if the previous input was the same value as what was selected
     * - If it is the same, we don't have to write anything
     */
    private String dataLimitText;

    /**
     * Text that appears in the hourly dropdown.
     * Purpose: see above
     */
    private String hourlyLimitText;

    private LinearLayout container;
    private Context activityContext;
    private LayoutInflater layoutInflater;

    private View rootView;
    private View titleView;
    private View dataLimitView;
    private View hourlyLimitView;
    private IcomoonIconButton dataLimitDropdown;
    private IcomoonIconButton hourlyLimitDropdown;

    // Latest interval reported by the listener
    private HistoricalUsageInterval usageInterval;

    // Menu group ids of the two dropdowns
    private final static int DATA_LIMIT_PREFERENCE = 0;
    /**
     * The group id tells onMenuItemClick which dropdown an item came from, so it must differ from
     * DATA_LIMIT_PREFERENCE.
     */
    private final static int HOURLY_LIMIT_PREFERENCE = 1;

    /**
     * Action triggered when a new historical interval item is selected by user interaction
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item)
    {
        // Element in the view can be determined by groupID
        switch (item.getGroupId())
        {
            case DATA_LIMIT_PREFERENCE:
                onDataLimitItemSelected(item);
                return true;
            case HOURLY_LIMIT_PREFERENCE:
                onHourlyItemSelected(item);
                return true;
            default:
                return false;
        }
    }

    /**
     * @param item menu item id
     * @return the interval the menu item stands for
     */
    private HistoricalUsageInterval intervalFromId(final int item)
    {
        IntervalTypeEnum intervalType = IntervalTypeEnum.Monthly;
        int intervalCount = -1;
        // Goes through the list of supported identifiers
        switch (item)
        {

            // This is the current-interval item; it mirrors the stored interval, or the monthly -1
            // default when there is none.
            case Integer.MAX_VALUE:
                intervalCount = usageInterval == null ? -1 : usageInterval.getIntervalCount();
                intervalType = usageInterval == null ? IntervalTypeEnum.Monthly :
                        usageInterval.getIntervalType();
                break;
            case R.string.HistoricalDataStorage_Data_Limit_1_Month:
                intervalCount = 1;
                intervalType = IntervalTypeEnum.Monthly;
                break;

            case R.string.HistoricalDataStorage_Data_Limit_3_Months:
                intervalCount = 3;
                intervalType = IntervalTypeEnum.Monthly;
                break;

            case R.string.HistoricalDataStorage_Data_Limit_6_Months:
                intervalCount = 6;
                intervalType = IntervalTypeEnum.Monthly;
                break;

            case R.string.HistoricalDataStorage_Hourly_Limit_1_Week:
                intervalCount = 1;
                intervalType = IntervalTypeEnum.Weekly;
                break;

            // Unknown ids, "all history" among them, fall through to monthly with count -1.
            default:
                break;
        }

        return new HistoricalUsageInterval(intervalType, intervalCount);
    }

    /**
     * This is where holding onto the hourlyLimitText variable comes in to play
     *
     * @param item
     */
    private void onHourlyItemSelected(final MenuItem item)
    {
        // Get the text
        String itemText = (String) item.getTitle();
        // Check if it is the same as what we have
        if (!itemText.equals(hourlyLimitText))
        {
            // if it's NOT, then grab the new interval identifier
            HistoricalUsageInterval interval = intervalFromId(item.getItemId());
            // And hand the new interval and its text to the listener
            listener.setIntervalNote(interval, itemText);
        }
    }

    /**
     * This is where holding onto the dataLimitText variable comes in to play
     *
     * @param item
     */
    private void onDataLimitItemSelected(final MenuItem item)
    {
        // The item title is compared to the shown text so that picking the current value again
        // sends nothing to the listener.
        final String itemText = (String) item.getTitle();
        if (!itemText.equals(dataLimitText))
        {
            final HistoricalUsageInterval newInterval = intervalFromId(item.getItemId());
            listener.setIntervalLabel(newInterval, itemText);
        }
    }

    /**
     * Quick set method
     *
     * @param intervalText
     */
    public void setDataLimitText(String intervalText)
    {
        // This updates the text used to spot a repeated pick; it does not change the dropdown
        // label.
        dataLimitText = intervalText;
    }

    /**
     * Quick set method
     *
     * @param intervalText
     */
    public void setHourlyLimitText(String intervalText)
    {
        // This updates the text used to spot a repeated pick; it does not change the dropdown
        // label.
        hourlyLimitText = intervalText;
    }
}
