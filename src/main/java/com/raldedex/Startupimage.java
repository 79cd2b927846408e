/*
 * Holds the three startup image strings the parser reads from the imgurl480, imgurl800 and
 * imgurl960 elements, each null until its setter is called.
 */
package com.raldedex;

public class Startupimage {
	private String imgurl480;
	private String imgurl800;
	private String imgurl960;
	public Startupimage() {
		super();
		
	}
	public String getImgurl480() {
		return imgurl480;
	}
	public void setImgurl480(String imgurl480) {
		this.imgurl480 = imgurl480;
	}
	public String getImgurl800() {
		return imgurl800;
	}
	public void setImgurl800(String imgurl800) {
		this.imgurl800 = imgurl800;
	}
	public String getImgurl960() {
		return imgurl960;
	}
	public void setImgurl960(String imgurl960) {
		this.imgurl960 = imgurl960;
	}
	
	
}
