package com.lantator.net.api.twitter.streaming;

/**
 * Disconnect codes of the streaming API.
 */

public final class DisconnectCodes {
    /**
     * 1 - Shutdown
     * Code: 1
     * Name: SHUTDOWN
     * Description: The feed was shutdown (possibly a machine restart)
     */
    public final static int CODE_SHUTDOWN = 1;

    /**
     * 2 - Duplicate stream
     * Code: 2
     * Name: DUPLICATE_STREAM
     * Description: The same endpoint was connected too many times.
     */
    public final static int CODE_DUPLICATE_STREAM = 2;

    /**
     * 3 - Control request
     * Code: 3
     * Name: CONTROL_REQUEST
     * Description: Control streams was used to close a stream (used to
     * move between streaming servers).
     */
    public final static int CODE_CONTROL_REQUEST = 3;

    /**
     * 4 - Stall
     * Code: 4
     * Name: STALL
     * Description: The client was reading too slowly and was disconnected by the server.
     */
    public final static int CODE_STALL = 4;

    /**
     * 5 - Normal
     * Code: 5
     * Name: NORMAL
     * Description: The client appeared to have initiated a disconnect.
     */
    public final static int CODE_NORMAL = 5;

    /**
     * 6 - Token revoked
     * Code: 6
     * Name: TOKEN_REVOKED
     * Description: An oauth token was revoked for a user (normally the user changed their password
     * or Twitter suspended their account).
     */
    public final static int CODE_TOKEN_REVOKED = 6;

    /**
     * 7 - Admin logout
     * Code: 7
     * Name: ADMIN_LOGOUT
     * Description: The same credentials were used to connect a new stream and the oldest was disconnected.
     */
    public final static int CODE_ADMIN_LOGOUT = 7;

    /**
     * 8 - Reserved
     * Code: 8
     * Name: NONE
     * Description: Reserved for internal use. Will not be delivered.
     */
    public final static int CODE_RESERVED = 8;

    /**
     * 9 - Max message limit
     * Code: 9
     * Name: MAX_MESSAGE_LIMIT
     * Description: The stream connected with a negative count parameter and was disconnected
     * after all backfill was delivered.
     */
    public final static int CODE_MAX_MESSAGE_LIMIT = 9;

    /**
     * 10 - Stream exception
     * Code: 10
     * Name: STREAM_EXCEPTION
     * Description: An internal issue disconnected the stream.
     */
    public final static int CODE_STREAM_EXCEPTION = 10;

    /**
     * 11 - Broker stall
     * Code: 11
     * Name: BROKER_STALL
     * Description: An internal issue disconnected the stream.
     */
    public final static int CODE_BROKER_STALL = 11;

    /**
     * 12 - Shed load
     * Code: 12
     * Name: SHED_LOAD
     * Description: The host the stream was connected to became overloaded and streams were disconnected to balance load.
     */
    public final static int CODE_SHED_LOAD = 12;

}
