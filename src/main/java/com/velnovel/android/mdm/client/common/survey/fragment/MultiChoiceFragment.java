/*
 * Shows a question whose options can be checked in any combination. Option values become list rows
 * in onCreate, and a stored answer is re-checked after the list is laid out. Each click rebuilds
 * the question's Answer from every checked row and tells the listener whether any row is checked.
 */
package com.velnovel.android.mdm.client.common.survey.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velnovel.android.beta_mdm.R;
import com.velnovel.android.mdm.client.common.survey.model.Answer;
import com.velnovel.android.mdm.client.common.survey.model.AnswerOption;
import com.velnovel.android.mdm.client.common.survey.model.Question;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A fragment showing a multiple-choice question.
 */
public final class MultiChoiceFragment extends BaseQuestionFragment {

    /**
     * The question travels as a Parcelable under the key question, and onCreate reads it back with
     * the same key.
     */
    public static MultiChoiceFragment newInstance(Question question) {
        Bundle args = new Bundle();
        args.putParcelable("question", question);
        MultiChoiceFragment result = new MultiChoiceFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = getArguments().getParcelable("question");
        options = new ArrayList<>();
        // Row positions follow the question's option order, which onViewCreated and the click
        // handler rely on to map positions to values.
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
    public final void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        setListAdapter(new ArrayAdapter<>(getActivity(),
                R.layout.survey_list_item_multiple_choice, android.R.id.text1,
                options));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // A stored answer enables notifications at once, before the rows are re-checked.
        if (question.getAnswer() != null) {
            notifyListener(true);
            // delegate to MessageQueue because of list not ready
            new Handler().post(new Runnable() {
                @Override
                public final void run() {
                    String[] answers = question.getAnswer().getAnswer();
                    // Rows are matched by option value, not by position. For example, options [A,
                    // B, C] with answer [C, A] check rows 2 and 0, and values not among the
                    // options are ignored.
                    if (answers != null && answers.length != 0) {
                        Set<String> set = new HashSet<>(Arrays.asList(answers));
                        for (int i = 0; i < options.size(); i++) {
                            if (set.contains(options.get(i))) {
                                listView.setItemChecked(i, true);
                            }
                        }
                    }
                }
            });
        } else {
            notifyListener(false);
        }
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // Checked positions are read from the list rather than tracked here; the array can keep
        // entries whose value is false, so each entry is tested.
        SparseBooleanArray checked = getListView().getCheckedItemPositions();

        List<String> optionList = new ArrayList<>();

        // Keys come out in ascending position, so the answer lists values in row order: checking B
        // and then A gives [A, B].
        for (int i = 0; i < checked.size(); ++i) {
            if (checked.valueAt(i)) {
                optionList.add(getListAdapter()
                        .getItem(checked.keyAt(i)).toString());
            }
        }

        // Unchecking the last row disables notifications and calls onQuestionReady, and an Answer
        // with an empty array is still stored below.
        if (optionList.isEmpty()) {
            notifyListener(false);
            if (listener != null) {
                listener.onQuestionReady();
            }
        } else {
            notifyListener(true);
        }

        // Every click creates a new Answer that replaces the question's previous one.
        Answer answer = new Answer(question.getId());
        String[] raw = new String[optionList.size()];
        answer.setAnswer(optionList.toArray(raw));
        question.setAnswer(answer);
    }
}
