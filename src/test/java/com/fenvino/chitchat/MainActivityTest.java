/*
 * Checks the launcher: Profiles shown first, each tab swapping in its section, menu items opening
 * their screens with the own uid for the profile, and the management item kept for the admin.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class MainActivityTest extends ScreenTestBase {

    @Test
    public void tabsShowTheSectionsAndTheMenuOpensTheScreens() {
        MainActivity main = start(MainActivity.class);
        // Profiles fills the container on first start.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfilesFragment);
        // Profiles is clicked last, so switching back to the starting section is covered too.
        int[] tabs = {R.id.tab_friends, R.id.tab_requests, R.id.tab_group, R.id.tab_profiles};
        Class<?>[] sections = {FriendsFragment.class, RequestsFragment.class, GroupFragment.class, ProfilesFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            click(main.getWindow().getDecorView(), tabs[i]);
            assertEquals(sections[i], main.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
        }

        Menu menu = menu(main);
        // Hidden for the default user, who is not the admin.
        assertFalse(menu.findItem(R.id.menu_manage_app).isVisible());
        int[] items = {R.id.menu_messages, R.id.menu_group_chat, R.id.menu_my_profile};
        Class<?>[] screens = {MessagesActivity.class, GroupChatActivity.class, ViewProfileActivity.class};
        for (int i = 0; i < items.length; i++) {
            // The menu items are fed straight to onOptionsItemSelected with stand-alone menu
            // items, so the menu need not be opened.
            main.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), started(main).getComponent().getClassName());
        }
        // My profile passes the signed-in uid, "me", as the uid extra.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_my_profile));
        assertEquals("me", started(main).getStringExtra("uid"));
    }

    @Test
    public void onlyTheAdminHasUserManagement() {
        // With the admin signed in the item is visible and opens the user management screen.
        signIn(ADMIN);
        MainActivity main = start(MainActivity.class);
        assertTrue(menu(main).findItem(R.id.menu_manage_app).isVisible());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_manage_app));
        assertEquals(ManageAppActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
