/*
 * Shows a notice that tracked data has a gap, built on the onboarding dialog layout. newInstance
 * puts a MissingData parcel in the fragment arguments. onCreateDialog reads it back, formats its
 * start date, end date and day count into a two-paragraph message, and puts the dates and a
 * contact phrase in a bolder font. setUpContent runs inside the parent's onCreateDialog, before
 * this class sets its title and body, and hides the checklist and subtitle and labels the left and
 * right buttons.
 */
package com.velnovel.android.mdm.client.common.dialog;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.data.MissingData;
import com.velnovel.android.mdm.client.common.utils.DateFormatCache;
import com.velnovel.android.mdm.client.common.utils.RowViewFactory;
import com.velnovel.android.mdm.client.common.utils.ViewHelper;
import com.velnovel.android.mdm.common.font.FontCache;
import com.velnovel.android.mdm.common.font.FontFace;

import java.text.Format;

public final class MissingDataDialogFragment extends OnBoardingDialogFragment {
  /**
   * Built on first use by getDateFormat and then reused for both dates.
   */
  private Format dateFormat;

  /**
   * Return a new instance of MissingDataDialogFragment with the given
   * missing data stored in its arguments
   *
   * @return MissingDataDialogFragment instance
   */
  public static MissingDataDialogFragment newInstance(MissingData missingData) {
    // Relies on create returning a fragment that already has an arguments bundle, since the parcel
    // is put straight into it.
    MissingDataDialogFragment frag = (MissingDataDialogFragment) BaseDialog.create(DialogType.MissingDataDialog);

    Bundle args = frag.getArguments();
    args.putParcelable("missing_data", missingData);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    dialog = super.onCreateDialog(savedInstanceState);

    // Reads the parcel stored by newInstance, so the fragment has to be created through that
    // method.
    MissingData missingData = (MissingData) getDialogArguments().getParcelable("missing_data");

    String startDateString = getDateFormat().format(missingData.getStartDate());
    String endDateString = getDateFormat().format(missingData.getEndDate());
    String missingDaysString = String.format(getResources().getString(R.string.Days_format), missingData.getMissingDays());

    String extraWord = getResources().getString(R.string.ContactYourMobileProvider);
    String importantPhrase = getResources().getString(R.string.IncompleteDataPopup_DataUsedSummary);

    String message = String.format("%s\n\n%s",
            String.format(getResources().getString(R.string.Notification_DateStartTrackingData_format), startDateString, missingDaysString, endDateString),
            String.format(getResources().getString(R.string.Notification_YouCanFindOutHowMuchData_format), extraWord, importantPhrase));

    // The two formatted dates and the contact phrase are the parts set in the bolder font within
    // the full message.
    Spannable highlightedMessage = buildMessage(message, startDateString, endDateString, extraWord);

    // Title and body are set here, after the parent's setUpContent has already run inside
    // super.onCreateDialog.
    setTitle(getResources().getString(R.string.Missing_Data));
    setBodyText(highlightedMessage);

    return dialog;
  }

  @Override
  public void setUpContent() {
    super.setUpContent();
    hideChecklist();
    setSubtitle(null);
    setLeftButtonText(getResources().getString(R.string.OK));
    setRightButtonText(getResources().getString(R.string.Adjust));
  }

  /**
   * Fetched lazily from DateFormatCache with the MMMd pattern and kept for later calls.
   */
  private Format getDateFormat() {
    if (dateFormat == null) {
      dateFormat = DateFormatCache.getFormat("MMMd");
    }
    return dateFormat;
  }

  /**
   * Both colours are the same theme text colour, so the bolded parts differ from the rest only by
   * the semibold font.
   */
  private Spannable buildMessage(String message, String... boldedText) {
    Typeface plainFont = FontCache.getTypeface(getActivity(), FontFace.Regular);
    Typeface boldFont = FontCache.getTypeface(getActivity(), FontFace.SemiBold);

    int highlightColor = RowViewFactory.resolveThemeInt(getActivity(), R.attr.color_text_default);
    int defaultColor = highlightColor;
    return ViewHelper.highlightSpans(message, highlightColor, defaultColor, plainFont, boldFont, boldedText);
  }
}
