/*
 * Shows zero-rated time slots in a RecyclerView, one row per TimeSlotEntry, either collapsed
 * (formatted days shown) or expanded (day toggle buttons and a daily checkbox for editing the
 * slot's day bitmask). Row clicks drive all state: expanding a row first commits and collapses the
 * row held in expandedHolder, and collapsing commits the slot through the controller's addSlot.
 * Edit mode swaps the toggle icon for a delete button, and tapping a collapsed row then removes
 * its slot from the shared list and reports it to updateSlot. The adapter and its holders share
 * the slots list, the holders list, expandedHolder, editMode and the animationIdle flag that
 * blocks deletes while the slide-out animation runs.
 */
package com.velnovel.android.mdm.client.common.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.TimeSlotEntry;
import com.velnovel.android.mdm.client.common.interfaces.IZeroRatedSlotEditor;
import com.velnovel.android.mdm.client.common.utils.ExpandAnimation;
import com.velnovel.android.mdm.client.common.utils.ToggleHeightAnimation;
import com.velnovel.android.mdm.client.common.utils.ZeroRatedTimeFormatter;
import com.velnovel.android.mdm.client.common.view.CustomTextView;
import com.velnovel.android.mdm.client.common.view.CustomTypeFaceButton;
import com.velnovel.android.mdm.client.common.view.CustomTypefaceToggleButton;
import com.velnovel.android.mdm.client.common.view.IcomoonIcon;
import com.velnovel.android.mdm.common.sdk.entities.ZeroRatedTimeSlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class TimeSlotAdapter extends RecyclerView.Adapter<TimeSlotAdapter.TimeSlotViewHolder>
{
    /**
     * Seven low bits set, one per day key in dayButtons (1 Sunday through 64 Saturday); a slot
     * whose days equal this mask repeats daily, and that is what checks dailyCheckBox.
     */
    private final int allDaysMask = 0x7F;

    /**
     * Receives every commit (addSlot), every delete (updateSlot) and the enabled state of slot
     * editing; it also supplies slotFormatter, so it must be non-null when the constructor runs.
     */
    private IZeroRatedSlotEditor slotController;
    private ZeroRatedTimeFormatter slotFormatter;
    private Context context;
    private boolean editMode;

    /**
     * Shared by all holders; createDayButton changes its day of week only to read localized short
     * day names.
     */
    private Calendar calendar;
    private List<TimeSlotEntry> slots;
    /**
     * Every holder bound so far, in order of most recent bind; saveSelectedSlots scans it to find
     * the row showing a given entry.
     */
    private List<TimeSlotViewHolder> holders;
    private LayoutInflater inflater;

    /**
     * Cleared and set only by the slide-out animation's listener; delete taps are ignored while it
     * is false.
     */
    private boolean animationIdle = true;
    private boolean refreshPending = false;

    /**
     * Holder whose row was last expanded by a tap; the toggle icon clears it when that row
     * collapses itself.
     */
    private TimeSlotViewHolder expandedHolder;

    /**
     * The given list is stored as is, so deleting a row removes the entry from the caller's list
     * too.
     */
    public TimeSlotAdapter(Context context, List<TimeSlotEntry> slots, IZeroRatedSlotEditor controller)
    {
        this.calendar = Calendar.getInstance();
        this.slotController = controller;
        this.slotFormatter = this.slotController.getSlotSource();
        this.editMode = false;
        this.context = context;
        this.slots = slots;

        this.holders = new ArrayList<>();
    }

    @Override
    public TimeSlotViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so layout params are resolved.
        View v = getInflater().inflate(R.layout.zero_rate_time_list_item, parent, false);
        return new TimeSlotViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TimeSlotViewHolder holder, int position)
    {
        // bind runs before the holder is recorded, so its item field is current when
        // saveSelectedSlots compares it.
        holder.bind(this.slots.get(position));
        // Each holder is kept once; saveSelectedSlots later looks up a holder by the slot it is
        // bound to.
        this.holders.remove(holder);
        this.holders.add(holder);
    }

    @Override
    public int getItemCount()
    {
        return this.slots.size();
    }

    /**
     * Commits every expanded slot and collapses its row. The entry is disabled before
     * resetAfterSave so that updateViews takes the collapse branch. Each row is reset through the
     * holder currently bound to its slot.
     */
    public void saveSelectedSlots()
    {
        int index = 0;
        for(TimeSlotEntry slot : slots){
            if(slot.isEnabled()){
                slotController.addSlot(slot.getTimeSlot());
                slot.setEnabled(false);
                for(TimeSlotViewHolder holder : this.holders){
                    if(holder.item == slot){
                        // Matching is by identity on the holder's current item. A slot with no
                        // bound holder is still committed and disabled, just without a row reset
                        // or toast, and shows collapsed on its next bind.
                        holder.resetAfterSave();
                    }
                }
            }
            index++;
        }
    }

    public boolean isEditMode()
    {
        return this.editMode;
    }

    /**
     * A call with the current value does nothing. Otherwise expanded slots are committed first,
     * then every row rebinds so the delete button, toggle icon and click listeners follow the new
     * mode.
     */
    public synchronized void setEditMode(boolean on)
    {
        if(editMode != on)
        {
            this.editMode = on;
            saveSelectedSlots();
            notifyDataSetChanged();
        }
    }

    /**
     * Created on first use from the adapter's context and reused for every row.
     */
    private LayoutInflater getInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(this.context);
        }

        return inflater;
    }

    private CharSequence formatStartTime(ZeroRatedTimeSlot slot)
    {
        return slotFormatter.formatStartTime(slot);
    }

    /**
     * Yields the end time, a space, then the duration in parentheses scaled to 0.6 of the text
     * size; for end text E and duration D the result reads "E (D)" with "(D)" smaller.
     */
    private CharSequence formatEndTime(ZeroRatedTimeSlot slot)
    {
        String time = slotFormatter.formatEndTime(slot);
        SpannableString duration = new SpannableString("("+slotFormatter.formatDuration(slot)+")");
        duration.setSpan(new RelativeSizeSpan(0.6f), 0, duration.length(), 0);

        return TextUtils.concat(time, " " , duration);
    }

    /**
     * One row. Its item changes on every bind, and it is the click listener for the row, the time
     * views, the toggle icon and the delete button, telling them apart by view id.
     */
    public final class TimeSlotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final IcomoonIcon toggleIcon;
        private final TextView startTimeView;
        private final TextView endTimeView;
        private final CustomTypeFaceButton deleteButton;
        private final CustomTextView daysView;
        private final CheckBox dailyCheckBox;
        private final LinearLayout dayContainer;
        private final RelativeLayout rootView;
        private final ViewGroup dayButtonContainer;
        private final Map<Integer, CustomTypefaceToggleButton> dayButtons;
        private TimeSlotEntry item;

        /**
         * Loaded per holder so each row's icon animates independently.
         */
        private Animation rotateRightAnim = AnimationUtils.loadAnimation(TimeSlotAdapter.this.context, R.anim.rotate_right);
        private Animation rotateLeftAnim = AnimationUtils.loadAnimation(TimeSlotAdapter.this.context, R.anim.rotate_left);
        private Animation slideOutAnim = AnimationUtils.loadAnimation(TimeSlotAdapter.this.context, R.anim.slide_out_left);

        public TimeSlotViewHolder(View v)
        {
            super(v);

            // Must exist before the day buttons are created, because createDayButton uses its size
            // to pick the child view.
            this.dayButtons = new HashMap<>();
            v.setOnClickListener(this);

            this.toggleIcon = (IcomoonIcon) v.findViewById(R.id.button_toggle);
            this.startTimeView = (TextView) v.findViewById(R.id.button_start_time);
            this.endTimeView = (TextView) v.findViewById(R.id.button_end_time);
            this.deleteButton = (CustomTypeFaceButton) v.findViewById(R.id.button_delete);
            this.daysView = (CustomTextView) v.findViewById(R.id.text_days);
            this.dailyCheckBox = (CheckBox) v.findViewById(R.id.checkbox_daily);
            this.dayContainer = (LinearLayout) v.findViewById(R.id.day_container);
            this.rootView = (RelativeLayout) v.findViewById(R.id.root);
            this.dayButtonContainer = (ViewGroup) v.findViewById(R.id.container_day_buttons);

            // keys are the day bit masks of the time slot, Monday first
            this.dayButtons.put(2, createDayButton(Calendar.MONDAY));
            this.dayButtons.put(4, createDayButton(Calendar.TUESDAY));
            this.dayButtons.put(8, createDayButton(Calendar.WEDNESDAY));
            this.dayButtons.put(16, createDayButton(Calendar.THURSDAY));
            this.dayButtons.put(32, createDayButton(Calendar.FRIDAY));
            this.dayButtons.put(64, createDayButton(Calendar.SATURDAY));
            // Sunday is created last, so it gets the seventh button (child 12) even though its key
            // is the lowest bit, 1.
            this.dayButtons.put(1, createDayButton(Calendar.SUNDAY));

            // animationListener is a field initializer, so it is already set here; only this
            // animation updates animationIdle.
            slideOutAnim.setAnimationListener(animationListener);
        }

        private CustomTypefaceToggleButton createDayButton(int dayOfWeek)
        {
            // day buttons sit at every second child of the container
            CustomTypefaceToggleButton dayBtn = (CustomTypefaceToggleButton) dayButtonContainer.getChildAt(2 * this.dayButtons.size());
            // Moving the shared calendar to that weekday is what makes getDisplayName return that
            // day's short name in the default locale; the calendar's date changes as a side
            // effect.
            TimeSlotAdapter.this.calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
            dayBtn.setText(TimeSlotAdapter.this.calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale.getDefault()));

            return dayBtn;
        }

        /**
         * Listeners are set before views; both read item.isEnabled() and the adapter's editMode.
         */
        public void bind(TimeSlotEntry item) {
            this.item = item;
            updateClickListeners();
            updateViews(false);
        }

        private void updateClickListeners()
        {
            // Taps on the delete button are handled only while the row is expanded, since onClick
            // checks isEnabled first.
            if(TimeSlotAdapter.this.editMode) {
                this.deleteButton.setOnClickListener(this);
            }
            else {
                this.deleteButton.setOnClickListener(null);
            }

            // Expanded rows get fresh listeners on every call, each day listener capturing its own
            // bit key; collapsed rows keep only the row click.
            if(this.item.isEnabled())
            {
                for(Map.Entry<Integer, CustomTypefaceToggleButton> entry : dayButtons.entrySet())
                {
                    final int day = entry.getKey();
                    CustomTypefaceToggleButton toggleButton = entry.getValue();

                    // Each button's selected state mirrors whether its bit is set in the slot's
                    // days.
                    toggleButton.setSelected(item.getTimeSlot().isDay(day));
                    toggleButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleDay(v, day);
                        }
                    });
                }

                this.dailyCheckBox.setSoundEffectsEnabled(true);
                // Once installed, any setChecked that changes the state also calls setAllDays and
                // plays a click sound.
                this.dailyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        setAllDays(isChecked);
                        buttonView.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    }
                });

                this.startTimeView.setOnClickListener(this);
                this.endTimeView.setOnClickListener(this);
                this.toggleIcon.setOnClickListener(this);
                // Stops the root taking taps while expanded so they reach the inner controls; the
                // collapsed branch's setOnClickListener makes it clickable again.
                this.rootView.setClickable(false);
            }
            else{
                this.startTimeView.setClickable(false);
                this.endTimeView.setClickable(false);
                // Removing the listener keeps setChecked on a collapsed row from editing the
                // slot's days.
                this.dailyCheckBox.setOnCheckedChangeListener(null);
                this.rootView.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v)
        {
            if(this.item.isEnabled())
            {
                switch(v.getId())
                {
                    case R.id.button_delete:
                        // The delete runs only when no slide-out animation is in progress;
                        // otherwise the tap is dropped.
                        if(TimeSlotAdapter.this.animationIdle) {
                            TimeSlotAdapter.this.slotController.updateSlot(this.item.getTimeSlot());
                            TimeSlotAdapter.this.slots.remove(this.getAdapterPosition());
                            TimeSlotAdapter.this.notifyItemRemoved(this.getAdapterPosition());
                            showToast(1);
                        }
                        return;

                    case R.id.button_toggle:
                        // The toggle icon commits the slot, turns slot editing off in the
                        // controller and collapses this row with animation.
                        TimeSlotAdapter.this.slotController.addSlot(this.item.getTimeSlot());
                        TimeSlotAdapter.this.slotController.setSlotsEnabled(false);
                        this.item.setEnabled(false);
                        updateViews(true);
                        updateClickListeners();

                        TimeSlotAdapter.this.expandedHolder = null;
                        showToast(0);
                        return;

                    // Neither time tap changes the row; each only hands the slot to the
                    // controller.
                    case R.id.button_start_time:
                        TimeSlotAdapter.this.slotController.removeSlot(this.item.getTimeSlot());
                        return;

                    case R.id.button_end_time:
                        TimeSlotAdapter.this.slotController.selectSlot(this.item.getTimeSlot());
                        return;
                }
            }
            else{
                // In edit mode a tap on a collapsed row deletes it; NO_POSITION means the holder
                // is no longer tied to an adapter row, so the tap is dropped.
                if(TimeSlotAdapter.this.isEditMode())
                {
                    int position = this.getAdapterPosition();
                    if(TimeSlotAdapter.this.animationIdle && position != RecyclerView.NO_POSITION) {
                        TimeSlotAdapter.this.slotController.updateSlot(this.item.getTimeSlot());
                        TimeSlotAdapter.this.slots.remove(position);
                        TimeSlotAdapter.this.notifyItemRemoved(position);
                        showToast(1);
                    }
                    return;
                }

                // The previously expanded row is committed and collapsed first, so a toast is
                // shown for it before this row expands.
                if(TimeSlotAdapter.this.expandedHolder != null)
                {
                    TimeSlotAdapter.this.slotController.addSlot(TimeSlotAdapter.this.expandedHolder.item.getTimeSlot());
                    TimeSlotAdapter.this.expandedHolder.item.setEnabled(false);
                    TimeSlotAdapter.this.expandedHolder.updateClickListeners();
                    TimeSlotAdapter.this.expandedHolder.updateViews(true);

                    showToast(0);
                }

                // Enabling the entry before updateViews makes it take the expand branch.
                this.item.setEnabled(true);
                TimeSlotAdapter.this.expandedHolder = this;
                TimeSlotAdapter.this.slotController.setSlotsEnabled(true);
                updateViews(true);
                updateClickListeners();
            }
        }

        private void updateViews(boolean animate)
        {
            final ZeroRatedTimeSlot timeSlot = this.item.getTimeSlot();

            // Edit mode shows the delete button instead of the toggle icon for both expanded and
            // collapsed rows.
            if(TimeSlotAdapter.this.editMode){
                this.toggleIcon.setVisibility(View.GONE);
                this.deleteButton.setVisibility(View.VISIBLE);
            }
            else
            {
                this.toggleIcon.setVisibility(View.VISIBLE);
                this.deleteButton.setVisibility(View.GONE);
            }

            this.startTimeView.setText(formatStartTime(timeSlot));
            this.endTimeView.setText(formatEndTime(timeSlot));
            // Time views look enabled only while the row is expanded.
            this.startTimeView.setEnabled(this.item.isEnabled());
            this.endTimeView.setEnabled(this.item.isEnabled());

            if(this.item.isEnabled())
            {
                if(animate)
                {
                    // On start the icon rotates and the checkbox is synced to whether all seven
                    // bits are set; the label changes to the repeat text when the expansion ends.
                    ExpandAnimation expandAnimation = new ExpandAnimation(dayContainer);
                    expandAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            playToggleFade();
                            dailyCheckBox.setChecked((timeSlot.getDays() == allDaysMask));
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            daysView.setText(context.getString(R.string.ZeroRatedTime_Repeat));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    dayContainer.startAnimation(expandAnimation);
                }
                else{
                    // A rebind of an already expanded row takes this path, so slot editing is
                    // turned back on in the controller each time.
                    slotController.setSlotsEnabled(true);
                    playToggleFade();
                    dailyCheckBox.setChecked((timeSlot.getDays() == allDaysMask));
                    daysView.setText(TimeSlotAdapter.this.context.getString(R.string.ZeroRatedTime_Repeat));
                }
            }
            else{
                if(animate)
                {
                    // Shrinks from the container's current measured height to GONE; the formatted
                    // days replace the label only when the shrink ends.
                    ToggleHeightAnimation shrinkAnimation = new ToggleHeightAnimation(dayContainer, View.GONE);
                    shrinkAnimation.setStartHeight(dayContainer.getMeasuredHeight());
                    shrinkAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            playToggleFade();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            daysView.setVisibility(View.VISIBLE);
                            daysView.setText(slotFormatter.formatDays(timeSlot));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    dayContainer.startAnimation(shrinkAnimation);
                }
                else{
                    // Without animation the container is hidden at once, as when a collapsed row
                    // is bound.
                    dayContainer.setVisibility(View.GONE);
                    daysView.setVisibility(View.VISIBLE);
                    daysView.setText(slotFormatter.formatDays(timeSlot));
                }
            }
        }

        // 0 shows the save message, 1 the delete message
        private void showToast(int type)
        {
            String message = "";
            switch (type)
            {
                case 0:
                    message += context.getString(R.string.ZeroRatedTime_Dialog_Save_Toast);
                    break;

                case 1:
                    message += context.getString(R.string.ZeroRatedTime_Dialog_Delete_Toast);
                    break;
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        /**
         * Called after the entry is disabled, so updateViews animates the collapse; listeners are
         * swapped afterwards.
         */
        public void resetAfterSave()
        {
            updateViews(true);
            updateClickListeners();
            showToast(0);
        }

        /**
         * The only place slideOutAnim starts, and so the only thing that can clear animationIdle.
         */
        public void playSlideOut()
        {
            rootView.startAnimation(slideOutAnim);
        }

        /**
         * The icon rotates right when the row is expanded and left when it is collapsed.
         */
        public void playToggleFade()
        {
            if(this.item.isEnabled())
            {
                toggleIcon.startAnimation(rotateRightAnim);

                AlphaAnimation fadeAnim = new AlphaAnimation(0.0f, 1.0f);
                fadeAnim.setFillAfter(true);
                fadeAnim.setDuration(200);
                fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            else
            {
                toggleIcon.startAnimation(rotateLeftAnim);

                AlphaAnimation fadeAnim = new AlphaAnimation(1.0f, 0.0f);
                fadeAnim.setFillAfter(true);
                fadeAnim.setDuration(200);
                fadeAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }

        /**
         * A slot cannot lose its last day: if the days equal exactly the tapped bit, the tap is
         * ignored. Example: days 4 (Tuesday only), tap Tuesday, nothing changes; days 6, tap
         * Tuesday, days become 2.
         */
        private void toggleDay(View view, int day)
        {
            if(this.item.getTimeSlot().getDays() != day)
            {
                this.item.getTimeSlot().toggleDays(day);
                view.setSelected(this.item.getTimeSlot().isDay(day));

                // Reaching all seven bits checks the box; leaving them unchecks it, which calls
                // setAllDays(false), but that does nothing because the days no longer equal the
                // mask.
                if(this.item.getTimeSlot().getDays() == allDaysMask) {
                    this.dailyCheckBox.setChecked(true);
                }
                else if(this.dailyCheckBox.isChecked()) {
                    this.dailyCheckBox.setChecked(false);
                }
            }
        }

        /**
         * Checking selects all seven days. Unchecking acts only when all days are currently set,
         * so it responds to the user clearing the box and not to toggleDay's sync.
         */
        private void setAllDays(boolean check)
        {
            if(check)
            {
                for(Map.Entry<Integer, CustomTypefaceToggleButton> entry : this.dayButtons.entrySet()){
                    CustomTypefaceToggleButton toggleButton = entry.getValue();
                    toggleButton.setSelected(true);
                }

                this.item.getTimeSlot().setDays(allDaysMask);
            }
            else if(this.item.getTimeSlot().getDays() == allDaysMask){

                for(Map.Entry<Integer, CustomTypefaceToggleButton> entry : this.dayButtons.entrySet()){
                    CustomTypefaceToggleButton toggleButton = entry.getValue();
                    toggleButton.setSelected(false);
                }

                // fall back to Monday only
                this.dayButtons.get(2).setSelected(true);
                this.item.getTimeSlot().setDays(2);
            }
        }

        /**
         * Shared by the slide-out animation only; it blocks deletes for as long as that animation
         * runs.
         */
        private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation)
            {
                animationIdle = false;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                animationIdle = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Rebinds every row, so each row redraws from its entry and the current edit mode.
     */
    public void refresh()
    {
        this.notifyDataSetChanged();
        this.refreshPending = true;
    }
}
