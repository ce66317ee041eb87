/*
 * List adapter that shows each MiaoAera as a row with its name and a mark image chosen by its
 * state; the province and city pickers both feed it a prepared list and read back the tapped item
 * by position.
 */
package com.brivorix.miao.ui.tabme;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivorix.miao.R;
import com.brivorix.miao.model.MiaoAera;
import com.brivorix.miao.model.MiaoAeraStateEnum;

import java.util.ArrayList;
import java.util.List;

public class AdapterSelectAera extends BaseAdapter {
	Context context;
	List<MiaoAera> aeras;

	LayoutInflater inflater;

	/**
	 * A null list is replaced by an empty one, so getCount returns 0 instead of failing.
	 */
	public AdapterSelectAera(Context context, List<MiaoAera> aeras) {
		super();
		this.context = context;
		this.aeras = aeras;
		if (aeras == null) {
			this.aeras = new ArrayList<MiaoAera>();
		}

		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return aeras.size();
	}

	@Override
	public Object getItem(int position) {
		return aeras.get(position);
	}

	/**
	 * Row ids are just positions; nothing here gives stable ids.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled: a new row is inflated once and its child views are cached in a
		// ViewHolder tag, so later calls skip findViewById.
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_select_aera, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.markView = (ImageView) convertView.findViewById(R.id.mark);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MiaoAera aera = aeras.get(position);
		
		//标题(省/市名称)
		holder.nameView.setText(aera.getAreaName());
		
		//状态
		if(aera.getState() == MiaoAeraStateEnum.NULL) {
			// INVISIBLE rather than GONE keeps the mark's space, so names stay aligned with the
			// rows that show a mark.
			holder.markView.setVisibility(View.INVISIBLE);
		}
		if(aera.getState() == MiaoAeraStateEnum.NEXT) {
			holder.markView.setVisibility(View.VISIBLE);
			holder.markView.setImageResource(R.drawable.next_mark);
		}
		if(aera.getState() == MiaoAeraStateEnum.SELECTED) {
			holder.markView.setVisibility(View.VISIBLE);
			holder.markView.setImageResource(R.drawable.right);
		}
		return convertView;
	}

	static class ViewHolder {
		TextView nameView; // 标题
		ImageView markView; // 状态标示（选中/下一级）
	}

}
