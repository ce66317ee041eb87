/*
 * First step of region picking: it lists every province with a next-level mark, sends the tapped
 * province and the caller's current city to SelectCityActivity, and when that screen answers
 * RESULT_OK passes the province and the chosen city back to its own caller and closes.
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

public class SelectProvinceActivity extends BaseActivity {

	/**
	 * Tags the city request so onActivityResult can tell its answer apart.
	 */
	public static int REQUEST_CODE_CITY = 999;

	ListView listView;
	AdapterSelectAera adapter;
	String province; // 省

	String city; // 市
	List<MiaoAera> aeras = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_select_province);

		loadProvinces();
		initViews();
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.select_province_list);
		adapter = new AdapterSelectAera(this, aeras);

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// 下一级(市级)
				Intent i = new Intent(SelectProvinceActivity.this, SelectCityActivity.class);
				// The province is stored in the field here because onActivityResult needs it later
				// to build the result.
				province = aeras.get(position).getAreaName();
				i.putExtra("PROVINCE", province);
				i.putExtra("CITY", city);
				startActivityForResult(i, REQUEST_CODE_CITY);
			}

		});

		listView.setAdapter(new AdapterSelectAera(this, aeras));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled city screen returns another result code, so the province list stays open for
		// another choice.
		if (requestCode == REQUEST_CODE_CITY && resultCode == Activity.RESULT_OK) {
			Intent i = new Intent();
			city = data.getStringExtra("CITY");
			i.putExtra("PROVINCE", province);
			i.putExtra("CITY", city);
			setResult(Activity.RESULT_OK, i);
			finish();
		}
	}

	public void loadProvinces() {
		aeras = new ArrayList<MiaoAera>();

		Intent i = getIntent();
		// The incoming PROVINCE only seeds the field and marks no province row; the CITY extra is
		// forwarded to the city screen so it can mark the current city.
		province = i.getStringExtra("PROVINCE");
		city = i.getStringExtra("CITY");
		String[] provinces = SelectAera.getInstance(this).getProvinces();
		for (int j = 0; j < provinces.length; j++) {
			MiaoAera a = new MiaoAera();
			a.setAreaName(provinces[j]);
			a.setState(MiaoAeraStateEnum.NEXT);
			aeras.add(a);
		}
	}
}
