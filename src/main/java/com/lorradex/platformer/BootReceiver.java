/*
 * Handles any broadcast it is registered for, without checking the intent's action, by handing the
 * context to AlarmReceiver.Companion.rescheduleAll.
 */
package com.lorradex.platformer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        AlarmReceiver.Companion.rescheduleAll(context);
    }
}
