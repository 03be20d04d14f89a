/*
 * Plain holder for a muted account: its id, screen name, avatar address and the time until which
 * it stays muted. All fields are public and are set through the constructor.
 */
package com.lantator.model;

public class MutedUser {
    public long id;
    public String screen_name;
    public long muted_until;
	public String avatar_url;
    public MutedUser(long id, String screen_name, long muted_until, String avatar_url) {
        this.id = id;
        this.screen_name = screen_name;
        this.muted_until = muted_until;
        this.avatar_url = avatar_url;
    }
}
