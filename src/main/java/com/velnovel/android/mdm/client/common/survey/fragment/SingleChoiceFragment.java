/*
 * Shows a question with exactly one selectable option and fills the rows from the question's
 * options. It restores a stored answer after layout, and each click stores a one-value Answer and
 * enables notifications. When the page becomes visible its rows slide in, and when it is hidden
 * the keyboard is closed.
 */
package com.velnovel.android.mdm.client.common.survey.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.survey.model.Answer;
import com.velnovel.android.mdm.client.common.survey.model.AnswerOption;
import com.velnovel.android.mdm.client.common.survey.model.Question;

import java.util.ArrayList;

/**
 * A fragment showing a single-choice question.
 */
public final class SingleChoiceFragment extends BaseQuestionFragment {

    /**
     * This is kept as a field because setUserVisibleHint can run before the view exists; null
     * means the view has not been created.
     */
    private ListView listView;

    /**
     * Uses the same argument key as the multi-choice fragment, and onCreate reads the question
     * back from it.
     */
    public static SingleChoiceFragment newInstance(Question question) {
        Bundle args = new Bundle();

        args.putParcelable("question", question);

        SingleChoiceFragment result = new SingleChoiceFragment();
        result.setArguments(args);

        return result;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        question = getArguments().getParcelable("question");
        options = new ArrayList<>();

        for (AnswerOption op : question.getOption()) {
            options.add(op.getValue());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.survey_fragment_list, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = (ListView) view.findViewById(android.R.id.list);

        setListAdapter(new ArrayAdapter<>(getActivity(),
                R.layout.survey_list_item_single_choice, android.R.id.text1,
                options));

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Notifications start disabled each time the view is created, even when an answer is
        // stored; only a click enables them here.
        notifyListener(false);

        if (question.getAnswer() != null) {
            // delegate to MessageQueue because of list not ready
            new Handler().post(new Runnable() {
                @Override
                public final void run() {
                    // Only the first answer value is used. The first row with that value is
                    // checked and the loop stops, so duplicate values check the earliest row.
                    String singleAnswer = question.getAnswer().getAnswer()[0];
                    for (int i = 0; i < options.size(); i++) {
                        if (options.get(i).equals(singleAnswer)) {
                            listView.setItemChecked(i, true);
                            return;
                        }
                    }
                }
            });
        }

        // onQuestionReady fires on every view creation, whereas the multi-choice fragment calls it
        // only when its last row is unchecked.
        if(listener != null) {
            listener.onQuestionReady();
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (listView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);

            // When visible, the title and list slide in from 100 pixels to the right over 250 ms,
            // sharing one animation object. When hidden, the soft keyboard is closed for this
            // fragment's window.
            if (isVisibleToUser) {
                Animation animation = new TranslateAnimation(100, 0, 0, 0);
                animation.setDuration(250);
                titleView.startAnimation(animation);
                listView.startAnimation(animation);
            } else {
                inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // Each click replaces the answer with a one-element array holding the clicked row's value.
        Answer answer = new Answer(question.getId());
        answer.setAnswer(new String[]{
                getListAdapter().getItem(position).toString()});
        question.setAnswer(answer);
        notifyListener(true);
    }
}
