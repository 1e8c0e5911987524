/*
 * Holds one user's profile as a plain data object with no logic of its own: each field is read and
 * written only through its getter and setter pair. Text, counts and age are kept as strings, and
 * lastUsed, createdOn and lastSeen are kept as long values. It can be built empty and filled
 * through setters, or built in one step with the all-fields constructor.
 */
package com.fenvino.chitchat;

public class OldUserProfile {
    /**
     * A plain long with no unit conversion or validation here, so whatever unit the caller stores
     * is returned unchanged.
     */
    private long lastUsed;
    /**
     * Every one of these is a String, including Age and all the counts and credit values. Nothing
     * here parses them, so "12" and a non-numeric text are accepted alike, and callers must parse
     * before any arithmetic.
     */
    private String profile_pic, about_me, UserName, EmailID, Gender, Age, Location, TotalLikes, ReceivedCount, SentCount,
            FriendsCount, InboxCount, MessageCredit, Status;
    /**
     * These default to 0 when the object is built through the empty constructor and never set.
     */
    private long createdOn, lastSeen;

    /**
     * Leaves every String field null and every long field 0, so readers of a half-filled object
     * must handle null strings.
     */
    public OldUserProfile() {
    }

    /**
     * Arguments are positional, and many neighbouring parameters are Strings, so swapping two of
     * them still compiles and silently stores values in the wrong fields. lastUsed comes first,
     * while createdOn and lastSeen come last.
     */
    public OldUserProfile(long lastUsed, String profile_pic, String about_me, String userName, String emailId, String gender, String age, String location, String totalLikes, String receivedCount, String sentCount, String friendsCount, String inboxCount, String messageCredit, String status, long createdOn, long lastSeen) {
        this.lastUsed = lastUsed;
        this.profile_pic = profile_pic;
        this.about_me = about_me;
        UserName = userName;
        EmailID = emailId;
        Gender = gender;
        Age = age;
        Location = location;
        TotalLikes = totalLikes;
        ReceivedCount = receivedCount;
        SentCount = sentCount;
        FriendsCount = friendsCount;
        InboxCount = inboxCount;
        MessageCredit = messageCredit;
        Status = status;
        this.createdOn = createdOn;
        this.lastSeen = lastSeen;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    /**
     * Accessor names follow the field spellings as written (getProfile_pic, getAbout_me,
     * getEmailID), so any code that finds properties by accessor name sees exactly these
     * spellings.
     */
    public String getProfile_pic() {
        return profile_pic;
    }

    public void setProfile_pic(String profile_pic) {
        this.profile_pic = profile_pic;
    }

    public String getAbout_me() {
        return about_me;
    }

    public void setAbout_me(String about_me) {
        this.about_me = about_me;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getEmailID() {
        return EmailID;
    }

    public void setEmailID(String emailId) {
        EmailID = emailId;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        Gender = gender;
    }

    public String getAge() {
        return Age;
    }

    public void setAge(String age) {
        Age = age;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getTotalLikes() {
        return TotalLikes;
    }

    public void setTotalLikes(String totalLikes) {
        TotalLikes = totalLikes;
    }

    public String getReceivedCount() {
        return ReceivedCount;
    }

    public void setReceivedCount(String receivedCount) {
        ReceivedCount = receivedCount;
    }

    public String getSentCount() {
        return SentCount;
    }

    public void setSentCount(String sentCount) {
        SentCount = sentCount;
    }

    public String getFriendsCount() {
        return FriendsCount;
    }

    public void setFriendsCount(String friendsCount) {
        FriendsCount = friendsCount;
    }

    public String getInboxCount() {
        return InboxCount;
    }

    public void setInboxCount(String inboxCount) {
        InboxCount = inboxCount;
    }

    public String getMessageCredit() {
        return MessageCredit;
    }

    public void setMessageCredit(String messageCredit) {
        MessageCredit = messageCredit;
    }

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }
}
