/*
 * Tab of kind 2 that also carries a list name, which takes the place of the default name.
 */
package com.galvibex.ui.screens;

public class ListTab extends SimpleTab {
	private String listName = "";

    public ListTab() {
        super("no_app_tag_assigned_to_item");
        this.type = 2;
    }

    public ListTab(String defaultName) {
        super(defaultName);
        this.type = 2;
    }

    public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

    @Override
    public String getDefaultName() {
        // Only a null list name falls back to the parent's default. The field starts as a non-null
        // value, so the list name is returned even before setListName runs.
        return listName != null ? listName : super.getDefaultName();
    }
}
