/*
 * A list adapter showing ModeItem names. The row at selectedIndex gets purple text and a visible
 * check mark; the other rows get grey text and a hidden check. Because rows are recycled through
 * convertView, each call resets the colour and visibility.
 */
package com.brarovex.breeze.music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ModeAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<ModeItem> items;

	public ModeAdapter(final Context context, final ArrayList<ModeItem> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}

	/**
	 * Defaults to the first row. setSelectedIndex does not refresh the list, so the change shows
	 * only after the list is redrawn.
	 */
	private int selectedIndex = 0;

	public void setSelectedIndex(int ind) {
		selectedIndex = ind;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so an id follows its row's place rather than its item.
		return i;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup viewGroup) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.fragment_modelistitem, null);
		}
		TextView itemName = (TextView) v.findViewById(R.id.itemName);
		itemName.setText(items.get(index).getName());
		ImageView checkMode = (ImageView) v.findViewById(R.id.check_mode);
		// An index outside the list matches no row, so no check mark shows.
		if (index == selectedIndex) {
			itemName.setTextColor(0xFFA387FF);
			checkMode.setVisibility(View.VISIBLE);
		} else {
			itemName.setTextColor(0xFFB3B3B3);
			checkMode.setVisibility(View.INVISIBLE);
		}
		v.setBackgroundResource(R.drawable.listitem_selector);

		return v;
	}
}
