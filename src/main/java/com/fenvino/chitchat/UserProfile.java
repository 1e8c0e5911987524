/*
 * Bean the Realtime Database maps a Users/<uid> snapshot onto, through its public no-argument
 * constructor and getters.
 */
package com.fenvino.chitchat;

/**
 * The fields of a Users/<uid> record that the user lists show.
 */
public class UserProfile {
    /**
     * Every field is a String, age and verified_profile included.
     */
    public String uid, name, gender, age, location, image, verified_profile;

    public UserProfile() {
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getAge() {
        return age;
    }

    public String getLocation() {
        return location;
    }

    public String getImage() {
        return image;
    }

    public String getVerified_profile() {
        return verified_profile;
    }
}
