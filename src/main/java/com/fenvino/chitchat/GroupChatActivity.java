/*
 * Runs one shared group chat stored under the group_chat node. onCreate sets up ads, the message
 * list and the send handler. onStart attaches a listener on the user's own record (status, name)
 * and builds and starts a live adapter over all messages; onStop detaches both, so each start
 * rebuilds them. Sending pushes a Message to group_chat and, once the user's name is known, a
 * notification record through sendNotificationToUser. Each row shows the text, a relative age from
 * DateTimeDifference and the sender's name and picture from a one-off Users read; the admin or the
 * sender may delete it. onPause and onResume save and restore the scroll position through a static
 * Bundle.
 */
package com.fenvino.chitchat;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.HashMap;

public class GroupChatActivity extends AppCompatActivity {

    private Button sendMessageButton;
    private EditText messageInput;
    private RecyclerView messagesRecyclerList;
    /**
     * status is null while the user's record has no status child, which is the only case in which
     * sending goes ahead; "BLOCK" clears the input with a toast, and any other value does nothing.
     */
    private String currentUserID, status;
    private String chatUserID;
    private DatabaseReference GroupChatRef, UsersRef, NotifRef;
    private FirebaseRecyclerAdapter<Message, MessagesViewHolder> adapter;
    private LinearLayoutManager linearLayoutManager;
    private FirebaseAuth mAuth;
    private String userName;
    /**
     * Static, so the saved scroll state outlives this activity instance and is seen by the next
     * one created.
     */
    private static Bundle mBundleRecyclerViewState;
    private final String KEY_RECYCLER_STATE = "group_chat_recycler_state";
    private Parcelable mListState = null;
    /**
     * The uid that sees a delete button on every message, not only its own.
     */
    private String AdminID = "Urz7vqM04TUSbjOh1BJIeU6P2bp2";
    private long currentMessageCount;
    private RewardedAd mRewardedAd;
    private ValueEventListener userListener;

    private void addAdvertisement() {
        // Any exception while loading the banner is logged, so a missing or failing ad view does
        // not abort onCreate.
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            AdView mAdView = findViewById(R.id.adView);
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("myerror", e.toString());
        }
    }

    private void loadRewardedAd() {
        // On success the loaded ad is kept in mRewardedAd; a failed load leaves it as it was.
        RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
                new com.google.android.gms.ads.AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_chat);
        addAdvertisement();
        loadRewardedAd();
        mAuth = FirebaseAuth.getInstance();
        // Requires a signed-in user, as getCurrentUser is dereferenced directly.
        currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();
        UsersRef = FirebaseDatabase.getInstance().getReference().child("Users");
        NotifRef = FirebaseDatabase.getInstance().getReference().child("Notifications");
        GroupChatRef = FirebaseDatabase.getInstance().getReference().child("group_chat");
        messagesRecyclerList = findViewById(R.id.messages_recycler_list);
        linearLayoutManager = new LinearLayoutManager(this);
        // Normal order with stacking from the end: the adapter follows the key order of
        // group_chat, and push keys sort chronologically, so the newest message sits at the bottom
        // and the list opens scrolled there.
        linearLayoutManager.setReverseLayout(false);
        linearLayoutManager.setStackFromEnd(true);
        messagesRecyclerList.setLayoutManager(linearLayoutManager);
        messageInput = findViewById(R.id.input_message);

        sendMessageButton = findViewById(R.id.send_message_button);
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (status == null) {
                    String message = messageInput.getText().toString().trim();
                    // Trimming first and then turning line breaks into spaces flattens the message
                    // to one line, e.g. "hi\nthere" becomes "hi there".
                    message = message.replace("\n", " ");
                    if (message != null && !TextUtils.isEmpty(message)) {
                        int length = message.length();
                        // Rejects a bare reply prefix. The reply button fills in "@Ann: ", which
                        // trims to "@Ann:", so that starts with "@" and ends with ":" and is
                        // refused, while "@Ann: hello" passes. Because of the isEmpty check above,
                        // length is at least 1 here.
                        if ((message.startsWith("@")) && (message.substring((length - 1), length).equals(":"))) {
                            Toast.makeText(GroupChatActivity.this, "Write something...", Toast.LENGTH_SHORT).show();
                        } else {
                            hideSoftKeyboard();
                            messageInput.setText("");
                            Message newMessage = new Message();
                            newMessage.from_uid = currentUserID;
                            // Group messages have no single recipient, so both uids are the
                            // sender's.
                            newMessage.to_uid = currentUserID;
                            newMessage.type = "Sent";
                            newMessage.message = message;
                            // Milliseconds since the epoch; DateTimeDifference compares this
                            // against the clock when the row is bound.
                            newMessage.time = new Date().getTime();
                            // push() creates a new unique key under group_chat, and the live
                            // adapter shows the message once it is written.
                            GroupChatRef.push().setValue(newMessage)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {

                                                Toast.makeText(GroupChatActivity.this, "Message Sent..", Toast.LENGTH_SHORT).show();
                                            } else {
                                                String message = task.getException().toString();
                                                Toast.makeText(GroupChatActivity.this, "Error: " + message, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                            // userName is filled by the listener started in onStart, so a message
                            // sent before that read arrives goes out without a notification.
                            if (userName != null) {
                                String message_content = userName + " in Group Chit-Chat";
                                sendNotificationToUser(currentUserID, message_content, message, "story_notifications");
                            }
                        }
                    } else {
                        Toast.makeText(GroupChatActivity.this, "Write something...", Toast.LENGTH_SHORT).show();
                    }

                } else if (status.equals("BLOCK")) {
                    messageInput.setText("");
                    hideSoftKeyboard();
                    Toast.makeText(GroupChatActivity.this, "You're not allowed to Chat. Try later.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sets the window's soft-input mode to hidden and also hides the keyboard for the input
     * field's window token.
     */
    public void hideSoftKeyboard() {
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is kept in a field for onStop. status is reset to null when the child
        // disappears, while userName keeps its last value.
        userListener = UsersRef.child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild("status")) {
                    status = dataSnapshot.child("status").getValue().toString();
                } else {
                    status = null;
                }
                if (dataSnapshot.hasChild("name")) {
                    userName = dataSnapshot.child("name").getValue().toString();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        // Called on every start, so a new adapter replaces the one stopped in the last onStop.
        DisplayGroupChat();
    }

    @Override
    protected void onStop() {
        super.onStop();
        UsersRef.child(currentUserID).removeEventListener(userListener);
        // Stops the adapter created by the most recent onStart, which is always the one set in the
        // adapter field.
        adapter.stopListening();
    }

    private void DisplayGroupChat() {
        FirebaseRecyclerOptions<Message> options = new FirebaseRecyclerOptions.Builder<Message>()
                .setQuery(GroupChatRef, Message.class).build();
        adapter = new FirebaseRecyclerAdapter<Message, MessagesViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull MessagesViewHolder holder, int position, @NonNull Message model) {
                final String to_uid = model.getTo_uid();
                final String from_uid = model.getFrom_uid();
                final String type_value = model.getType();
                final String message_id = getRef(position).getKey();
                final DatabaseReference ItemRef = getRef(position);
                // The admin and the author of a message get the delete button; everyone else gets
                // it hidden.
                if (currentUserID.equals(AdminID)) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else if (currentUserID.equals(from_uid)) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    holder.deleteButton.setVisibility(View.GONE);
                }
                final String msg = model.getMessage();
                holder.message.setText(msg);
                final long time = model.getTime();
                long currentTime = new Date().getTime();
                // For example, a message posted 90 minutes ago has 0 days and 1 hour, giving "1
                // hour ago"; an age under one second gives null and is shown as "now".
                String timeDifference = DateTimeDifference(time, currentTime);
                if (timeDifference == null) {
                    holder.addedOn.setText("now");
                } else {
                    holder.addedOn.setText(timeDifference);
                }
                if (holder.addedOn.getText().toString().contains("months")) {
                    ItemRef.removeValue();
                }
                holder.messageType.setVisibility(View.GONE);
                // The user's own messages are aligned right with no reply button, and others'
                // messages are aligned left with one.
                if (currentUserID.equals(from_uid)) {
                    holder.replyButton.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mainView.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.mainView.setLayoutParams(params);
                } else {
                    holder.replyButton.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.mainView.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    holder.mainView.setLayoutParams(params);
                }
                // A one-off read of the sender's record on each bind; the name and picture update
                // when it returns, not when the row first appears.
                FirebaseDatabase.getInstance().getReference().child("Users").child(from_uid)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                if (dataSnapshot.hasChild("name")) {
                                    String name = dataSnapshot.child("name").getValue().toString();
                                    holder.userName.setText(name);
                                }
                                String image = null;
                                if (dataSnapshot.hasChild("image")) {
                                    image = dataSnapshot.child("image").getValue().toString();
                                }
                                // When the record has no image, the path is null, and Picasso then
                                // shows only the placeholder without making a request.
                                Picasso.get().load(image).placeholder(R.drawable.ph_user).resize(150, 150).onlyScaleDown().into(holder.userImage);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        });
                holder.userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(GroupChatActivity.this, ViewProfileActivity.class);
                        profileIntent.putExtra("uid", from_uid);
                        startActivity(profileIntent);
                    }
                });
                holder.replyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fills the input with "@Name: " and moves the cursor to the end; sending
                        // that unchanged is refused by the prefix check in the send handler.
                        messageInput.setText("@" + holder.userName.getText().toString() + ": ");
                        messageInput.setFocusable(true);
                        messageInput.setSelection(messageInput.getText().length());
                    }
                });
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ItemRef.removeValue();
                    }
                });
            }

            @NonNull
            @Override
            public MessagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.message_line_item, parent, false);
                return new MessagesViewHolder(view);
            }
        };
        // No pooled holders for view type 0, but up to 200 off-screen rows are kept bound in the
        // view cache.
        messagesRecyclerList.getRecycledViewPool().setMaxRecycledViews(0, 0);
        messagesRecyclerList.setAdapter(adapter);
        messagesRecyclerList.setItemViewCacheSize(200);
        adapter.startListening();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBundleRecyclerViewState = new Bundle();
        // The layout manager's state, such as the scroll position, is saved on each pause,
        // overwriting any earlier saved state.
        mListState = messagesRecyclerList.getLayoutManager().onSaveInstanceState();
        mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, mListState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mBundleRecyclerViewState != null) {
            // The restore is posted 50 ms later instead of run at once, because onStart has just
            // rebuilt the adapter and the list may not hold its rows yet.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
                    messagesRecyclerList.getLayoutManager().onRestoreInstanceState(mListState);
                }
            }, 50);
        }
    }

    /**
     * Holds the views of one message_line_item row; mainView's layout params are changed on each
     * bind to set the alignment.
     */
    public static class MessagesViewHolder extends RecyclerView.ViewHolder {

        TextView userName, message, addedOn, messageType;
        ImageView userImage, deleteButton, replyButton;
        RelativeLayout mainView;

        public MessagesViewHolder(View itemView) {
            super(itemView);
            mainView = itemView.findViewById(R.id.main_view);
            userName = itemView.findViewById(R.id.user_name);
            userImage = itemView.findViewById(R.id.user_image);
            message = itemView.findViewById(R.id.user_message);
            addedOn = itemView.findViewById(R.id.message_added_on);
            deleteButton = itemView.findViewById(R.id.delete_button);
            replyButton = itemView.findViewById(R.id.reply_button);
            messageType = itemView.findViewById(R.id.message_type);
        }
    }

    /**
     * Returns the age in the largest whole unit that is at least 1: days, then hours, minutes,
     * seconds. For example, 3 days and 5 hours gives "3 days ago", and exactly 1 minute 20 seconds
     * gives "1 minute ago". Days have no upper cap. Null is returned when the difference is under
     * one second or negative, and the caller then shows "now".
     */
    private String DateTimeDifference(long postDate, long currentDate) {
        long difference = currentDate - postDate;

        long days = difference / (24 * 60 * 60 * 1000);
        long hours = (difference % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long mins = (difference % (60 * 60 * 1000)) / (60 * 1000);
        // Taking the remainder modulo a day and then modulo a minute equals the remainder modulo a
        // minute, so this is the seconds part of the current minute.
        long sec = ((difference % (24 * 60 * 60 * 1000)) % (60 * 1000)) / (1000);
        if (days >= 1) {
            if (days > 1) {
                return String.valueOf(days) + " days ago";
            } else if (days == 1) {
                return String.valueOf(days) + " day ago";
            }
        } else if (days < 1) {
            if (hours >= 1) {
                if (hours > 1) {
                    return String.valueOf(hours) + " hours ago";
                } else if (hours == 1) {
                    return String.valueOf(hours) + " hour ago";
                }
            } else if (hours < 1) {
                if (mins >= 1) {
                    if (mins > 1) {
                        return String.valueOf(mins) + " minutes ago";
                    } else if (mins == 1) {
                        return String.valueOf(mins) + " minute ago";
                    }
                } else if (mins < 1) {
                    if (sec >= 1) {
                        if (sec > 1) {
                            return String.valueOf(sec) + " seconds ago";
                        } else if (sec == 1) {
                            return String.valueOf(sec) + " second ago";
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes one record under a new push key in Notifications with the keys user_key,
     * from_user_name, message and send_to_topic. The write's result is not observed, so a failed
     * write goes unreported.
     */
    public static void sendNotificationToUser(String user_id, String message_content, String message, String send_to_topic) {
        DatabaseReference NotifRef = FirebaseDatabase.getInstance().getReference().child("Notifications");
        HashMap notifications = new HashMap();
        notifications.put("user_key", user_id);
        notifications.put("from_user_name", message_content);
        notifications.put("message", message);
        notifications.put("send_to_topic", send_to_topic);
        NotifRef.push().setValue(notifications);
    }
}
