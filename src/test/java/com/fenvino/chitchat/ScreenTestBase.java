/*
 * Shared JUnit base run by Robolectric. Before each test it resets the in-memory FirebaseDatabase,
 * installs Picasso's content provider and signs in the uid "me". Subclasses seed data with put,
 * open screens with start, then call idle so posted database events and layout run before they
 * read views with texts and row. They press views with click and inspect launched intents with
 * started, toasts with toast and stored data with read. restart checks that a screen drops its
 * listeners on stop and restores them on start.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Listeners;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The host's part for every screen test: a fresh database, a signed-in user, Picasso's provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    /**
     * Uid that ViewProfileActivityTest signs in with to get the admin buttons on a profile.
     */
    static final String ADMIN = "Urz7vqM04TUSbjOh1BJIeU6P2bp2";
    /**
     * One day is 86,400,000 ms; being a long, it keeps products such as 25 * DAY from overflowing
     * int.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Root of the current test's database; put and read resolve their paths against it.
     */
    DatabaseReference root;

    @Before
    public void freshDatabase() {
        // The reset comes before getInstance, so root points into the new empty database and not
        // into the previous test's.
        FirebaseDatabase.reset();
        root = FirebaseDatabase.getInstance().getReference();
        Robolectric.setupContentProvider(PicassoProvider.class);
        signIn("me");
    }

    static void signIn(String uid) {
        FirebaseAuth.getInstance().signInWithCustomToken(uid);
    }

    /** Lets the database's events, the tasks' callbacks and the layout passes run. */
    static void idle() {
        // Three passes of 20 ms each let work that one pass posts, or schedules up to 20 ms ahead,
        // run in the next, up to 60 ms of looper time in all.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments are read as key then value: an odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a key that is not a String throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * A complete profile: age "30" and location "Pune" appear in the expected row texts, the image
     * is a file URI that does not exist, and lastSeen is now.
     */
    static Map<String, Object> user(String uid, String name, String gender) {
        return map("uid", uid, "name", name, "gender", gender, "age", "30", "location", "Pune",
                "image", "file:///none.png", "lastSeen", System.currentTimeMillis());
    }

    void put(String path, Object value) {
        root.child(path).setValue(value);
    }

    Object read(String path) {
        final Object[] value = new Object[1];
        // The single-value read is delivered through the main looper, so idle must run before the
        // array holds the value; the array exists because the anonymous listener can only write
        // into a final local. A cancelled read, or one not delivered within idle, returns null,
        // the same as an absent path.
        root.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    static Intent intent(Class<?> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras come as name and value pairs, all strings.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    static <T extends Activity> T start(Class<T> type, String... extras) {
        // setup runs create, start, postCreate, resume and visible; idle then lets the first
        // database events fill the views.
        T activity = Robolectric.buildActivity(type, intent(type, extras)).setup().get();
        idle();
        return activity;
    }

    /**
     * Stops the screen and starts it again: count listeners while started (a list's adapter holds
     * two), none while stopped.
     */
    static <T extends Activity> T restart(ActivityController<T> screen, int count) {
        // Pending events run first, so listeners attached during start are counted.
        idle();
        assertEquals("listeners while started", count, Listeners.all());
        screen.pause().stop();
        assertEquals("listeners while stopped", 0, Listeners.all());
        screen.restart().resume(); // restart runs onStart
        idle();
        assertEquals("listeners after a restart", count, Listeners.all());
        return screen.get();
    }

    /** The texts of the shown TextViews under view, joined by "|". */
    static String texts(View view) {
        // A hidden subtree, GONE or INVISIBLE, adds nothing, which is how the tests see a panel or
        // button as hidden: its text is missing.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder texts = new StringBuilder();
        // Empty TextViews add nothing, so no empty field appears between pipes; Buttons count too,
        // being TextViews, which is why "Send Message|" shows up.
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The shown row of the list whose texts hold text, or null. */
    static View row(View screen, int listId, String text) {
        RecyclerView list = screen.findViewById(listId);
        // Only rows the RecyclerView has laid out are searched, and the first substring match
        // wins, so "hey" would also match a row reading "hey again".
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    static void click(View view, int id) {
        view.findViewById(id).performClick();
        // idle after the click lets the database writes and events it triggers run before the
        // caller asserts.
        idle();
    }

    static Intent started(Activity activity) {
        // Each call takes the next started intent off Robolectric's queue, so two launches need
        // two calls, and null means nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The options menu the activity makes (AppCompat's is not in ShadowActivity). */
    static Menu menu(Activity activity) {
        // Calls onCreateOptionsMenu directly on a RoboMenu, so only items added there appear;
        // onPrepareOptionsMenu is not run.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static String toast() {
        // Gives the latest toast of the whole test, so an earlier toast still answers when a later
        // action shows none.
        return ShadowToast.getTextOfLatestToast();
    }
}
