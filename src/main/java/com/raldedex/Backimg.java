/*
 * Holds three image URL strings for one background, one for each size tier named 480, 800 and 960,
 * each kept as given with no checks.
 */
package com.raldedex;

public class Backimg {
	private String img_url480;
	private String img_url800;
	private String img_url960;
	public String getImg_url480() {
		return img_url480;
	}
	public void setImg_url480(String img_url480) {
		this.img_url480 = img_url480;
	}
	public String getImg_url800() {
		return img_url800;
	}
	public void setImg_url800(String img_url800) {
		this.img_url800 = img_url800;
	}
	public String getImg_url960() {
		return img_url960;
	}
	public void setImg_url960(String img_url960) {
		this.img_url960 = img_url960;
	}
	
	
}
