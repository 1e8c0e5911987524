/*
 * Lists every record under the Users node of the Firebase Realtime Database, ordered by
 * lastOnline, with a gender filter, a per-row button that deletes that user's data, and a tap on
 * the picture that opens the profile screen. onCreate wires the list and the three filter buttons.
 * onStart marks the current user online and builds a fresh FirebaseRecyclerAdapter through
 * RetrieveAllUsers, which each filter click also calls, and onStop stops that adapter's listening.
 * The filter is applied while binding rows by collapsing them, not in the query. onPause and
 * onResume save and restore the list's scroll state through a static bundle.
 */
package com.fenvino.chitchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class ManageAppActivity extends AppCompatActivity {

    private FirebaseAuth mAuth;
    private RecyclerView recyclerUsers;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Assigned at the end of onCreate; RetrieveAllUsers and updateUserStatus are first reached
     * from onStart or a click, so they find it set.
     */
    private DatabaseReference UsersRef;
    /**
     * Replaced by each RetrieveAllUsers call; the current adapter should be the only one
     * listening, so the old one is stopped before each replacement and again in onStop.
     */
    private FirebaseRecyclerAdapter<UserProfile,  UsersViewHolder> usersRecyclerAdapter;
    private String currentUserID;
    private RadioButton maleButton, femaleButton, allButton;
    /**
     * Gender value a row must equal to stay visible; null is the start value and what the All
     * button sets, and it shows every row. Matching is exact and case-sensitive, so "Male" does
     * not match "male".
     */
    private String searchGender;

    private final String KEY_RECYCLER_STATE = "users_recycler_state";
    /**
     * Static, so the state saved at one pause is shared by every instance of this activity in the
     * process and can be restored by a new instance after the old one is destroyed.
     */
    private static Bundle mBundleRecyclerViewState;
    private Parcelable mListState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_app);


        //firebase auth
        mAuth = FirebaseAuth.getInstance();
        // Needs a signed-in user when the activity is created; this uid names the node that
        // updateUserStatus writes.
        currentUserID = mAuth.getCurrentUser().getUid();

        //setting recycler
        recyclerUsers = findViewById(R.id.recycler_users);
        // With neither reverse nor stack-from-end, the first query result, the user with the
        // smallest lastOnline, is the top row and the most recently seen user is the bottom row.
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setReverseLayout(false);
        linearLayoutManager.setStackFromEnd(false);
        recyclerUsers.setLayoutManager(linearLayoutManager);

        maleButton = findViewById(R.id.filter_male);
        femaleButton = findViewById(R.id.filter_female);
        allButton = findViewById(R.id.filter_all);

        // Each filter button sets searchGender and rebuilds the adapter, so every row is bound
        // again under the new filter instead of old rows being re-checked.
        maleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchGender = "Male";
                RetrieveAllUsers();
            }
        });

        femaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchGender = "Female";
                RetrieveAllUsers();
            }
        });

        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchGender = null;
                RetrieveAllUsers();
            }
        });

        //database reference
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The online mark also refreshes lastOnline, which moves this user to the end of the
        // lastOnline-ordered list.
        if(currentUserID != null) {
            updateUserStatus("online");
        }
        // Each start builds and attaches a new adapter, replacing the one stopped at onStop.
        RetrieveAllUsers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Non-null here because onStart, which always runs before onStop, builds the adapter.
        usersRecyclerAdapter.stopListening();
    }

    //for recycler views
    @Override
    protected void onPause() {
        super.onPause();
        // Captures the layout manager's scroll state on every pause, replacing any earlier
        // capture.
        mBundleRecyclerViewState = new Bundle();
        mListState = recyclerUsers.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, mListState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only until the first pause in this process.
        if (mBundleRecyclerViewState != null) {
            // The restore runs 50 ms later on the main thread, after onStart has attached a new
            // adapter and onResume has returned.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
                    recyclerUsers.getLayoutManager().onRestoreInstanceState(mListState);
                }
            }, 50);
        }
    }

    /**
     * Builds a new adapter over all users and attaches it; the gender filter is read at each bind
     * rather than put in the query, so the query returns every user whatever the filter.
     */
    private void RetrieveAllUsers() {

        // the adapter being replaced stops listening
        if (usersRecyclerAdapter != null)
            usersRecyclerAdapter.stopListening();
        // Firebase sorts lastOnline ascending, and children that lack the field come before those
        // that have it.
        Query query = UsersRef.orderByChild("lastOnline");
        FirebaseRecyclerOptions<UserProfile> options =
                new FirebaseRecyclerOptions.Builder<UserProfile>().setQuery(query, UserProfile.class).build();

        usersRecyclerAdapter = new FirebaseRecyclerAdapter<UserProfile, UsersViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final UsersViewHolder holder, int position, @NonNull UserProfile model) {

                // userID is the uid field stored in the record and is used to open the profile;
                // key is the record's node key and is used for every deletion path below.
                final String userID = model.getUid();
                final String key = getRef(position).getKey();

                //set names
                holder.userName.setText(model.getName());

                if(model.getGender() != null) {

                    // Shows gender alone, or with age and location when both exist, e.g. gender
                    // Female, age 25, location Paris gives "Female, 25 Years, Paris". Records with
                    // no gender skip this block and so are never hidden by the filter.
                    holder.gender.setText(model.getGender());

                    if(model.getAge() != null && model.getLocation() != null) {
                        holder.gender.setText(model.getGender() + ", " + model.getAge() + " Years, " + model.getLocation());
                    }

                    // hide rows that do not match the selected gender filter
                    if(searchGender != null && !searchGender.equals(model.getGender())) {
                        // Setting zero size and no margins along with GONE keeps a hidden row from
                        // leaving a gap; the row still exists in the adapter, so positions and
                        // item counts include filtered-out users.
                        holder.itemView.setVisibility(View.GONE);
                        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                        params.setMargins(0,0, 0, 0);
                        params.height = 0;
                        params.width = 0;
                        holder.itemView.setLayoutParams(params);
                    }

                }

                // Every path is built from the node key and captured for the delete click.
                final DatabaseReference userRef = FirebaseDatabase.getInstance().getReference().child("Users")
                        .child(key);

                final DatabaseReference likesRef = FirebaseDatabase.getInstance().getReference().child("Likes")
                        .child(key);
                final DatabaseReference friendsRef = FirebaseDatabase.getInstance().getReference().child("Friends")
                        .child(key);
                final DatabaseReference sentRef = FirebaseDatabase.getInstance().getReference().child("Sent_Requests")
                        .child(key);
                final DatabaseReference receivedRef = FirebaseDatabase.getInstance().getReference().child("Received_Requests")
                        .child(key);

                // The profile picture is expected at Profile Images/<key>.jpg in Firebase Storage.
                String profileImage = key + ".jpg";

                final StorageReference dpRef = FirebaseStorage.getInstance().getReference().child("Profile Images")
                        .child(profileImage);



                // Fires six independent requests without waiting for results, so the toast appears
                // whatever their outcome and one failing does not stop the rest. Removing the
                // Users node makes the listening adapter drop the row.
                holder.delete_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        userRef.removeValue();
                        likesRef.removeValue();
                        friendsRef.removeValue();
                        sentRef.removeValue();
                        receivedRef.removeValue();
                        dpRef.delete();

                        Toast.makeText(ManageAppActivity.this, key + " = Deleted", Toast.LENGTH_SHORT).show();
                    }
                });

                //set image with picasso
                if (model.getImage() != null) {

                    // onlyScaleDown keeps resize from enlarging images smaller than 150x150;
                    // larger ones are scaled down to that size.
                    Picasso.get().load(model.getImage()).placeholder(R.drawable.ph_user).resize(150, 150).onlyScaleDown().into(holder.userImage);
                }

                // Opens ViewProfileActivity with the record's uid field, not its node key.
                holder.userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        Intent intent = new Intent(ManageAppActivity.this, ViewProfileActivity.class);
                        intent.putExtra("uid", userID);
                        startActivity(intent);
                    }
                });

            }

            @NonNull
            @Override
            public UsersViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_profile_item, parent, false);
                return new UsersViewHolder(view);

            }
        };


        // Type 0 is the default view type, so no view goes into the recycled pool; views that
        // leave the screen are kept by position in the cache of up to 500, or dropped, rather than
        // handed to another user's row.
        recyclerUsers.getRecycledViewPool().setMaxRecycledViews(0,0);
        recyclerUsers.setAdapter(usersRecyclerAdapter);
        recyclerUsers.setItemViewCacheSize(500);
        // Listening starts only after the adapter is attached and stays on until onStop or the
        // next rebuild stops it.
        usersRecyclerAdapter.startListening();

    }

    /**
     * Looks up each row's views once at creation, so binding only sets their content.
     */
    public static class UsersViewHolder extends RecyclerView.ViewHolder {

        TextView userName, time, gender, lastOnline;
        ImageView userImage, userOnlineStatus, delete_button;

        public UsersViewHolder(@NonNull View itemView) {
            super(itemView);

            userName = itemView.findViewById(R.id.user_name);
            userImage = itemView.findViewById(R.id.user_image);
            time = itemView.findViewById(R.id.time);
            lastOnline = itemView.findViewById(R.id.last_online);
            gender = itemView.findViewById(R.id.gender);
            delete_button = itemView.findViewById(R.id.delete_button);
            userOnlineStatus = itemView.findViewById(R.id.user_online_status);
            // The online-status icon is hidden for every row when its holder is created.
            userOnlineStatus.setVisibility(View.GONE);
        }
    }



    /**
     * Maps each position to its mirror so the last query result comes first: with 5 items,
     * position 0 returns item 4 and position 4 returns item 0.
     */
    public abstract class ReversedFirebaseRecyclerAdapter<T, VH> extends FirebaseRecyclerAdapter<UserProfile, UsersViewHolder> {
        public ReversedFirebaseRecyclerAdapter(@NonNull FirebaseRecyclerOptions<UserProfile> options) {
            super(options);

        }

        @Override
        public UserProfile getItem(int position) {
            return super.getItem(getItemCount() - (position + 1));
        }
    }



    /**
     * Writes the state label and the current epoch-millisecond time under the current user's node
     * as two separate writes; lastOnline is the field RetrieveAllUsers orders by.
     */
    private void updateUserStatus(String state)
    {
        Date date = new Date();
        long time = date.getTime();

        UsersRef.child(currentUserID).child("userState").setValue(state);
        UsersRef.child(currentUserID).child("lastOnline").setValue(time);
    }


    /**
     * Turns the gap between two millisecond timestamps into a label in its largest whole unit,
     * counting a month as 30 days and a year as 360 days, and returns null when the gap is under
     * one second or negative.
     */
    private String DateTimeDifference(long startTime, long endTime) {

        long diff = endTime - startTime;

        // Each unit is taken from what remains after the larger ones: a 400-day gap gives 1 year
        // with 40 days left and returns "1 year ago", while a 45-day gap gives 0 years and 1 month
        // and returns "1 month ago".
        long yearMillis = (24L * 1000 * 60 * 60 * 30 * 12);
        long monthMillis = (24L * 1000 * 60 * 60 * 30);
        long dayMillis = (24L * 1000 * 60 * 60);
        long hourMillis = (1000L * 60 * 60);
        long minuteMillis = (1000L * 60);
        long secondMillis = (1000L);

        long year = (diff) / yearMillis;
        long afterYears = diff % yearMillis;

        long month = (afterYears) / monthMillis;
        long afterMonths = afterYears % monthMillis;

        long day = (afterMonths) / dayMillis;
        long afterDays = afterMonths % dayMillis;

        long hour = (afterDays) / hourMillis;
        long afterHours = afterDays % hourMillis;

        long minute = (afterHours) / minuteMillis;
        long second = (afterHours % minuteMillis) / secondMillis;

        // Inside every outer branch the inner tests cover all values its condition allows, so an
        // entered branch always returns; only a gap with every unit below one reaches the final
        // null.
        if(year >=1)
        {
            if (year > 1)
                return String.valueOf(year) + " years ago";
            else if (year == 1)
                return String.valueOf(year) + " year ago";
        }
        else if(year < 1 && month >=1)
        {
            if (month > 1)
                return String.valueOf(month) + " months ago";
            else if (month == 1)
                return String.valueOf(month) + " month ago";
        }
        else if(month < 1 && day >= 1)
        {
            if (day > 1)
                return String.valueOf(day) + " days ago";
            else if (day == 1)
                return String.valueOf(day) + " day ago";
        }
        else if(day < 1 && hour >=1)
        {
            if (hour > 1)
                return String.valueOf(hour) + " hours ago";
            else if (hour == 1)
                return String.valueOf(hour) + " hour ago";
        }
        else if(hour < 1 && minute >= 1)
        {
            if (minute > 1)
                return String.valueOf(minute) + " minutes ago";
            else if (minute == 1)
                return String.valueOf(minute) + " minute ago";
        }
        else if(minute < 1 && second >= 1)
        {
            if (second > 1)
                return String.valueOf(second) + " seconds ago";
            else if (second == 1)
                return String.valueOf(second) + " second ago";
        }

        return null;
    }
}
