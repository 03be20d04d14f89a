/*
 * Defines a cross-process callback through which stream activity for an account is reported:
 * connection and disconnection, status codes, notices, tweets, deletions, favorites and
 * unfavorites, direct messages, stream events and following lists. Stub is the receiving side, a
 * Binder that reads a call's arguments from a Parcel by transaction code and invokes the matching
 * method on its subclass. Proxy is the sending side: it writes the same arguments in the same
 * order under the same code and sends them one-way, so no caller waits for or gets a reply.
 * asInterface chooses between the local object and a Proxy, so callers hold one type either way.
 * The write order in each Proxy method must match the read order in the corresponding Stub case.
 */
package com.galvibex.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galvibex.model.twitter.DirectMessage;
import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterAccount;
import com.galvibex.net.api.twitter.streaming.UserStreamEvent;

public interface TwitterStreamListener extends IInterface {

	void onStreamConnected(TwitterAccount twitterAccount) throws RemoteException;

	void onStatusCode(TwitterAccount twitterAccount, int statusCode) throws RemoteException;

	void onNotice(TwitterAccount twitterAccount, int noticeType, String noticeBody, String detail) throws RemoteException;

	void onDeleteTweet(TwitterAccount twitterAccount, long statusId) throws RemoteException;

	void onFavorite(TwitterAccount twitterAccount, long userId, long statusId) throws RemoteException;

	void onDirectMessage(TwitterAccount twitterAccount, DirectMessage dm) throws RemoteException;

	void onTweet(TwitterAccount twitterAccount, Tweet status) throws RemoteException;

	void onStreamEvent(TwitterAccount twitterAccount, UserStreamEvent streamEvent) throws RemoteException;

	/**
	 * The array can arrive as null, because a null array written by the sender is read back as
	 * null.
	 */
	void onFriendsList(TwitterAccount twitterAccount, long[] followingIDs) throws RemoteException;

	void onStreamDisconnected(TwitterAccount twitterAccount) throws RemoteException;

	void onUnfavorite(TwitterAccount twitterAccount, long userId, long statusId) throws RemoteException;

	public static abstract class Stub extends Binder implements TwitterStreamListener
	{
		/**
		 * The descriptor is written as the interface token on every outgoing call, checked on
		 * every incoming one, and used as the key for the in-process lookup. Both sides must use
		 * the same string.
		 */
		private static final String DESCRIPTOR = "com.galvibex.service.ITwitterStreamListener";
		/**
		 * The codes are consecutive offsets from FIRST_CALL_TRANSACTION, from +0 for onFavorite to
		 * +10 for onStreamDisconnected. They follow this list rather than the order the methods
		 * are declared above. Sender and receiver must agree on every value.
		 */
		static final int TRANSACTION_onFavorite = IBinder.FIRST_CALL_TRANSACTION+0;
		static final int TRANSACTION_onUnfavorite = IBinder.FIRST_CALL_TRANSACTION+1;
		static final int TRANSACTION_onDeleteTweet = IBinder.FIRST_CALL_TRANSACTION+2;
		static final int TRANSACTION_onNotice = IBinder.FIRST_CALL_TRANSACTION+3;
		static final int TRANSACTION_onDirectMessage = IBinder.FIRST_CALL_TRANSACTION+4;
		static final int TRANSACTION_onTweet = IBinder.FIRST_CALL_TRANSACTION+5;
		static final int TRANSACTION_onFriendsList = IBinder.FIRST_CALL_TRANSACTION+6;
		static final int TRANSACTION_onStreamEvent = IBinder.FIRST_CALL_TRANSACTION+7;
		static final int TRANSACTION_onStatusCode = IBinder.FIRST_CALL_TRANSACTION+8;
		static final int TRANSACTION_onStreamConnected = IBinder.FIRST_CALL_TRANSACTION+9;
		static final int TRANSACTION_onStreamDisconnected = IBinder.FIRST_CALL_TRANSACTION+10;

		/**
		 * Registering this object under the descriptor lets queryLocalInterface find it within the
		 * same process, so asInterface can return it directly instead of wrapping it in a Proxy.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder. If the binder lives in this process and implements this
		 * interface, it returns that object. Otherwise it returns a Proxy that marshals every
		 * call.
		 */
		public static TwitterStreamListener asInterface(IBinder obj)
		{
			if ((obj==null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// The instanceof test keeps an object registered under the same descriptor but of
			// another type from being cast.
			if (((iin!=null)&&(iin instanceof com.galvibex.service.TwitterStreamListener))) {
				return ((com.galvibex.service.TwitterStreamListener)iin);
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Each handled code checks the token, rebuilds the arguments in the order Proxy wrote
		 * them, and calls the method. Nothing is written to reply, because senders pass
		 * FLAG_ONEWAY and no reply parcel.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			switch (code)
			{
			// A descriptor query is answered with the descriptor string, and no token check is
			// made.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onFavorite:
			{
				// enforceInterface throws a SecurityException when the token written by the sender
				// differs from this descriptor.
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				// A leading int marks presence: 0 means the sender passed a null account, and
				// anything else means a parceled account follows. For example, onFavorite with an
				// account carries the token, then 1, then the account, then userId and statusId.
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				long userId;
				// userId is read before statusId, matching the Proxy's writes. Swapping either
				// side would silently exchange the two ids.
				userId = data.readLong();
				long statusId;
				statusId = data.readLong();
				this.onFavorite(account, userId, statusId);
				return true;
			}
			case TRANSACTION_onUnfavorite:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				long userId;
				userId = data.readLong();
				long statusId;
				statusId = data.readLong();
				this.onUnfavorite(account, userId, statusId);
				return true;
			}
			case TRANSACTION_onDeleteTweet:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				long statusId;
				statusId = data.readLong();
				this.onDeleteTweet(account, statusId);
				return true;
			}
			case TRANSACTION_onNotice:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				int noticeType;
				noticeType = data.readInt();
				String noticeBody;
				// Either string may be null, since a null written by the sender reads back as
				// null.
				noticeBody = data.readString();
				String detail;
				detail = data.readString();
				this.onNotice(account, noticeType, noticeBody, detail);
				return true;
			}
			case TRANSACTION_onDirectMessage:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				DirectMessage dm;
				// A second presence flag follows the account data. A null message arrives as flag
				// 0 with nothing after it.
				if ((0!=data.readInt())) {
					dm = DirectMessage.CREATOR.createFromParcel(data);
				} else {
					dm = null;
				}
				this.onDirectMessage(account, dm);
				return true;
			}
			case TRANSACTION_onTweet:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				Tweet status;
				// Same presence rule as the account. Flag 0 hands null to onTweet.
				if ((0!=data.readInt())) {
					status = Tweet.CREATOR.createFromParcel(data);
				} else {
					status = null;
				}
				this.onTweet(account, status);
				return true;
			}
			case TRANSACTION_onFriendsList:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				long[] followingIDs;
				// The array is length-prefixed. A length of -1 yields null instead of an empty
				// array.
				followingIDs = data.createLongArray();
				this.onFriendsList(account, followingIDs);
				return true;
			}
			case TRANSACTION_onStreamEvent:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				UserStreamEvent streamEvent;
				// The event uses the same presence flag, so a null event reaches onStreamEvent as
				// null.
				if ((0!=data.readInt())) {
					streamEvent = UserStreamEvent.CREATOR.createFromParcel(data);
				} else {
					streamEvent = null;
				}
				this.onStreamEvent(account, streamEvent);
				return true;
			}
			case TRANSACTION_onStatusCode:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				int statusCode;
				// The status code is passed through as read, with no range check.
				statusCode = data.readInt();
				this.onStatusCode(account, statusCode);
				return true;
			}
			case TRANSACTION_onStreamConnected:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				this.onStreamConnected(account);
				return true;
			}
			case TRANSACTION_onStreamDisconnected:
			{
				data.enforceInterface(DESCRIPTOR);
				TwitterAccount account;
				if ((0!=data.readInt())) {
					account = TwitterAccount.CREATOR.createFromParcel(data);
				} else {
					account = null;
				}
				this.onStreamDisconnected(account);
				return true;
			}
			}
			// Codes not matched above, including other system transactions, get Binder's default
			// handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each method obtains a Parcel, writes the token and arguments, transacts one-way, and
		 * recycles the parcel in a finally block, so the pooled parcel goes back even when
		 * transact throws.
		 */
		private static class Proxy implements TwitterStreamListener
		{
			/**
			 * The remote binder that every call goes through; asBinder returns it unchanged.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return mRemote;
			}

			@Override
			public void onFavorite(TwitterAccount twitterAccount, long userId, long statusId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null account is sent as a single 0 flag. Otherwise 1 is written, followed
					// by the account's own parcel content with flags 0.
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeLong(userId);
					_data.writeLong(statusId);
					// FLAG_ONEWAY makes transact return without waiting for the receiver, which is
					// why the reply parcel is null. Exceptions thrown inside the receiver's method
					// do not come back to this caller.
					mRemote.transact(Stub.TRANSACTION_onFavorite, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onUnfavorite(TwitterAccount twitterAccount,
					long userId, long statusId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeLong(userId);
					_data.writeLong(statusId);
					// Uses the unfavorite code with the same layout as onFavorite, so only the
					// code tells the receiver which action happened.
					mRemote.transact(Stub.TRANSACTION_onUnfavorite, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}

			}

			@Override
			public void onDeleteTweet(TwitterAccount twitterAccount,
					long statusId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Only the status id follows the account, matching the two reads in the delete
					// case.
					_data.writeLong(statusId);
					mRemote.transact(Stub.TRANSACTION_onDeleteTweet, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onNotice(TwitterAccount twitterAccount, int noticeType,
					String noticeBody, String detail) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// The type goes before the two strings, because the receiver reads an int
					// first and then two strings in this order.
					_data.writeInt(noticeType);
					_data.writeString(noticeBody);
					_data.writeString(detail);
					mRemote.transact(Stub.TRANSACTION_onNotice, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onDirectMessage(TwitterAccount twitterAccount,
					DirectMessage dm) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// The message gets its own presence flag after the account. With a null dm the
					// parcel holds the token, the account part, then 0.
					if ((dm!=null)) {
						_data.writeInt(1);
						dm.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onDirectMessage, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onTweet(TwitterAccount twitterAccount, Tweet status) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((status!=null)) {
						_data.writeInt(1);
						// The tweet writes its own content after flag 1, and the receiver rebuilds
						// it through Tweet.CREATOR.
						status.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onTweet, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onFriendsList(TwitterAccount twitterAccount,
					long[] followingIDs) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// writeLongArray writes the length and then each element, or -1 alone for a
					// null array.
					_data.writeLongArray(followingIDs);
					mRemote.transact(Stub.TRANSACTION_onFriendsList, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onStreamEvent(TwitterAccount twitterAccount,
					UserStreamEvent streamEvent) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					if ((streamEvent!=null)) {
						_data.writeInt(1);
						// The event writes its content after flag 1 and is rebuilt through
						// UserStreamEvent.CREATOR on the other side.
						streamEvent.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_onStreamEvent, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onStatusCode(TwitterAccount twitterAccount,
					int statusCode) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// A single int follows the account, read back directly on the receiving side.
					_data.writeInt(statusCode);
					mRemote.transact(Stub.TRANSACTION_onStatusCode, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
				
			}

			@Override
			public void onStreamConnected(TwitterAccount twitterAccount) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// The connect notice carries only the account part after the token.
					mRemote.transact(Stub.TRANSACTION_onStreamConnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}				
			}
			
			@Override
			public void onStreamDisconnected(TwitterAccount twitterAccount) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((twitterAccount!=null)) {
						_data.writeInt(1);
						twitterAccount.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Disconnection uses the same account-only layout as the connect notice, told
					// apart only by its code.
					mRemote.transact(Stub.TRANSACTION_onStreamDisconnected, _data, null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}				
			}
		}
	}
}
