/*
 * Checks the Group tab over the gd node: a send posts the message, lowers the msg_limit quota and
 * writes a notification; long, empty, out-of-quota and restricted sends are refused; rows show
 * report, verified and delete controls by author; reports toggle; listeners are released; and the
 * admin can delete while stale or orphan messages are purged on load.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.Listeners;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

public class GroupFragmentTest extends ScreenTestBase {
    /**
     * The recycler that lists the group messages.
     */
    private static final int LIST = R.id.messages_recycler_list;

    /**
     * Opens the launcher and switches to the Group tab, returning its container.
     */
    private View group() {
        MainActivity main = start(MainActivity.class);
        click(main.getWindow().getDecorView(), R.id.tab_group);
        return main.findViewById(R.id.container);
    }

    /**
     * Seeds a gd entry written age milliseconds ago.
     */
    private void msg(String key, String uid, String text, long age) {
        put("gd/" + key, map("uid", uid, "msg", text, "time", System.currentTimeMillis() - age));
    }

    /**
     * Group sends go through btn_send, not the chat screens' send button.
     */
    private static void send(View screen, String text) {
        ((EditText) screen.findViewById(R.id.input_message)).setText(text);
        click(screen, R.id.btn_send);
    }

    /**
     * True only when the view is VISIBLE; GONE and INVISIBLE both count as hidden.
     */
    private static boolean shown(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sendPostsMessageLowersQuotaNotifiesAndLists() {
        // A quota of 3 sends is shown before any send.
        put("Users/me", map("uid", "me", "name", "Asha", "image", "file:///a.png", "msg_limit", 3));
        View screen = group();
        assertEquals("Message(s) Left = 3", ((TextView) screen.findViewById(R.id.tv_msg_limit)).getText().toString());

        send(screen, "Hello all");
        Map<?, ?> gd = (Map<?, ?>) read("gd");
        assertEquals(1, gd.size());
        Map<?, ?> sent = (Map<?, ?>) gd.values().iterator().next();
        assertEquals("me", sent.get("uid"));
        assertEquals("Hello all", sent.get("msg"));
        // The stored time is stamped when the message is built, so it lies within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - (Long) sent.get("time")) < 60000);
        // One send lowers the quota from 3 to 2 both in the database and on the label.
        assertEquals(2L, read("Users/me/msg_limit"));
        assertEquals("Message(s) Left = 2", ((TextView) screen.findViewById(R.id.tv_msg_limit)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.input_message)).getText().toString());

        Map<?, ?> notes = (Map<?, ?>) read("Notifications");
        assertEquals(1, notes.size());
        // The notification is exactly these five fields, with topic "notifications" and the
        // sender's own uid as user_key.
        assertEquals(map("from_user_name", "Asha in Group Chat", "message", "Hello all",
                "send_to_topic", "notifications", "user_key", "me", "from_uid", "me"), notes.values().iterator().next());

        View row = row(screen, LIST, "Hello all");
        assertNotNull(row);
        assertTrue(texts(row), texts(row).contains("Asha|"));
    }

    @Test
    public void tooLongEmptyNoQuotaAndRestrictedAreRefused() {
        put("Users/me", map("uid", "me", "name", "Asha", "image", "file:///a.png", "msg_limit", 3));
        View screen = group();
        EditText input = screen.findViewById(R.id.input_message);
        // A 120-character string: the new char array holds only '\0', each replaced by 'x'.
        String max = new String(new char[120]).replace('\0', 'x');

        // At 120 characters the text is blue; at 121 it turns red and the send is refused, so 120
        // is the largest allowed length.
        input.setText(max);
        assertEquals(screen.getContext().getColor(R.color.blue), input.getCurrentTextColor());
        send(screen, max + "y");
        assertEquals(screen.getContext().getColor(R.color.red), input.getCurrentTextColor());
        assertEquals("Too long. Make is short.", toast());
        // Blank input is refused with its own toast; after both refusals nothing is written and
        // the quota stays at 3.
        send(screen, "   ");
        assertEquals("Write Message first...", toast());
        assertNull(read("gd"));
        assertNull(read("Notifications"));
        assertEquals(3L, read("Users/me/msg_limit"));

        // With the quota at 0 a send opens the top-up dialog instead of posting.
        put("Users/me/msg_limit", 0);
        idle();
        send(screen, "Hi");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.add_10_msg));
        // Here neither an ad nor billing is available, so both choices only toast and the quota
        // stays 0.
        dialog.findViewById(R.id.watch_ad).performClick();
        assertEquals("Ad is not available. Try again later.", toast());
        dialog.findViewById(R.id.add_10_msg).performClick();
        idle();
        assertEquals("Wait. Billing client is not ready.", toast());
        assertEquals(0L, read("Users/me/msg_limit"));
        assertNull(read("gd"));

        // Quota restored but status "restrict" still refuses the send and leaves the quota
        // untouched.
        put("Users/me/msg_limit", 3);
        put("Users/me/status", "restrict");
        idle();
        send(screen, "Hi");
        assertEquals("You're not allowed.", toast());
        assertNull(read("gd"));
        assertEquals(3L, read("Users/me/msg_limit"));
    }

    @Test
    public void reportUnreportAndVerifiedBadge() {
        put("Users/me", map("uid", "me", "name", "Asha", "image", "file:///a.png"));
        put("Users/bob", user("bob", "Bob", "Male"));
        // The verified flag is stored as the string "true".
        put("Users/bob/verified_profile", "true");
        // Messages aged two days, one day and one minute.
        msg("m0", "bob", "Bob said hi", 2 * DAY);
        msg("m1", "bob", "Bob says hi", DAY);
        msg("m2", "me", "Mine here", 60000);
        View screen = group();

        View bob = row(screen, LIST, "Bob says hi");
        View mine = row(screen, LIST, "Mine here");
        // A message a day old shows "1 day ago".
        assertTrue(texts(bob), texts(bob).contains("Bob|Bob says hi|1 day ago"));
        // Someone else's message shows verified and flag but no delete; one's own shows none of
        // the three.
        assertTrue(shown(bob, R.id.verified_button) && shown(bob, R.id.flag_button));
        assertTrue(!shown(bob, R.id.delete_button) && !shown(mine, R.id.verified_button));
        assertTrue(!shown(mine, R.id.flag_button) && !shown(mine, R.id.delete_button));

        put("gd/m0", null); // a row above goes, so the one bound to Bob's message moves up
        idle();
        // The report is stored under reports/rep_msgs/<message key>/<reporter>, and msg_key m1
        // shows the moved row reports the message it now shows.
        click(row(screen, LIST, "Bob says hi"), R.id.flag_button);
        assertEquals(map("rep_by", "me", "uid", "bob", "msg_key", "m1", "msg", "Bob says hi"),
                read("reports/rep_msgs/m1/me"));
        // The flag icon's tag switches to the reported drawable.
        assertEquals(R.drawable.ic_reported, row(screen, LIST, "Bob says hi").findViewById(R.id.flag_button).getTag());
        // A second click withdraws the report; with no other reporter the whole m1 node goes.
        click(row(screen, LIST, "Bob says hi"), R.id.flag_button);
        assertNull(read("reports/rep_msgs/m1"));
    }

    @Test
    public void rowsHoldNoListenersAndTheSectionsGoWithIt() {
        put("Users/me", map("uid", "me", "name", "Asha", "image", "file:///a.png"));
        put("Users/bob", user("bob", "Bob", "Male"));
        msg("m1", "bob", "Bob says hi", DAY);
        View screen = group();
        click(row(screen, LIST, "Bob says hi"), R.id.flag_button); // the row is bound again
        // Rows keep no listeners on the author or on the report path, even after being bound
        // again.
        assertEquals(0, Listeners.at("Users/bob") + Listeners.at("reports/rep_msgs/m1/me"));
        // The section itself holds three listeners on gd.
        assertEquals(3, Listeners.at("gd"));
        // Switching tabs must remove the gd and own-user listeners.
        click(screen.getRootView(), R.id.tab_requests);
        assertEquals(0, Listeners.at("gd") + Listeners.at("Users/me"));
    }

    @Test
    public void adminDeletesAnyAndOldOrOrphanMessagesAreRemoved() {
        // Signed in as the admin for delete rights.
        signIn(ADMIN);
        put("Users/" + ADMIN, map("uid", ADMIN, "name", "Admin", "image", "file:///a.png"));
        put("Users/bob", user("bob", "Bob", "Male"));
        put("Users/ghost", map("uid", "ghost", "name", "Ghost"));
        // m2 is 16 days old and m3's author has no image; both are removed on load, m2 along with
        // its reports, while fresh m1 stays.
        msg("m1", "bob", "Fresh one", 1000);
        msg("m2", "bob", "Old one", 16 * DAY);
        msg("m3", "ghost", "No image", 1000);
        put("reports/rep_msgs/m2/x", map("rep_by", "x", "msg_key", "m2"));
        put("reports/rep_msgs/m1/x", map("rep_by", "x", "msg_key", "m1"));
        View screen = group();

        assertNull(read("gd/m2"));
        assertNull(read("reports/rep_msgs/m2"));
        assertNull(read("gd/m3"));
        View fresh = row(screen, LIST, "Fresh one");
        // For the admin, delete shows on others' messages and flag does not.
        assertTrue(shown(fresh, R.id.delete_button) && !shown(fresh, R.id.flag_button));
        // Deleting the last message also removes its reports, leaving neither gd nor reports.
        click(fresh, R.id.delete_button);
        assertNull(read("gd"));
        assertNull(read("reports"));
    }
}
