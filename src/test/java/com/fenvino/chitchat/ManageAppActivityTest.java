/*
 * Checks the admin's user management screen: presence written for the admin, users listed and
 * filtered by gender, profiles opened, and a delete that clears every path of that user and the
 * profile image file.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import com.google.firebase.database.Listeners;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManageAppActivityTest extends ScreenTestBase {
    /**
     * A fresh folder per test serves as local file storage.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Clears the storage property so later tests do not inherit this folder.
     */
    @After
    public void noStorageDir() {
        System.clearProperty("firebase.storage.dir");
    }

    /**
     * Seeds a user whose lastOnline lies ago milliseconds back.
     */
    private void seed(String uid, String name, String gender, long ago) {
        put("Users/" + uid, user(uid, name, gender));
        put("Users/" + uid + "/lastOnline", System.currentTimeMillis() - ago);
    }

    @Test
    public void listsFiltersDeletesAndOpensProfiles() throws Exception {
        // Points storage at the temporary folder so the profile image is a real file the delete
        // can remove.
        System.setProperty("firebase.storage.dir", dir.getRoot().getPath());
        File picture = new File(dir.newFolder("Profile Images"), "bob.jpg");
        assertTrue(picture.createNewFile());
        signIn(ADMIN);
        seed("ann", "Ann", "Female", DAY);
        seed("bob", "Bob", "Male", 2 * DAY);
        // The loop starts at 1 because seed already wrote Users/bob.
        String[] paths = {"Users/", "Likes/", "Friends/", "Sent_Requests/", "Received_Requests/"};
        for (int i = 1; i < 5; i++) put(paths[i] + "bob", map("x", true));
        // Another user's Likes entry that must survive Bob's deletion.
        put("Likes/ann", map("x", true));
        ManageAppActivity activity = restart(org.robolectric.Robolectric.buildActivity(ManageAppActivity.class).setup(), 2);
        View screen = activity.getWindow().getDecorView();
        ViewGroup list = screen.findViewById(R.id.recycler_users);

        assertEquals("online", read("Users/" + ADMIN + "/userState"));
        assertTrue((Long) read("Users/" + ADMIN + "/lastOnline") > System.currentTimeMillis() - 60000);
        // Opening the screen marks the admin online with a fresh lastOnline, and lists Bob before
        // Ann.
        assertTrue(texts(list), texts(list).startsWith("Bob|Male, 30 Years, Pune|Ann|Female, 30 Years, Pune|"));

        click(screen, R.id.filter_male);
        assertFalse(texts(list).contains("Ann"));
        // A filtered row stays in the list but is GONE with zero height.
        View ann = list.getChildAt(1);
        assertTrue(ann.getVisibility() == View.GONE && ann.getLayoutParams().height == 0);
        click(screen, R.id.filter_female);
        assertTrue(texts(list).startsWith("Ann|"));
        click(screen, R.id.filter_all);
        assertTrue(texts(list).contains("Bob") && texts(list).contains("Ann"));
        // Filtering adds no listeners; two remain.
        assertEquals(2, Listeners.all());

        row(screen, R.id.recycler_users, "Bob").findViewById(R.id.user_image).performClick();
        Intent profile = started(activity);
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob", profile.getStringExtra("uid"));

        // Deleting Bob clears all five of his paths and his image file, leaves Ann's Likes and
        // removes his row.
        click(row(screen, R.id.recycler_users, "Bob"), R.id.delete_button);
        assertEquals("bob = Deleted", toast());
        for (String p : paths) assertNull(p, read(p + "bob"));
        assertFalse(picture.exists());
        assertNotNull(read("Likes/ann"));
        assertFalse(texts(list).contains("Bob"));
    }
}
