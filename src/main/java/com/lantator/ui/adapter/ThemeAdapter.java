/*
 * Builds the theme picker's list from three sources and draws it. The constructor fills themeList
 * in a fixed order: an official header with built-in themes, then themes found in installed
 * packages, then the user's own themes. The own themes come from a background download that is
 * parsed on the handler thread and spliced in at a recorded offset. getView draws three kinds of
 * rows: headers, a status row, and full theme rows whose button applies or opens a theme. Icons
 * for other themes come from a file cache that background downloads refresh.
 */
package com.lantator.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantator.R;
import com.lantator.GalvibexClient;
import com.lantator.UberSocialApplication;
import com.lantator.helper.ThemeHelper;
import com.lantator.helper.UberSocialPreferences;
import com.lantator.net.HttpTransport;
import com.lantator.net.api.FlurryLogging;
import com.lantator.ui.themes.ApkThemeUtils;
import com.lantator.ui.themes.themelisttypes.BuiltinTheme;
import com.lantator.ui.themes.themelisttypes.InstalledTheme;
import com.lantator.ui.themes.themelisttypes.UberSocialRemoteTheme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter class used in the theme selection screen.
 * Populates the theme list.
 */
public class ThemeAdapter extends BaseAdapter {
	/**
	 * Holds headers and themes alike, and every entry is an UberSocialRemoteTheme or a subclass;
	 * getView tells header rows apart by a null creator.
	 */
	private ArrayList<UberSocialRemoteTheme> themeList=new ArrayList<UberSocialRemoteTheme>();
	long user_id;
	List<ApkThemeUtils.ThemeItem> installedThemes;
	/**
	 * The row at this index gets a red name; -1 matches no position, so every name stays white
	 * until this value is changed.
	 */
	long selected_position = -1;
	Context ctx;
	Handler mHandler;
	protected LayoutInflater mInflater;
	private static final String TAG="ThemeAdapter";
	/**
	 * Stays true if the download fails, so the status row shows the error text instead of the
	 * more-themes text; only a successful parse sets it false.
	 */
	public boolean is_loading_custom_themes = true;
	public boolean is_error_while_loading_themes = false;

	UberSocialApplication application;
	//list positions at which installed themes and the user's own themes are inserted
	private int ownThemesOffset=0;
	private int premiumThemeOffset=0;

	/**
	 * Order matters here: addDefaultThemes reads installedThemes, and each offset is taken after
	 * the entries before it are added. Example with two installed packages: the official header,
	 * 14 built-ins and the installed header make 16 entries, so premiumThemeOffset is 16; after
	 * the two installed themes, ownThemesOffset is 18, where the user's themes are later inserted.
	 */
	public ThemeAdapter(Context context,long user_id,UberSocialApplication application)
	{
		ctx=context;
		// The Handler is bound to the thread that constructs the adapter; download callbacks post
		// to it, so changes to themeList and notifyDataSetChanged run on that thread's looper and
		// not on the download thread.
		mHandler=new Handler();
		mInflater=LayoutInflater.from(context);
		this.user_id=user_id;
		this.application=application;
		installedThemes=ApkThemeUtils.getInstalledThemes(context.getPackageManager());
		addDefaultThemes(context);
		this.premiumThemeOffset=themeList.size();
		loadInstalledThemes(context,installedThemes);
		this.ownThemesOffset=themeList.size();
		loadCustomThemes(context);
	}

	/**
	 * Each item is inserted at the same index, premiumThemeOffset, so later items push earlier
	 * ones down and the installed themes appear in reverse of the order getInstalledThemes returns
	 * them.
	 */
	private void loadInstalledThemes(Context context, List<ApkThemeUtils.ThemeItem> installedThemes) {
		for (ApkThemeUtils.ThemeItem item:installedThemes) {
			this.themeList.add(this.premiumThemeOffset,new InstalledTheme("2", 
         item.getThemeName(), 
         null, 
         null, 
         null, 
         "examplecorp", 
         false,
         item.getThemeSubpackage(),
         ApkThemeUtils.getThemeIcon(item.getThemeSubpackage(), context.getPackageManager())));
		}
	}

	/**
	 * Adds the official header and 14 built-in themes identified by number, and adds an
	 * installed-themes header only when at least one package was found; installedThemes must
	 * already be set when this runs.
	 */
	public void addDefaultThemes(Context ctx)
	{
		
		this.themeList.add(new UberSocialRemoteTheme("1", ctx.getText(R.string.themes_official).toString(), null, null, null, null, false));
		this.themeList.add(new BuiltinTheme("1",5,"file:///android_asset/themes/icon_timeline_ice.png"));
		this.themeList.add(new BuiltinTheme("1",4,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",3,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",1,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",2,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",6,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",7,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",8,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",9,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",10,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",11,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",12,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",13,"file:///android_asset/themes/appicon_ut.png"));
		this.themeList.add(new BuiltinTheme("1",14,"file:///android_asset/themes/appicon_ut.png"));
		if (this.installedThemes.size() >0)
			this.themeList.add(new UberSocialRemoteTheme("1", ctx.getText(R.string.installed_themes).toString(), null, null, null, null, false));
	}

	@Override
	public int getCount() {
		return this.themeList.size();
	}

	/**
	 * Downloads the user's theme data into a cache file in the background and reads the JSON
	 * object's "own" array from it; an unreadable file or a missing "own" key sets the error flag
	 * instead.
	 */
	private void loadCustomThemes(final Context context)
	{

		HttpTransport.SaveResourceToLocalStorageTask task=new HttpTransport.SaveResourceToLocalStorageTask(context,
				"https://themes.example/u/"+user_id,
				UberSocialPreferences.getImageCachePath()+"custom_theme_cache.json",
				null){
			@Override
			public void onDownloadError(Exception e) {
				// The loading flag is left true, so on the refresh that follows the status row
				// switches to the error text.
				is_error_while_loading_themes = true;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
			@Override
			public void onDownloadComplete(final String fileName) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							FileInputStream fstream=new FileInputStream(fileName); 
							JSONObject allThemes = new JSONObject(HttpTransport.toString(fstream, null));
							Log.i(TAG,allThemes.toString());
							JSONArray ownThemes=allThemes.getJSONArray("own");
							if(ownThemes.length()>0)
							{
								// The header goes in at ownThemesOffset and each theme goes into
								// the slot just after it, so the themes end up in reverse array
								// order: for own = [A, B] the list reads header, B, A.
								themeList.add(ownThemesOffset,new UberSocialRemoteTheme("1", context.getText(R.string.themes_your_themes).toString(), null, null, null, null, false));
								for (int i=0;i<ownThemes.length();i++)
									themeList.add(ownThemesOffset+1,new UberSocialRemoteTheme(ownThemes.getJSONObject(i),false));
							}	
							is_loading_custom_themes=false;
						} catch (FileNotFoundException e) { 
							e.printStackTrace();
							is_error_while_loading_themes=true;
						} catch (JSONException e) {
							e.printStackTrace();
							is_error_while_loading_themes=true;
						}
						// Runs after success and failure alike, so the list redraws with either
						// the new themes or the error text.
						notifyDataSetChanged();
					}
				});

			}
		};

		task.start();

	}
	@Override
	public Object getItem(int position) {
		return themeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as IDs, so a row's ID changes when themes are inserted before it.
		return position;
	}

	/**
	 * Caches the child views of an inflated theme row, so rebinding a recycled row skips the
	 * findViewById lookups.
	 */
	class ViewHolder {
		TextView name;
		ImageView icon;
		TextView description;
		TextView creator;
		Button installButton;
	}




	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		View return_view=null;
		final UberSocialRemoteTheme mTheme= themeList.get(position);

		// A null creator marks a section header; a new bold TextView is built for it on every call
		// and convertView is not reused.
		if(mTheme.creator==null)
		{
			TextView tw= new TextView(ctx);
			tw.setTextColor(Color.DKGRAY);
			tw.setText(mTheme.getName());
			tw.setPadding(4, 4, 4, 4);
			tw.setBackgroundResource(R.drawable.bg_list);
			tw.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
			tw.setTypeface(Typeface.create(
					Typeface.SANS_SERIF,
					Typeface.BOLD));
			return_view=tw;
		}
		else if(mTheme.creator.equals("create_your_own_theme")){


			// Used for the row whose creator is the marker string. While loading, it shows the
			// loading text, or the error text once an error was flagged; after loading it shows
			// the more-themes text. A tap opens a search URL with ACTION_VIEW.
			TextView tw = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, null);
			tw.setTextColor(Color.WHITE);
			if(is_loading_custom_themes){
				tw.setText(is_error_while_loading_themes?R.string.error_loading_themes:R.string.info_loading);
			}else
			{
				tw.setText(R.string.more_themes);
			}
			return_view=tw;
			tw.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=com.ubersocial.theme&c=apps"));
					// ctx is typed only as Context, and starting an activity from a non-Activity
					// context requires FLAG_ACTIVITY_NEW_TASK.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}});
		}
		else 
		{
			// Only a RelativeLayout is reused, so a recycled header or status TextView fails this
			// test and a fresh theme row is inflated instead.
			if (convertView==null || !(convertView instanceof RelativeLayout))
			{
				convertView = mInflater.inflate(R.layout.list_item_theme, null);
				holder= new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.description = (TextView) convertView.findViewById(R.id.description);
				holder.creator = (TextView) convertView.findViewById(R.id.creator);
				holder.installButton = (Button) convertView.findViewById(R.id.menubutton);
				// The listener is attached once per inflated row and reads the theme from the
				// button's tag, which is reset on every bind, so a recycled row acts on the theme
				// it currently shows.
				holder.installButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						final UberSocialRemoteTheme localTheme=(UberSocialRemoteTheme)v.getTag();

						// Installed packages need a restart confirmation, built-in themes switch
						// at once, and any other theme is opened in GalvibexClient through its
						// theme_url.
						if (localTheme instanceof InstalledTheme) {
							AlertDialog alertDialog = new AlertDialog.Builder(ctx)
							.setIcon(R.drawable.appicon_ut)
							.setTitle(R.string.info_change_restart_needed_title)
							.setMessage(R.string.info_change_restart_needed)
							.setPositiveButton(R.string.info_change_restart_restart_now, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									String oldTheme = ThemeHelper.getCurrentThemeName(application);
									FlurryLogging.trackEvent("theme/changed", FlurryLogging.asMap(new Object[] {
                       "old_theme", oldTheme != null ? oldTheme : "unknown",
                       "new_theme", ((InstalledTheme)localTheme).getName()
                    }));
									((UberSocialApplication)ctx.getApplicationContext()).getPrefs().setSelectedTheme(((InstalledTheme)localTheme).getThemePackageName());

									// The first broadcast announces the new theme and the
									// tab-switch broadcast with EXTRA_ACTION_RESTART asks for a
									// restart; only the positive button does this, and Cancel does
									// nothing.
									Intent bintent = new Intent(GalvibexClient.UBERSOCIAL_BROADCAST_NEWTHEMELOADED);
									ctx.sendBroadcast(bintent);

									Intent intent = new Intent("Twidroyd.Tabswitch");
									intent.putExtra("Action", "EXTRA_ACTION_RESTART");
									ctx.sendBroadcast(intent);
								}
							}).setNegativeButton(R.string.alert_dialog_cancel,new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}}).create();
							alertDialog.show();
						}
						else if (localTheme instanceof BuiltinTheme) {	
							String oldTheme = ThemeHelper.getCurrentThemeName(application);
              FlurryLogging.trackEvent("theme/changed", FlurryLogging.asMap(new Object[] {
                 "old_theme", oldTheme != null ? oldTheme : "unknown",
                 "new_theme", ((BuiltinTheme)localTheme).getName()
              }));
							// A built-in theme is saved through application's prefs and the
							// restart is broadcast at once, without the confirmation dialog.
							application.getPrefs().setSelectedTheme(((BuiltinTheme)localTheme).getThemePackageName());

							Intent intent = new Intent("Twidroyd.Tabswitch");
							intent.putExtra("Action", "EXTRA_ACTION_RESTART");
							ctx.sendBroadcast(intent);

						}else{
							String oldTheme = ThemeHelper.getCurrentThemeName(application);
              FlurryLogging.trackEvent("theme/changed", FlurryLogging.asMap(new Object[] {
                 "old_theme", oldTheme != null ? oldTheme : "unknown",
                 "new_theme", localTheme.getName()
              }));

							// Other themes are not applied here; their theme_url is passed to
							// GalvibexClient as the intent data.
							Intent intent = new Intent(ctx,GalvibexClient.class).setData(Uri.parse(localTheme.theme_url));
							ctx.startActivity(intent);
						}
					}});
				convertView.setTag(holder);
			} else 
				holder = (ViewHolder) convertView.getTag();

			if(selected_position==position)
				holder.name.setTextColor(Color.RED);
			else
				holder.name.setTextColor(Color.WHITE);

			holder.name.setText(mTheme.getName());
			holder.description.setText(mTheme.description);
			holder.creator.setText(mTheme.creator);
			// Must be reset on every bind, because the button's click listener was created for the
			// row's first theme and depends on this tag.
			holder.installButton.setTag(mTheme);
			asssignIcon(parent.getContext(),mTheme,holder.icon);
			return_view=convertView;
		}
		return return_view;
	}
	/**
	 * Package and built-in themes get their drawable directly. Other themes show the cached file
	 * named by getImageHash if it exists, or no image otherwise, and a download is started when
	 * the file is stale.
	 */
	public void asssignIcon(final Context ctx,final UberSocialRemoteTheme theme,ImageView mIcon)
	{
		// The tag records which theme this ImageView shows, so a download that finishes after the
		// row was recycled can detect the change and do nothing.
		mIcon.setTag(theme);
		if (theme instanceof InstalledTheme || theme instanceof BuiltinTheme)
		{
			mIcon.setImageDrawable(theme.getIconDrawable(ctx));
			mIcon.setScaleType(ImageView.ScaleType.FIT_XY);
		}
		else
		{
			final ImageView imageView=mIcon;
			Log.i("ListAdapter", "Image URI: "+theme.display_icon);
			Log.i("ListAdapter", "ImageHash UberSocialRemoteTheme " + theme.getImageHash());
			File cachedFile=new File(UberSocialPreferences.getImageCachePath()+theme.getImageHash());
			if(cachedFile.exists())
			{
				// Clearing the URI first makes the ImageView reload even when the path is
				// unchanged, so a re-downloaded file at the same path is shown.
				mIcon.setImageURI(null); 
				mIcon.setImageURI(Uri.fromFile(cachedFile));
			}
			else
				mIcon.setImageBitmap(null);

			// re-download icons that are missing or older than the cache validity period
			if(cachedFile.lastModified()<(System.currentTimeMillis()-10200000L) || !cachedFile.exists())
			{
				// 10200000 ms is 170 minutes. A missing file reports a lastModified of 0, so it
				// always counts as stale. A stale cached icon stays visible while the fresh copy
				// downloads to the same path.
				HttpTransport.SaveResourceToLocalStorageTask task = new HttpTransport.SaveResourceToLocalStorageTask(ctx, theme.display_icon, 
						UberSocialPreferences.getImageCachePath()+theme.getImageHash(),
						null){
					@Override
					public void onDownloadComplete(final String fileName) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {  
								// The download may finish after the row has been recycled. The
								// result is applied only if the ImageView still shows this theme.
								if (imageView.getTag()!=theme)
									return;
								imageView.setImageURI(null);		 
								imageView.setImageURI(Uri.parse(fileName));	 
							}
						});

					}};
					task.start();
			}
		}
	}
}
