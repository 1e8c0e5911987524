/*
 * Shows one user's profile, chosen by the "uid" intent extra, from the Firebase Realtime Database,
 * and lets the viewer open a chat, report the profile or buy paid verification for their own
 * profile, while the admin account also gets moderation controls. onCreate binds views, builds the
 * database references under the viewed uid and wires the buttons. onStart attaches three live
 * listeners (profile fields, the viewer's own report, friends) and onStop detaches them, so the
 * references must exist before onStart runs. The shared status field, written by the profile
 * listener and by RefreshStatus, gates messaging, reporting and the block and restrict toggles. A
 * purchase goes from StartPurchaseForVerifyProfile through the billing client's update listener to
 * handlePurchase, which records a verification request.
 */
package com.fenvino.chitchat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ablanco.zoomy.Zoomy;
import com.ablanco.zoomy.ZoomyConfig;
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
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ViewProfileActivity extends AppCompatActivity {

    /**
     * Compared with the signed-in uid to decide who sees the moderation controls and who may
     * remove pictures, wipe profiles or clear notifications.
     */
    private String AdminID = "Urz7vqM04TUSbjOh1BJIeU6P2bp2";
    /**
     * uid of the profile being shown, read from the "uid" extra; every profile, report, friends
     * and verification reference is built from it.
     */
    private String userId;
    private String currentUserID;
    /**
     * Moderation state of the viewed user: null when its node has no status child, otherwise that
     * child's text, such as "block" or "restrict". Null is the only state in which chatting,
     * reporting and setting a new block or restriction are allowed.
     */
    private String status;
    private FirebaseAuth mAuth;
    private TextView userName;
    private TextView gender;
    private TextView age;
    private CircleImageView profilePic;
    private TextView currLocation;
    private LinearLayout aboutMePanel;
    private TextView labelAboutMe;
    private TextView moreAboutMe;
    private ImageView bestButton;
    private Button delNotif;
    private Button btnSendMessage;
    private TextView totalFriends;
    private ImageView onlineIcon;
    private TextView lastSeen;
    private LinearLayout adminButtons;
    private LinearLayout adminButtons2;
    private Button restrictButton;
    private Button blockButton;
    private Button btnRemovePic;
    private Button btnDeleteProfile;
    /**
     * Set once in onCreate and reused by the listeners attached in onStart and removed in onStop.
     */
    private DatabaseReference RootRef, UserRef, ReportProfRef, FriendsRef;
    private DatabaseReference PaidVerifyRequestsRef;
    private BillingClient mBillingClient;
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
    /**
     * Product ids handed to the SKU details query in StartPurchaseForVerifyProfile.
     */
    final List<String> skuList = new ArrayList<>();

    /**
     * True while a report by the current user exists for this profile; reportListener keeps it in
     * step with the database.
     */
    private boolean reported = false;
    /**
     * Kept so onStop can detach the same listener objects that onStart attached.
     */
    private ValueEventListener userListener, reportListener, friendsListener;

    /**
     * Latest loaded interstitial, or null when none has loaded or the last load failed.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Sets up everything that does not need live data; the data listeners start later in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);

        mAuth = FirebaseAuth.getInstance();
        // A user must already be signed in, because getCurrentUser returns null otherwise and this
        // call would then throw.
        currentUserID = mAuth.getCurrentUser().getUid();

        userName = findViewById(R.id.user_name);
        gender = findViewById(R.id.gender);
        age = findViewById(R.id.age);
        profilePic = findViewById(R.id.profile_pic);
        currLocation = findViewById(R.id.current_location);
        aboutMePanel = findViewById(R.id.about_panel);
        labelAboutMe = findViewById(R.id.label_about_me);
        moreAboutMe = findViewById(R.id.about_me);
        bestButton = findViewById(R.id.best_button);
        // The badge stays hidden until a profile snapshot confirms the verified value.
        bestButton.setVisibility(View.GONE);
        delNotif = findViewById(R.id.notif_del);
        btnSendMessage = findViewById(R.id.send_message_button);
        totalFriends = findViewById(R.id.total_friends);
        onlineIcon = findViewById(R.id.online_icon);
        lastSeen = findViewById(R.id.last_seen);
        adminButtons = findViewById(R.id.admin_buttons);
        adminButtons2 = findViewById(R.id.admin_buttons2);
        restrictButton = findViewById(R.id.restrict_button);
        blockButton = findViewById(R.id.block_button);
        btnRemovePic = findViewById(R.id.remove_pic_button);
        btnDeleteProfile = findViewById(R.id.delete_profile_button);

        // Precondition: the launching intent must carry a "uid" string extra, because getExtras
        // returns null when there are no extras at all.
        userId = getIntent().getExtras().getString("uid");

        // one's own profile can be verified for a payment
        InitializeBilling();
        Button verifyButton = findViewById(R.id.verify_button);
        // The button appears only on the viewer's own profile, so a purchase started here is for
        // that same uid.
        verifyButton.setVisibility(currentUserID.equals(userId) ? View.VISIBLE : View.GONE);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StartPurchaseForVerifyProfile();
            }
        });

        // Only the admin account sees the button that clears notifications.
        if(currentUserID.equals(AdminID)){
            delNotif.setVisibility(View.VISIBLE);
        }else {
            delNotif.setVisibility(View.GONE);
        }

        final DatabaseReference notifRef = FirebaseDatabase.getInstance().getReference()
                .child("Notifications");

        delNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the whole Notifications node once, then deletes each child by its key with
                // one write per child; results and cancellation are not checked.
                notifRef.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        for(DataSnapshot ds: snapshot.getChildren()){
                            String key = ds.getKey();
                            notifRef.child(key).removeValue();
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        });

        // Starts loading an ad early so that displayInterstitial may find one ready.
        loadInterstitial();

        // Paths used below: Users/{uid}, its friends child, reports/reported_profiles/{uid} and
        // verification_requests/{uid}.
        RootRef = FirebaseDatabase.getInstance().getReference();
        UserRef = RootRef.child("Users").child(userId);
        ReportProfRef = RootRef.child("reports").child("reported_profiles").child(userId);
        FriendsRef = UserRef.child("friends");
        PaidVerifyRequestsRef = RootRef.child("verification_requests").child(userId);

        btnSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A chat opens only when the viewed user has no status. The name passed along is
                // whatever the profile listener last wrote into the TextView.
                if(status == null) {
                    Intent chatIntent = new Intent(ViewProfileActivity.this, ChitChatActivity.class);
                    chatIntent.putExtra("uid", userId);
                    chatIntent.putExtra("name", userName.getText().toString());
                    startActivity(chatIntent);
                }else{
                    Toast.makeText(ViewProfileActivity.this,
                            "Not Allowed due to violation of Policy Terms.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnRemovePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the admin uid again, so the picture is removed only for that account and
                // clicks from anyone else are ignored.
                if(currentUserID.equals(AdminID)){

                    // Only the image child is removed. Later snapshots then skip the Picasso load
                    // because hasChild("image") is false.
                    UserRef.child("image").removeValue()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        Toast.makeText(ViewProfileActivity.this, "Pic Removed." ,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                }
            }
        });

        btnDeleteProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each listed field is removed in its own write, and none of them is awaited or
                // checked. Children not listed, such as status, msg_limit and verified_profile,
                // stay in place.
                if(currentUserID.equals(AdminID)){
                    UserRef.child("about_me").removeValue();
                    UserRef.child("age").removeValue();
                    UserRef.child("friends").removeValue();
                    UserRef.child("gender").removeValue();
                    UserRef.child("image").removeValue();
                    UserRef.child("image_title").removeValue();
                    UserRef.child("lastSeen").removeValue();
                    UserRef.child("last_updated").removeValue();
                    UserRef.child("location").removeValue();
                    UserRef.child("name").removeValue();
                    UserRef.child("uid").removeValue();
                }
            }
        });

        blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A block is set only when no status exists: msg_limit becomes 0 and status
                // becomes "block". A later click while status is "block" removes the status but
                // leaves msg_limit at 0, and a click while status is "restrict" does nothing.
                if(status == null){
                    UserRef.child("msg_limit").setValue(0);
                    UserRef.child("status").setValue("block")
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        Toast.makeText(ViewProfileActivity.this, "Blocked",
                                                Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(ViewProfileActivity.this, "Error: "
                                                        + task.getException().toString(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    // Reads the node once to refresh status and the button labels. The write above
                    // is only issued, not awaited, before this read starts.
                    RefreshStatus();

                }else{
                    if(status.equals("block")){
                        UserRef.child("status").removeValue()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if(task.isSuccessful()){
                                            Toast.makeText(ViewProfileActivity.this, "Unblocked",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                        RefreshStatus();
                    }
                }
            }
        });

        restrictButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Works like the block toggle but for "restrict": it is set only when status is
                // null, cleared only when status is exactly "restrict", and ignored while the user
                // is blocked. msg_limit is not touched here.
                if(status == null){
                    UserRef.child("status").setValue("restrict")
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        Toast.makeText(ViewProfileActivity.this, "Restricted",
                                                Toast.LENGTH_SHORT).show();
                                    }else{
                                        Toast.makeText(ViewProfileActivity.this, "Error: "
                                                        + task.getException().toString(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                    RefreshStatus();

                }else{
                    if(status.equals("restrict")){
                        UserRef.child("status").removeValue()
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if(task.isSuccessful()){
                                            Toast.makeText(ViewProfileActivity.this, "Unrestricted",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                        RefreshStatus();
                    }
                }
            }
        });

        // Installs a process-wide Zoomy default with no zoom animation and no immersive mode. It
        // runs before onStart registers zoom on the profile picture.
        ZoomyConfig config = new ZoomyConfig();
        config.setZoomAnimationEnabled(false);
        config.setImmersiveModeEnabled(false);
        Zoomy.setDefaultConfig(config);
    }

    /**
     * Attaches the live listeners each time the screen becomes visible and shows or hides the
     * admin controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Live listener on the viewed user's node. Every change re-renders all fields from the new
        // snapshot.
        userListener = UserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The name fills both the name view and the window title.
                if(dataSnapshot.hasChild("name")){
                    String name = (dataSnapshot.child("name").getValue().toString());
                    userName.setText(name);
                    setTitle("View Profile: " + dataSnapshot.child("name").getValue().toString());
                }
                // Gender, age and location are shown only together, and if any of them is missing
                // none of the three views is updated. For example, gender "male" and age 25 show
                // as "male, " and "25 years, ".
                if(dataSnapshot.hasChild("gender") && dataSnapshot.hasChild("age")
                        && dataSnapshot.hasChild("location")) {
                    gender.setText(dataSnapshot.child("gender").getValue().toString()
                            + ", ");
                    age.setText(dataSnapshot.child("age").getValue().toString() + " years, ");
                    currLocation.setText(dataSnapshot.child("location").getValue().toString());
                }
                if(dataSnapshot.hasChild("image")){
                    String profilePicture = dataSnapshot.child("image").getValue().toString();
                    // Loads the image URL behind a placeholder, shrinking it to fit 400x400
                    // without enlarging smaller images. Zoom is registered again on each snapshot
                    // that has an image.
                    Picasso.get().load(profilePicture).placeholder(R.drawable.ph_user)
                            .resize(400, 400).onlyScaleDown().into(profilePic);
                    new Zoomy.Builder(ViewProfileActivity.this)
                            .target(profilePic)
                            .register();
                }
                if(dataSnapshot.hasChild("lastSeen")){
                    // lastSeen is cast to long and compared with Date time, so it is expected to
                    // be an integer millisecond timestamp.
                    long lastTime = (long) dataSnapshot.child("lastSeen").getValue();
                    long currentTime = new Date().getTime();
                    String sub = DateTimeDifference(lastTime, currentTime);
                    // Null means under one second elapsed or a timestamp in the future, and any
                    // result counted in seconds also shows Online. "last seen" appears only for
                    // gaps of a full minute or more: 45 s gives "45 seconds ago" and shows Online,
                    // while 90 s gives "last seen 1 minute ago".
                    if(sub == null) {
                            onlineIcon.setColorFilter(getColor(R.color.light_green));
                            lastSeen.setText("Online");
                    }else if(sub.contains("second")){
                            onlineIcon.setColorFilter(getColor(R.color.light_green));
                            lastSeen.setText("Online");
                    }else{
                            onlineIcon.setColorFilter(getColor(R.color.gray));
                            lastSeen.setText("last seen " + sub);
                    }
                }
                // The about panel and its label are hidden when about_me is missing or empty, and
                // shown with its text otherwise.
                if(dataSnapshot.hasChild("about_me")){
                    String about = dataSnapshot.child("about_me").getValue().toString();
                    if(TextUtils.isEmpty(about)){
                        aboutMePanel.setVisibility(View.GONE);
                        labelAboutMe.setVisibility(View.GONE);
                        moreAboutMe.setVisibility(View.GONE);
                    }else {
                        aboutMePanel.setVisibility(View.VISIBLE);
                        labelAboutMe.setVisibility(View.VISIBLE);
                        moreAboutMe.setVisibility(View.VISIBLE);
                        moreAboutMe.setText(about);
                    }
                }else{
                    aboutMePanel.setVisibility(View.GONE);
                    labelAboutMe.setVisibility(View.GONE);
                    moreAboutMe.setVisibility(View.GONE);
                }
                // Stores status and switches the matching button to its undo label. When status is
                // absent, both labels reset; any other status value leaves both labels as they
                // were.
                if(dataSnapshot.hasChild("status")) {
                    status = dataSnapshot.child("status").getValue().toString();
                    if(status.equals("block")){
                        blockButton.setText("Unblock");
                    }else if(status.equals("restrict")){
                        restrictButton.setText("Unrestrict");
                    }
                }else{
                    status = null;
                    blockButton.setText("Block");
                    restrictButton.setText("Restrict");
                }
                // The badge shows only when verified_profile holds the text "X". Any other value,
                // or no value, hides it.
                if(dataSnapshot.hasChild("verified_profile")){
                    if(dataSnapshot.child("verified_profile").getValue().toString().equals("X")){
                        bestButton.setVisibility(View.VISIBLE);
                    }else{
                        bestButton.setVisibility(View.GONE);
                    }
                }else{
                    bestButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        // Visibility of the moderation controls depends only on whether the viewer is the admin
        // account.
        if(currentUserID.equals(AdminID)){
            adminButtons.setVisibility(View.VISIBLE);
            adminButtons2.setVisibility(View.VISIBLE);
            restrictButton.setVisibility(View.VISIBLE);
            blockButton.setVisibility(View.VISIBLE);
        }else{
            adminButtons.setVisibility(View.GONE);
            adminButtons2.setVisibility(View.GONE);
            restrictButton.setVisibility(View.GONE);
            blockButton.setVisibility(View.GONE);
        }

        // Watches reports/reported_profiles/{uid}/{viewer uid}, the node a report writes, so
        // reported tracks whether this viewer has already reported the profile.
        reportListener = ReportProfRef.child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    reported = true;
                }else{
                    reported = false;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

        friendsListener = FriendsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                // Shows the count of children under friends, or an empty string when there are
                // none.
                if(snapshot.hasChildren())
                    totalFriends.setText(String.valueOf((int) snapshot.getChildrenCount()));
                else
                    totalFriends.setText("");
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching here pairs with attaching in onStart, so a restart does not stack duplicate
        // listeners. The report listener has to be removed from the same child path it was added
        // on.
        UserRef.removeEventListener(userListener);
        ReportProfRef.child(currentUserID).removeEventListener(reportListener);
        FriendsRef.removeEventListener(friendsListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The report menu is inflated only for other users' profiles. Returning true still lets
        // the options menu be shown.
        if(!currentUserID.equals(userId))
            getMenuInflater().inflate(R.menu.report_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // A report is written only when the viewed user has no status and this viewer has no
        // report yet. The record is keyed by the viewer's uid, so each viewer holds at most one
        // report per profile.
        if(item.getItemId() == R.id.menu_report_profile){
            if(status == null) {
                if (!reported) {
                    HashMap<String, Object> reportMap = new HashMap<>();
                    reportMap.put("reported_by", currentUserID);
                    reportMap.put("for_user_id", userId);
                    // The write is not awaited, so the thank-you toast appears before it is
                    // confirmed; reportListener then sets reported to true.
                    ReportProfRef.child(currentUserID).updateChildren(reportMap);
                    Toast.makeText(this, "Thanks for Reporting.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "You've already Reported this Profile. It's under review."
                            , Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(this, "Not Allowed. Your account has limited access.",
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Every item, including the report item, is also passed on to the default handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the billing client with a listener for purchase results and opens its service
     * connection. StartPurchaseForVerifyProfile checks isReady, so purchases are refused until
     * this connection is up.
     */
    private void InitializeBilling() {
        mBillingClient = BillingClient
                .newBuilder(getApplicationContext())
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

                        // An OK result with a purchase list sends each purchase to handlePurchase.
                        // A user cancel or any other code only shows a toast.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for(Purchase purchase : purchases) {
                                handlePurchase(purchase);
                            }
                        } else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                            Toast.makeText(ViewProfileActivity.this, "Purchase cancelled by you.", Toast.LENGTH_SHORT).show();
                        } else {
                            // Handle any other error codes.
                            Toast.makeText(ViewProfileActivity.this, "Error while purchase.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }).enablePendingPurchases().build();

        // Neither the setup result nor a disconnection is acted on; readiness is checked later
        // through isReady.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

            }


            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        // Shared callback for acknowledgePurchase. It announces success only, and other codes pass
        // without a message.
        acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    //if purchase is acknowledged
                    Toast.makeText(ViewProfileActivity.this, "Successfully Purchased.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    /**
     * Acts only on purchases in the PURCHASED state, so pending purchases are skipped here. It
     * acknowledges a purchase that is not yet acknowledged, then writes the verification request
     * without waiting for that acknowledgment. The congratulation or failure toast depends on the
     * database write, not on the acknowledgment.
     */
    void handlePurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            if(!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        acknowledgePurchaseResponseListener);
            }

            // The request records who asked, whose profile, the type "paid" and the current time
            // in milliseconds. updateChildren merges these keys into any request already stored
            // for the same uid.
            HashMap<String, Object> paidMap = new HashMap<>();
            paidMap.put("requested_by", currentUserID);
            paidMap.put("profile_user_id", userId);
            paidMap.put("type", "paid");
            paidMap.put("time", new Date().getTime());

            PaidVerifyRequestsRef.updateChildren(paidMap)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if(task.isSuccessful()){
                                Toast.makeText(ViewProfileActivity.this,
                                        "Congrats.!! Your Profile will be " +
                                                "verified with-in 4-5 days.", Toast.LENGTH_LONG).show();
                            }else{
                                Toast.makeText(ViewProfileActivity.this,
                                        "Purchase Failed. Will get Refund if Money got deducted.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
        }
    }

    /**
     * Needs the billing connection to be ready. It queries the details of the "verify_profile"
     * in-app product and launches the purchase screen, and the outcome arrives through the
     * listener set in InitializeBilling.
     */
    private void StartPurchaseForVerifyProfile() {
        if(mBillingClient.isReady()){

            skuList.add("verify_profile");
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            mBillingClient.querySkuDetailsAsync(params,
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                // With exactly one result, that product is launched directly
                                // without checking its id. With several results, the loop launches
                                // the first one whose id is "verify_profile", shows its price and
                                // stops.
                                if(skuDetailsList.size() == 1){
                                    SkuDetails skuDetails = skuDetailsList.get(0);
                                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                            .setSkuDetails(skuDetails)
                                            .build();
                                    int responseCode = mBillingClient.launchBillingFlow(ViewProfileActivity.this,
                                            billingFlowParams).getResponseCode();
                                }else {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        String sku = skuDetails.getSku();
                                        String price = skuDetails.getPrice();
                                        if ("verify_profile".equals(sku)) {
                                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetails)
                                                    .build();
                                            int responseCode = mBillingClient.launchBillingFlow(ViewProfileActivity.this,
                                                    billingFlowParams).getResponseCode();
                                            Toast.makeText(ViewProfileActivity.this,
                                                    "Quickly Verify your Profile in Rs. " + price,
                                                    Toast.LENGTH_SHORT).show();
                                            break;
                                        } else if ("product_2".equals(sku)) {
                                            Toast.makeText(ViewProfileActivity.this, "Product 2",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                        }
                    });
        }else{
            Toast.makeText(this, "Wait. Billing client is not ready.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One-shot read of the viewed user's node that updates status and the block and restrict
     * labels the same way the live profile listener does. Nothing changes if the node does not
     * exist.
     */
    private void RefreshStatus() {
        UserRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){
                    if(snapshot.hasChild("status")) {
                        status = snapshot.child("status").getValue().toString();
                        if(status.equals("block")){
                            blockButton.setText("Unblock");
                        }else if(status.equals("restrict")){
                            restrictButton.setText("Unrestrict");
                        }
                    }else{
                        status = null;
                        blockButton.setText("Block");
                        restrictButton.setText("Restrict");
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void displayInterstitial() {
        // Shows the loaded ad if there is one, otherwise starts a new load so that a later call
        // can show it. A call made while a load is still running shows nothing.
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
        } else {
            loadInterstitial();
        }
    }

    private void loadInterstitial() {
        String adId = "YOUR_AD_UNIT_ID";
        AdRequest adRequest = new AdRequest.Builder().build();
        // The callback stores the ad on success and clears the field on failure, so
        // mInterstitialAd is null unless the last load succeeded.
        InterstitialAd.load(this, adId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    // Months count as 30 days and years as 12 such months
    private String DateTimeDifference(long startTime, long endTime){

        // Elapsed milliseconds from startTime to endTime. A negative gap makes every unit
        // negative, so no branch below matches and the method returns null.
        long diff = endTime - startTime;

        // These cumulative counts only feed year, which works out to whole days divided by 360.
        // The smaller units are recomputed below as remainders.
        long seconds = diff / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long day = hours / 24;
        long month = day / 30;
        long year = month / 12;

        // Each step removes the larger unit with % and divides by the next one, leaving month,
        // day, hours, minutes and seconds as remainders. For 90,061,000 ms the modulo leaves the
        // value unchanged, month is 0 and day is 1; the remaining 3,661,000 ms then give hours 1,
        // minutes 1 and seconds 1.
        diff = diff % (1000L * 60 * 60 * 24 * 30 * 12);
        month = diff / (1000L * 60 * 60 * 24 * 30);

        diff = diff % (1000L * 60 * 60 * 24 * 30);
        day = diff / (1000L * 60 * 60 * 24);

        diff = diff % (1000L * 60 * 60 * 24);
        hours = diff / (1000L * 60 * 60);

        diff = diff % (1000L * 60 * 60);
        minutes = diff / (1000L * 60);

        diff = diff % (1000L * 60);
        seconds = diff / (1000L);

        // Only the largest non-zero unit is reported, in singular form when it is 1, so the
        // example above returns "1 day ago". Below one second every unit is 0, no branch returns,
        // and the result is null.
        if(year >= 1){
            if(year > 1){
                return String.valueOf(year) + " years ago";
            }else if(year == 1){
                return String.valueOf(year) + " year ago";
            }
        }else if(year < 1 && month >= 1){
            if(month > 1){
                return String.valueOf(month) + " months ago";
            }else if(month == 1){
                return String.valueOf(month) + " month ago";
            }
        }else if(month < 1 && day >= 1){
            if(day > 1){
                return String.valueOf(day) + " days ago";
            }else if(day == 1){
                return String.valueOf(day) + " day ago";
            }
        }else if(day < 1 && hours >= 1){
            if(hours > 1){
                return String.valueOf(hours) + " hours ago";
            }else if(hours == 1){
                return String.valueOf(hours) + " hour ago";
            }
        }else if(hours < 1 && minutes >= 1){
            if(minutes > 1){
                return String.valueOf(minutes) + " minutes ago";
            }else if(minutes == 1){
                return String.valueOf(minutes) + " minute ago";
            }
        }else if(minutes < 1 && seconds >= 1){
            if(seconds > 1){
                return String.valueOf(seconds) + " seconds ago";
            }else if(seconds == 1){
                return String.valueOf(seconds) + " second ago";
            }
        }
        return null;
    }
}
