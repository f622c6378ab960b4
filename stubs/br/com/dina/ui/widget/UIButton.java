/*
 * Stand-in for the UITableView library's UIButton (served by no registry here): a button whose
 * text comes from the layout.
 */
package br.com.dina.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class UIButton extends Button {
	public interface ClickListener {
		void onClick(View view);
	}

	public UIButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addClickListener(final ClickListener listener) {
		setOnClickListener(v -> listener.onClick(v));
	}
}
