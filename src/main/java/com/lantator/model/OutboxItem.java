/*
 * Plain holder for one queued outgoing message. It keeps the message type, account, text,
 * coordinates, recipient and place id, all filled through the constructor.
 */
package com.lantator.model;

public class OutboxItem {
    public long id;
    public int messagetype;
    public int account_id;
    public String message;
    public float latitude;
    public float longitude;
    public String recipient;
    public long place_id;

    public OutboxItem(long id, int messagetype, int account_id, String message, float latitude, float longitude, String errormessage, long place_id) {
        this.id = id;
        this.messagetype = messagetype;
        this.account_id = account_id;
        this.message = message;
        this.latitude = latitude;
        this.longitude = longitude;
        // The constructor parameter named errormessage is stored in recipient.
        this.recipient = errormessage;
        this.place_id = place_id;
    }
}
