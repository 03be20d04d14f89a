/*
 * Defines the binder contract for controlling per-account streams, whether the caller is in the
 * same process or another one. Stub is the receiving side: onTransact checks the interface token,
 * unpacks an account or a listener binder, and dispatches to the five abstract methods.
 * StreamingProxy is the calling side: it writes the same token and arguments in the same order and
 * sends them through the remote binder. asInterface chooses between them, returning a same-process
 * implementation directly and wrapping any other binder in a proxy. The transaction codes and the
 * argument layout must match on both sides.
 */
package com.galvibex.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.galvibex.model.twitter.TwitterAccount;

/**
 * Interface to control streaming 
 */
public interface IStreamingService extends IInterface {

	/**
	 * Extending Binder lets a subclass be returned from a service's onBind, while the subclass
	 * supplies the five operations.
	 */
	public abstract static class Stub extends Binder implements IStreamingService
	{
		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub()
		{
			// Registering the descriptor makes queryLocalInterface on this binder return this
			// object, which is what lets asInterface skip the proxy when caller and service share
			// a process.
			this.attachInterface(this, "com.galvibex.service.IStreamingService");
		}

		/**
		 * Cast an IBinder object into an com.galvibex.service.IStreamingService interface,
		 * generating a proxy if needed.
		 */
		public static IStreamingService asInterface(IBinder obj)
		{
			// A null binder yields null rather than a proxy, so callers must check the result.
			if ((obj == null))
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.galvibex.service.IStreamingService");
			// A local binder implementing the interface is used directly, so its calls involve no
			// parcels at all.
			if (((iin != null) && (iin instanceof IStreamingService)))
			{
				return ((IStreamingService) iin);
			}
			// A new proxy is built on each call for a foreign binder.
			return new IStreamingService.Stub.StreamingProxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		/**
		 * Remote-invocation logic
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Each case must read in exactly the order the proxy writes: the interface token
			// first, then the single argument.
			switch (code)
			{
				// Answers descriptor queries with the interface name instead of calling any
				// method.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString("com.galvibex.service.IStreamingService");
					return true;
				}
				case TRANSACTION_startStream:
				{
					// enforceInterface throws a SecurityException when the parcel's token does not
					// match this descriptor.
					data.enforceInterface("com.galvibex.service.IStreamingService");
					com.galvibex.model.twitter.TwitterAccount _arg0;
					// The leading int is a presence flag: 0 means the caller passed null, and any
					// other value means a TwitterAccount follows, rebuilt through its CREATOR.
					if ((0 != data.readInt()))
					{
						_arg0 = com.galvibex.model.twitter.TwitterAccount.CREATOR.createFromParcel(data);
					}
					else
					{
						_arg0 = null;
					}
					this.startStream(_arg0);
					// Nothing is written to reply because the proxy sends this call one-way with
					// no reply parcel.
					return true;
				}
				case TRANSACTION_stopStream:
				{
					data.enforceInterface("com.galvibex.service.IStreamingService");
					com.galvibex.model.twitter.TwitterAccount _arg0;
					if ((0 != data.readInt()))
					{
						_arg0 = com.galvibex.model.twitter.TwitterAccount.CREATOR.createFromParcel(data);
					}
					else
					{
						_arg0 = null;
					}
					this.stopStream(_arg0);
					return true;
				}
				case TRANSACTION_addListener:
				{
					data.enforceInterface("com.galvibex.service.IStreamingService");
					com.galvibex.service.TwitterStreamListener _arg0;
					// The listener travels as a binder and is turned back into a
					// TwitterStreamListener here.
					_arg0 = TwitterStreamListener.Stub.asInterface(data.readStrongBinder());
					this.addListener(_arg0);
					return true;
				}
				case TRANSACTION_removeListener:
				{
					data.enforceInterface("com.galvibex.service.IStreamingService");
					com.galvibex.service.TwitterStreamListener _arg0;
					_arg0 = TwitterStreamListener.Stub.asInterface(data.readStrongBinder());
					this.removeListener(_arg0);
					return true;
				}
				case TRANSACTION_isStreamActive:
				{
					data.enforceInterface("com.galvibex.service.IStreamingService");
					com.galvibex.model.twitter.TwitterAccount _arg0;
					if ((0 != data.readInt()))
					{
						_arg0 = com.galvibex.model.twitter.TwitterAccount.CREATOR.createFromParcel(data);
					}
					else
					{
						_arg0 = null;
					}
					boolean _result = this.isStreamActive(_arg0);
					// writeNoException must precede the result so the proxy's readException has a
					// status to consume before it reads the boolean, encoded as 1 or 0.
					reply.writeNoException();
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
			}
			// Codes not handled above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class StreamingProxy implements IStreamingService
		{
			private IBinder mRemote;

			StreamingProxy(IBinder remote)
			{
				mRemote = remote;
			}

			@Override 
			public IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * Start streaming for given TwitterAccount
			 */
			@Override 
			public void startStream(com.galvibex.model.twitter.TwitterAccount account) throws RemoteException
			{
				// Parcels come from a pool and are recycled in finally, so they are returned even
				// when transact throws.
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.galvibex.service.IStreamingService");
					if ((account != null))
					{
						_data.writeInt(1);
						account.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					// FLAG_ONEWAY makes transact return without waiting for the service, so the
					// caller never learns whether startStream succeeded.
					mRemote.transact(Stub.TRANSACTION_startStream, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override 
			public void stopStream(com.galvibex.model.twitter.TwitterAccount account) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.galvibex.service.IStreamingService");
					if ((account != null))
					{
						_data.writeInt(1);
						account.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_stopStream, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			/**
			 * Adds listener to be called when some event happen in stream
			 */
			@Override 
			public void addListener(com.galvibex.service.TwitterStreamListener listener) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.galvibex.service.IStreamingService");
					// Only the listener's binder is sent; a null listener is written as a null
					// binder.
					_data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_addListener, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override 
			public void removeListener(com.galvibex.service.TwitterStreamListener listener) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken("com.galvibex.service.IStreamingService");
					_data.writeStrongBinder((((listener != null)) ? (listener.asBinder()) : (null)));
					mRemote.transact(Stub.TRANSACTION_removeListener, _data, null, IBinder.FLAG_ONEWAY);
				}
				finally
				{
					_data.recycle();
				}
			}

			@Override 
			public boolean isStreamActive(com.galvibex.model.twitter.TwitterAccount account) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken("com.galvibex.service.IStreamingService");
					if ((account != null))
					{
						_data.writeInt(1);
						account.writeToParcel(_data, 0);
					}
					else
					{
						_data.writeInt(0);
					}
					// Flags 0 make this call block until the reply arrives; readException rethrows
					// any exception the stub recorded before the int is decoded back to a boolean.
					mRemote.transact(Stub.TRANSACTION_isStreamActive, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; renumbering them breaks any peer still
		 * using the old numbers.
		 */
		static final int TRANSACTION_startStream = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_stopStream = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_addListener = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_removeListener = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isStreamActive = (IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	public abstract void startStream(com.galvibex.model.twitter.TwitterAccount account) throws RemoteException;

	public abstract void stopStream(com.galvibex.model.twitter.TwitterAccount account) throws RemoteException;

	public abstract void addListener(com.galvibex.service.TwitterStreamListener listener) throws RemoteException;

	public abstract void removeListener(com.galvibex.service.TwitterStreamListener listener) throws RemoteException;

	public abstract boolean isStreamActive(com.galvibex.model.twitter.TwitterAccount account) throws RemoteException;
}
