/*
 * Edits three data alert rules, two custom alarms and a daily alarm, each through a row with a
 * byte amount field and a two-way switch between mebibytes and gibibytes. The host calls setRules
 * to hand in the rules, which fills the rows and shows the screen. Any user edit then marks its
 * row pending through the row view's tag. On pause each pending row is parsed back into its rule,
 * the chosen unit is saved as a preference keyed per subscriber, plan mode and rule, and the rule
 * is passed to the host's IAlertRuleListener.
 */
package com.velnovel.android.mdm.client.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.interfaces.IAlertRuleListener;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.client.common.view.CustomEditText;
import com.velnovel.android.mdm.common.sdk.entities.IntervalTypeEnum;
import com.velnovel.android.mdm.common.sdk.entities.RuleTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IAlertRule;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.Logger;
import com.lorsatia.tbird.core.common.util.StringUtils;

public final class AlertRuleFragment extends BaseFragment
{
    /**
     * The host activity, cast in onAttach; it receives each saved rule.
     */
    private IAlertRuleListener  listener;
    private View                rootView;
    /**
     * Row views built in onCreateView. Each row's own tag is its pending flag, and its edit text's
     * tag holds the selected BinaryUnit.
     */
    private View                alarm1View;
    private View                alarm2View;
    private View                dailyAlarmView;
    /**
     * Rules given by setRules. saveRule compares a rule to dailyRule by identity to choose the
     * daily interval.
     */
    private IAlertRule          alarm1Rule;
    private IAlertRule          alarm2Rule;
    private IAlertRule          dailyRule;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        this.rootView = inflater.inflate(R.layout.linear_layout_vertical, container, false);
        this.resources = getResources();
        FragmentActivity parentActivity = getActivity();
        
        LinearLayout root = (LinearLayout) rootView.findViewById(R.id.root);
        if(parentActivity != null){
        	alarm1View  = RowViewFactory.createAlarmRowFromResource(parentActivity, R.string.PlansAndAlarms_Custom_Alarm1, inflater);
        	alarm2View = RowViewFactory.createAlarmRowFromResource(parentActivity, R.string.PlansAndAlarms_Custom_Alarm2, inflater);
        	dailyAlarmView = RowViewFactory.createAlarmRowFromResource(parentActivity, R.string.PlansAndAlarms_Custom_DailyAlarm, inflater);
        }
        root.addView(alarm1View);
        root.addView(alarm2View);
        root.addView(dailyAlarmView);
        setupViews(alarm1View);
        setupViews(alarm2View);
        setupViews(dailyAlarmView);
        
        // Stays invisible until setRules has filled the rows.
        this.rootView.setVisibility(View.INVISIBLE);
        return this.rootView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // setRules writes to rootView, so it must be called while the view exists.
        this.rootView = null;
    }
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        try
        {
            this.listener = (IAlertRuleListener) context;
        }
        catch (ClassCastException e)
        {
            // Rethrows with the context's description, so a host without IAlertRuleListener fails
            // on attach rather than later when a rule is saved.
            throw new ClassCastException(context.toString() + " must implement interface");
        }
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Leaving the screen commits every row edited since it was last filled or saved; rows
        // without the pending flag are skipped.
        saveRule(this.alarm1Rule, this.alarm1View);
        saveRule(this.alarm2Rule, this.alarm2View);
        saveRule(this.dailyRule, this.dailyAlarmView);
    }
    
    /**
     * Must run after onCreateView, because it fills the row views and makes rootView visible.
     */
    public void setRules(IAlertRule alarm1Rule, IAlertRule alarm2Rule, IAlertRule dailyRule)
    {
        this.alarm1Rule = alarm1Rule;
        this.alarm2Rule = alarm2Rule;
        this.dailyRule = dailyRule;

        populateRule(this.alarm1Rule, this.alarm1View);
        populateRule(this.alarm2Rule, this.alarm2View);
        populateRule(this.dailyRule, this.dailyAlarmView);
        
        rootView.setVisibility(View.VISIBLE);
        
        // When alarm 1's plan config reports that it is shared, the daily alarm row is hidden, so
        // the rule in alarm1Rule must be non-null here.
        if (this.alarm1Rule.getPlanConfig().getIsShared())
            this.dailyAlarmView.setVisibility(View.GONE);
        
    }
    
    private static String getUnitKey(IAlertRule rule)
    {
        // Builds the preference key for a rule's display unit, shaped as UnitType/hashed IMSI/plan
        // mode name/rule name; a null rule gives just "UnitType/".
        return String.format("%s/%s", "UnitType", getRuleKey(rule));
    }
    
    private static String getRuleKey(IAlertRule rule)
    {
        // A null rule is logged and gives an empty key instead of throwing.
        String key = "";
        if (rule == null)
        {
            Logger.logFault("AlarmsFragment", "alertRule is null!");
        }
        else
        {
            key = String.format(
                    "%s/%s/%s", 
                    rule.getPlanConfig().getSubscriber().getHashedIMSI(), 
                    rule.getPlanConfig().getPlanModeType().name(),
                    rule.getRuleName());
        }
        return key;
    }
    
    private void saveRule(IAlertRule rule, View view)
    {
        // Only rows edited since their last populate or save are written back.
        if (isPendingFlagSet(view))
        {
            EditText editText = (EditText) view.findViewById(R.id.edit_text);
            // The unit comes from the edit text's tag, which populateRule or a unit button click
            // sets.
            BinaryUnit unit = (BinaryUnit) editText.getTag();
            savePreference(getUnitKey(rule), unit.name());
            long threshold = 0;
            try
            {
            	 // Empty text skips parsing, so the threshold stays 0 and the rule is saved
            	 // disabled.
            	 if(!StringUtils.isEmpty(editText.getText().toString()))
            		 threshold = BinaryUnit.parseBytes(editText.getText().toString(), unit);
            }
            catch (Exception e)
            {
                // Unparseable input leaves the threshold at zero
            }
            // A positive byte count turns the rule on; zero turns it off.
            rule.setEnabled(threshold > 0);
            rule.setThreshold(threshold);
            rule.setRuleType(RuleTypeEnum.AbsoluteThreshold);
            // The daily rule repeats every one day, while the other rules take their interval
            // count and type from the plan config.
            if (rule == this.dailyRule)
            {
                rule.setInterval(1);
                rule.setIntervalType(IntervalTypeEnum.Daily);
            }
            else
            {
                rule.setInterval(rule.getPlanConfig().getIntervalCount());
                rule.setIntervalType(rule.getPlanConfig().getIntervalType());
            }
            this.listener.onAlertRule(rule);
            // The flag is cleared only after the listener has the rule, so the next pause skips
            // this row unless it is edited again.
            setPendingFlag(view, false);
        }
    }
    
    /**
     * Wires one row. Each unit button marks the row pending, stores its unit on the edit text's
     * tag and restyles the switch, and any text change also marks the row pending.
     */
    private void setupViews(final View rowView)
    {
        TextView button1 = (TextView) rowView.findViewById(R.id.switch_text_one);
        TextView button2 = (TextView) rowView.findViewById(R.id.switch_text_two);
        final CustomEditText editText = (CustomEditText) rowView.findViewById(R.id.edit_text);

        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setPendingFlag(rowView, true);
                editText.setTag(BinaryUnit.Mebibyte);
                toggleUnitSwitch(rowView, R.id.switch_text_one, R.id.switch_text_two);
            }
        });

        button2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setPendingFlag(rowView, true);
                editText.setTag(BinaryUnit.Gibibyte);
                toggleUnitSwitch(rowView, R.id.switch_text_two, R.id.switch_text_one);
            }
        });
        
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                // Done hides the soft keyboard, drops focus and consumes the action; other actions
                // return false so the default handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE && getActivity() != null) 
                {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null)
                    	imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    editText.clearFocus();
                    return true;
                }
                return false;
            }        });

        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // This also fires when populateRule sets text in code, which is why populateRule
                // clears the flag at its end.
                setPendingFlag(rowView, true);
            }
        });

        // Starts clean, so wiring a row alone never counts as an edit.
        setPendingFlag(rowView, false);
    }
    
    /**
     * The pending flag lives in the row view's tag: Boolean.TRUE when set, null when cleared, so
     * nothing else may use that tag.
     */
    private static void setPendingFlag(View rowView, boolean bool)
    {
        if (bool)
            rowView.setTag(Boolean.TRUE);
        else
            rowView.setTag(null);
    }
    
    private static boolean isPendingFlagSet(View rowView)
    {
        return rowView.getTag() != null;
    }
    
    /**
     * Fills a row from its rule and chooses the display unit. A saved unit is reused only when the
     * threshold is at least that unit's getBytes(); otherwise BinaryUnit.unitFor picks a unit from
     * the threshold.
     */
    private void populateRule(IAlertRule rule, View rowView)
    {
        EditText editText = (EditText) rowView.findViewById(R.id.edit_text);

        long threshold = 0;
        BinaryUnit unit = null;
        if (rule != null)
        {
            String unitType = loadPreference(getUnitKey(rule));
            threshold = rule.getThreshold();
            if (unitType != null)
            {
                // Enum valueOf throws IllegalArgumentException if the stored name is not a
                // BinaryUnit constant.
                BinaryUnit savedUnit = BinaryUnit.valueOf(unitType);
                if (threshold >= savedUnit.getBytes())
                {
                    unit = savedUnit;
                }
            }
        }
        if (unit == null)
        {
            unit = BinaryUnit.unitFor(threshold);
        }

        // The switch has only two positions, so any unit ranked below Gibibyte is shown as
        // Mebibyte and any unit from Gibibyte up is shown as Gibibyte.
        if (unit.ordinal() < BinaryUnit.Gibibyte.ordinal())
        {
            toggleUnitSwitch(rowView, R.id.switch_text_one, R.id.switch_text_two);
            unit = BinaryUnit.Mebibyte;
        }
        else
        {
            toggleUnitSwitch(rowView, R.id.switch_text_two, R.id.switch_text_one);
            unit = BinaryUnit.Gibibyte;
        }

        editText.setTag(unit);
        // A threshold of zero or less shows an empty field instead of "0".
        if (threshold > 0)
            editText.setText(BinaryUnit.formatBytesIn(getActivity(), threshold, unit, false));
        else
            editText.setText("");

        // Cleared last because setText above fires afterTextChanged, which sets the flag.
        setPendingFlag(rowView, false);
    }

    /**
     * Passes the selected button first and the other one second, as every caller here does.
     */
    private static void toggleUnitSwitch(View rowView, int buttonOneId, int buttonTwoId)
    {
        ViewHelper.styleToggleButtons((TextView) rowView.findViewById(buttonOneId), (TextView) rowView.findViewById(buttonTwoId));
    }
}
