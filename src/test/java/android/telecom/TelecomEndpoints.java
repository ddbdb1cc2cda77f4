/*
 * Registers itself on a connection when constructed, records every call endpoint that connection
 * requests, and at once reports that endpoint back as the connection's current one.
 */
package android.telecom;

import android.os.OutcomeReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Telecom's side of a call endpoint change: it takes a connection's request (Connection.Listener
 * is Telecom's own, hence this package) and answers with the new endpoint.
 */
public class TelecomEndpoints extends Connection.Listener
{
    /**
     * Requests are kept in arrival order, duplicates included, so a test can check the exact
     * sequence.
     */
    public final List<CallEndpoint> m_requested = new ArrayList<>();

    public TelecomEndpoints(Connection connection)
    {
        connection.addConnectionListener(this);
    }

    @Override
    public void onEndpointChanged(Connection connection, CallEndpoint endpoint, Executor executor,
                                  OutcomeReceiver<Void, CallEndpointException> callback)
    {
        m_requested.add(endpoint);
        // Reporting back right away makes the requested endpoint the connection's current one
        // within the same call.
        connection.onCallEndpointChanged(endpoint);
    }
}
