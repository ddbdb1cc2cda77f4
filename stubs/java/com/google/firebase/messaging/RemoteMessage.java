/*
 * Holds sender, data and notification as passed.
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's received message: the sender, a data payload and an
 * optional notification payload.
 */
public class RemoteMessage
{
    private final String m_from;
    private final Map<String, String> m_data;
    private final Notification m_notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification)
    {
        m_from = from;
        m_data = data;
        m_notification = notification;
    }

    public String getFrom() { return m_from; }

    /**
     * May return null, unlike Firebase, which gives an empty map.
     */
    public Map<String, String> getData() { return m_data; }

    public Notification getNotification() { return m_notification; }

    public static class Notification
    {
        private final String m_title;
        private final String m_body;

        public Notification(String title, String body)
        {
            m_title = title;
            m_body = body;
        }

        public String getTitle() { return m_title; }

        public String getBody() { return m_body; }
    }
}
