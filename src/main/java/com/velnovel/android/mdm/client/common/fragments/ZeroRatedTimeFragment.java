/*
 * Lists zero-rated time slots in a RecyclerView and lets the user add, delete and edit them. The
 * host, cast to IZeroRatedSlotReader in onAttach, supplies the slots when initTimeSlots runs and
 * receives slot checks forwarded from the adapter through the IZeroRatedSlotEditor methods.
 * Editing a slot's start time or duration opens a picker dialog, which calls back through
 * onItemToggled to change the slot held in pendingTimeSlot. An empty-state panel replaces the list
 * whenever no slots remain, and fade and height animations hide or show the add and delete
 * controls.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.adapters.TimeSlotAdapter;
import com.velnovel.android.mdm.client.common.data.TimeSlotEntry;
import com.velnovel.android.mdm.client.common.dialog.ZeroRatedTimePickerDialog;
import com.velnovel.android.mdm.client.common.interfaces.IItemToggleListener;
import com.velnovel.android.mdm.client.common.interfaces.IZeroRatedSlotEditor;
import com.velnovel.android.mdm.client.common.interfaces.IZeroRatedSlotReader;
import com.velnovel.android.mdm.client.common.utils.ExpandAnimation;
import com.velnovel.android.mdm.client.common.utils.ToggleHeightAnimation;
import com.velnovel.android.mdm.client.common.utils.ZeroRatedTimeFormatter;
import com.velnovel.android.mdm.client.common.view.IcomoonIcon;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.ArrayList;
import java.util.List;

public final class ZeroRatedTimeFragment extends BaseFragment implements IZeroRatedSlotEditor, IItemToggleListener
{
    // Associated interface
    private IZeroRatedSlotReader     listener;
    /**
     * hasTimeSlots starts true, so the first updateEmptyState(false) switches to the empty panel,
     * while updateEmptyState(true) leaves the layout as inflated. editMode mirrors the last
     * setSlotsEnabled argument, and controlsShown records which controls animation started last.
     */
    private boolean                   hasTimeSlots,    editMode,controlsShown;
    private TextView				addButton,deleteButton;
    private IcomoonIcon				trashIcon,addIcon;
    private LinearLayout			addContainer,deleteContainer;
    private RelativeLayout 			controlsContainer;
    private View					addFirstButton,divider;
    /**
     * Null until initTimeSlots, which uses that to run only once. The adapter is given this same
     * list, so additions here show after a refresh.
     */
    private List<TimeSlotEntry>       timeSlots;
    private AlphaAnimation 			fadeOutAnimation;
    private AlphaAnimation 			fadeInAnimation;
    private TimeSlotAdapter           timeSlotAdapter;
    private RecyclerView            timeSlotsView;
    private ViewGroup               noTimeSlotsContainer;
    private ZeroRatedTimeFormatter    timeSlotHelper;
    /**
     * The slot being edited by the open picker dialog, set by removeSlot or selectSlot and
     * consumed by onItemToggled.
     */
    private ZeroRatedTimeSlot         pendingTimeSlot;
    /**
     * The host activity as a Context, passed to the formatter and the adapter.
     */
    private Context                   timeSlotListener;
    
    // Setup
    {
        hasTimeSlots = true;
        editMode = false;
        controlsShown = false;
    }
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // An unchecked cast: a host that is not an IZeroRatedSlotReader fails here with
        // ClassCastException.
        listener = (IZeroRatedSlotReader) context;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        timeSlotListener = getActivity();
        
        View rootView = inflater.inflate(R.layout.zero_rate_time, container, false);
        addFirstButton = rootView.findViewById(R.id.button_add_first);
        addButton = (TextView) rootView.findViewById(R.id.button_add);
        deleteButton = (TextView) rootView.findViewById(R.id.button_delete);
        timeSlotsView = (RecyclerView) rootView.findViewById(R.id.time_slots_container);
        noTimeSlotsContainer = (ViewGroup) rootView.findViewById(R.id.no_time_slots_container);
        trashIcon = (IcomoonIcon) rootView.findViewById(R.id.ic_trash);
        addIcon = (IcomoonIcon) rootView.findViewById(R.id.ic_add);
        controlsContainer = (RelativeLayout) rootView.findViewById(R.id.controls_container);
        divider = rootView.findViewById(R.id.divider);
        addContainer = (LinearLayout) rootView.findViewById(R.id.add_container);
        deleteContainer = (LinearLayout) rootView.findViewById(R.id.delete_container);
        timeSlotHelper = new ZeroRatedTimeFormatter(timeSlotListener);

        return rootView;
    }
    
    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both fades last 200 ms and keep their end alpha. The fade-out disables the add and
		// delete buttons and icons as it starts, and the fade-in re-enables them only when it
		// ends.
		fadeOutAnimation = new AlphaAnimation( 1.0f, 0.0f );
		fadeOutAnimation.setFillAfter(true);
		fadeOutAnimation.setDuration(200);
		fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				addIcon.setEnabled(false);
				addButton.setEnabled(false);
				trashIcon.setEnabled(false);
				deleteButton.setEnabled(false);;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		fadeInAnimation = new AlphaAnimation( 0.0f, 1.0f );
		fadeInAnimation.setFillAfter(true);
		fadeInAnimation.setDuration(200);
		fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				addIcon.setEnabled(true);
				addButton.setEnabled(true);
				trashIcon.setEnabled(true);
				deleteButton.setEnabled(true);;
			}
		});
	}

    /**
     * Needs the views from onCreateView and a host that can already return its slots; later calls
     * do nothing.
     */
    public void initTimeSlots()
    {
        if ( timeSlots == null )
        {
            // Create the slot list
            timeSlots = new ArrayList<TimeSlotEntry>();

            // Insert time slot entries
            populateTimeSlots();

            // Instantiate the adapter
            timeSlotAdapter = new TimeSlotAdapter(timeSlotListener, timeSlots, this);
            // Setup item animator
            timeSlotsView.setItemAnimator(new TimeSlotItemAnimator());
            // Setup linear layout
            timeSlotsView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Set the ui adapter
            timeSlotsView.setAdapter(timeSlotAdapter);

            bindClickListeners();
            // Feeds the starting count into the empty-state switch; for example, zero slots flips
            // the initial true to false and shows the empty panel.
            updateEmptyState(timeSlots.size() > 0);
        }
    }

    /**
     * Only valid after initTimeSlots has created the adapter.
     */
    public void refreshTimeSlots()
    {
        timeSlotAdapter.refresh();
    }

    private void updateEmptyState(boolean hasSlots)
    {
        // Views change only on a transition, so a repeated call with the same value just stores
        // it.
        if ( hasSlots != hasTimeSlots )
        {
            if ( hasSlots )
            {
                timeSlotsView.setVisibility(View.VISIBLE);
                noTimeSlotsContainer.setVisibility(View.GONE);
                deleteContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                timeSlotsView.setVisibility(View.GONE);
                noTimeSlotsContainer.setVisibility(View.VISIBLE);
                deleteContainer.setVisibility(View.GONE);
                // An empty list also leaves delete mode, which restores the Delete label and the
                // add control.
                setEditMode(false);
            }
        }
        hasTimeSlots = hasSlots;
    }

    /**
     * Delete mode swaps the delete label to Done, hides the add control and passes the mode on to
     * the adapter.
     */
    private void setEditMode(boolean editing)
    {
        if( editing )
        {
            deleteButton.setText(getString(R.string.ZeroRatedTime_Done));
            addContainer.setVisibility(View.GONE);
        }
        else
        {
            deleteButton.setText( getString(R.string.ZeroRatedTime_Delete));
            addContainer.setVisibility(View.VISIBLE);
        }
        timeSlotAdapter.setEditMode(editing);
    }

    private void bindClickListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View view) {
                // Switches to the list first, so a new entry is visible even when it is the first
                // one.
                updateEmptyState(true);
                ZeroRatedTimeSlot defaultSlot = new ZeroRatedTimeSlot();
                defaultSlot.setStartTime(79200); // 10 pm
                defaultSlot.setDuration(28800); // 8 hours
                defaultSlot.setDays(2);
                // New slots go to the top of the list with a zero byte flag. The controls then
                // fade out, which disables the buttons until a fade-in runs.
                timeSlots.add(0, new TimeSlotEntry(defaultSlot, (byte) 0));
                timeSlotAdapter.refresh();
                controlsContainer.startAnimation( fadeOutAnimation );
            }
        };
        addContainer.setOnClickListener( onClickListener );
        addFirstButton.setOnClickListener( onClickListener );
        
        // Delete mode
        View.OnClickListener onDeleteListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Flips the adapter's own edit mode, which is separate from the editMode field set
                // by setSlotsEnabled.
                setEditMode( !timeSlotAdapter.isEditMode() );
            }
        };
        deleteContainer.setOnClickListener( onDeleteListener );
    }

    private void populateTimeSlots()
    {
        // Wraps each host slot in an entry, keeping the host's order.
        List<ZeroRatedTimeSlot> slots = listener.getSlots();
        for(int i =0 ; i<slots.size(); i++ )
        {
            timeSlots.add( new TimeSlotEntry(slots.get(i)) );
        }
    }

    @Override
    public void addSlot(ZeroRatedTimeSlot slot)
    {
        listener.isSlotActive(slot);
    }

    @Override
    public void updateSlot(ZeroRatedTimeSlot slot)
    {
        // Slots with id 0 are not sent to the host for the overlap check.
        if ( slot.getId() != 0 )
            listener.isSlotOverlapping(slot);
    }

    @SuppressLint("CommitTransaction")
	@Override
    public void removeSlot(ZeroRatedTimeSlot slot)
    {
        // Opening the picker with false selects start time mode; the picked value returns through
        // onItemToggled into this pending slot.
        pendingTimeSlot = slot;
        ZeroRatedTimePickerDialog dialogFragment = ZeroRatedTimePickerDialog.newInstance(slot, 
        		false, 
        		getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockStartTime),
                getString(R.string.ZeroRatedTime_Dialog_SetTime),
                timeSlotHelper.getHoursLabel());
        
        dialogFragment.setListener(this);

        // The dialog is shown only while attached to an activity; otherwise pendingTimeSlot is set
        // but no dialog appears.
        if( getActivity() != null )
        {
            dialogFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "pickerDialog");
        }
    }

    @SuppressLint("CommitTransaction")
	@Override
    public void selectSlot(ZeroRatedTimeSlot slot){
        pendingTimeSlot = slot;

        // Opening the picker with true selects duration mode, which matches the secondsMode branch
        // in onItemToggled.
        ZeroRatedTimePickerDialog dialogFragment = ZeroRatedTimePickerDialog.newInstance(slot,
                true,
                getString(R.string.ZeroRatedTime_Dialog_SetTimeBlockDuration),
                getString(R.string.ZeroRatedTime_Dialog_SetDuration),
                timeSlotHelper.getHoursLabel());

        dialogFragment.setListener(this);

        if( getActivity() != null ){
            dialogFragment.show(getActivity().getSupportFragmentManager().beginTransaction(), "pickerDialog");
        }
    }

    @Override
    public ZeroRatedTimeFormatter getSlotSource() {
        return timeSlotHelper;
    }

    @Override
    public void onItemToggled(int value, boolean secondsMode)
    {
        if( secondsMode )
            pendingTimeSlot.setDuration(value);
        else
            pendingTimeSlot.setStartTime(value);

        pendingTimeSlot = null;

        timeSlotAdapter.notifyDataSetChanged();
    }

    @Override
    public void setSlotsEnabled(boolean enable) {
        // Enabling with controlsShown false collapses controlsContainer from its measured height
        // toward GONE and fades the divider out. Disabling with controlsShown true expands the
        // container and fades the divider in. The flag flips when each animation starts, not when
        // it ends.
        if( enable ){
    	if ( !controlsShown )
        {
            ToggleHeightAnimation animation = new ToggleHeightAnimation(controlsContainer, View.GONE );
            animation.setStartHeight( controlsContainer.getMeasuredHeight() );
            animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					controlsShown = true;
					divider.startAnimation( fadeOutAnimation );
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
				}
			});
            controlsContainer.startAnimation( animation );
        }
        } else 
    	if ( controlsShown )
        {
            ExpandAnimation animation = new ExpandAnimation( controlsContainer );
            animation.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					controlsShown = false;
					divider.startAnimation( fadeInAnimation );
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
				}
			});
            controlsContainer.startAnimation( animation );
            
        }
        // Recorded on every call, even when no animation was started.
        editMode = enable;
    }

    public boolean isEditMode(){
        return editMode;
    }
    
    /**
     * Plays each holder's own fade on add and slide on remove; the casts need every holder to be a
     * TimeSlotAdapter.TimeSlotViewHolder.
     */
    private final class TimeSlotItemAnimator extends androidx.recyclerview.widget.DefaultItemAnimator
    {
        @Override
        public boolean animateAdd(RecyclerView.ViewHolder holder) {
            // Marked non-recyclable so the holder is not reused while its fade plays.
            holder.setIsRecyclable(false);
            TimeSlotAdapter.TimeSlotViewHolder slotViewHolder = (TimeSlotAdapter.TimeSlotViewHolder) holder;
            slotViewHolder.playToggleFade();
            return super.animateAdd(holder);
        }

        @Override
        public boolean animateRemove(RecyclerView.ViewHolder holder) {
            TimeSlotAdapter.TimeSlotViewHolder slotViewHolder = (TimeSlotAdapter.TimeSlotViewHolder) holder;
            slotViewHolder.playSlideOut();
            return super.animateRemove(holder);
        }

        @Override
        public void onRemoveFinished(RecyclerView.ViewHolder holder) {
            super.onRemoveFinished(holder);
            // Show the empty state once no time slots are left
            if ( timeSlots.size() == 0 )
            {
               updateEmptyState(false);
            }
        }
    }
}
