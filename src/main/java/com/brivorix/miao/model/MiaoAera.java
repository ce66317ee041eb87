/*
 * Area entry holding a name and a MiaoAeraStateEnum. New instances start with an empty name and
 * the NULL state.
 */
package com.brivorix.miao.model;

public class MiaoAera {

	private String areaName = "";
	private MiaoAeraStateEnum state = MiaoAeraStateEnum.NULL;
	
	public String getAreaName() {
		return areaName;
	}
	public void setState(MiaoAeraStateEnum state) {
		this.state = state;
	}
	
	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}
	public MiaoAeraStateEnum getState() {
		return state;
	}
}
