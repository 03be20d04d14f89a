/*
 * Abstract menu entry holding the id, type, title, flags and one icon reference that
 * SlideMenuSettings stores per row. Subclasses set the type themselves. Equality and hashing use
 * only the title, theme flag and type, so two entries with different ids can compare equal.
 */
package com.lantator.ui.uberbar;

import android.graphics.drawable.Drawable;

public abstract class UberBarItem {

	public static final String NO_TAG_ASSIGNED = "no_app_tag_assigned_to_item";
	public static final int TYPE_NORMALTAB = 0;
	public static final int TYPE_USER = 1;
	public static final int TYPE_LIST = 2;
	public static final int TYPE_URI = 3;
	public static final int TYPE_BROADCAST = 4;
    public static final int TYPE_CHANNEL = 5;
	/**
	 * Stays TYPE_NORMALTAB (0) unless a subclass constructor assigns it, as UserMenuItem does.
	 */
	protected int type;
	
	private String appTag = NO_TAG_ASSIGNED;
	public int badgeCount = 0;
	protected boolean isThemeItem = false;
	private boolean fixed;
	private boolean hidden;
	private String title = "";
	
	// only one icon reference is set at a time: resource id, url or drawable
    int icon_resource_id = -1;
    String icon_url = null;
    Drawable icon_drawable = null;
    private int id;

	/**
	 * The title starts out as the app tag, so an entry that is never renamed shows its tag.
	 */
	public UberBarItem(String appTag) {
		super();	
		this.appTag = appTag;
		this.title = appTag;
		
	}

	public String getAppTag() {
		return appTag;
	}

    public int getId(){
        return id;
    }

    public void setId(int id){
        this.id = id;
    }
	
	public abstract boolean isHeader();
	
	public String getTitle() {
		// A null title, possible through setTitle(null), falls back to the app tag.
		return this.title == null ? appTag : this.title;
	}

	public void setTitle(String caption) {
		this.title = caption;
	}
	
	public boolean isFixed() {
		return false;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public int getType() {
		return type;
	}

	public boolean isThemeItem() {
		return isThemeItem;
	}
	
	public UberBarItem setThemeItem(boolean isThemeItem) {
		this.isThemeItem = isThemeItem;
		return this;
	}	

	/**
	 * Gives -1 whenever a url or drawable was set last, since each setter clears the other two
	 * references.
	 */
	public int getIconResourceId(){
		return this.icon_resource_id;
	}
    public UberBarItem setIconResourceId(int iconId){
        resetIconReferences();
        this.icon_resource_id = iconId;
        return this;
    }
    public UberBarItem setIconUrl(String url){
        resetIconReferences();
        this.icon_url = url;
        return this;
    }
    public UberBarItem setIcon(Drawable drawable){
        resetIconReferences();
        this.icon_drawable = drawable;
        return this;
    }
    public String getIconUrl(){
        return this.icon_url;
    }
    public Drawable getIcon(){
        return this.icon_drawable;
    }

    /**
     * Example: setIcon(d) followed by setIconUrl(u) leaves getIcon() null and getIconResourceId()
     * at -1.
     */
    private void resetIconReferences(){
        icon_resource_id = -1;
        icon_url = null;
        icon_drawable = null;
    }

	@Override
	public int hashCode() {
		
		int prime = 31;
		int hashCode = 1;
		
		hashCode = prime * hashCode + ((title == null) ? 0 : title.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false; only the fields
		// compared in equals are hashed, which keeps the two consistent.
		hashCode = prime * hashCode + (isThemeItem ? 1231 : 1237);
		hashCode = prime * hashCode + type;
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a UserMenuItem never equals a ListMenuItem with the same title,
		// theme flag and type.
		if (getClass() != obj.getClass())
			return false;
		UberBarItem other = (UberBarItem) obj;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (isThemeItem != other.isThemeItem)
			return false;
		if (type != other.type)
			return false;
		return true;
	}
	


}
