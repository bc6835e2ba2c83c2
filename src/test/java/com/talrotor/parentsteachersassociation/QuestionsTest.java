/*
 * Checks the question history, an ExpandableListView with one group per question, and posting a
 * question, which must then head its own school's history. openHistory clicks the history tile,
 * waits for the adapter and asserts the group count. question builds one comparable string per
 * group from the group label and the views of its first child.
 */
package com.talrotor.parentsteachersassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Posting a question and the question history. */
public class QuestionsTest extends AppTestSupport {

    static ExpandableListView openHistory(LoginActivity activity, int questions) throws Exception {
        activity.findViewById(R.id.view_questions).performClick();
        idle();
        ExpandableListView list = shown(activity).getView().findViewById(R.id.lvExp);
        waitFor(() -> list.getExpandableListAdapter() != null);
        assertEquals(questions, list.getExpandableListAdapter().getGroupCount());
        return list;
    }

    /** The date, class, section and message of a group's question. */
    static String question(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The child view is built straight from the adapter with no convertView, so the group need
        // not be expanded or laid out.
        View child = adapter.getChildView(group, 0, true, null, list);
        return adapter.getGroup(group) + ": " + text(child, R.id.questionDate) + " " + text(child, R.id.questionClass)
                + " " + text(child, R.id.questionSection) + " " + text(child, R.id.question);
    }

    @Test
    public void historyListsTheSchoolsQuestionsNewestFirstOneOpenAtATime() throws Exception {
        ExpandableListView list = openHistory(login("t1001", "pass123"), 2);
        // Group 0 holds the later question, so the history runs newest first.
        assertEquals("Question 2: 10/12/2026 1 A Parent teacher meeting on Saturday at 10 am.", question(list, 0));
        assertEquals("Question 1: 02/12/2026 5 A Please bring the science project on Monday.", question(list, 1));

        list.expandGroup(0);
        // Expanding group 1 collapses group 0, so at most one question is open at a time.
        list.expandGroup(1);
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
    }

    @Test
    public void postedQuestionShowsInTheOwnSchoolsHistory() throws Exception {
        LoginActivity activity = login("t2002", "secret");
        activity.findViewById(R.id.post_question).performClick();
        idle();
        View form = shown(activity).getView();
        Spinner classes = form.findViewById(R.id.spin_class);
        Spinner sections = form.findViewById(R.id.spin_section);
        // This account gets five classes starting at 6. Sending before a message is typed is
        // refused at once.
        waitFor(() -> classes.getCount() == 5 && sections.getCount() == 3);
        assertEquals("6", classes.getItemAtPosition(0));
        form.findViewById(R.id.send).performClick();
        assertEquals("Fill in the question", ShadowToast.getTextOfLatestToast());

        // Class position 2 and section position 1 come back in the history as class 8 and section
        // B.
        classes.setSelection(2);
        sections.setSelection(1);
        type(form, R.id.message, "Bring your atlas tomorrow.");
        form.findViewById(R.id.send).performClick();
        waitForToast("Question Posted Successfully");

        activity.onBackPressed();
        idle();
        ExpandableListView list = openHistory(activity, 2);
        // The posted question carries the day it was sent in dd/MM/yyyy, so the expected text is
        // built when the test runs.
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals("Question 2: " + today + " 8 B Bring your atlas tomorrow.", question(list, 0));
        // The older question in this list differs from t1001's history, so each account sees only
        // its own school's questions.
        assertEquals("Question 1: 08/12/2026 6 A The school will be closed on Friday.", question(list, 1));
    }
}
