/*
 * Gathers static UI helpers used across screens: toggle-button styling, hour-picker setup and hour
 * labels, date formatting, sharing a plan pin, plan expiry checks, plan-mode title and icon
 * lookup, a decimal input filter, keyboard hiding and text highlighting with spans. The
 * highlighting methods lay a default colour and typeface over the whole text, then copy the text
 * and add spans over each literal occurrence of a match. Two public static mutable fields act as
 * shared settings; maxLength is read by limitDecimalInput each time a filter is installed.
 */
package com.velnovel.android.mdm.client.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.SuperscriptSpan;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.view.CustomTypefaceSpan;
import com.velnovel.android.mdm.common.sdk.entities.PlanModeTypeEnum;
import com.velnovel.android.mdm.common.sdk.interfaces.IPlanConfig;
import com.velnovel.android.mdm.common.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.widget.NumberPicker;

public final class ViewHelper {

  /**
   * Moves superscript text up by a share of the font ascent instead of using the superclass shift,
   * because super.updateDrawState is not called.
   */
  private static class AdjustedSuperscriptSpan extends SuperscriptSpan {
    @Override
    public void updateDrawState(TextPaint tp) {
      // ascent() is negative, so adding it moves the baseline up. With ascent -25 the shift
      // changes by -10; with -24 the cast truncates -9.6 to -9.
      tp.baselineShift += (int) (tp.ascent() / 2.5);
    }
  }

  /**
   * Duration of animation in Milliseconds.
   */
  public static long animationDuration = 200;

  /**
   * Styles the first button as selected and the second one as unselected.
   *
   * @param trueButton  the button to mark as selected
   * @param falseButton the button to mark as unselected
   */
  public static void styleToggleButtons(TextView trueButton, TextView falseButton) {
    Context ctx = trueButton.getContext();
    // The tags record which button is selected, so callers can read the state back with getTag.
    trueButton.setTag(true);
    trueButton.setTextColor(RowViewFactory.resolveThemeInt(ctx, R.attr.color_primary_1_inverted));
    trueButton.setBackgroundColor(RowViewFactory.resolveThemeInt(ctx, R.attr.color_primary_1));
    // The selected button gets a plain background colour, while the unselected one gets a border
    // drawable and the primary colour as text.
    falseButton.setBackground(RowViewFactory.getThemeDrawable(ctx, R.attr.onboarding_button_border));
    falseButton.setTag(false);
    falseButton.setTextColor(RowViewFactory.resolveThemeInt(ctx, R.attr.color_primary_1));
  }

  public static String getDayOrdinal(Context context, int day) {
    // Clamps the day to 1 through 31, then makes it a zero-based array index. Day 0 gives index 0,
    // and day 40 gives index 30.
    day = Math.max(1, Math.min(31, day)) - 1;
    TypedArray ordinals = context.getResources().obtainTypedArray(R.array.day_of_month_ordinals);
    String result = ordinals.getString(day);
    // The TypedArray is recycled after its one string has been read.
    ordinals.recycle();
    return result;
  }

  public static void setupHourPicker(Context context, NumberPicker numberPicker) {
    // Blocking descendant focus keeps the picker's inner text field from taking focus or opening
    // the keyboard.
    numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    List<String> hourLabels = getHourLabels();
    String[] array = hourLabels.toArray(new String[hourLabels.size()]);
    numberPicker.setMinValue(0);
    // There are 24 labels, so the picker's value runs from 0 to 23 and equals the hour of day.
    numberPicker.setMaxValue(hourLabels.size() - 1);
    numberPicker.setDisplayedValues(array);
    numberPicker.setTextColor(RowViewFactory.resolveThemeInt(context, R.attr.color_text_default));
  }

  public static Date setHourOfDay(Date date, int hourOfDay) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // Hours wrap modulo 24, and negative results become 0. For example, 25 sets 1, -3 sets 0 and
    // -25 sets 0. Minutes, seconds and milliseconds are cleared.
    cal.set(Calendar.HOUR_OF_DAY, Math.max(0, (hourOfDay % 24)));
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  public static List<String> getHourLabels(){
    // The format is cloned so that setCalendar below changes a local copy, not the instance
    // getFormat returned.
    SimpleDateFormat sdf = (SimpleDateFormat) DateFormatCache.getFormat("h", Locale.getDefault()).clone();
    Calendar gmtCal = DateUtils.getUtcCalendar();
    List<String> hourList = new ArrayList<>();
    // A UTC calendar formats hour i as i no matter the device time zone. The 12-hour pattern "h"
    // gives 12 for index 0 and 1 for index 13, so labels repeat and only the index tells them
    // apart.
    sdf.setCalendar(gmtCal);
    for(int i = 0; i < 24; i++){
      gmtCal.set(Calendar.HOUR_OF_DAY, i);
      hourList.add(sdf.format(gmtCal.getTime()));
    }

    return hourList;
  }

  public static String formatMonthDayYear(Date date) {
    return DateFormatCache.getFormat("MMM d, yyyy", Locale.getDefault()).format(date);
  }

  public static String formatWeekday(Date date) {
    return DateFormatCache.getFormat("EEEE", Locale.getDefault()).format(date);
  }

  /**
   * Share plan Pin to a third application.
   *
   * @param context The context of the component or application
   * @param pin     The pin associated with the group plan
   */
  public static void sharePlanPin(Context context, String pin) {
    // Create the share link using the given pin
    String sharePlanLink = String
        .format("http://qa.example:12715/narwhal/sharepin?group_pin=%s", pin.toUpperCase());

    // The resource string receives the link first and the pin second, in the order its
    // placeholders expect.
    String message = String
        .format(context.getResources().getString(R.string.SharePlan_SharePin_Message), sharePlanLink, pin.toUpperCase());

    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.SharePlan_SharePin_Subject));
    sendIntent.putExtra(Intent.EXTRA_TEXT, message);
    context.startActivity(sendIntent);
  }

  public static String formatDateLabel(Date date) {
    return DateFormatCache.getFormat("MMM d, yyyy", Locale.getDefault()).format(date);
  }

  public static boolean isPlanExpired(IPlanConfig planConfig) {
    // A null config or a null expiration date counts as not expired. Otherwise the plan is expired
    // only when its expiration date is strictly before now.
    if (planConfig == null) {
      return false;
    }
    Date now = new Date();
    Date cycleEnd = planConfig.getExpirationDate();
    return (cycleEnd == null) ? false : (cycleEnd.compareTo(now) < 0);
  }

  public static String getPlanModeTitle(Context context, PlanModeTypeEnum planMode){
    return getPlanModeTitleDetailed(context, planMode, false, false);
  }

  /**
   * isSharedPlan matters only for Mobile, and getDetailed only for shared Mobile. For example,
   * Mobile, shared and not detailed picks Summary_Plan_IndividualHeader. Any mode other than
   * Mobile or Roaming falls to the WiFi title.
   */
  public static String getPlanModeTitleDetailed(Context context, PlanModeTypeEnum planMode, boolean isSharedPlan, boolean getDetailed){
    int resId;
    switch (planMode){
      case Mobile:
      if(isSharedPlan){
        resId = getDetailed ? R.string.Title_SharePlanConfig : R.string.Summary_Plan_IndividualHeader;
      }else {
        resId = R.string.Title_Mobile_Camel;
      }
        break;
      case Roaming:
        resId = R.string.Title_Roaming_Camel;
        break;
      default:
        resId = R.string.Title_WiFi_Camel;
        break;
    }
    return context.getString(resId);
  }

  public static String getPlanModeIcon(Context context, PlanModeTypeEnum planMode){
    return getPlanModeIconByShared(context, planMode, false);
  }

  /**
   * isShared changes the icon only for Mobile; any mode other than Mobile or Roaming gets the WiFi
   * icon.
   */
  public static String getPlanModeIconByShared(Context context, PlanModeTypeEnum planMode, boolean isShared){
    int resId;
    switch (planMode){
      case Mobile:
        resId = isShared ? R.string.ic_shared : R.string.ic_mobile;
        break;
      case Roaming:
        resId = R.string.ic_roaming;
        break;
      default:
        resId = R.string.ic_wifi;
        break;
    }
    return context.getString(resId);
  }

  public static void limitDecimalInput(EditText editText) {
    // maxLength is read once, here. Changing it later does not affect filters already installed.
    addDecimalFilter(editText, maxLength);
  }

  private static void addDecimalFilter(EditText editText, final int length) {
    InputFilter filter = new InputFilter() {
      @Override
      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The existing text counts as decimal if it already contains either '.' or ','.
        boolean isDecimal = false;
        if (dest.toString().contains(",") || dest.toString().contains(".")) {
          isDecimal = true;
        }
        // The check uses the current length, not the length after the edit. With a limit of 4,
        // "1234" takes no more input, while "12.3" still allows one more character, because the
        // separator adds 1 to the limit.
        if (isDecimal == false && dest.length() >= length
            || isDecimal == true && dest.length() >= length + 1) {
          return "";
        }
        // Once a separator is present, any input that contains another '.' or ',' is rejected.
        if (isDecimal && (source.toString().contains(".") || source.toString().contains(",")) ) {
          return "";
        }
        // Returning null accepts the typed text unchanged.
        return null;
      }
    };
    // setFilters replaces all existing filters on the field, including any length filter set
    // elsewhere.
    editText.setFilters(new InputFilter[]{filter});
  }

  /**
   * Intentionally empty.
   */
  public static void noop() {
    return;
  }

  /**
   * Hides Keyboard when 'Done' button on keyboard is pressed
   * Note: will hide the keyboard by removing focus on the edit text!**
   * **Use this only on text fields which don't need focus objects to be active
   *
   * @param editText
   */
  public static void setDoneActionToHideKeyboard(final EditText editText) {
    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        // Only the Done action is consumed; returning false lets other actions keep their default
        // handling.
        if (action == EditorInfo.IME_ACTION_DONE) {
          hideKeyboard(editText.getContext());  // hide keyboard
          editText.clearFocus();              // clear focus, this will prevent the keypad from reappearing
          return true;
        }
        return false;
      }
    });
  }

  /**
   * Force hide keyboard
   */
  public static void hideKeyboard(Context context) {
    // The context must be an Activity, or the cast throws. The keyboard is hidden only when the
    // window has a focused view with a window token.
    Activity activity = (Activity) context;
    InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    if (activity != null && activity.getWindow() != null && activity.getWindow().getCurrentFocus() != null
        && activity.getWindow().getCurrentFocus().getWindowToken() != null) {
      inputManager.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
    }
  }

  public static Spannable formatHighlightedText(
      String format,
      String match,
      int defaultColor,
      int matchColor,
      Typeface defaultTypeface,
      Typeface matchTypeface
      ) {
    // The format is expected to contain a placeholder that receives the match text.
    Spannable result = new SpannableString(String.format(format, match));

    // apply default colors
    result.setSpan(
        new ForegroundColorSpan(defaultColor),
        0,
        result.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    );

    // apply match colors
    result = applyColorSpans(result, match, matchColor);

    // apply default typefaces
    result.setSpan(
        new CustomTypefaceSpan("", defaultTypeface),
        0,
        result.length(),
        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
    );

    // apply match typefaces
    result = applyTypefaceSpans(result, match, matchTypeface);

    return result;
  }

  public static Spannable highlightSpans(
      String format,
      int defaultColor,
      int matchColor,
      Typeface defaultTypeface,
      Typeface matchTypeface,
      String... matches
  ) {
    // The format is used literally here, not passed through String.format.
    Spannable result = new SpannableString(format);
    result.setSpan(
        new ForegroundColorSpan(defaultColor),
        0,
        result.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    );

    result.setSpan(
        new CustomTypefaceSpan("", defaultTypeface),
        0,
        result.length(),
        Spanned.SPAN_EXCLUSIVE_INCLUSIVE
    );

    for(String match: matches) {
      // Null matches are skipped. Each remaining match highlights every occurrence in the text.
      if(match != null) {
        result = applyColorSpans(result, match, matchColor);
        result = applyTypefaceSpans(result, match, matchTypeface);
      }
    }

    return result;
  }

  private static Spannable applyTypefaceSpans(Spannable in, String match, Typeface typeface) {
    Spannable result = new SpannableStringBuilder(in);
    // Pattern.quote makes the match literal, so characters like '.' or '(' are not regex syntax,
    // and matching is case-sensitive. Offsets come from the input and are applied to its copy,
    // which has the same text.
    Matcher matcher = Pattern.compile(Pattern.quote(match)).matcher(in);

    while(matcher.find()) {
      result.setSpan(
          new CustomTypefaceSpan(match, typeface),
          matcher.start(),
          matcher.end(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      );
    }

    return result;
  }

  private static Spannable applyColorSpans(Spannable in, String match, int color) {
    Spannable result = new SpannableStringBuilder(in);
    Matcher matcher = Pattern.compile(Pattern.quote(match)).matcher(in);

    while(matcher.find()) {
      result.setSpan(
          new ForegroundColorSpan(color),
          matcher.start(),
          matcher.end(),
          Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
      );
    }

    return result;
  }
  /**
   * Public and mutable with a default of 4. limitDecimalInput reads it when each filter is
   * installed.
   */
  public static int maxLength = 4;

}
