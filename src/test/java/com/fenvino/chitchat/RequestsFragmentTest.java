/*
 * Tests the received-requests tab of MainActivity against the in-memory database. Each row joins a
 * request under Received_Requests/me with the sender's Users record, and a request from an unknown
 * sender is deleted. The tests also cover taps that open the sender's profile, the online state
 * written for me, and that only the list's own listeners stay while the screen is started.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.google.firebase.database.Listeners;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RequestsFragmentTest extends ScreenTestBase {

    @Test
    public void listsRequestsDropsUnknownSenderOpensProfileAndGoesOnline() {
        long now = System.currentTimeMillis();
        put("Users/me", map("uid", "me", "name", "Asha"));
        java.util.Map<String, Object> ann = user("ann", "Ann", "Female");
        // Three hours and one minute back, shown as "Last Seen 3 hours ago"; the extra minute
        // keeps the age past the three-hour mark while the clock runs.
        ann.put("lastOnline", now - 3 * 60 * 60 * 1000L - 60000);
        put("Users/ann", ann);
        put("Users/bob", user("bob", "Bob", "Male"));
        // Two days and one minute back, shown as "Received 2 days ago".
        put("Received_Requests/me/ann", map("uid", "ann", "time", now - 2 * DAY - 60000));
        // There is no Users/ghost, so this request must be deleted rather than shown.
        put("Received_Requests/me/ghost", map("uid", "ghost", "time", now - DAY));
        MainActivity main = start(MainActivity.class);
        click(main.getWindow().getDecorView(), R.id.tab_requests);
        View screen = main.findViewById(R.id.container);

        // Opening the screen sets me's userState to "online" and stamps lastOnline within a minute
        // of the test's clock.
        assertEquals("online", read("Users/me/userState"));
        assertTrue(Math.abs((Long) read("Users/me/lastOnline") - now) < 60000);
        View row = row(screen, R.id.recycler_received_requests, "Ann");
        assertEquals("Ann|Female, 30 Years, Pune|Received 2 days ago|Last Seen 3 hours ago|", texts(row));
        assertNull(read("Received_Requests/me/ghost"));
        // A time one minute in the future is shown as "Received now".
        put("Received_Requests/me/bob", map("uid", "bob", "time", now + 60000));
        idle();
        assertTrue(texts(row(screen, R.id.recycler_received_requests, "Bob")).contains("Received now"));

        row.performClick();
        Intent profile = started(main);
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("ann", profile.getStringExtra("uid"));
        click(row, R.id.user_image);
        assertEquals("ann", started(main).getStringExtra("uid"));
    }

    @Test
    public void rowsHoldNoListenersAndTheListStopsWithTheScreen() {
        put("Users/ann", user("ann", "Ann", "Female"));
        put("Received_Requests/me/ann", map("uid", "ann", "time", System.currentTimeMillis()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        click(main.get().getWindow().getDecorView(), R.id.tab_requests);
        // restart expects exactly two listeners, and none at Users/ann, so each row reads its
        // sender once and keeps no listener.
        View screen = restart(main, 2).findViewById(R.id.container);
        assertTrue(texts(screen).contains("Ann|Female, 30 Years, Pune|"));
        assertEquals(0, Listeners.at("Users/ann"));
    }
}
