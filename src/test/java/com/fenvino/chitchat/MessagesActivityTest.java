/*
 * Drives MessagesActivity, the inbox kept under Messages/me, through Robolectric, using
 * ScreenTestBase's fresh database with "me" signed in. Each test seeds Users and Messages with
 * put, starts the screen and runs the main looper with idle. It then checks row texts, the intents
 * a tap starts, what is left in the database and how many listeners are attached.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.Listeners;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MessagesActivityTest extends ScreenTestBase {

    /**
     * Age is subtracted from the current clock, so 2 * 3600_000L stamps a message two hours old
     * and 0 stamps one as now.
     */
    private static Object msg(String from, String to, String type, String text, long age) {
        return map("from_uid", from, "to_uid", to, "type", type, "message", text, "time", System.currentTimeMillis() - age);
    }

    @Test
    public void rowsShowDirectionNameAgeAndOpenTheOtherUsersProfile() {
        put("Users/bob", user("bob", "Bob", "Male"));
        put("Users/ann", user("ann", "Ann", "Female"));
        // This message is seeded before start and message a only after it, so both the first load
        // and a child added while the screen is open get bound.
        put("Messages/me/b", msg("ann", "me", "Received", "yo", 2 * 3600_000L));
        MessagesActivity inbox = start(MessagesActivity.class);
        View screen = inbox.getWindow().getDecorView();
        put("Messages/me/a", msg("me", "bob", "Sent", "hey", 0)); // arrives while open: bound under a second
        idle();
        // Row text is each shown TextView joined by "|": the direction label, the other user's
        // name, the message, then its age, "now" for an age of 0 and "2 hours ago" for 7,200,000
        // ms.
        assertEquals("Sent To:|Bob|hey|Sent now|", texts(row(screen, R.id.messages_recycler_list, "hey")));
        assertEquals("Received From:|Ann|yo|Received 2 hours ago|", texts(row(screen, R.id.messages_recycler_list, "yo")));

        // A row's picture must open the other party's profile: the recipient for a sent message
        // and the sender for a received one.
        String[][] rows = {{"bob", "hey"}, {"ann", "yo"}};
        for (String[] r : rows) {
            click(row(screen, R.id.messages_recycler_list, r[1]), R.id.user_image);
            Intent profile = started(inbox);
            assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(r[0], profile.getStringExtra("uid"));
        }
    }

    @Test
    public void listenersDoNotPileUpAndGoWhileStopped() {
        put("Users/bob", user("bob", "Bob", "Male"));
        put("Messages/me/a", msg("me", "bob", "Sent", "hey", 0));
        put("Messages/me/b", msg("bob", "me", "Received", "yo", 0));
        // restart asserts two listeners while started, none while stopped and two again after
        // onStart, so a stop and start cycle must detach and reattach listeners, not add more.
        MessagesActivity inbox = restart(Robolectric.buildActivity(MessagesActivity.class).setup(), 2);
        put("Messages/me/a/message", "hey again"); // the row is bound again
        idle();
        // After the rebind the total is still two, so binding a row leaves no listener of its own
        // behind.
        assertEquals(2, Listeners.all());
        String list = texts(inbox.getWindow().getDecorView());
        assertTrue(list, list.contains("Sent To:|Bob|hey again|") && list.contains("Received From:|Bob|yo|"));
    }

    @Test
    public void messageOlderThan21DaysIsRemoved() {
        // At 20 days old this message is under the 21-day limit, while c at 22 days is over it, so
        // only c must be gone once the screen has loaded.
        put("Messages/me/a", msg("me", "bob", "Sent", "keep", 20 * DAY));
        put("Messages/me/c", msg("ann", "me", "Received", "old", 22 * DAY));
        View screen = start(MessagesActivity.class).getWindow().getDecorView();
        assertNull(read("Messages/me/c"));
        assertNotNull(row(screen, R.id.messages_recycler_list, "keep"));
        assertNull(row(screen, R.id.messages_recycler_list, "old"));
    }

    @Test
    public void deleteRemovesTheTappedMessageOnlyWhileMoreThanTwoAreListed() {
        put("Messages/me/a", msg("ann", "me", "Received", "old", 25 * DAY));
        for (String k : new String[] {"one", "two", "three"}) put("Messages/me/" + k, msg("me", "bob", "Sent", k, 0));
        View screen = start(MessagesActivity.class).getWindow().getDecorView();
        RecyclerView list = screen.findViewById(R.id.messages_recycler_list);
        list.scrollToPosition(0); // the old one is removed when scrolled to, the rows below stay bound
        idle();
        assertNull(read("Messages/me/a"));
        // row() searches only the RecyclerView's laid-out children, so the target row has to be on
        // screen before it is clicked.
        list.scrollToPosition(2);
        idle();
        click(row(screen, R.id.messages_recycler_list, "three"), R.id.delete_button);
        assertNull(read("Messages/me/three"));
        assertNotNull(read("Messages/me/two"));
        // With a and three gone, only two messages are listed, so this tap must leave the data
        // alone: Messages/me still holds "one" and "two".
        click(row(screen, R.id.messages_recycler_list, "two"), R.id.delete_button);
        assertEquals(2, ((Map<?, ?>) read("Messages/me")).size());
    }
}
