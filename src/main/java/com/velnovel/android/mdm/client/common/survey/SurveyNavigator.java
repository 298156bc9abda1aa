/*
 * Builds a survey question list that is filtered by region and sorted by order, then walks it one
 * question at a time and hands out a fragment for each. The caller asks nextIndex or previousIndex
 * for an index and passes that index to loadQuestion, which pushes it on the history stack. The
 * top of that stack is the question on screen, and the stack drives branching, going back,
 * progress and the collected answers. Questions with an unsupported input type are dropped from
 * the list the first time they are loaded.
 */
package com.velnovel.android.mdm.client.common.survey;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.velnovel.android.mdm.client.common.survey.exception.SurveyException;
import com.velnovel.android.mdm.client.common.survey.fragment.MultiChoiceFragment;
import com.velnovel.android.mdm.client.common.survey.fragment.SingleChoiceFragment;
import com.velnovel.android.mdm.client.common.survey.model.Answer;
import com.velnovel.android.mdm.client.common.survey.model.AnswerOption;
import com.velnovel.android.mdm.client.common.survey.model.Question;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;

/**
 * Creates and manages user's survey answers.
 */

public final class SurveyNavigator {

    private Context context;
    /**
     * Holds the number of kept questions plus one, and progress divides by totalSteps - 1. With n
     * questions the last index n-1 therefore gives (n-1)/n, which stays below 100 percent.
     */
    private int totalSteps;
    private final String separator;
    private boolean finished;
    /**
     * Holds indices into questions in visiting order; the top is the index of the question
     * currently loaded.
     */
    private Stack<Integer> history;
    private List<Question> questions;
    private Question currentQuestion;
    /**
     * Only nextIndex sets this, and only when the current question itself is flagged last, not
     * when an answer option ends the survey.
     */
    private boolean lastReached;

    public SurveyNavigator(Context context,
                           Question.QuestionList questionList,
                           String region) {
        this.context = context;
        this.questions = filterQuestions(region, questionList);
        this.totalSteps = questions.size() + 1;
        this.separator = "-";
        this.lastReached = false;
        this.history = new Stack<>();
    }

    private List<Question> filterQuestions(String region, Question.QuestionList questionList) {
        // Sorts the caller's list itself, in ascending order value.
        Collections.sort(questionList, new Comparator<Question>() {
            @Override
            public int compare(Question o1, Question o2) {
                return (o1.getOrder() - o2.getOrder());
            }
        });

        List<Question> result = new ArrayList<>();
        for (Question q : questionList) {
            // A question with no region list is always kept; one with a region list is kept only
            // when region is non-null and in that list. For example, regions [X, Y] keep the
            // question for region Y but drop it for a null region.
            if (q.getRegions() != null && (region == null || !q.getRegions().contains(region))) {
                continue;
            }
            result.add(q);
        }
        // An empty result flags nothing, and hasQuestions then reports false.
        if (result.size() > 0) {
            result.get(result.size() - 1).setLastQuestion(true);
        }
        return result;
    }

    public boolean hasQuestions() {
        return questions.size() != 0;
    }

    public Question getCurrentQuestion() {
        return currentQuestion;
    }

    public Fragment loadQuestion(int index) throws SurveyException {
        // This local shadows the field, so getCurrentQuestion keeps the previous question when no
        // fragment can be made.
        Question currentQuestion;
        // The first load, or a load after previousIndex has emptied history, always starts at
        // question 0 whatever index is passed.
        if (history.isEmpty()) {
            currentQuestion = questions.get(0);
            history.push(0);
        } else {
            currentQuestion = questions.get(index);
            history.push(index);
        }
        Fragment fragment = createFragmentFor(currentQuestion);
        // An unsupported type has already been removed from questions by createFragmentFor, so the
        // index just pushed is taken back off history.
        if (fragment == null) {
            history.pop();
            throw new SurveyException("Unknown question type");
        } else {
            this.currentQuestion = currentQuestion;
        }
        return fragment;
    }

    /**
     * Get next question.
     *
     * @return -100 when end.
     */
    public int nextIndex() {
        // Returns -100 to end the survey when the current question is flagged last. Otherwise a
        // branching question follows the chosen option's next id, and any other question moves to
        // the next index. This relies on currentQuestion and a non-empty history, so loadQuestion
        // must have succeeded first.
        if (currentQuestion.isLastQuestion()) {
            lastReached = true;
            return -100;
        }
        int result;
        if (currentQuestion.hasNextQId()) {
            int nextQuestionId = -1;
            for (AnswerOption op : currentQuestion.getOption()) {
                // Options are compared with the first stored answer value only. An option flagged
                // last returns -100 without setting lastReached.
                if (op.getValue().equals(currentQuestion.getAnswer().getAnswer()[0])) {
                    if (op.isLastQuestion()) {
                        return -100;
                    }
                    if (op.getNextQId() != null) {
                        nextQuestionId = op.getNextQId();
                    }
                    break;
                }
            }
            // When no option matched, or the match had no next id, -1 is searched; an unknown id
            // also gives -1. Either way the result falls back to the top of history plus one, so a
            // top of 2 gives 3.
            result = indexOfQuestion(nextQuestionId);
            if (result < 0) {
                result = (history.peek() + 1);
            }
        } else {
            result = (history.peek() + 1);
        }
        return result;
    }

    /**
     * Get previous question.
     *
     * @return -300 when no previous available.
     */
    public int previousIndex() {
        // The top of history is the current question, so it is popped, and the entry below it is
        // popped and returned because loadQuestion pushes it again. For example, [0, 2, 5] returns
        // 2 and leaves [0], and loading 2 then gives [0, 2].
        if (history == null || history.size() == 0) {
            return -300;
        }
        // With only the first question left, history is emptied and -300 is returned; the next
        // loadQuestion then starts at 0.
        if (history.size() == 1) {
            history.pop();
            return -300;
        }
        history.pop();
        return history.pop();
    }

    public float getProgressPercent() {
        // Progress uses the furthest index ever visited and needs a non-empty history. With 4
        // questions (totalSteps 5), history [0, 1, 2] gives 2/4 = 50 percent. If the top is behind
        // that maximum, the remaining share is split over the steps still to take: [0, 3, 1] gives
        // 0.75 + 0.25 / (5 - 2) = 83.3 percent.
        int progress = history.peek();
        for (int i : history) {
            if (i > progress) {
                progress = i;
            }
        }

        float result = progress * 1f / (totalSteps - 1); // progress, [0..1)
        if (progress == history.peek()) { // not branched
            return result * 100;
        } else { //branched
            float left = 1 - result; //[0..1)
            return (result + left / (totalSteps - (history.size() - 1))) * 100;
        }
    }

    /**
     * Linear search by id that returns the position of the first match, or -1 when there is none.
     */
    private int indexOfQuestion(int id) {
        for (Question q : questions) {
            if (q.getId() == id) {
                return questions.indexOf(q);
            }
        }
        return -1;
    }

    private Fragment createFragmentFor(Question next) {
        Fragment nextFragment = null;
        // The singleselect and radio types share the single-choice fragment, and multiselect gets
        // the multi-choice one.
        switch (next.getInputType()) {
            case singleselect:
            case radio:
                nextFragment = SingleChoiceFragment.newInstance(next);
                break;
            case multiselect:
                nextFragment = MultiChoiceFragment.newInstance(next);
                break;

            default:
                new StringBuilder("Unsupported input type: ").append(next.getInputType());

                // remove question and decrease total steps
                int index = indexOfQuestion(next.getId());
                // Any other type returns null. The question is removed by id and totalSteps
                // shrinks to match, so the index that loadQuestion then pops would now name the
                // following question. If the removed question was flagged last, the flag moves to
                // the new final question.
                questions.remove(index);
                totalSteps--;
                if (next.isLastQuestion() && !questions.isEmpty()) {
                    questions.get(questions.size() - 1).setLastQuestion(true);
                }
        }
        return nextFragment;
    }

    public Answer.AnswerList getAnswers() {
        Answer.AnswerList result = new Answer.AnswerList();
        // Stack iterates from bottom to top, so there is one answer per visited index, in visiting
        // order.
        for (int index : history) {
            result.add(questions.get(index).getAnswer());
        }
        return result;
    }

    public void finish() {
        finished = true;
    }

    public boolean isLastReached() {
        return lastReached;
    }

}
