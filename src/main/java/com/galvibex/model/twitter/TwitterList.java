/*
 * Models a Twitter list that can be built from explicit fields, a list uri, a Parcel or a JSON
 * object, and stored as a row in the subscribedlists SQLite table. getLists turns an API response
 * into instances and records the paging cursor in a static field shared by every instance.
 * cacheTwitterList fetches one list through the API wrapper and passes it to saveList2DB. Identity
 * in equals and hashCode rests only on list name and owner. The Parcel write and read order must
 * match field for field.
 */
package com.galvibex.model.twitter;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.galvibex.net.api.twitter.TwitterApiWrapper;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterList implements Parcelable{
	public static final String LISTS_TABLE = "subscribedlists";

	public int describeContents() {
		return 0;
	}

	/**
	 * The field order here must match the Parcel constructor exactly: four strings, then three
	 * booleans stored as bytes, then three ints.
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString ( listname );
		parcel.writeString ( descriptiveName );
		parcel.writeString ( listowner );
		parcel.writeString ( imageUserUri );
		parcel.writeByte ( (byte) (isLabel ? 1 : 0 ) );
		parcel.writeByte ( (byte) (isMyList ? 1 : 0 ) );
		parcel.writeByte ( (byte) (this.is_public ? 1 : 0 ) );
		parcel.writeInt ( this.account );
		parcel.writeInt ( this.subscriber_count );
		parcel.writeInt ( this.member_count );
	}

	public static final Parcelable.Creator<TwitterList> CREATOR = new Parcelable.Creator<TwitterList>() {
		@Override
		public TwitterList createFromParcel(Parcel parcel) {
			return new TwitterList ( parcel );
		}

		@Override
		public TwitterList[] newArray(int size) {
			return new TwitterList[size];
		}
	};

	/**
	 * Reads fields back in the order writeToParcel wrote them; reordering either side would shift
	 * values into the wrong fields.
	 */
	protected TwitterList ( Parcel parcel ) {
		listname = parcel.readString ();
		descriptiveName = parcel.readString ();
		listowner = parcel.readString ();
		imageUserUri = parcel.readString ();
		isLabel = parcel.readByte () != 0;
		isMyList = parcel.readByte () != 0;
		is_public = parcel.readByte () != 0;
		account = parcel.readInt ();
		subscriber_count = parcel.readInt ();
		member_count = parcel.readInt ();
	}
	public String	listname;
	public String	descriptiveName;
	public String	listowner;
	public String 	imageUserUri ;
	public boolean  isLabel 		= false;
	public boolean isMyList;
	public boolean 	is_public;
	private int 	account;
	private int 	subscriber_count;
	private int 	member_count;
	/**
	 * Holds next_cursor from the last object-shaped response parsed by getLists and starts at -1.
	 * Bare-array responses leave it unchanged.
	 */
	static long current_cursor = -1;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((listname == null) ? 0 : listname.hashCode());
		result = prime * result
				+ ((listowner == null) ? 0 : listowner.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TwitterList other = (TwitterList) obj;
		if (listname == null) {
			if (other.listname != null)
				return false;
		} else if (!listname.equals(other.listname))
			return false;
		if (listowner == null) {
			if (other.listowner != null)
				return false;
		} else if (!listowner.equals(other.listowner))
			return false;
		return true;
	}

	/**
	 * Generate a twitter list array from a JSON string
	 * @param json the JSON response
	 * @param account the account the lists belong to
	 * @return the parsed lists
	 * @throws TwitterException if the JSON cannot be parsed
	 */
	public static List<TwitterList> getLists ( String json, TwitterAccount account ) throws TwitterException{
		// A blank or "[]" response returns an empty list before any JSON parsing.
		if (json.trim().equals("[]") || json.trim().equals("")) return new ArrayList<TwitterList>();
        final List<TwitterList> lists = new ArrayList<TwitterList>();
        try{
	        lists.clear();
	        // The response shape is chosen by a substring check: a body containing "lists": is
	        // parsed as an object holding a lists array and next_cursor.
	        if(json.contains("\"lists\":")){
	        	//lists come with a next cursor
		        final JSONObject jsonRoot	= new JSONObject(json);
		        final JSONArray jlists ;
		        // If the lists key cannot be read as an array, the empty result is returned and
		        // current_cursor keeps its old value.
		        try{
		        	jlists = jsonRoot.getJSONArray(  "lists" );
		        }catch(Exception e){
		        	return lists;
		        }
		        current_cursor = jsonRoot.getLong( "next_cursor");
				for ( int i = 0; i < jlists.length (); i++ ){
					final JSONObject jlist = jlists.getJSONObject ( i );
					lists.add(new TwitterList( jlist, account ));
				}
	        }else{
		        final JSONArray jlists = new JSONArray( json );
		        //a bare array of lists, without cursor
				for ( int i = 0; i < jlists.length (); i++ ){
					final JSONObject jlist = jlists.getJSONObject ( i );
					lists.add(new TwitterList( jlist, account ));
				}
	        }
        }catch ( JSONException e ){
        	// On a parse failure, a body containing the rate-limit text becomes a TwitterException
        	// with code 2; any other failure wraps the JSONException.
        	if (json.contains("Rate limit exceeded.")) throw new TwitterException("Rate limit exceeded. Clients may not make more than 350 requests per hour.", 2);
        	throw new TwitterException (e);
        }
		return lists;
	}
	
	public String toString(){
		return "@"+listowner+"/"+listname;
	}

	/**
	 * Tries to get the list name from the list's public uri
	 * @param uri the list uri, like /exampleuser/android
	 * @return the list name, like "android"
	 */
	public static String getListNameFromUri(String uri){
		// Takes everything after the last slash, so "/exampleuser/android" gives "android"; a uri
		// with no slash comes back whole because lastIndexOf returns -1.
		return uri.substring(uri.lastIndexOf("/")+1);
	}
	/**
	 * Tries to get the list owner from the list's public uri
	 * @param uri the list uri, like /exampleuser/android
	 * @return the list owner, like "exampleuser"
	 */
	public static String getListOwnerFromUri(String uri){
		// Cuts from index 1 up to the first slash at index 2 or later, so "/exampleuser/android"
		// gives "exampleuser", and replace strips any slash left in that span. A uri without such
		// a slash makes indexOf return -1, and substring then throws.
		return uri.substring(1,uri.indexOf("/", 2)).replace("/", "");
	}
	/**
	 * Default List construtor
	 * @param owner The list owner's name
	 * @param name List name
	 * @param isPublic
	 * @param account 
	 */
	public TwitterList(String owner, String name, boolean isPublic, int account){
		this.listname	= name;
		this.listowner	= owner;
		this.is_public	= isPublic;
		setAccount ( account );
	}
	/**
	 * List constructor to load list profile images from cache.
	 * @param owner
	 * @param name
	 * @param isPublic
	 * @param account
	 * @param listImgUrl
	 */
	public TwitterList(String owner, String name, boolean isPublic, int account, String listImgUrl, int subscribersCount, int membersCount){
		this.listname	= name;
		this.listowner	= owner;
		this.is_public	= isPublic;
		setAccount ( account );
		this.imageUserUri = listImgUrl;
		this.subscriber_count = subscribersCount;
		this.member_count = membersCount;
	}
	/**
	 * Builds a label entry: only the name is set, and the owner stays null.
	 */
	public TwitterList(String listname) {
		this.listname = listname;
		this.isLabel = true;
	}
	public String getUri(){
		return  "/" + listowner + "/" + listname;
	}
	/**
	 * Builds a lowercased cache file name from owner and name, so owner "Example" and list "Dev"
	 * give "example-dev.png".
	 */
	public String getImageHash() {
		return (listowner+"-"+listname).toLowerCase() + ".png" ;
	}

	public String getImageUserUri() {
		return this.imageUserUri ;
	}
	
	/**
	 * Owner and name are parsed from the uri; account, counts and image keep their defaults of 0
	 * and null.
	 */
	public TwitterList(String listuri, boolean isPublic) {
		this.listname = getListNameFromUri(listuri);
		this.listowner = getListOwnerFromUri(listuri);
		this.is_public = isPublic;
	}
	/**
	 * Reads uri, mode, full_name, subscriber_count, member_count and a nested user object. A
	 * missing key throws JSONException, which getLists turns into a TwitterException. The list is
	 * public only when mode equals "public", and its image is the owner's profile image URL.
	 */
	public TwitterList (JSONObject list, TwitterAccount account) throws JSONException{
		final String uri = list.getString ("uri");
		this.listname = getListNameFromUri ( uri );
		this.listowner = getListOwnerFromUri ( uri );
		this.is_public = list.get ( "mode" ).equals ( "public" );
		this.setAccount ( account.getAccountId ()  );
		this.descriptiveName = list.getString ( "full_name" );
		this.subscriber_count = list.getInt ( "subscriber_count" );
		this.imageUserUri=new User(list.getJSONObject ("user")).getProfileImageUrl();
		this.member_count = list.getInt ( "member_count" );
	}
	/**
	 * Takes a full uri (e.g.: /exampleuser/dev) and caches the respective list
	 * @param listuri full list uri
	 * @param wrapper a twitter api wrapper
	 * @param db The sqlite DB
	 */
    public static void cacheTwitterList(String listuri, TwitterApiWrapper wrapper, SQLiteDatabase db) {
        // A null result skips the insert. The row is saved with no account, so its account column
        // is -1.
        final TwitterList list  = wrapper.b (listuri,false);
        if(list  != null) TwitterList.saveList2DB ( list, null, db );        
	}	

	/**
	 * Inserts one row with notifications disabled, and with account -1 when no account is given.
	 * Insert errors are printed and swallowed, so the caller gets no failure signal.
	 */
	public static void saveList2DB (TwitterList list, TwitterAccount account, SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put("uri",list.getUri());
		values.put("listowner",list.getListowner());
		values.put("listname",list.getListname());
		values.put("imageurl",list.getImageUserUri());
		values.put("is_public",list.is_public());
		values.put("enablenotification",false);
		values.put ( "subscriber_count", list.getSubscriber_count () );
		values.put ( "member_count", list.getMember_count () );
		
		if(account != null){
			values.put("account",account.getAccountId());
		}else{
			values.put("account",-1);
		}
		
		try{
			db.insertOrThrow(LISTS_TABLE, null, values);
		}catch(SQLException e) {
			e.printStackTrace();
		}
	}

	public String getListname() {
		return listname;
	}

	public void setListname(String listname) {
		this.listname = listname;
	}

	public String getListowner() {
		return listowner;
	}

	public void setListowner(String listowner) {
		this.listowner = listowner;
	}

	public boolean is_public() {
		return is_public;
	}

	public void setIs_public(boolean is_public) {
		this.is_public = is_public;
	}

	/**
	 * Alias of getAccount; both read the same field.
	 */
	public int getAccountId() {
		return getAccount();
	}

	public void setAccountId(int accountId) {
		this.setAccount(accountId);
	}

	public int getSubscriber_count() {
		return subscriber_count;
	}

	public void setSubscriber_count(int subscriber_count) {
		this.subscriber_count = subscriber_count;
	}

	public int getMember_count() {
		return member_count;
	}

	public void setMember_count(int member_count) {
		this.member_count = member_count;
	}

	public void setAccount(int account) {
		this.account = account;
	}

	public int getAccount() {
		return account;
	}	
}
