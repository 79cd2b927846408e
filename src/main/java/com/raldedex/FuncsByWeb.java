/*
 * Holds one button's data as plain strings: an id, a type, a title, three image paths by size tier
 * and a url, plus a nested list of Buttons entries. Every value is stored as given, with nothing
 * parsed or checked.
 */
package com.raldedex;

import java.util.ArrayList;

/*
 * 一个按钮的信息类
 */
public class FuncsByWeb {
	private String buttonnum;
	private String id;
	private String infotype;
	private String title;
	private String img480;
	private  String img800;
	private String img960;
	private String url;
	
	/**
	 * Starts as an empty list, so reading it before any set gives no null. The getter hands out
	 * this same list, so adding to the result changes this object, while the setter replaces the
	 * list outright, null included.
	 */
	private ArrayList<Buttons>  buttons_list = new ArrayList<Buttons>();
	public ArrayList<Buttons> getButtons_list() {
		return buttons_list;
	}
	public void setButtons_list(ArrayList<Buttons> buttons_list) {
		this.buttons_list = buttons_list;
	}
	public String getButtonnum() {
		return buttonnum;
	}
	public void setButtonnum(String buttonnum) {
		this.buttonnum = buttonnum;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getInfotype() {
		return infotype;
	}
	public void setInfotype(String infotype) {
		this.infotype = infotype;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getImg480() {
		return img480;
	}
	public void setImg480(String img480) {
		this.img480 = img480;
	}
	public String getImg800() {
		return img800;
	}
	public void setImg800(String img800) {
		this.img800 = img800;
	}
	public String getImg960() {
		return img960;
	}
	public void setImg960(String img960) {
		this.img960 = img960;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	
	
}
