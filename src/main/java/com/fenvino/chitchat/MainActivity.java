/*
 * Hosts the four sections in one container and routes menu picks to other screens. A tab click
 * builds a fresh fragment and ShowSection swaps it into R.id.container, so one section fills it at
 * a time. The signed-in uid is read once in onCreate and later decides both whether the admin-only
 * menu item shows and which uid the own-profile screen gets.
 */
package com.fenvino.chitchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;

/**
 * The launcher: the four sections (Profiles, Friends, Requests, Group) as tabs over one container,
 * and the menu to the inbox, the group chat, one's own profile and, for the admin, the user list.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The single uid for which the user-management menu item is made visible.
     */
    private String AdminID = "Urz7vqM04TUSbjOh1BJIeU6P2bp2";
    private String currentUserID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Needs a signed-in user: getCurrentUser() is dereferenced without a check.
        currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();

        // One listener serves all four tabs; any id not matched by the checks below falls through
        // to the Profiles section.
        View.OnClickListener tabListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.tab_friends)
                    ShowSection(new FriendsFragment());
                else if (view.getId() == R.id.tab_requests)
                    ShowSection(new RequestsFragment());
                else if (view.getId() == R.id.tab_group)
                    ShowSection(new GroupFragment());
                else
                    ShowSection(new ProfilesFragment());
            }
        };
        findViewById(R.id.tab_profiles).setOnClickListener(tabListener);
        findViewById(R.id.tab_friends).setOnClickListener(tabListener);
        findViewById(R.id.tab_requests).setOnClickListener(tabListener);
        findViewById(R.id.tab_group).setOnClickListener(tabListener);
        // On recreation the fragment manager restores the section that was showing; adding
        // Profiles again here would replace it.
        if (savedInstanceState == null)
            ShowSection(new ProfilesFragment());
    }

    private void ShowSection(Fragment fragment) {
        // replace removes whatever fragment sits in the container before adding the new one;
        // commit() schedules the change rather than running it at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Visibility is settled when the menu is built; for any other user the item exists but
        // stays hidden.
        menu.findItem(R.id.menu_manage_app).setVisible(currentUserID.equals(AdminID));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Intent intent = null;
        if (item.getItemId() == R.id.menu_messages) {
            intent = new Intent(this, MessagesActivity.class);
        } else if (item.getItemId() == R.id.menu_group_chat) {
            intent = new Intent(this, GroupChatActivity.class);
        } else if (item.getItemId() == R.id.menu_my_profile) {
            intent = new Intent(this, ViewProfileActivity.class);
            intent.putExtra("uid", currentUserID);
        } else if (item.getItemId() == R.id.menu_manage_app) {
            intent = new Intent(this, ManageAppActivity.class);
        }
        // Ids not handled above leave intent null, so the default menu handling decides the
        // result.
        if (intent == null)
            return super.onOptionsItemSelected(item);
        startActivity(intent);
        return true;
    }
}
