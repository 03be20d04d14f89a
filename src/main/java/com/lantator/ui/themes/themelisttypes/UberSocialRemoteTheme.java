/*
 * Holds the data for one entry in a theme list, which can be built from explicit values or from a
 * JSON object describing a downloadable theme. Subclasses reuse it for built-in and installed
 * themes and override the icon lookup. getImageHash turns the theme URL into a stable key.
 */
package com.lantator.ui.themes.themelisttypes;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lantator.helper.util.SimpleMD5;

import org.json.JSONException;
import org.json.JSONObject;

public class UberSocialRemoteTheme {

    public String id;
    public String icon;

    private String name;
    public String display_icon;
    public String description;
    public String creator;
    public String theme_url;

    boolean offical;

    /**
     * display_icon defaults to the same value as icon.
     */
    public UberSocialRemoteTheme(String id, String name, String description, String icon, String theme_url, String creator, boolean offical) {
        this.id = id;
        this.icon = icon;
        this.display_icon = this.icon;
        this.name = name;
        this.description = description;
        this.creator = creator;
        this.theme_url = theme_url;
        this.offical = offical;
    }

    /**
     * The keys "id", "remote_icon", "name" and "description" are read with getString. If one is
     * missing, the exception is printed and the fields not yet assigned stay null. The official
     * flag is set either way.
     */
    public UberSocialRemoteTheme(JSONObject json_theme, boolean official){

        try {
            id = json_theme.getString("id");
            icon = json_theme.getString("remote_icon");

            // "display_icon" is optional; without it the entry shows remote_icon.
            if(json_theme.has("display_icon"))
                this.display_icon = json_theme.getString("display_icon");
            else
                this.display_icon = icon;

            name = json_theme.getString("name");
            description = json_theme.getString("description");
            creator = json_theme.getString("name");
            // The download URL is built from the theme id rather than read from the JSON.
            theme_url = "http://themes.example/get/" + json_theme.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.offical = official;
    }

    public String getName() {
        return name;
    }   

    /**
     * Prefixes "theme_" to the MD5 of the URL. The empty-string concatenation turns a null
     * theme_url into the text "null", so a key is still produced.
     */
    public String getImageHash() {
        return "theme_"+SimpleMD5.MD5(""+theme_url);
    }

    /**
     * The base entry has no local drawable; BuiltinTheme overrides this method.
     */
    public Drawable getIconDrawable(Context ctx) {
        return null;
    }


}
