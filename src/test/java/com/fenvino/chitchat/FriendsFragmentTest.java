/*
 * Checks the Friends tab: rows ordered by lastMessage with an unread badge, entries dropped when
 * their user is missing or incomplete, row clicks opening chat and profile, deletion, listener
 * cleanup, and the refusal shown to a restricted user.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.firebase.database.Listeners;

import org.junit.Test;

public class FriendsFragmentTest extends ScreenTestBase {

    /**
     * Opens the launcher and switches to the Friends tab, returning the container that holds the
     * section.
     */
    private View screen() {
        MainActivity main = start(MainActivity.class);
        click(main.getWindow().getDecorView(), R.id.tab_friends);
        return main.findViewById(R.id.container);
    }

    /**
     * Seeds a friend entry of "me" with the two fields the list sorts and badges by.
     */
    private void friend(String uid, long lastMessage, long count) {
        put("Users/me/friends/" + uid, map("lastMessage", lastMessage, "message_count", count));
    }

    @Test
    public void listsFriendsWithBadgeDropsIncompleteAndOpensChatProfileAndDeletes() {
        long now = System.currentTimeMillis();
        put("Users/me", map("uid", "me", "name", "Asha"));
        put("Users/ann", user("ann", "Ann", "Female"));
        put("Users/bob", user("bob", "Bob", "Male"));
        Object noImage = user("cid", "Cid", "Male");
        ((java.util.Map<?, ?>) noImage).remove("image");
        put("Users/cid", noImage);
        // ann is newest with 3 unread, bob a day older with none; cid's user lacks an image and
        // "gone" has no user record at all.
        friend("ann", now, 3);
        friend("bob", now - DAY, 0);
        friend("cid", now + DAY, 1);
        friend("gone", now + 2 * DAY, 1);
        View screen = screen();

        View ann = row(screen, R.id.recycler_friends, "Ann");
        View bob = row(screen, R.id.recycler_friends, "Bob");
        // A count of 0 shows no badge line, while 3 shows it.
        assertEquals("Ann|Female, Pune|You've 3 new message(s).|", texts(ann));
        assertEquals("Bob|Male, Pune|", texts(bob));
        // Ann's lastMessage is a day newer than Bob's, so her row sits above his.
        assertTrue("latest message on top", ann.getTop() < bob.getTop());
        // Entries whose user has no image or no record are removed from the database, not just
        // hidden.
        assertNull(read("Users/me/friends/cid"));
        assertNull(read("Users/me/friends/gone"));
        assertNotNull(read("Users/me/friends/ann"));

        Activity main = (Activity) screen.getContext();
        // A row click opens the chat with the friend's uid and name; the avatar opens the profile
        // instead.
        bob.performClick();
        Intent chat = started(main);
        assertEquals(ChitChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("uid"));
        assertEquals("Bob", chat.getStringExtra("name"));
        click(bob, R.id.user_image);
        Intent profile = started(main);
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("uid"));

        // Deleting removes only that friend's entry and row.
        click(ann, R.id.delete_button);
        assertNull(read("Users/me/friends/ann"));
        assertNull(row(screen, R.id.recycler_friends, "Ann"));
        assertNotNull(read("Users/me/friends/bob"));
    }

    @Test
    public void badgeFollowsTheCountRowsHoldNoListenersAndTheSectionsGoWithIt() {
        put("Users/me", map("uid", "me", "name", "Asha"));
        put("Users/ann", user("ann", "Ann", "Female"));
        friend("ann", System.currentTimeMillis(), 0);
        View screen = screen();
        // Raising the count after the list is built must update the badge live.
        put("Users/me/friends/ann/message_count", 2);
        idle();
        assertTrue(texts(screen).contains("Ann|Female, Pune|You've 2 new message(s).|"));
        // Rows themselves keep no listeners on the friend's user or entry.
        assertEquals(0, Listeners.at("Users/ann") + Listeners.at("Users/me/friends/ann"));
        // Leaving the tab must release the section's listeners on the friends list and the own
        // user record.
        click(screen.getRootView(), R.id.tab_requests);
        assertEquals(0, Listeners.at("Users/me/friends") + Listeners.at("Users/me"));
    }

    @Test
    public void restrictedUserGetsToastAndNothingOpens() {
        // A status of "restrict" on the own record blocks both row actions.
        put("Users/me", map("uid", "me", "name", "Asha", "status", "restrict"));
        put("Users/bob", user("bob", "Bob", "Male"));
        friend("bob", System.currentTimeMillis(), 0);
        View screen = screen();
        Activity main = (Activity) screen.getContext();
        View bob = row(screen, R.id.recycler_friends, "Bob");

        bob.performClick();
        assertEquals("Not allowed due to violation of Our Policy Terms", toast());
        assertNull(started(main));
        // Clears the first toast so the second assertion sees the avatar click's own toast.
        org.robolectric.shadows.ShadowToast.reset();
        click(bob, R.id.user_image);
        assertEquals("Not allowed due to violation of Our Policy Terms", toast());
        assertNull(started(main));
    }
}
