package com.raldedex;

/*
 * 配置文件的版本
 */
public class Version {
	/**
	 * The configuration's update time, "yyyy-MM-dd HH:mm:ss"; null until set.
	 */
	private String update;
	/**
	 * The format is not checked, so any text is kept.
	 */
	public String getUpdate() {
		return update;
	}
	public void setUpdate(String update) {
		this.update = update;
	}
	
	
}
