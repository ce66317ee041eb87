/*
 * Screen-space helpers for the map tab. fillMapBounds writes into a Bundle the map centre, the
 * visible corner coordinates, an enlarged cache area and the zoom. needReload uses those keys to
 * test whether a new centre or zoom level has left the cached area, and GetMapVoiceTask reads the
 * cache keys to query voices, so the key names must stay in step. clusterVoices groups voices
 * whose projected screen points lie within 40 pixels of a cluster's first voice.
 */
package com.brivorix.miao.ui.tabmap;

import android.graphics.Point;
import android.os.Bundle;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.model.LatLng;
import com.brivorix.miao.avos.model.MapVoice;

import java.util.ArrayList;
import java.util.List;

public class MapCaculate {
	/**
	 * Squared pixel threshold: 1600 = 40 × 40, so two markers closer than 40 px on screen share a
	 * cluster, with no square root needed.
	 */
	final static double maxDistance2 = 1600D;
	
	private static float squaredDistance(int x1, int y1, int x2, int y2){
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
	}
	
	protected static void fillMapBounds(MapView mapView, Bundle bundle) throws Exception{
		if(bundle == null)
			throw new Exception("bundle id empty");
		
		double middleLatitude = mapView.getMap().getMapStatus().target.latitude;
		double middleLongitude = mapView.getMap().getMapStatus().target.longitude;
		
		bundle.putDouble("middleLatitude",middleLatitude);
		bundle.putDouble("middleLongitude",middleLongitude);
		
		int bottom  =mapView.getBottom();
		int top = mapView.getTop();
		int right = mapView.getRight();
		int left = mapView.getLeft();
		// The view's top-right and bottom-left pixels are projected to give the north-east and
		// south-west corners.
		LatLng neGeoPoint = mapView.getMap().getProjection().fromScreenLocation(new Point(right,top));
		LatLng swGeoPoint = mapView.getMap().getProjection().fromScreenLocation(new Point(left,bottom));
		
		double neLatitude = neGeoPoint.latitude;
		double neLongitude = neGeoPoint.longitude;
		double swlatitude = swGeoPoint.latitude;
		double swLongitude = swGeoPoint.longitude;
		
		bundle.putDouble("neLatitude",neLatitude);
		bundle.putDouble("neLongitude",neLongitude);
		bundle.putDouble("swlatitude",swlatitude);
		bundle.putDouble("swLongitude",swLongitude);
		
		// Enlarges the rectangle by 20% of its width and height on each side. For left 0, right
		// 1000, top 0, bottom 1500: north-east pixel (1200, -300), south-west pixel (-200, 1800),
		// so the cache spans 1400 × 2100 px.
		LatLng cacheNeGeoPoint = mapView.getMap().getProjection().fromScreenLocation(new Point((int)((right - left)  * 0.2 + right), (int)((top - bottom) * 0.2 + top)));
		LatLng cacheSwGeoPoint = mapView.getMap().getProjection().fromScreenLocation(new Point((int)((left - (right - left) * 0.2)), (int)(bottom - (top - bottom) * 0.2)));
		
		double cacheNeLatitude = cacheNeGeoPoint.latitude;
		double cacheNeLongitude = cacheNeGeoPoint.longitude;
		double cacheSwlatitude = cacheSwGeoPoint.latitude;
		double cacheSwLongitude = cacheSwGeoPoint.longitude;
		
		bundle.putDouble("cacheNeLatitude",cacheNeLatitude);
		bundle.putDouble("cacheNeLongitude",cacheNeLongitude);
		bundle.putDouble("cacheSwLatitude",cacheSwlatitude);
		bundle.putDouble("cacheSwLongitude",cacheSwLongitude);
		
		// The zoom is stored so that needReload can compare integer zoom levels.
		float cacheZoom = mapView.getMap().getMapStatus().zoom;
		bundle.putFloat("cacheZoom",cacheZoom);
	}
	
	public static void clusterVoices(List<MapVoice> voices, List<List<MapVoice>> clusters, Projection projection) throws Exception{
		if(voices == null || clusters == null)
			throw new Exception("param is null");
		
		// Greedy: each voice still in the list seeds a cluster, and later voices within range of
		// that seed are moved into it and removed from voices. The caller's list is therefore
		// changed, and it ends up holding only the seeds. Distance is measured only to the seed:
		// with A(0,0), B(30,0) and C(60,0), B joins A (900 < 1600) but C does not (3600), even
		// though C is 30 px from B.
		for(int i = 0; i < voices.size(); i++){
			Point point = projection.toScreenLocation(new LatLng(voices.get(i).getPosition().getLatitude(), voices.get(i).getPosition().getLongitude()));
			
			List<MapVoice> aCluster = new ArrayList<MapVoice>();
			aCluster.add(voices.get(i));
			// Iterating j downward means removing index j never shifts an index still to be
			// visited.
			for(int j = voices.size() - 1; j > i; j--){
				Point anotherPoint = projection.toScreenLocation(new LatLng(voices.get(j).getPosition().getLatitude(), voices.get(j).getPosition().getLongitude()));	
				if(squaredDistance(point.x,point.y,anotherPoint.x,anotherPoint.y) < maxDistance2){
					aCluster.add(voices.get(j));
					voices.remove(j);
				}
			}
			// Singletons are added too, and clusters is only appended to, never cleared, so the
			// caller must pass an empty list for a fresh result.
			clusters.add(aCluster);
		}
	}
	
	final static double loadExceptionRate = 1.1;
	protected static boolean needReload(Bundle cacheMapBounds, Bundle newMapBounds) throws Exception{
		if(cacheMapBounds == null || newMapBounds == null)
			throw new Exception("bundle is null");
		
		// Size of the cached area in each axis, taken from the keys fillMapBounds wrote.
		double latitudeRange = Math.abs(cacheMapBounds.getDouble("cacheSwLatitude")  - cacheMapBounds.getDouble("cacheNeLatitude"));
		double longitudeRange = Math.abs(cacheMapBounds.getDouble("cacheNeLongitude")  - cacheMapBounds.getDouble("cacheSwLongitude"));
		
		double middleLatitude = newMapBounds.getDouble("middleLatitude");
		double middleLongitude = newMapBounds.getDouble("middleLongitude");
		
		// The sum of the distances from the centre to both edges equals the range while the centre
		// is inside, and grows by twice the overshoot outside. With cache latitudes 30.0 to 31.0,
		// a centre at 31.04 gives 1.08 (no reload), while 31.06 gives 1.12 > 1.1 (reload). So the
		// centre may leave the area by up to 5% of its size.
		double latitudeTemp =  Math.abs(middleLatitude - cacheMapBounds.getDouble("cacheNeLatitude")) + Math.abs(middleLatitude - cacheMapBounds.getDouble("cacheSwLatitude"));
		double longitudeTemp =  Math.abs(middleLongitude - cacheMapBounds.getDouble("cacheNeLongitude")) + Math.abs(middleLongitude - cacheMapBounds.getDouble("cacheSwLongitude"));
		
		if(
				(latitudeTemp  > loadExceptionRate * Math.abs(latitudeRange))
		|| (longitudeTemp  > loadExceptionRate * Math.abs(longitudeRange))
		|| (int)cacheMapBounds.getFloat("cacheZoom") != (int)newMapBounds.getFloat("cacheZoom")
		)
			return true;
	
		return false;
	}
}
