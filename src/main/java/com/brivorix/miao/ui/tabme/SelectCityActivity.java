/*
 * Second step of region picking: it receives a province and the current city as PROVINCE and CITY
 * extras, lists that province's cities with the current one marked as selected, and on a tap
 * returns both names with RESULT_OK and closes.
 */
package com.brivorix.miao.ui.tabme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.brivorix.miao.R;
import com.brivorix.miao.model.MiaoAera;
import com.brivorix.miao.model.MiaoAeraStateEnum;
import com.brivorix.miao.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectCityActivity extends BaseActivity {
	ListView listView;
	AdapterSelectAera adapter;
	String province; // 省
	String city; // 市

	List<MiaoAera> aeras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// It must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_city);

		loadCities();
		initViews();

	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.select_province_list);
		adapter = new AdapterSelectAera(this, aeras);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				// The tapped name replaces the incoming city; province passes through unchanged
				// from the intent.
				city = aeras.get(position).getAreaName();
				i.putExtra("PROVINCE", province);
				i.putExtra("CITY", city);

				setResult(Activity.RESULT_OK, i);
				finish();
			}

		});

		listView.setAdapter(new AdapterSelectAera(this, aeras));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void loadCities() {
		aeras = new ArrayList<MiaoAera>();

		// Either extra may be absent; an unknown or missing province makes getCities return null,
		// which leaves the list empty.
		Intent i = getIntent();
		province = i.getStringExtra("PROVINCE");
		city = i.getStringExtra("CITY");
		String[] cities = SelectAera.getInstance(this).getCities(province);
		if (cities != null) {
			for (int j = 0; j < cities.length; j++) {
				MiaoAera a = new MiaoAera();
				a.setAreaName(cities[j]);

				// 选中状态
				if (a.getAreaName().equals(city)) {
					a.setState(MiaoAeraStateEnum.SELECTED);
				} else {
					a.setState(MiaoAeraStateEnum.NULL);
				}

				aeras.add(a);
			}
		}
	}
}
