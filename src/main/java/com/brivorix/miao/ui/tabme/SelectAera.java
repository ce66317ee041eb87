/*
 * Process-wide region table built once from the city.json asset: the file is read into a JSON
 * tree, flattened into a province array plus name-keyed city and area maps, and the tree is then
 * dropped. Callers get the one instance through getInstance and query provinces or a province's
 * cities.
 */
package com.brivorix.miao.ui.tabme;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectAera {
	private String[] provinces;
	private Map<String, String[]> provinceCities;
	private Map<String, String[]> cityAreas;
	private String defaultText = "";
	private JSONObject cityJson;

	static SelectAera instance;

	public static SelectAera getInstance(Context context) {
		if (instance == null) {
			instance = new SelectAera(context);
		}
		return instance;
	}

	/**
	 * readCityFile must run before parseCities, which reads the cityJson it fills.
	 */
	private SelectAera(Context context) {
		provinceCities = new HashMap<String, String[]>();
		cityAreas = new HashMap<String, String[]>();
		readCityFile(context);
		parseCities();
	}

	private void readCityFile(Context context) {
		try {
			// Bytes are gathered in 2 KB chunks and decoded as UTF-8 only once at the end, so a
			// multi-byte character split across chunks still decodes correctly.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int count = -1;
			InputStream is = context.getAssets().open("city.json");
			byte[] bs = new byte[1024 * 2];
			while ((count = is.read(bs)) != -1) {
				out.write(bs, 0, count);
			}
			is.close();
			cityJson = new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseCities() {
		try {
			JSONArray pa = cityJson.getJSONArray("citylist");
			provinces = new String[pa.length()];
			// 省 province
			for (int i = 0; i < pa.length(); i++) {
				JSONObject p = pa.getJSONObject(i);
				String provinceName = p.getString("p"); // 省的名字
				provinces[i] = provinceName;
				// A province with no "c" array is still listed in provinces but gets no
				// provinceCities entry, so getCities returns null for it.
				JSONArray ca = null; // 市 city list
				try {
					ca = p.getJSONArray("c");
				} catch (Exception e) {
					continue;
				}
				String cities[] = new String[ca.length()];
				for (int j = 0; j < ca.length(); j++) {
					// 市 city
					JSONObject c = ca.getJSONObject(j);
					cities[j] = c.getString("n");
					
					JSONArray aa = null; // 区 area array
					// A city without an "a" array keeps its name in cities but is left out of
					// cityAreas.
					try {
						aa = c.getJSONArray("a");
					} catch (Exception e) {
						continue;
					}
					// 县 area
					String areas[] = new String[aa.length()];
					for (int k = 0; k < aa.length(); k++) {
						JSONObject a = aa.getJSONObject(k);
						areas[k] = a.getString("s");
					}
					cityAreas.put(cities[j], areas);
				}
				provinceCities.put(provinceName, cities);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		cityJson = null;
	}

	/** 得到省 */
	public String[] getProvinces() {
		return provinces;
	}

	/** 得到某个省的市 */
	public String[] getCities(String provinceKey) {
		return provinceCities.get(provinceKey);
	}

}
