/*
 * Walks a list of voice groups in row-major order to choose the next unplayed voice, storing
 * played positions in a Bundle under the string key row*columnCount+col. nextIndex steps forward
 * one cell, skipPlayed repeats that past marked cells, and pickNext takes the first unplayed cell
 * unless MapCaculate.needReload reports it against mapBound, in which case it moves to the next
 * unplayed one.
 */
package com.brivorix.miao.ui.tabmap;

import android.os.Bundle;

import com.brivorix.miao.avos.model.MapVoice;

import java.util.List;

public class VoicePlayMark {
	Bundle playedMarks = new Bundle();
	int position = 0;
	
	int columnCount = -1;
	
	public VoicePlayMark(int columnCount){
		this.columnCount = columnCount;
	}
	
	/**
	 * With group sizes [2,3]: (0,1) gives (1,0), (1,2) gives (-1,-1), and a row outside the list
	 * gives (-1,-1).
	 */
	private int[] nextIndex(List<List<MapVoice>> groups,int oldRow,int oldCol){	
		int[] pos = new int[2];
		if(oldRow<groups.size()&&oldRow>=0){
			if(oldCol<groups.get(oldRow).size()-1){
				pos[0]=oldRow;
				pos[1]=oldCol+1;
			}else{
				if(oldRow<groups.size()-1){
					pos[0] = oldRow+1;
					pos[1] = 0;
				}else{
					pos[0] = -1;
					pos[1] = -1;
				}
			}
		}else{
			pos[0] = -1;
			pos[1] = -1;
		}
		return pos;
	}
	
	private int[] skipPlayed(List<List<MapVoice>> groups,int oldRow,int oldCol){
		int[] pos = nextIndex(groups,oldRow,oldCol);
		// A missing key reads as false, so the first unmarked cell ends the recursion.
		if(playedMarks.getBoolean(""+(pos[0]*columnCount+pos[1]))){
			return skipPlayed(groups,pos[0],pos[1]);
		}else{
			return pos;
		}
	}
	
	public void clearPlayed(){
		playedMarks.clear();
	}
	
	public void markPlayed(int r,int c){
		playedMarks.putBoolean(""+(columnCount*r+c), true);
	}
	
	public int[] pickNext(List<List<MapVoice>> groups,Bundle mapBound) throws Exception{
		int[] pos = skipPlayed(groups,0,-1);//first voice
		
		Bundle bundle = new Bundle();
		
		if(pos[0]>=0&&pos[1]>=0){
			bundle.putDouble("middleLongitude",  groups.get(pos[0]).get(pos[1]).getPosition().getLongitude());
			bundle.putDouble("middleLatitude",  groups.get(pos[0]).get(pos[1]).getPosition().getLatitude());
			bundle.putFloat("cacheZoom", mapBound.getFloat("cacheZoom"));
			
			if(!MapCaculate.needReload(mapBound,bundle)){
				return pos;
			}
		}
		
		pos = skipPlayed(groups,pos[0],pos[1]);
		return pos;
	}
}
