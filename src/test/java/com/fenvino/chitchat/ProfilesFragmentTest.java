/*
 * Exercises the user list that MainActivity shows in its container on start, against the in-memory
 * database with "me" signed in. The tests cover what the list shows and what it deletes, the
 * gender filter and the cap of one hundred entries. They also cover the chat or profile a tap
 * opens, refusals for blocked or restricted users, and which listeners rows and sections keep.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.firebase.database.Listeners;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ProfilesFragmentTest extends ScreenTestBase {

    /**
     * Returns the fragment container rather than the activity, so row() and texts() search only
     * the list's screen.
     */
    private View screen() {
        return start(MainActivity.class).findViewById(R.id.container);
    }

    @Test
    public void listsOtherUsersWithPicturesFiltersAndOpensChatAndProfile() throws Exception {
        // A real 40 by 40 PNG on disk lets the wait below tell Ann's loaded picture apart from
        // whatever drawable the row shows before it loads.
        File picture = File.createTempFile("ann", ".png");
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
        put("Users/me", map("uid", "me", "name", "Asha", "gender", "Female"));
        put("Users/ann", user("ann", "Ann", "Female"));
        put("Users/ann/image", Uri.fromFile(picture).toString());
        put("Users/bob", user("bob", "Bob", "Male"));
        // These records lack a name or a uid, and their lastSeen is a day ahead, so they fall
        // among the most recently seen; they must be deleted from Users rather than listed.
        put("Users/noname", map("uid", "noname", "lastSeen", System.currentTimeMillis() + DAY));
        put("Users/nouid", map("name", "Nobody", "lastSeen", System.currentTimeMillis() + DAY));
        View screen = screen();

        String list = texts(screen.findViewById(R.id.recycler_users));
        // Gender and age texts keep their trailing comma and space, and the signed-in user Asha is
        // never shown.
        assertTrue(list, list.contains("Ann|Female, |30 years, |Pune") && list.contains("Bob"));
        assertFalse(list.contains("Asha"));
        // Opening the list also stamps lastSeen on the signed-in user's own record.
        assertNotNull(read("Users/me/lastSeen"));
        assertNull(read("Users/noname"));
        assertNull(read("Users/nouid"));
        ImageView annImage = row(screen, R.id.recycler_users, "Ann").findViewById(R.id.user_image);
        // The wait is bounded at 100 polls of 50 ms, five seconds in all, with the looper run each
        // time so the finished load reaches the ImageView.
        for (int i = 0; i < 100 && annImage.getDrawable().getIntrinsicWidth() != 40; i++) { // Picasso reads it on its own thread
            Thread.sleep(50);
            idle();
        }
        assertEquals(40, ((BitmapDrawable) annImage.getDrawable()).getBitmap().getWidth());

        click(screen, R.id.filter_male);
        list = texts(screen.findViewById(R.id.recycler_users));
        assertTrue(list.contains("Bob") && !list.contains("Ann"));

        View bob = row(screen, R.id.recycler_users, "Bob");
        // Tapping the row itself opens the chat with uid and name extras, while tapping its
        // picture opens the profile.
        bob.performClick();
        Intent chat = started((android.app.Activity) screen.getContext());
        assertEquals(ChitChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("uid"));
        assertEquals("Bob", chat.getStringExtra("name"));
        bob.findViewById(R.id.user_image).performClick();
        Intent profile = started((android.app.Activity) screen.getContext());
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("uid"));
    }

    @Test
    public void onlyTheHundredSeenLastAreListed() {
        put("Users/me", user("me", "Asha", "Female"));
        for (int i = 0; i < 101; i++) put("Users/u" + i, map("uid", "u" + i, "name", "U" + i, "lastSeen", i));
        androidx.recyclerview.widget.RecyclerView list = screen().findViewById(R.id.recycler_users);
        // The count includes me, whose row the first test finds absent from the shown texts: 102
        // users less the two oldest, u0 and u1, leaves 100.
        assertEquals(100, list.getAdapter().getItemCount());
        // u0 .. u100 and me, seen now: the two seen first are left out
        assertEquals("u2", ((com.firebase.ui.database.FirebaseRecyclerAdapter<?, ?>) list.getAdapter()).getRef(0).getKey());
    }

    @Test
    public void rowsHoldNoListenersAndTheSectionsGoWithIt() {
        put("Users/me", map("uid", "me", "name", "Asha"));
        put("Users/bob", user("bob", "Bob", "Male"));
        View screen = screen();
        // Binding rows attaches no listener to either user's blocked entry for the other.
        assertEquals(0, Listeners.at("Users/bob/blocked/me") + Listeners.at("Users/me/blocked/bob"));
        click(screen.getRootView(), R.id.tab_requests);
        // Switching to the requests tab must release both the list's query on Users and the
        // listener on me's record.
        assertEquals(0, Listeners.at("Users") + Listeners.at("Users/me"));
    }

    @Test
    public void blockedPairAndRestrictedUserAreRefused() {
        put("Users/me", map("uid", "me", "name", "Asha"));
        put("Users/bob", user("bob", "Bob", "Male"));
        // A block in one direction only, bob blocking me, is enough to refuse the tap.
        put("Users/bob/blocked/me", true);
        View screen = screen();
        View bob = row(screen, R.id.recycler_users, "Bob");
        bob.performClick();
        assertEquals("Not Allowed.", toast());
        assertNull(started((android.app.Activity) screen.getContext()));

        // Me is restricted after the list has loaded, and the next tap must already give the
        // policy refusal, so the status is not read only once at start.
        put("Users/me/status", "restrict");
        idle();
        bob.findViewById(R.id.user_image).performClick();
        assertEquals("Not Allowed due to violation of Policy Terms.", toast());
        assertNull(started((android.app.Activity) screen.getContext()));
    }
}
