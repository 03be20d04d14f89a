/*
 * Contract for items with a checked state and an interactive switch.
 */
package com.galvibex.ui.adapter;

public interface Toggleable
{
	public abstract void setChecked(boolean checked);

	public abstract boolean isChecked();

	public abstract void setInteractive(boolean value);
}
