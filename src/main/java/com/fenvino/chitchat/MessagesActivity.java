/*
 * Shows the messages stored under Messages/<current uid> in Firebase Realtime Database, each row
 * with its text, a Sent To or Received From header, how long ago it was sent or received, and the
 * other party's name and picture read once from Users. DisplayMessages builds a fresh
 * FirebaseRecyclerAdapter in onCreate and again on every onStart, stopping the previous one, and
 * onStop stops the current one. Binding a row also deletes the record once its 21-day retention
 * has run out. onPause and onResume save and restore the scroll position through a static bundle.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.Date;

public class MessagesActivity extends AppCompatActivity {

    private DatabaseReference MessagesRef;
    private FirebaseAuth mAuth;
    /**
     * When chatUserID is null every message row is shown; when set, the bind code collapses rows
     * not exchanged with that user.
     */
    String currentUserID, chatUserID;
    private RecyclerView messageRecyclerList;
    private FirebaseUser currentUser;
    LinearLayoutManager linearLayoutManager;
    /**
     * Replaced by each DisplayMessages call; bind callbacks reach the current adapter through this
     * field for the retention delete and the delete button's item count.
     */
    private FirebaseRecyclerAdapter<Message, MessagesActivity.MessagesViewHolder> adapter;
    private String AdminID = "Urz7vqM04TUSbjOh1BJIeU6P2bp2";

    private InterstitialAd mInterstitialAd;

    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so a scroll state saved by one instance can be restored by a later instance in the
     * same process.
     */
    private static Bundle mBundleRecyclerViewState;
    private Parcelable mListState = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        mAuth = FirebaseAuth.getInstance();
        // Needs a signed-in user at creation; every message path used here sits under this uid.
        currentUserID = mAuth.getCurrentUser().getUid();

        // The node itself serves as the query, so rows come in key order.
        MessagesRef = FirebaseDatabase.getInstance().getReference().child("Messages").child(currentUserID);

        messageRecyclerList = findViewById(R.id.messages_recycler_list);

        linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout puts item 0 at the bottom and later items above it, so the last record by
        // key is shown at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        messageRecyclerList.setLayoutManager(linearLayoutManager);

        // onCreate and onStart both build an adapter, so the first start builds two and the guard
        // in DisplayMessages stops the first.
        DisplayMessages();
    }

    @Override
    protected void onStart() {
        super.onStart();

        DisplayMessages();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Non-null because onCreate always builds the adapter before onStop can run.
        adapter.stopListening();
    }


    /**
     * Builds an adapter over this user's messages, attaches it to the list and starts listening;
     * any adapter it replaces is stopped first.
     */
    private void DisplayMessages() {

        // the adapter being replaced stops listening
        if (adapter != null)
            adapter.stopListening();
        FirebaseRecyclerOptions<Message> options =
                new FirebaseRecyclerOptions.Builder<Message>().setQuery(MessagesRef, Message.class).build();

        adapter = new FirebaseRecyclerAdapter<Message, MessagesActivity.MessagesViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final MessagesViewHolder holder, final int position, @NonNull Message model) {

                final String toUID = model.getTo_uid();
                final String fromUID = model.getFrom_uid();
                final String messageType = model.getType();
                // The record's node key, used by the delete button to remove exactly this message.
                final String key = getRef(position).getKey();
                // the private chat (ChitChatActivity) shows only the messages exchanged with chatUserID
                if (chatUserID != null && !chatUserID.equals(toUID) && !chatUserID.equals(fromUID)) {
                    // Zero height together with GONE keeps a filtered row from leaving a gap; the
                    // early return skips all other setup, the retention delete included.
                    RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                    param.height = 0;
                    holder.itemView.setLayoutParams(param);
                    holder.itemView.setVisibility(View.GONE);
                    return;
                }

                holder.message.setText(model.getMessage());
                // messageTime is the stored epoch-millisecond time; timeAgo is null when the
                // message is under a second old or dated in the future, which the branches below
                // show as "now".
                long messageTime = model.getTime();
                Date date = new Date();
                long time = date.getTime();
                final String timeAgo = DateTimeDifference(messageTime, time);

                // Sent rows show the receiver's name and picture, Received rows the sender's; any
                // other type leaves the header, time text and picture as the layout gives them.
                if(messageType.equals("Sent"))
                {
                    holder.messageType.setText("Sent To:");
                    // Sent headers get the dark color and are pinned to the right; Received
                    // headers get blue and are pinned to the left, each rule being added to the
                    // header's existing params.
                    holder.messageType.setBackground(getDrawable(R.color.colorPrimaryDark));
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.messageType.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.messageType.setLayoutParams(params);

                    if (timeAgo == null)
                        holder.addedOn.setText("Sent now");
                    else
                        holder.addedOn.setText("Sent " + timeAgo);

                    // read once per bind, so no listener stays behind
                    FirebaseDatabase.getInstance().getReference().child("Users").child(toUID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            if(dataSnapshot.hasChild("name")) {
                                // The name is set only when the record has one, so a missing name
                                // leaves the text view as it was.
                                String retrieveUserName = dataSnapshot.child("name").getValue().toString();
                                holder.userName.setText(retrieveUserName);
                            }


                            String retrieveImage = null;

                            if(dataSnapshot.hasChild("image")) {
                                retrieveImage = dataSnapshot.child("image").getValue().toString();

                            }

                            // With a null path Picasso starts no request and shows only the
                            // placeholder, which covers users with no image.
                            Picasso.get().load(retrieveImage).placeholder(R.drawable.ph_user).resize(300, 300).onlyScaleDown().into(holder.userImage);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

                    // Opens the receiver's profile.
                    holder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MessagesActivity.this, ViewProfileActivity.class);
                            intent.putExtra("uid", toUID);
                            startActivity(intent);
                        }
                    });
                }
                else if(messageType.equals("Received"))
                {
                    holder.messageType.setText("Received From:");
                    holder.messageType.setBackground(getDrawable(R.color.blue));
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.messageType.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    holder.messageType.setLayoutParams(params);

                    if (timeAgo == null)
                        holder.addedOn.setText("Received now");
                    else
                        holder.addedOn.setText("Received " + timeAgo);

                    FirebaseDatabase.getInstance().getReference().child("Users").child(fromUID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            if(dataSnapshot.hasChild("name")) {
                                String retrieveUserName = dataSnapshot.child("name").getValue().toString();
                                holder.userName.setText(retrieveUserName);
                            }

                            String retrieveImage = null;
                            if(dataSnapshot.hasChild("image")) {
                                retrieveImage = dataSnapshot.child("image").getValue().toString();
                            }

                            Picasso.get().load(retrieveImage).placeholder(R.drawable.ph_user).resize(300, 300).onlyScaleDown().into(holder.userImage);
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

                    // Opens the sender's profile.
                    holder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(MessagesActivity.this, ViewProfileActivity.class);
                            intent.putExtra("uid", fromUID);
                            startActivity(intent);
                        }
                    });
                }

                // messages past the retention period are removed
                String timeLeft = DateTimeDifferenceForDelete(messageTime, time);
                // timeLeft is used only in this test: it is null once the 21 days have run out,
                // and timeAgo must also read in plural days. Example: at 22 days old, diff is
                // 1,900,800,000 ms and remaining is -86,400,000, so no unit reaches one and
                // timeLeft is null; timeAgo is "22 days ago", so the record is removed and the
                // listening adapter then drops it from the list.
                if(timeLeft == null && timeAgo.contains("days"))
                {
                    adapter.getRef(position).removeValue();
                }

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Removes the message only while the adapter holds more than two rows, so
                        // clicks do nothing on the last two.
                        if(adapter.getItemCount() > 2) {
                            MessagesRef.child(key).removeValue();
                        }

                    }
                });

            }

            @NonNull
            @Override
            public MessagesActivity.MessagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_line_item, parent, false);
                return new MessagesActivity.MessagesViewHolder(view);
            }
        };

        // Type 0 is the default view type, so no view is kept in the recycled pool for reuse by
        // another row.
        messageRecyclerList.getRecycledViewPool().setMaxRecycledViews(0,0);
        messageRecyclerList.setAdapter(adapter);
        // Up to 20 off-screen rows are cached by position.
        messageRecyclerList.setItemViewCacheSize(20);
        adapter.startListening();

    }

    /**
     * Looks up each row's views once at creation, so binding only sets their content.
     */
    public static class MessagesViewHolder extends RecyclerView.ViewHolder {

        TextView userName, message, messageType, addedOn;
        ImageView userImage, deleteButton;

        public MessagesViewHolder(@NonNull View itemView) {
            super(itemView);

            userName = itemView.findViewById(R.id.user_name);
            userImage = itemView.findViewById(R.id.user_image);
            message = itemView.findViewById(R.id.user_message);
            messageType = itemView.findViewById(R.id.message_type);
            addedOn = itemView.findViewById(R.id.message_added_on);
            deleteButton = itemView.findViewById(R.id.delete_button);
        }
    }

    //for recycler views
    @Override
    protected void onPause() {
        super.onPause();
        // Captures the layout manager's scroll state on every pause, replacing any earlier
        // capture.
        mBundleRecyclerViewState = new Bundle();
        mListState = messageRecyclerList.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, mListState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only until the first pause in this process; the restore runs 50 ms later on the
        // main thread, after onResume has returned.
        if (mBundleRecyclerViewState != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
                    messageRecyclerList.getLayoutManager().onRestoreInstanceState(mListState);
                }
            }, 50);
        }
    }


    /**
     * Labels a gap with days as the largest unit, e.g. 45 days gives "45 days ago" and 90 minutes
     * gives "1 hour ago"; returns null under one second or for a negative gap.
     */
    private String DateTimeDifference(long startTime, long endTime) {

        long diff = endTime - startTime;

        // Each product fits in int, the largest being 86,400,000, before it is widened to long.
        long dayMillis = (24 * 1000 * 60 * 60);
        long hourMillis = (1000 * 60 * 60);
        long minuteMillis = (1000 * 60);
        long secondMillis = (1000);

        long day = diff / dayMillis;
        long afterDays = diff % dayMillis;

        long hour = (afterDays) / hourMillis;
        long afterHours = afterDays % hourMillis;

        long minute = (afterHours) / minuteMillis;
        long second = (afterHours % minuteMillis) / secondMillis;

        // Each entered branch always returns, because its inner tests cover every value its
        // condition allows.
        if(day >=1)
        {
            if (day > 1)
                return String.valueOf(day) + " days ago";
            else if (day == 1)
                return String.valueOf(day) + " day ago";
        }
        else if(day < 1 && hour >= 1)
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

    // remaining time of the 21-day retention period, or null once it has run out
    private String DateTimeDifferenceForDelete(long startTime, long endTime) {

        long diff = endTime - startTime;
        // 1,814,400,000 ms is 21 × 86,400,000, so remaining is 21 days minus the message's age.
        // Example: at 20 days 3 hours old it is 21 hours, giving "Will be removed after 21 hour".
        // Within a second of 21 days, or past it, remaining is under a second or negative, and
        // Java's truncating division and remainder leave no unit at 1 or more, so the result is
        // null.
        long remaining = (1814400000 - diff);

        long dayMillis = (24 * 1000 * 60 * 60);
        long hourMillis = (1000 * 60 * 60);
        long minuteMillis = (1000 * 60);
        long secondMillis = (1000);

        long day = remaining / dayMillis;
        long afterDays = remaining % dayMillis;

        long hour = (afterDays) / hourMillis;
        long afterHours = afterDays % hourMillis;

        long minute = (afterHours) / minuteMillis;
        long second = (afterHours % minuteMillis) / secondMillis;

        // Each entered branch always returns; only a remaining time below one second in every unit
        // falls through to null.
        if(day >=1)
        {
            if (day > 1)
                return "Will be removed after " + String.valueOf(day) + " days";
            else if (day == 1)
                return "Will be removed after " + String.valueOf(day) + " day";
        }
        else if(day < 1 && hour >= 1)
        {
            if (hour > 1)
                return "Will be removed after " + String.valueOf(hour) + " hour";
            else if (hour == 1)
                return "Will be removed after " + String.valueOf(hour) + " hour";
        }
        else if(hour < 1 && minute >= 1)
        {
            if (minute > 1)
                return "Will be removed after " + String.valueOf(minute) + " minutes";
            else if (minute == 1)
                return "Will be removed after " + String.valueOf(minute) + " minute";
        }
        else if(minute < 1 && second >= 1)
        {
            if (second > 1)
                return "Will be removed after " + String.valueOf(second) + " seconds";
            else if (second == 1)
                return "Will be removed after " + String.valueOf(second) + " second";
        }

        return null;
    }
}
