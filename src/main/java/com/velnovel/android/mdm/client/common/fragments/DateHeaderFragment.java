/*
 * Shows a date header with a title and left and right arrows, driven by an IScreenState listener.
 * Clicks on the arrows go to the listener, and refreshDate pulls the title text and the state of
 * each arrow back from it. The listener and the views can arrive in either order, so refreshDate
 * runs after each one, and the setters skip any view not yet found.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IScreenState;

public final class DateHeaderFragment extends BaseFragment implements View.OnClickListener
{
    //region Members

    private View                  headerView;
    private View                  previousArrow;
    private View                  nextArrow;
    private TextView              dateText;
    private IScreenState          listener;

    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Keeps the inflated root so onViewCreated can look up its child views from it.
        headerView = inflater.inflate(R.layout.date_header, container, false);
        return headerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        dateText = headerView.findViewById(R.id.date);
        previousArrow = headerView.findViewById(R.id.arrow_left);
        nextArrow = headerView.findViewById(R.id.arrow_right);

        // The fragment handles both arrows itself, and onClick tells them apart by comparing the
        // view reference.
        previousArrow.setOnClickListener(this);
        nextArrow.setOnClickListener(this);

        // Fills the header if a listener was set before the view existed. With no listener this
        // does nothing.
        refreshDate();
    }

    @Override
    public void onClick(View v)
    {
        // Clicks made before a listener is set are ignored.
        if(null != listener)
        {
            if(v == nextArrow)
            {
                listener.onScreenHidden();
            }
            else if(v == previousArrow)
            {
                listener.showPreviousPeriod();
            }
        }
    }

    public void setNavigationListener(IScreenState listener)
    {
        this.listener = listener;

        // Refreshes at once. If the view is not created yet, the setters skip the null views and
        // onViewCreated refreshes again later.
        refreshDate();
    }

    /**
     * Updates the date text and the arrows from the listener, if one is set.
     */
    public void refreshDate()
    {
        if(null != listener)
        {
            String screenTitle = listener.getScreenTitle();

            setDateText(screenTitle);
            setPreviousArrowEnabled(listener.isScreenLoading());
            setNextArrowEnabled(listener.isScreenEmpty());
        }
    }

    private void setDateText(String screenTitle)
    {
        if(null != dateText)
        {
            dateText.setText(screenTitle);
        }
    }

    /**
     * Enable the previous arrow if the listener says so
     */
    private void setPreviousArrowEnabled(boolean enabled)
    {
        if(null != previousArrow)
        {
            previousArrow.setEnabled(enabled);
            // A disabled arrow is made INVISIBLE rather than GONE, so it still holds its space and
            // the date text does not shift.
            if (enabled) {
                previousArrow.setVisibility(View.VISIBLE);
            } else {
                previousArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Enable the next arrow if the listener says so.
     */
    private void setNextArrowEnabled(boolean enabled)
    {
        if(null != nextArrow)
        {
            nextArrow.setEnabled(enabled);
            // Follows the same rule as the previous arrow: when disabled it is hidden but keeps
            // its layout space.
            if (enabled) {
                nextArrow.setVisibility(View.VISIBLE);
            } else {
                nextArrow.setVisibility(View.INVISIBLE);
            }
        }
    }
}
