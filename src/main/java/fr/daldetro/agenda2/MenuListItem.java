/*
 * An unchangeable row of the home menu, made of a label, an icon and an enabled flag; the
 * two-argument constructor makes the row enabled.
 */
package fr.daldetro.agenda2;

import android.graphics.drawable.Drawable;

public class MenuListItem {

	private CharSequence   label;
	private Drawable icon;
	private boolean enabled;
	

	public MenuListItem(CharSequence label, Drawable icon, boolean enabled) {
		this.label=label;
		this.icon=icon;
		this.enabled=enabled;
	}

	public MenuListItem(CharSequence label, Drawable icon) {
		this(label, icon, true);
	}
	
	public CharSequence getLabel() {
		return this.label;
	}

	public Drawable getIcon() {
		return this.icon;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	/**
	 * Returns the label's text; a null label makes this throw a NullPointerException.
	 */
	public String toString() {
		return this.label.toString();
	}
}
