/*
 * Token: random per-run UUID, completed at once, unlike Firebase's server-issued one.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's client, which needs Google's servers and Play services.
 * The registration token is made here, once per app run.
 */
public class FirebaseMessaging
{
    private static FirebaseMessaging s_instance;

    private final String m_token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance()
    {
        if (s_instance == null)
            s_instance = new FirebaseMessaging();
        return s_instance;
    }

    public Task<String> getToken()
    {
        return Tasks.forResult(m_token);
    }
}
