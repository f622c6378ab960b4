/*
 * Stand-in for the UITableView library's table (served by no registry here): a vertical list of
 * rows, each an icon and a title, that tells its listener the index of the row clicked.
 */
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UITableView extends LinearLayout {
	public interface ClickListener {
		void onClick(int index);
	}

	private final List<Object[]> items = new ArrayList<Object[]>();
	private ClickListener clickListener;

	public UITableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}

	public void addBasicItem(int drawable, String title, String subtitle) {
		items.add(new Object[] { drawable, title, subtitle });
	}

	/** Builds the rows from the items added so far. */
	public void commit() {
		removeAllViews();
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < items.size(); i++) {
			final int index = i;
			LinearLayout row = new LinearLayout(getContext());
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			row.setBackgroundColor(Color.WHITE);
			ImageView icon = new ImageView(getContext());
			icon.setImageResource((Integer) items.get(i)[0]);
			row.addView(icon);
			TextView title = new TextView(getContext());
			title.setText((String) items.get(i)[1]);
			title.setTextColor(Color.parseColor("#212121"));
			title.setTextSize(16);
			title.setPadding(pad, 0, 0, 0);
			row.addView(title);
			row.setOnClickListener(v -> {
				if (clickListener != null) {
					clickListener.onClick(index);
				}
			});
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = 1;
			addView(row, lp);
		}
	}
}
