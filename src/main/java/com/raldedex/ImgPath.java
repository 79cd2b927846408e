/*
 * Pairs a name with a path string, both stored as given with no checks.
 */
package com.raldedex;

/*
 * 图像路径
 */
public class ImgPath {
	private String name;
	private String serpath;
	public String getSerpath() {
		return serpath;
	}
	public void setSerpath(String serpath) {
		this.serpath = serpath;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
}
