/*
 * Declares a FirebaseMessagingService subclass that overrides nothing, keeping base behavior.
 */
package com.fenvino.chitchat;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
}
