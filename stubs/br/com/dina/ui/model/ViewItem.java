/*
 * Stand-in for the UITableView library's ViewItem (served by no registry here): a custom view
 * meant for a table row.
 */
package br.com.dina.ui.model;

import android.view.View;

public class ViewItem {
	private final View view;
	private boolean clickable;

	public ViewItem(View view) {
		this.view = view;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}
}
