/*
 * Checks that the manifest routes the Firebase messaging event action to
 * MyFirebaseMessagingService, taking the first service the package manager resolves for it, and
 * that Robolectric can create that service.
 */
package com.fenvino.chitchat;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Test
    public void declaredForMessagingEventsAndCreates() {
        Context context = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(), context.getPackageManager()
                .queryIntentServices(event, 0).get(0).serviceInfo.name);
        assertNotNull(Robolectric.buildService(MyFirebaseMessagingService.class).create().get());
    }
}
