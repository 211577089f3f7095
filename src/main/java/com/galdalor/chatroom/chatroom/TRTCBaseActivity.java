package com.galdalor.chatroom.chatroom;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the live room screens. Subclasses ask for their permissions themselves; onPermissionGranted is theirs
 * to call, and this class never calls it.
 */
public abstract class TRTCBaseActivity extends AppCompatActivity {

    protected void onPermissionGranted() {
    }
}
