/*
 * Lists sound choices from a list of maps. Each row shows the "name" value, and a mark is visible
 * when "selected" is exactly the string "1".
 */
package com.brivorix.miao.ui.tabfriend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivorix.miao.R;

import java.util.HashMap;
import java.util.List;

/**
 * 声音类型列表：每项显示"name"，"selected"为"1"的项显示选中标记
 */
public class AdapterRecordVoice extends BaseAdapter {
	List<HashMap<String, Object>> items;
	LayoutInflater inflater;

	public AdapterRecordVoice(Context context, List<HashMap<String, Object>> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused, so both the text and the mark are set on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_record_voice, null);
		}
		HashMap<String, Object> item = items.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(item.get("name").toString());
		// An Integer 1 or a missing key leaves the mark hidden. INVISIBLE keeps its space so the
		// names stay aligned.
		convertView.findViewById(R.id.mark).setVisibility(
				"1".equals(item.get("selected")) ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}
}
