/*
 * Shared base for list-based question fragments. It holds the question and option strings that
 * subclasses fill in during onCreate, keeps the host as SurveyListener while attached, and shows
 * the question text in the title view.
 */
package com.velnovel.android.mdm.client.common.survey.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.velnovel.android.mdm.client.common.survey.SurveyListener;
import com.velnovel.android.mdm.client.common.survey.model.Question;

import java.util.List;

public abstract class BaseQuestionFragment extends ListFragment {

    protected Question question;
    protected List<String> options;
    protected TextView titleView;
    protected SurveyListener listener;

    private void setListener(SurveyListener listener) {
        this.listener = listener;
    }

    private void clearListener() {
        this.listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement SurveyListener leaves listener null, and then
        // notifyListener and the subclasses' null checks skip every callback.
        if (context instanceof SurveyListener) {
            setListener((SurveyListener) context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        clearListener();
    }

    protected final void notifyListener(boolean notify) {
        if (listener != null) {
            listener.setNotificationsEnabled(notify);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subclass layouts must contain a TextView with android.R.id.title, and question must
        // already be set, which subclass onCreate does.
        titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setText(question.getQuestion());
    }
}
