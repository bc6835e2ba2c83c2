/*
 * Drives the student contacts screen and the absent students screen inside LoginActivity after a
 * login, checking spinners, student rows and the mobile update dialog. The helpers build on one
 * another: open clicks a tile, waits until the stream and section spinners are filled, advances
 * the main looper and waits for the list adapter. select and row then read that list, and
 * tapStudent returns the UpdateMobileFragment that update fills and submits. Every test logs in
 * first, since open looks its tile up in the activity.
 */
package com.talrotor.parentsteachersassociation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The student contacts, a parent's mobile update and the absent students. */
public class ContactsTest extends AppTestSupport {

    /** Opens the screen, waits for its spinners and, after their 3 s, for its student list. */
    static ListFragment open(LoginActivity activity, int opener) throws Exception {
        activity.findViewById(opener).performClick();
        // waitFor polls until both spinners reach these counts, so the stream and section loads
        // are done before the clock is moved on.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.spin_stream)).getCount() == 4
                && ((Spinner) activity.findViewById(R.id.spin_section)).getCount() == 3);
        // idleFor runs what is posted on the paused main looper up to that much virtual time
        // ahead, with no real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The fragment returned by shown is cast, so the opener must have put a ListFragment on
        // screen or this throws ClassCastException.
        ListFragment screen = (ListFragment) shown(activity);
        // Waiting for a non-null adapter lets callers read counts and rows without a null check.
        waitFor(() -> screen.getListAdapter() != null);
        return screen;
    }

    /**
     * getChildAt counts visible children, so position equals the adapter position only while the
     * list is not scrolled; idle first lets the rows catch up with the adapter.
     */
    static String row(ListFragment screen, int position, int id) throws Exception {
        idle();
        return text(screen.getListView().getChildAt(position), id);
    }

    /** Selects a spinner item and waits for the student list that it reloads, and for any later replies. */
    static void select(ListFragment screen, int spinner, int position, int students) throws Exception {
        ((Spinner) screen.getView().findViewById(spinner)).setSelection(position);
        // Both counts must match because row reads ListView children, which lag the adapter until
        // layout. With students 0 the wait ends once the list is emptied.
        waitFor(() -> screen.getListAdapter().getCount() == students && screen.getListView().getChildCount() == students);
        // A late reply to an earlier selection that lands in these 300 ms and replaces the list
        // makes the assert below fail.
        idle(300);
        assertEquals(students, screen.getListAdapter().getCount());
    }

    /**
     * The position is passed as the item id too. The dialog is looked up by its class name tag, so
     * null comes back if no dialog was added.
     */
    static UpdateMobileFragment tapStudent(LoginActivity activity, ListFragment screen, int position) throws Exception {
        ListView list = screen.getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        return (UpdateMobileFragment) activity.getSupportFragmentManager().findFragmentByTag(UpdateMobileFragment.class.getName());
    }

    /**
     * No wait follows the click, so callers check the toast or wait for the dialog to close
     * themselves.
     */
    static void update(UpdateMobileFragment dialog, String number) {
        type(dialog.getView(), R.id.mobile, number);
        dialog.getView().findViewById(R.id.submit).performClick();
    }

    @Test
    public void contactsListTheStudentsOfTheChosenClassSectionAndStream() throws Exception {
        LoginActivity activity = login("t1001", "pass123");
        ListFragment contacts = open(activity, R.id.student_contacts);
        View screen = contacts.getView();
        // Twelve classes for this login; below, class position 10 shows the stream row and
        // position 4 hides it.
        assertEquals(12, ((Spinner) screen.findViewById(R.id.spin_class)).getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.lstream).getVisibility());
        // Before any selection, the first class and section list two students, read back in
        // adapter order.
        assertEquals(2, contacts.getListAdapter().getCount());
        assertEquals("Aman Preet", row(contacts, 0, R.id.name));
        assertEquals("1", row(contacts, 0, R.id.roll));
        assertEquals("9814000001", row(contacts, 0, R.id.mobile));
        assertEquals("Simran Kaur", row(contacts, 1, R.id.name));

        select(contacts, R.id.spin_section, 1, 1);
        assertEquals("Karan Sharma", row(contacts, 0, R.id.name));
        // Class position 10 lists no students until a section is picked, and makes the stream row
        // visible.
        select(contacts, R.id.spin_class, 10, 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lstream).getVisibility());
        select(contacts, R.id.spin_section, 0, 1);
        assertEquals("Jaspreet Singh", row(contacts, 0, R.id.name));
        // Changing only the stream reloads the list, from Jaspreet Singh to Pooja Devi.
        select(contacts, R.id.spin_stream, 1, 1);
        assertEquals("Pooja Devi", row(contacts, 0, R.id.name));
        select(contacts, R.id.spin_class, 4, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.lstream).getVisibility());
        assertEquals("Neha Rani", row(contacts, 0, R.id.name));

        // A row tapped while the next list is loading opens the student that it shows.
        ((ContactsFragment) contacts).onItemSelected((Spinner) screen.findViewById(R.id.spin_class), null, 0, 0);
        // onItemSelected is called directly, so nothing waits for the reload before the tap on row
        // 0.
        assertEquals("Neha Rani", text(tapStudent(activity, contacts, 0).getView(), R.id.name));
    }

    @Test
    public void mobileUpdateRefusesBadNumbersAndKeepsAGoodOne() throws Exception {
        LoginActivity activity = login("t1001", "pass123");
        ListFragment contacts = open(activity, R.id.student_contacts);
        // Row 1 is Simran Kaur, and the dialog shows her current number as old_mobile.
        UpdateMobileFragment dialog = tapStudent(activity, contacts, 1);
        assertEquals("Simran Kaur", text(dialog.getView(), R.id.name));
        assertEquals("9814000002", text(dialog.getView(), R.id.old_mobile));
        // An empty field gets its own toast before any format check.
        update(dialog, "");
        assertEquals("Fill in mobile number", ShadowToast.getTextOfLatestToast());
        // Too short, starting with 0, and containing letters each get the same toast. reset clears
        // the last toast first, so an identical earlier toast can't satisfy the assert.
        for (String bad : new String[]{"98765", "0987654321", "98140000ab"}) {
            ShadowToast.reset();
            update(dialog, bad);
            assertEquals("Invalid Mobile Number Format", ShadowToast.getTextOfLatestToast());
        }
        // The unchanged number is refused and the dialog stays open, as the next update reuses it.
        update(dialog, "9814000002");
        assertEquals("Mobile number same as previous", ShadowToast.getTextOfLatestToast());

        // After the success toast the dialog is gone, and row 1 shows the new number without a
        // reload.
        update(dialog, "9876543210");
        waitForToast("Mobile Number Updated");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(UpdateMobileFragment.class.getName()));
        assertEquals("9876543210", row(contacts, 1, R.id.mobile));

        // Going back and reopening loads the list afresh, so the number must survive a new load,
        // not only the visible row.
        activity.onBackPressed();
        idle();
        contacts = open(activity, R.id.student_contacts);
        assertEquals("9876543210", row(contacts, 1, R.id.mobile));

        // A reply without its wrapper closes the dialog and leaves the number.
        answerEveryCallEmpty();
        update(tapStudent(activity, contacts, 0), "9876500001");
        // Only the dialog's removal is awaited here, and no toast text is asserted for this reply.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(UpdateMobileFragment.class.getName()) == null);
        assertEquals("9814000001", row(contacts, 0, R.id.mobile));
    }

    @Test
    public void floatingButtonOpensAbsentStudentsWhereAnUpdateShows() throws Exception {
        LoginActivity activity = login("t1001", "pass123");
        // The floating button opens a ListFragment the same way the tiles do, so open serves both.
        ListFragment absent = open(activity, R.id.floating);
        // The absent screen is pushed once over the menu, like the tiles.
        assertEquals(AbsentFragment.class, absent.getClass());
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Aman Preet", row(absent, 0, R.id.name));
        // Unlike contacts, class position 10 lists one absent student before a stream is chosen.
        select(absent, R.id.spin_class, 10, 1);
        select(absent, R.id.spin_stream, 1, 1);
        assertEquals("Pooja Devi", row(absent, 0, R.id.name));
        select(absent, R.id.spin_class, 4, 1);
        assertEquals("Neha Rani", row(absent, 0, R.id.name));
        // The stream row, back again, shows the stream whose students are listed.
        select(absent, R.id.spin_class, 10, 1);
        // The stream spinner and the list are checked together. A spinner left on one stream while
        // the list shows another stream's students fails here.
        assertEquals("Medical", ((Spinner) absent.getView().findViewById(R.id.spin_stream)).getSelectedItem());
        assertEquals("Jaspreet Singh", row(absent, 0, R.id.name));

        // The absent list takes the new number in place, as the contacts list does.
        update(tapStudent(activity, absent, 0), "9876500000");
        waitForToast("Mobile Number Updated");
        assertEquals("9876500000", row(absent, 0, R.id.mobile));
    }

    static long studentLoadErrors() {
        // Counts every Volley log message naming GetStudents. Callers compare it with a count
        // taken before acting, since the log keeps earlier entries.
        return ShadowLog.getLogsForTag("Volley").stream().filter(log -> log.msg.contains("GetStudents")).count();
    }

    @Test
    public void classWithStreamsChosenBeforeTheStreamsArriveShowsTheStreamRow() throws Exception {
        startBackend("@streams ", "@lost ", "|03010200101|1|12|", "|03010200101|11|12|");
        LoginActivity activity = login("t1001", "pass123");
        activity.findViewById(R.id.student_contacts).performClick();
        // Only the class spinner is awaited, with 2 entries, and the check follows 300 ms later
        // without waiting for the stream spinner.
        waitFor(() -> ((Spinner) activity.findViewById(R.id.spin_class)).getCount() == 2);
        idle(300);
        // The class picked is one that has streams, so the stream row must be visible even though
        // the streams came later.
        assertEquals("+1", ((Spinner) activity.findViewById(R.id.spin_class)).getSelectedItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lstream).getVisibility());
    }

    @Test
    public void failingStudentLoadsStopAfterSixTries() throws Exception {
        startBackend("@students ", "@lost ");
        LoginActivity activity = login("t1001", "pass123");
        // Both openers load students, so each runs the same check: exactly six new GetStudents
        // errors.
        for (int opener : new int[]{R.id.student_contacts, R.id.floating}) {
            long before = studentLoadErrors();
            activity.findViewById(opener).performClick();
            waitFor(() -> ((Spinner) activity.findViewById(R.id.spin_section)).getCount() == 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // waitFor ends as soon as six are counted; the idle and assert after it catch a
            // seventh try.
            waitFor(() -> studentLoadErrors() == before + 6);
            idle(500);
            assertEquals(before + 6, studentLoadErrors());
            // Back to the menu so the next opener's tile is on screen.
            activity.onBackPressed();
            idle();
        }
    }
}
