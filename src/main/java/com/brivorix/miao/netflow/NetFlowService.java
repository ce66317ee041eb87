/*
 * Groups static class-level fields shared by all callers: installed packages, a package name, its
 * info and manager, two long counters that start at zero, and two files.
 */
package com.brivorix.miao.netflow;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.List;

public class NetFlowService {
	static List<PackageInfo> installedPackages = null;
	static PackageInfo packageInfo  = null;
	static String packageName = null; 
	static PackageManager packageManager  = null;
	static long rxBytes = 0;
	static long txBytes = 0;
	static File trafficFile=null;
	static File statsFile=null;
	
public static void init(Context context){
	
}


public static void loadPackage(Context context,String pkgName)
{
	
}

}
