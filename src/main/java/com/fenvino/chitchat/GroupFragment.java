/*
 * Runs a group chat screen on Firebase Realtime Database, keeping messages under gd, per-user data
 * under Users and spam reports under reports/rep_msgs. Sending a message spends one credit from
 * the user's msg_limit counter. When the counter is below one, a dialog offers Play Billing packs
 * of 10, 25, 50 or 100 credits, or a rewarded ad. The get10..get100 flags set in that dialog carry
 * the chosen pack from StartPurchase through to handlePurchase, which acknowledges the purchase
 * and writes the new total back. Each bound message row also deletes itself once it is 15 days old
 * or its author's record lacks a name or image, and lets users report it or, for the admin id,
 * delete it.
 */
package com.fenvino.chitchat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Database listeners and the list adapter are attached in onCreateView and detached in
 * onDestroyView, so both methods must keep using the same references and the same user id.
 */
public class GroupFragment extends Fragment {


    public GroupFragment() {
        // Required empty public constructor
    }

    private EditText messageInput;
    private ImageView btnSend;
    private RecyclerView messageRecyclerList;
    private LinearLayoutManager linearLayoutManager;
    private FirebaseRecyclerAdapter<Msg, MessagesViewHolder> adapter;
    /**
     * Author id checked against both the message author and the signed-in user: rows by this id
     * get no report button, and when this id is signed in, every row shows delete instead of
     * report.
     */
    private String AdminID = "Urz7vqM04TUSbjOh1BJIeU6P2bp2";

    private TextView tvMsgLimit;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;
    private Context context;

    private String currentUserID, myName, verifiedProfile, status, userCategory, feedType;
    private DatabaseReference RootRef, GDRef, UserRef, ReportMessagesRef;
    /**
     * Maximum character count for a message; the text colour and UpdateMessageInDatabase both
     * compare curLengh against it.
     */
    private int limit = 120;
    private int curLengh;

    private int msgCount;
    /**
     * Mirrors Users/<uid>/msg_limit; sending requires at least 1, and each successful send lowers
     * it by one locally and in the database.
     */
    private long msgLimit;

    private InterstitialAd mInterstitialAd;
    private RewardedAd mRewardedAd;

    /**
     * After a dialog choice exactly one of these is true; StartPurchase reads them to pick the
     * product and handlePurchase reads them again to decide how many credits to add.
     */
    private boolean get10 = false, get25 = false, get50 = false, get100 = false;
    private BillingClient mBillingClient;
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;

    private View FragmentView;
    private ValueEventListener userListener, gdListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Setup order matters: the user id is read first because the listeners, report paths and
     * adapter are keyed by it, the database references are built before anything queries them, and
     * billing is started before any purchase dialog can be opened.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        FragmentView = inflater.inflate(R.layout.fragment_group, container, false);

        context = getContext();

        mAuth = FirebaseAuth.getInstance();
        if(mAuth != null) {
            currentUser = mAuth.getCurrentUser();
            if(currentUser!=null){
                currentUserID = currentUser.getUid();
            }
        }

        messageInput = FragmentView.findViewById(R.id.input_message);
        btnSend = FragmentView.findViewById(R.id.btn_send);
        messageRecyclerList = FragmentView.findViewById(R.id.messages_recycler_list);
        linearLayoutManager = new LinearLayoutManager(context);
        // Stacking from the end keeps the last items of the gd query at the bottom of the list
        // when there are fewer rows than fit on screen.
        linearLayoutManager.setReverseLayout(false);
        linearLayoutManager.setStackFromEnd(true);
        messageRecyclerList.setLayoutManager(linearLayoutManager);

        // Starts the first rewarded ad load early so one may be ready by the time the purchase
        // dialog offers it.
        loadRewardedAd();

        RootRef = FirebaseDatabase.getInstance().getReference();
        UserRef = RootRef.child("Users");
        GDRef = RootRef.child("gd");
        ReportMessagesRef = RootRef.child("reports").child("rep_msgs");

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any value stored under the user's status child blocks sending; the user listener
                // resets this to null when that child is removed.
                if(status != null){
                    Toast.makeText(context, "You're not allowed.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // With 0 or fewer credits the purchase dialog opens instead, so the send is not
                // attempted.
                if(msgLimit>=1){
                    if(TextUtils.isEmpty(messageInput.getText().toString().trim())){
                        Toast.makeText(context, "Write Message first...", Toast.LENGTH_SHORT).show();
                    } else {
                        UpdateMessageInDatabase();
                    }
                } else {
                    // Create a popup for getting more messages or watch rewarded ad for extra 5 msgs
                    ShowPopupForPurchase();
                }
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // Measures the raw text including surrounding spaces, while the sent text is
                // trimmed; the colour switches to red from 121 characters on.
                curLengh = messageInput.getText().length();
                if(curLengh<=limit){
                    messageInput.setTextColor(getContext().getColor(R.color.blue));
                } else {
                    messageInput.setTextColor(getContext().getColor(R.color.red));
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        });

        // This line requires a signed-in user; the listener below and every later path use this
        // id.
        currentUserID = currentUser.getUid();

        userListener = UserRef.child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Assigning null when the child is absent means lifting a block takes effect live
                // without reopening the screen.
                if (snapshot.hasChild("status")) {
                    status = snapshot.child("status").getValue().toString();
                } else {
                    status = null;
                }

                if (snapshot.hasChild("name")) {
                    myName = snapshot.child("name").getValue().toString();
                }

                if(snapshot.hasChild("verified_profile")) {
                    verifiedProfile = snapshot.child("verified_profile").getValue().toString();
                }

                if(snapshot.hasChild("msg_limit")) {
                    // The database returns whole numbers as Long, and the label is refreshed every
                    // time the value changes, including after this screen's own writes.
                    msgLimit = (Long) snapshot.child("msg_limit").getValue();
                    // Database callbacks arrive on the main thread after onCreateView returns, by
                    // which point tvMsgLimit has been assigned further down.
                    tvMsgLimit.setText("Message(s) Left = " + String.valueOf(msgLimit));
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        gdListener = GDRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // The listener receives the whole gd node on every change, so the count restarts
                // at zero and is rebuilt by scanning all messages for the current user's uid.
                msgCount = 0;
                for(DataSnapshot msgSnapshot: snapshot.getChildren()){
                    if(msgSnapshot.child("uid").getValue().toString().equals(currentUserID)){
                        msgCount = msgCount + 1;
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });


        tvMsgLimit = FragmentView.findViewById(R.id.tv_msg_limit);

        InitializeBilling();
        DisplayMessages();
        return FragmentView;

    } // onCreateView end

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same user id and listener objects that were registered in onCreateView; the
        // adapter is stopped so it stops observing gd.
        UserRef.child(currentUserID).removeEventListener(userListener);
        GDRef.removeEventListener(gdListener);
        adapter.stopListening();
    }

    private void loadRewardedAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous: mRewardedAd stays as it was until onAdLoaded fires, and a
        // failed load leaves it unchanged.
        RewardedAd.load(context, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                mRewardedAd = rewardedAd;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            }
        });
    }

    /**
     * Builds a fresh dialog on each call; each pack button dismisses it, sets its own flag, clears
     * the other three and hands off to StartPurchase.
     */
    private void ShowPopupForPurchase(){
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.purchase_messages_dialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle("Get More Messages.!!");
        final TextView add10View = dialog.findViewById(R.id.add_10_msg);
        final TextView add25View = dialog.findViewById(R.id.add_25_msg);
        final TextView add50View = dialog.findViewById(R.id.add_50_msg);
        final TextView add100View = dialog.findViewById(R.id.add_100_msg);
        final TextView watchAdView = dialog.findViewById(R.id.watch_ad);
        dialog.show();

        add10View.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                get10 = true;
                get25 = get50 = get100 = false;
                StartPurchase();
            }
        });

        add25View.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                get25 = true;
                get10 = get50 = get100 = false;
                StartPurchase();
            }
        });

        add50View.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                get50 = true;
                get10 = get25 = get100 = false;
                StartPurchase();
            }
        });

        add100View.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
                get100 = true;
                get10 = get25 = get50 = false;
                StartPurchase();
            }
        });

        watchAdView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // When no ad has loaded yet, the user gets a toast and the dialog stays open.
                if (mRewardedAd != null) {
                    mRewardedAd.show(getActivity(), new OnUserEarnedRewardListener() {
                        @Override
                        public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                            // Handle the reward.
                            int rewardAmount = rewardItem.getAmount();
                            String rewardType = rewardItem.getType();
                            // Credit is granted only for a reward amount of exactly 1, and it
                            // overwrites the counter with 5 instead of adding to it, so a user at
                            // 0 ends up with 5.
                            if(rewardAmount == 1){
                                RootRef.child("Users").child(currentUserID).child("msg_limit").setValue(5)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if(task.isSuccessful()){
                                                    // Only a successful write closes the dialog; the
                                                    // user listener then picks up the new counter and
                                                    // updates the label.
                                                    dialog.dismiss();
                                                    Toast.makeText(context, "Congrats.!! 5 Messages are Credited.", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });
                            }
                        }
                    });

                    // A rewarded ad object is meant to be shown once, so the next one starts
                    // loading as soon as this one is shown.
                    loadRewardedAd();
                } else {
                    Toast.makeText(context, "Ad is not available. Try again later.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void InitializeBilling(){

        // Every purchase result from the Play Billing flow comes back through this listener; each
        // purchase in an OK result is passed to handlePurchase.
        mBillingClient = BillingClient.newBuilder(context)
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list!=null){
                            for(Purchase purchase : list){
                                handlePurchase(purchase);
                            }
                        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                            Toast.makeText(context, "Purchase cancelled by you.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, "Error while purchase.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).enablePendingPurchases().build();

        // The connection completes asynchronously, so StartPurchase checks isReady before querying
        // products; the setup result is not acted on.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Shared by every acknowledgement call in handlePurchase; only an OK response shows the
        // success toast.
        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    Toast.makeText(context, "Successfully Purchased.", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Handles only purchases in the PURCHASED state; pending or other states are ignored here, and
     * the credit amount comes from the flags of the most recent dialog choice, not from the
     * purchase itself.
     */
    void handlePurchase(Purchase purchases){
        if(purchases.getPurchaseState()==Purchase.PurchaseState.PURCHASED){
            // A purchase that has already been acknowledged skips this call, but the credits below
            // are still added.
            if(!purchases.isAcknowledged()){
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchases.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }

            // Adds to the current counter, for example msgLimit 0 with get25 set gives 25, and
            // msgLimit 3 with get100 set gives 103.
            if(get10){
                msgLimit = msgLimit + 10;
            } else if(get25){
                msgLimit = msgLimit + 25;
            } else if(get50){
                msgLimit = msgLimit + 50;
            } else if(get100){
                msgLimit = msgLimit + 100;
            }

            // Writing the total back also triggers the user listener, which sets msgLimit and the
            // label from the stored value.
            RootRef.child("Users").child(currentUserID).child("msg_limit").setValue(msgLimit)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if(task.isSuccessful()){
                        tvMsgLimit.setText("Message(s) Left = " + String.valueOf(msgLimit));
                        if(get10){
                            Toast.makeText(context, "Congrats.!! 10 Messages are Credited.", Toast.LENGTH_LONG).show();

                        } else if(get25){
                            Toast.makeText(context, "Congrats.!! 25 Messages are Credited.", Toast.LENGTH_LONG).show();
                        } else if(get50){
                            Toast.makeText(context, "Congrats.!! 50 Messages are Credited.", Toast.LENGTH_LONG).show();
                        } else if(get100){
                            Toast.makeText(context, "Congrats.!! 100 Messages are Credited.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(context, "Purchase Failed. Will get Refund if Money got deducted.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Reused across calls and cleared each time, so every query asks for exactly one product id.
     */
    final List<String> skuList = new ArrayList<>();
    private void StartPurchase() {
        // If the connection started in InitializeBilling has not finished yet, only a toast is
        // shown and the choice is not kept.
        if(mBillingClient.isReady()){
            skuList.clear();
            // Maps the chosen flag to its product id, for example get50 gives get_50_messages.
            if(get10){
                skuList.add("get_10_messages");
            } else if(get25){
                skuList.add("get_25_messages");
            } else if(get50){
                skuList.add("get_50_messages");
            } else if(get100){
                skuList.add("get_100_messages");
            }

            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build();

            mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list!=null){
                        // With one product queried, a single result is that product and its flow
                        // is launched directly.
                        if(list.size() == 1){
                            // There is only one product
                            SkuDetails skuDetails = list.get(0);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();

                            mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
                        } else {
                            // With any other result count, the first known product id found
                            // launches its flow and stops the loop; product_2 only shows a toast.
                            for(SkuDetails skuDetails : list){
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                if("get_10_messages".equals(sku)){
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();

                                    mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
                                    break;
                                } else if("get_25_messages".equals(sku)){
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();

                                    mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
                                    break;
                                } else if("get_50_messages".equals(sku)){
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();

                                    mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
                                    break;
                                } else if("get_100_messages".equals(sku)){
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();

                                    mBillingClient.launchBillingFlow(getActivity(), billingFlowParams);
                                    break;
                                } else if("product_2".equals(sku)){
                                    Toast.makeText(context, "Product 2", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }
            });
        } else {
            Toast.makeText(context, "Wait. Billing client is not ready.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds an adapter that mirrors every child of gd as one row and binds each row against the
     * author's user record and the current user's report.
     */
    private void DisplayMessages() {

        FirebaseRecyclerOptions<Msg> options =
                new FirebaseRecyclerOptions.Builder<Msg>()
                        .setQuery(GDRef, Msg.class)
                        .build();

        adapter = new FirebaseRecyclerAdapter<Msg, MessagesViewHolder>(options) {
            @Override
            protected void onBindViewHolder(@NonNull final MessagesViewHolder holder, final int position, @NonNull final Msg model) {
                final String userID = model.getUid();
                final String msgText = model.getMsg();
                // The push key of the message, used to delete it and to address its reports under
                // reports/rep_msgs.
                final String keyMessage = getRef(position).getKey();

                holder.message.setText(msgText);

                // Users never see a report button on their own messages or on the admin's
                // messages.
                if(userID.equals(currentUserID) || userID.equals(AdminID)){
                    holder.reportMessage.setVisibility(View.GONE);
                } else {
                    holder.reportMessage.setVisibility(View.VISIBLE);
                }

                // The typeface is reset before being chosen again so a row reused from another
                // message does not keep its old style.
                holder.message.setTypeface(Typeface.DEFAULT);
                if(currentUserID.equals(userID)){
                    holder.message.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    holder.message.setTypeface(Typeface.DEFAULT);
                }

                // Applied last so it overrides the report visibility set above when the admin is
                // signed in.
                if(currentUserID.equals(AdminID)){
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.reportMessage.setVisibility(View.GONE);
                }

                final DatabaseReference ReportKeyMessageRef = ReportMessagesRef.child(keyMessage);

                // Getting time of msg added
                long timeStamp = model.getTime();
                // Age is the current device time minus the stored time, both in milliseconds since
                // the epoch; for example 3,700,000 ms of difference is labelled "1 hour ago".
                long curTimeStamp = new Date().getTime();

                String diffInDateTime = DateTimeDifference(timeStamp, curTimeStamp);
                // A null label means the age is under one second or negative, as when the device
                // clock is behind the stored time.
                if(diffInDateTime == null){
                    holder.addedOn.setText("now");
                } else {
                    holder.addedOn.setText(diffInDateTime);
                }

                // Messages past their lifetime are removed together with their reports
                String timeLeft = DateTimeDifferenceForDelete(timeStamp, curTimeStamp);
                // A null result means less than one second of the 15-day lifetime is left, so the
                // message and every report filed against it are removed from the database.
                if(timeLeft==null){
                    GDRef.child(keyMessage).removeValue();
                    ReportKeyMessageRef.removeValue();
                }


                final DatabaseReference userRef = RootRef.child("Users").child(userID);

                // The author is read once per bind rather than observed, so a name or image change
                // shows only on the next bind.
                if (userRef != null) {
                    userRef.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot snapshot) {
                            if (snapshot.exists()) {
                                // Both name and image must be present; a message whose author
                                // record lacks either one, or has no record at all, is deleted
                                // from gd.
                                if (snapshot.hasChild("name") && snapshot.hasChild("image")) {
                                    String retrieveImage = null;
                                    if (snapshot.hasChild("name")) {
                                        String retrieveName = snapshot.child("name").getValue().toString();
                                        holder.userName.setText(retrieveName);
                                    }
                                    if (snapshot.hasChild("image")) {
                                        retrieveImage = snapshot.child("image").getValue().toString();
                                    }

                                    if(snapshot.hasChild("verified_profile")) {
                                        holder.verifiedButton.setVisibility(View.VISIBLE);
                                    } else {
                                        holder.verifiedButton.setVisibility(View.GONE);
                                    }

                                    // The image is downscaled to fit 200 by 200 but never
                                    // enlarged, and the placeholder shows while it loads.
                                    Picasso.get().load(retrieveImage).placeholder(R.drawable.ph_user).resize(200, 200).onlyScaleDown().into(holder.userImage);
                                } else{
                                    GDRef.child(keyMessage).removeValue();
                                }
                            } else {
                                GDRef.child(keyMessage).removeValue();
                            }
                        }
                        @Override
                        public void onCancelled(@NonNull DatabaseError error) {

                        }
                    });
                } else {
                    GDRef.child(keyMessage).removeValue();
                }



                // Reads whether the current user has a report under this message's key and sets
                // the matching icon.
                ReportKeyMessageRef.child(currentUserID).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        if(snapshot.exists()){
                            // Msg is already reported by current user
                            holder.reportMessage.setImageResource(R.drawable.ic_reported);
                            // The drawable id is stored as the tag so the click handler can tell
                            // the two states apart without reading the database again.
                            holder.reportMessage.setTag(R.drawable.ic_reported);
                        } else {
                            // Msg is Not reported by current user
                            holder.reportMessage.setImageResource(R.drawable.ic_report);
                            holder.reportMessage.setTag(R.drawable.ic_report);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });

                holder.reportMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Toast.makeText(context, "Report Message as Spam", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

                holder.reportMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tag set by the read above decides the branch: a reported message has
                        // this user's report removed, otherwise a new report is written.
                        if(holder.reportMessage.getTag().equals(R.drawable.ic_reported)){
                            ReportKeyMessageRef.child(currentUserID).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        // Rebinding the row repeats the report-state read, which
                                        // flips the icon and the tag to match the database.
                                        notifyItemChanged(holder.getAdapterPosition());
                                    } else {
                                        Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            // Not reported by current logged in user
                            // start reporting - save current user(reporter) id to the database
                            HashMap userData = new HashMap();
                            userData.put("rep_by", currentUserID);
                            userData.put("uid", userID);
                            userData.put("msg_key", keyMessage);
                            userData.put("msg", model.getMsg().toString());

                            ReportKeyMessageRef.child(currentUserID).setValue(userData).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        Toast.makeText(context, "Thanks for Reporting. We will review it and take necessary actions if found inappropriate.", Toast.LENGTH_LONG).show();
                                        notifyItemChanged(holder.getAdapterPosition());
                                    } else {
                                        Toast.makeText(context, "Error while Reporting", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });


                holder.userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent profileIntent = new Intent(context, ViewProfileActivity.class);
                        profileIntent.putExtra("uid",userID);
                        // The author's uid is passed to ViewProfileActivity under the extra named
                        // uid.
                        startActivity(profileIntent);
                    }
                });

                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deleting also removes the whole report node for the message key,
                        // covering reports from every user, not just the admin.
                        GDRef.child(keyMessage).removeValue();
                        ReportKeyMessageRef.removeValue();
                    }
                });
            }

            @NonNull
            @Override
            public MessagesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.gd_line_item, parent, false);

                return new MessagesViewHolder(view);
            }
        };

        // A maximum of 0 for view type 0 keeps detached rows of that type out of the shared pool,
        // so new rows are inflated rather than reused from it.
        messageRecyclerList.getRecycledViewPool().setMaxRecycledViews(0,0);
        messageRecyclerList.setAdapter(adapter);
        // Keeps up to 200 off-screen rows attached to their positions so scrolling back does not
        // rebind them and repeat the database reads.
        messageRecyclerList.setItemViewCacheSize(200);
        // From here the adapter follows gd live; onDestroyView stops it.
        adapter.startListening();

    }

    /**
     * Holds the views of one gd_line_item row; the verified badge starts hidden and is shown only
     * when the author record has verified_profile.
     */
    public static class MessagesViewHolder extends RecyclerView.ViewHolder
    {
        TextView userName, message, addedOn;
        ImageView userImage;
        ImageView deleteButton;
        ImageView verifiedButton;
        ImageView reportMessage;

        public MessagesViewHolder(@NonNull View itemView) {
            super(itemView);

            userName = itemView.findViewById(R.id.user_name);
            userImage = itemView.findViewById(R.id.user_image);
            message = itemView.findViewById(R.id.user_message);
            addedOn = itemView.findViewById(R.id.message_added_on);

            deleteButton = itemView.findViewById(R.id.delete_button);
            verifiedButton = itemView.findViewById(R.id.verified_button);
            verifiedButton.setVisibility(View.GONE);
            reportMessage = itemView.findViewById(R.id.flag_button);
        }
    }

    private void UpdateMessageInDatabase() {
        // Compares the last length seen by the text watcher, measured before trimming, so 120
        // characters including spaces is the most that can be sent.
        if(curLengh<=limit){
            String messageText = messageInput.getText().toString().trim();

            // Only the author id and the trimmed text are passed here; the adapter later reads the
            // time back with getTime.
            Msg msg = new Msg(currentUserID, messageText);

            // push creates a new key under gd, and the adapter shows the new row through its live
            // query.
            GDRef.push().setValue(msg).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if(task.isSuccessful()){
                        messageInput.setText("");
                        // The credit is spent only after the message write succeeds; the counter
                        // is then written back without waiting for that write to finish.
                        msgLimit = msgLimit - 1;
                        RootRef.child("Users").child(currentUserID).child("msg_limit").setValue(msgLimit);
                        tvMsgLimit.setText("Message(s) Left = " + String.valueOf(msgLimit));
                    } else {
                        String msg = task.getException().toString();
                        Toast.makeText(context, "Error: " + msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // The notification request is queued as soon as the message write starts, without
            // waiting for its result, and is skipped until the user listener has supplied a name.
            if(myName != null){
                String notificationName = myName + " in Group Chat";
                String topicName = "notifications";
                sendNotificationToUser(currentUserID, notificationName, messageText, topicName, currentUserID);
            }
        } else {
            Toast.makeText(context, "Too long. Make is short.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Pushes one request record under Notifications; in this screen both user and uid receive the
     * sender's id and sendTo is the notifications topic.
     */
    public static void sendNotificationToUser(String user, String name, String message, String sendTo, String uid)
    {
        DatabaseReference notificationReference = FirebaseDatabase.getInstance().getReference().child("Notifications");

        HashMap<String, String> notificationData = new HashMap<>();
        notificationData.put("user_key", user);
        notificationData.put("from_user_name", name);
        notificationData.put("message", message);
        notificationData.put("send_to_topic", sendTo);
        notificationData.put("from_uid", uid);
        notificationReference.push().setValue(notificationData);
    }

    /**
     * Splits the age into days, hours, minutes and seconds and reports only the largest non-zero
     * unit; for example 90,061,000 ms is 1 day 1 hour 1 minute 1 second and gives "1 day ago".
     */
    private String DateTimeDifference(long date1, long date2){
        long oneDay = 24 * 60 * 60 * 1000;

        // date2 is the current time and date1 the message time, so a message stored in the future
        // yields a negative difference.
        long difference = date2 - date1;
        long days = difference / oneDay;
        long hours = (difference % oneDay) / (60 * 60 * 1000);
        long minutes = ((difference % oneDay) % (60 * 60 * 1000)) / (60 * 1000);
        long seconds = (((difference % oneDay) % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

        // Each branch handles the singular and plural forms of its unit; once a branch is entered
        // every value in its range returns a string.
        if(days >= 1){
            if(days>1){
                return String.valueOf(days) + " days ago";
            } else if(days==1){
                return String.valueOf(days) + " day ago";
            }

        } else if(days<1 && hours>=1){
            if(hours>1){
                return String.valueOf(hours) + " hours ago";
            } else if(hours==1){
                return String.valueOf(hours) + " hour ago";
            }
        } else if(hours<1 && minutes>=1){
            if(minutes>1){
                return String.valueOf(minutes) + " minutes ago";
            } else if(minutes==1){
                return String.valueOf(minutes) + " minute ago";
            }
        } else if(minutes<1 && seconds>=1){
            if(seconds>1){
                return String.valueOf(seconds) + " seconds ago";
            } else if(seconds==1){
                return String.valueOf(seconds) + " second ago";
            }
        }

        // Reached for differences under one second or negative differences; the caller shows "now"
        // for this result.
        return null;
    }

    /**
     * Uses the same unit breakdown as DateTimeDifference, but applied to the time remaining before
     * 15 days have passed since date1 instead of to the age.
     */
    private String DateTimeDifferenceForDelete(long date1, long date2){
        long oneDay = 24 * 60 * 60 * 1000;
        // 15 days is 1,296,000,000 ms, which still fits in an int before being widened to long.
        long oneHalfMonth = 15 * 24 * 60 * 60 * 1000;

        // For a message 10 days old the remainder is 5 days, giving "Expiring after 5 days"; at 14
        // days 23 hours 59 minutes 59.5 seconds the remainder is 500 ms, so the seconds count is
        // 0.
        long difference = oneHalfMonth - (date2 - date1);
        long days = difference / oneDay;
        long hours = (difference % oneDay) / (60 * 60 * 1000);
        long minutes = ((difference % oneDay) % (60 * 60 * 1000)) / (60 * 1000);
        long seconds = (((difference % oneDay) % (60 * 60 * 1000)) % (60 * 1000)) / 1000;

        if(days >= 1){
            if(days>1){
                return "Expiring after " + String.valueOf(days) + " days";
            } else if(days==1){
                return "Expiring after " + String.valueOf(days) + " day";
            }

        } else if(days<1 && hours>=1){
            if(hours>1){
                return "Expiring after " + String.valueOf(hours) + " hours";
            } else if(hours==1){
                return "Expiring after " + String.valueOf(hours) + " hour";
            }
        } else if(hours<1 && minutes>=1){
            if(minutes>1){
                return "Expiring after " + String.valueOf(minutes) + " minutes";
            } else if(minutes==1){
                return "Expiring after " + String.valueOf(minutes) + " minute";
            }
        } else if(minutes<1 && seconds>=1){
            if(seconds>1){
                return "Expiring after " + String.valueOf(seconds) + " seconds";
            } else if(seconds==1){
                return "Expiring after " + String.valueOf(seconds) + " second";
            }
        }

        // Null means under one second left or already past 15 days, which the adapter treats as a
        // signal to delete the message and its reports.
        return null;
    }

    private final String KEY_RECYCLER_STATE = "message_recycler_state";
    private static Bundle mBundleRecyclerViewState;
    private Parcelable mListState = null;
}
