package com.velnovel.android.mdm.client.common.view;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IIntervalSelector;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;

/**
 * Helper class to control menu State based on the selection of objects from within a list by date.
 */
public final class IntervalMenuController
{
	/**
	 * The context used to access resources that will populate the menu
	 */
	private Context context;

	/**
	 * The view anchored to the menu
	 */
	private View anchorView;

	/**
	 * The popup menu that is displayed.
	 */
	private PopupMenu menu;

	/**
	 * A reference to the owner of this object. Used to notify the owner if the status of the menu or list changes.
	 */
	private IIntervalSelector listener;

	/**
	 * The currently selected index of the custom selection
	 */
	private int customIndex = -1;

	/**
	 * The currently selected interval type
	 */
	private IntervalTypeEnum intervalType = IntervalTypeEnum.Daily;

	/**
	 * Constructs a new IntervalMenuController object
	 * 
	 * @param context
	 *            The context used to access resources that will populate the menu
	 * @param listener
	 *            Reference to the recipient of menu item selection events
	 */
	public IntervalMenuController(Context context, IIntervalSelector listener)
	{
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Displays the menu over the specified view
	 * 
	 * @param v
	 *            The view over which the popup window of menu items is anchored
	 */
	public void showMenu(View v)
	{
		// The popup is rebuilt only when the anchor changes. Call rebuildMenu to refresh it on the
		// same anchor.
		if (this.anchorView != v)
		{
			this.anchorView = v;
			this.menu = new PopupMenu(this.context, this.anchorView);
			this.menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// Force the item to display a selection check mark
					item.setChecked(true);

					// Notify the client of the selection
					onMenuItemSelected(item);

					return true;
				}
			});
			rebuildMenu();
		}

		this.menu.show();
	}

	/**
	 * Dismisses the menu's popup window.
	 */
	public void dismissMenu()
	{
		if (this.menu != null)
		{
			this.menu.dismiss();
		}
	}

	/**
	 * Gets the activation index for this object that is associated with the menu
	 * 
	 * @return a non-negative index if a custom interval option within a list is active; otherwise a negative index
	 */
	public int getCustomIndex()
	{
		return this.customIndex;
	}

	/**
	 * Sets the activation index that is used by this object to control priority of the custom interval option
	 * 
	 * @param index
	 *            A non-negative index indicating that a custom interval option within a list is active; otherwise a negative index
	 */
	public void setCustomIndex(int index)
	{
		if (this.customIndex != index)
		{
			this.customIndex = index;
		}
	}

	/**
	 * Gets the activation IntervalTypeEnum for a selection of particular interval type within the menu
	 * 
	 * @return a valid IntervalTypeEnum from the standard interval set
	 */
	public IntervalTypeEnum getIntervalType()
	{
		return this.intervalType;
	}

	/**
	 * Sets the activation IntervalTypeEnum that is used by this object to control which item to show
	 * 
	 * @param intervalType
	 *            A valid IntervalTypeEnum from the standard interval set
	 */
	public void setIntervalType(IntervalTypeEnum intervalType)
	{
		if (this.intervalType != intervalType && intervalType != IntervalTypeEnum.Unknown)
		{
			this.intervalType = intervalType;
		}
	}

	/**
	 * Completely regenerates the view item list that populate the popup menu.
	 */
	public void rebuildMenu()
	{
		if (this.listener == null || this.menu == null)
		{
			// cannot continue without an owner and a menu
			return;
		}

		// Clear the list prior to rebuilding
		this.menu.getMenu().clear();
		int groupId;
		int titleResId;

		// Add the standard interval period options
		for (IntervalTypeEnum item : IntervalTypeEnum.values())
		{
			// Item ids 0 to 3 are the standard intervals. onMenuItemSelected decodes these same
			// ids.
			groupId = -1;
			titleResId = 0;

			if (item != IntervalTypeEnum.Unknown && this.listener.isIntervalSupported(item))
			{
				switch (item)
				{
					case Hourly:
						groupId = 0;
						titleResId = R.string.DateTimeSelector_Hour;

						break;

					case Daily:
						groupId = 1;
						titleResId = R.string.DateTimeSelector_Day;
						break;
					case Weekly:
						groupId = 2;
						titleResId = R.string.DateTimeSelector_Week;
						break;
					case Monthly:
						groupId = 3;
						titleResId = R.string.DateTimeSelector_Month;
						break;
				}

				// Group 0 holds the standard intervals and group 1 the custom ones. The interval
				// code is passed as the item id, not as the group id.
				this.menu.getMenu().add(0, groupId, 0, titleResId);
			}
		}

		// get the number of custom intervals
		String label;
		// The listener's getSelectedIndex value is used as the number of custom labels to offer.
		int maxIntervals = this.listener.getSelectedIndex();

		// Add the custom interval options
		for (int index = 0; index < maxIntervals; index++)
		{
			label = this.listener.getIntervalLabel(index);

			if (label != null)
			{
				// Custom ids are offset by 4 so they do not clash with the standard ids 0 to 3. A
				// null label leaves a gap in the ids.
				this.menu.getMenu().add(1, index + 4, 0, label);
			}
		}
	}

	/**
	 * Ensures that the activation index for the custom interval is cleared.
	 */
	public void clearCustomIndex()
	{
		if (getCustomIndex() >= 0)
		{
			setCustomIndex(-1);
		}
	}

	/**
	 * Notifies the listener of a menu item selection
	 * 
	 * @param item
	 *            the selected menu item
	 */
	public void onMenuItemSelected(MenuItem item)
	{
		// Determine what was selected
		this.customIndex = -1;

		switch (item.getItemId()) 
		{
		case 0:
			intervalType = IntervalTypeEnum.Hourly;
			break;
		case 1:
			intervalType = IntervalTypeEnum.Daily;
			break;
		case 2:
			intervalType = IntervalTypeEnum.Weekly;
			break;
		case 3:
			intervalType = IntervalTypeEnum.Monthly;
			break;
		default:
			// Any id of 4 or more maps back to its custom index and marks the interval as Unknown.
			// setIntervalType will not accept Unknown.
			this.customIndex = item.getItemId() - 4;
			intervalType = IntervalTypeEnum.Unknown;
			break;
		}

		if (this.listener != null)
		{
			// Prompt the listener to clear their current selection
			this.listener.clearSelection();
		}
	}
}
