/*
 * Builds a debug form of usage amounts (domestic and roaming data, voice minutes, text messages,
 * long-distance amounts and a period) and, on Generate, broadcasts them to this app's own package
 * as a single comma-separated extra. onCreate fills in the form and stores its views in fields.
 * The Generate click handler later reads those fields, so it depends on onCreate having run first.
 * Each data unit button keeps its selected BinaryUnit in its view tag, and the period button keeps
 * "days", "weeks" or "months" there. getPeriodDays turns the period into a day count, and for
 * months it counts back from the device's current date.
 */
package com.velnovel.android.mdm.client.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.view.IcomoonIconButton;
import com.velnovel.android.mdm.common.util.BinaryUnit;
import com.velnovel.android.mdm.common.util.Logger;

import java.util.Calendar;
import java.util.Locale;

/**
 * Activity to debug initial data generation
 */
public class DebugDataGenerationActivity extends DrawerActivity
{

    /**
     * Assigned once in onCreate from the rows of the inflated layout and read again on each
     * Generate click.
     */
    private EditText    domesticDataEditText;
    private EditText    roamingDataEditText;
    private EditText    voiceMinutesEditText;
    private EditText    longDistanceMinutesEditText;
    private EditText    textMessagesEditText;
    private EditText    longDistanceMessagesEditText;
    private EditText    roamingVoiceMinutesEditText;
    private EditText    roamingTextMessagesEditText;
    private EditText    periodEditText;
    
    /**
     * Its checked state is sent as 1 or 0, as the last value of the broadcast extra.
     */
    private CheckBox    startTodayCheckBox;
             
    /**
     * The two data buttons hold a BinaryUnit tag that getUnitTag casts back. The period button
     * holds a String tag that getPeriodDays switches on.
     */
    private IcomoonIconButton  domesticDataUnitButton;
    private IcomoonIconButton  roamingDataUnitButton;
    private IcomoonIconButton  periodUnitButton;

    public DebugDataGenerationActivity()
    {
        super(R.string.OK, true, true, R.layout.phone_layout_empty, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.content_frame);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated debug form must be added to content_frame before any findViewById below,
        // because every row looked up afterwards lives inside it.
        containerLayout.addView(inflater.inflate(R.layout.debug_date_gen, containerLayout, false));

        ((Button) findViewById(R.id.btn_generate)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The raw text and the button's unit tag go to BinaryUnit.parseBytes, so
                // fractional input such as "1.5" reaches it unchanged.
                long domesticDataBytes = BinaryUnit.parseBytes(readText(domesticDataEditText), getUnitTag(domesticDataUnitButton));
                long roamingDataBytes = BinaryUnit.parseBytes(readText(roamingDataEditText), getUnitTag(roamingDataUnitButton));
                // Holds the day count from getPeriodDays, which is the first value of the extra.
                int minutes = getPeriodDays();
                // The true flag makes parseAmount return seconds, so the default 1000 minutes
                // becomes 60000. Text counts pass false and stay as entered.
                int voiceMinutes = parseAmount(voiceMinutesEditText, true);
                int textMessages = parseAmount(textMessagesEditText, false);
                int roamingVoiceMinutes = parseAmount(roamingVoiceMinutesEditText, true);
                int roamingTextMessages = parseAmount(roamingTextMessagesEditText, false);
                int longDistanceMinutes = parseAmount(longDistanceMinutesEditText, true);
                int longDistanceMessages = parseAmount(longDistanceMessagesEditText, false);

                // setPackage limits delivery of the broadcast to receivers in this same package.
                Intent i = new Intent(getPackageName() + ".DEBUG_COMMANDS");
                i.setPackage(getPackageName());
                i.putExtra("secure_code", "<SECURE_CODE>");
                i.putExtra("debug_cmd_id", 22);
                i.putExtra("sub_task_id", 6);
                // Ten values in a fixed order: period days, domestic bytes, roaming bytes, voice,
                // roaming voice and long-distance seconds, texts, roaming texts, long-distance
                // texts, then the start-today flag. Locale.US keeps the digits ASCII.
                i.putExtra("sub_task_extra", String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d", minutes,
                        domesticDataBytes, roamingDataBytes, voiceMinutes, roamingVoiceMinutes, longDistanceMinutes,
                        textMessages, roamingTextMessages, longDistanceMessages, startTodayCheckBox.isChecked() ? 1 : 0));
                sendBroadcast(i);
            }
        });

        ((Button) findViewById(R.id.btn_date_settings)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Lets the device date be changed, which shifts the month lengths that
                // getPeriodDays counts from Calendar.getInstance.
                startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
            }
        });

        // Domestic data limit
        ((TextView) findViewById(R.id.row_data_limit_domestic).findViewById(R.id.title)).setText("Data to generate");

        // Each row reuses the same child ids (title, dropdown, edit_text), so every lookup first
        // goes through the row view.
        domesticDataUnitButton = ((IcomoonIconButton) findViewById(R.id.row_data_limit_domestic).findViewById(R.id.dropdown));
        domesticDataUnitButton.setText("GB");
        // The tag starts as Gibibyte to match the "GB" label. getUnitTag casts the tag, so it must
        // always hold a BinaryUnit.
        domesticDataUnitButton.setTag(BinaryUnit.Gibibyte);
        domesticDataEditText = (EditText) findViewById(R.id.row_data_limit_domestic).findViewById(R.id.edit_text);
        domesticDataEditText.setText("6");
        // The decimal flag allows fractional amounts here. The count fields below omit it because
        // parseAmount uses Integer.parseInt.
        domesticDataEditText.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

        final PopupMenu domesticPopup = new PopupMenu(this, domesticDataUnitButton);
        domesticPopup.getMenu().add("MB");
        domesticPopup.getMenu().add("GB");
        domesticPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                domesticDataUnitButton.setText(item.getTitle().toString());
                // Only the exact title "MB" selects Mebibyte, and any other title falls back to
                // Gibibyte.
                domesticDataUnitButton.setTag(item.getTitle().toString().equals("MB") ? BinaryUnit.Mebibyte : BinaryUnit.Gibibyte);
                return false;
            }
        });
        domesticDataUnitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                domesticPopup.show();
            }
        });

        // Roaming data limit
        ((TextView) findViewById(R.id.row_data_limit_roaming).findViewById(R.id.title)).setText("Data to generate");

        // Set up the same way as the domestic row, but with its own popup, tag and default of 3.
        roamingDataUnitButton = ((IcomoonIconButton) findViewById(R.id.row_data_limit_roaming).findViewById(R.id.dropdown));
        roamingDataUnitButton.setText("GB");
        roamingDataUnitButton.setTag(BinaryUnit.Gibibyte);
        roamingDataEditText = (EditText) findViewById(R.id.row_data_limit_roaming).findViewById(R.id.edit_text);
        roamingDataEditText.setText("3");
        roamingDataEditText.setRawInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);

        final PopupMenu roamingPopup = new PopupMenu(this, roamingDataUnitButton);
        roamingPopup.getMenu().add("MB");
        roamingPopup.getMenu().add("GB");
        roamingPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                roamingDataUnitButton.setText(item.getTitle().toString());
                // Uses the same mapping as the domestic popup: "MB" gives Mebibyte, anything else
                // gives Gibibyte.
                roamingDataUnitButton.setTag(item.getTitle().toString().equals("MB") ? BinaryUnit.Mebibyte : BinaryUnit.Gibibyte);
                return false;
            }
        });
        roamingDataUnitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                roamingPopup.show();
            }
        });

        // Voice limit
        ((TextView) findViewById(R.id.row_voice_limit).findViewById(R.id.title)).setText("Voice minutes to generate");
        ((TextView) findViewById(R.id.row_voice_limit).findViewById(R.id.unit)).setText("minutes");
        // Read through parseAmount with the minute flag, so the default of 1000 is sent as 60000
        // seconds.
        voiceMinutesEditText = (EditText) findViewById(R.id.row_voice_limit).findViewById(R.id.edit_text);
        voiceMinutesEditText.setText("1000");
        voiceMinutesEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // long distance voice
        ((TextView) findViewById(R.id.row_voice_limit_long_distance).findViewById(R.id.title)).setText("Long distance minutes");
        ((TextView) findViewById(R.id.row_voice_limit_long_distance).findViewById(R.id.unit)).setText("minutes");
        longDistanceMinutesEditText = (EditText) findViewById(R.id.row_voice_limit_long_distance).findViewById(R.id.edit_text);
        longDistanceMinutesEditText.setText("100");
        longDistanceMinutesEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Text messages limit
        ((TextView) findViewById(R.id.row_text_limit).findViewById(R.id.title)).setText("Text messages to generate");
        ((TextView) findViewById(R.id.row_text_limit).findViewById(R.id.unit)).setText("texts");
        // Read without the minute flag, so the default of 1000 is sent as 1000.
        textMessagesEditText = (EditText) findViewById(R.id.row_text_limit).findViewById(R.id.edit_text);
        textMessagesEditText.setText("1000");
        textMessagesEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // long distance messages
        ((TextView) findViewById(R.id.row_text_limit_long_distance).findViewById(R.id.title)).setText("Long distance messages");
        ((TextView) findViewById(R.id.row_text_limit_long_distance).findViewById(R.id.unit)).setText("texts");
        longDistanceMessagesEditText = (EditText) findViewById(R.id.row_text_limit_long_distance).findViewById(R.id.edit_text);
        longDistanceMessagesEditText.setText("100");
        longDistanceMessagesEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Roaming voice limit
        ((TextView) findViewById(R.id.row_voice_limit_roaming).findViewById(R.id.title)).setText("Voice minutes to generate");
        ((TextView) findViewById(R.id.row_voice_limit_roaming).findViewById(R.id.unit)).setText("minutes");
        // Sent as seconds in the fifth position of the extra, after domestic voice.
        roamingVoiceMinutesEditText = (EditText) findViewById(R.id.row_voice_limit_roaming).findViewById(R.id.edit_text);
        roamingVoiceMinutesEditText.setText("100");
        roamingVoiceMinutesEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Roaming text messages limit
        ((TextView) findViewById(R.id.row_text_limit_roaming).findViewById(R.id.title)).setText("Text messages to generate");
        ((TextView) findViewById(R.id.row_text_limit_roaming).findViewById(R.id.unit)).setText("texts");
        roamingTextMessagesEditText = (EditText) findViewById(R.id.row_text_limit_roaming).findViewById(R.id.edit_text);
        roamingTextMessagesEditText.setText("100");
        roamingTextMessagesEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // Time period
        ((TextView) findViewById(R.id.row_data_period).findViewById(R.id.title)).setText("Period to generate");
        // The label and the tag start as "months" together, and the popup listener keeps them
        // equal.
        periodUnitButton = (IcomoonIconButton) findViewById(R.id.row_data_period).findViewById(R.id.dropdown);
        periodUnitButton.setText("months");
        // The tag string is matched by getPeriodDays; it must be exactly "days", "weeks" or "months".
        periodUnitButton.setTag("months");
        periodEditText = (EditText) findViewById(R.id.row_data_period).findViewById(R.id.edit_text);
        // With "months", the default 3 covers the days elapsed in the current month plus the three
        // whole months before it.
        periodEditText.setText("3");
        periodEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

        // The titles added here are exactly the strings getPeriodDays matches.
        final PopupMenu periodPopup = new PopupMenu(this, periodUnitButton);
        periodPopup.getMenu().add("days");
        periodPopup.getMenu().add("weeks");
        periodPopup.getMenu().add("months");
        periodPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                periodUnitButton.setText(item.getTitle().toString());
                // The menu title becomes the tag, so renaming a menu entry changes which branch
                // getPeriodDays takes.
                periodUnitButton.setTag(item.getTitle().toString());
                return false;
            }
        });
        periodUnitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                periodPopup.show();
            }
        });

        // Found directly rather than through a row, because it is not one of the repeated row
        // layouts.
        startTodayCheckBox = (CheckBox) findViewById(R.id.cb_start_today);
    }

    /**
     * Read text from edit text that should be integer data
     * 
     * @param edit
     *            EditText holding amount
     * @return The text in the edit text
     */
    private static String readText(EditText edit)
    {
        // Returns the text unparsed and leaves parsing and validation to BinaryUnit.parseBytes.
        return edit.getText().toString();
    }

    /**
     * Read integer data out of text view
     * 
     * @param edit
     *            View to read
     * @param minutes
     *            To convert minutes to seconds
     * @return Read data, 0 if invalid input
     */
    private static int parseAmount(EditText edit, boolean minutes)
    {
        // Starts at 0, so empty or non-numeric text (including numbers beyond int range) yields 0,
        // and 0 × 60 is still 0.
        int textMessages = 0;
        try
        {
            textMessages = Integer.parseInt(edit.getText().toString());
        }
        catch (NumberFormatException e)
        {
            // Only logs the error; the method still returns 0 so a bad field does not stop the
            // broadcast.
            Logger.logError("DebugDataGen", e.getMessage());
        }
        if (minutes)
        {
            // Converts minutes to seconds, for example 100 becomes 6000.
            textMessages *= 60;
        }
        return textMessages;
    }

    /**
     * Helper to read the unit tag from a IcomoonIconButton
     * 
     * @param view
     *            Formatted as a IcomoonIconButton
     * @return The respective Units enum type
     */
    private static BinaryUnit getUnitTag(IcomoonIconButton view)
    {
        // The cast holds because onCreate and both popup listeners only ever store BinaryUnit
        // values in these tags.
        return (BinaryUnit) view.getTag();
    }

    /**
     * Determine number of slots for current date and period
     * 
     * @return Number of days in the selected period
     */
    private int getPeriodDays()
    {
        // Like parseAmount, a non-numeric value here is logged and read as 0.
        int slots = 0;
        try
        {
            slots = Integer.parseInt(periodEditText.getText().toString());
        }
        catch (NumberFormatException e)
        {
            Logger.logError("DebugDataGen", e.getMessage());
        }
        // The tag is set in onCreate before any click can reach here.
        switch ((String) periodUnitButton.getTag())
        {
        case "weeks":
            // For example, 2 weeks becomes 14 days.
            slots *= 7;
            break;
        case "months":
            // Counts backwards from today. Example on 15 March of a non-leap year with slots 3:
            // days becomes 14, the calendar moves to 1 March, then back to 28 February. The loop
            // adds 28, then 31 for January and 31 for December, giving 104.
            Calendar cal = Calendar.getInstance();
            int days = 0;
            // On the first of the month no partial days are added, and the calendar is already on
            // day 1.
            if (cal.get(Calendar.DAY_OF_MONTH) != 1)
            {
                days += (cal.get(Calendar.DAY_OF_MONTH) - 1);
                cal.set(Calendar.DAY_OF_MONTH, 1);
            }
            // back one day to get last day of last month
            cal.add(Calendar.DAY_OF_YEAR, -1);
            // When slots is 0 or negative the loop is skipped, and only the partial current-month
            // days are returned.
            for (; slots > 0; slots--)
            {
                // getActualMaximum reads the full length of the month the calendar is in, so the
                // day-of-month clamping done by add(MONTH, -1) has no effect on the total.
                days += cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                cal.add(Calendar.MONTH, -1);
            }
            // The count of months is replaced by the day total.
            slots = days;
            break;
        // "days" ends up here and keeps the entered number unchanged.
        default:
        }

        return slots;
    }

}
