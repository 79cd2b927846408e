/*
 * Describes one menu group. It ties the group to a bar by barid and carries its own id, type and
 * name, two sets of three size-tiered icon paths, and an ordered list of FuncsByWeb buttons. MyApp
 * and MyContent keep lists of these groups by reference, so a change made through one holder shows
 * wherever that same group object is reachable.
 */
package com.raldedex;

import java.util.ArrayList;

/*
 * 菜单实体类  其里面包含多个按钮
 */
public class FuncsGroup {
	private String barid; // 所属菜单栏的id
	private String id ; //   菜单的id 
	private String infotype; // 菜单的type
	private String name; // 菜单的名称
	
	private String icon480;//图标路径 
	/**
	 * The 800 and 960 fields follow the 480 pattern, one path per size tier, and each is an
	 * independent string with no fallback to another tier.
	 */
	private String icon800;
	private String icon960;
	private String iconbut480;//图标按钮路径
	private String iconbut800;
	private String iconbut960;
	
	/**
	 * Starts empty rather than null. The getter returns this same list, so callers fill it in
	 * place, while the setter swaps in a different list, which may be null.
	 */
	private ArrayList<FuncsByWeb> funcsbyweb_list = new ArrayList<FuncsByWeb>();
	
	public String getIcon480() {
		return icon480;
	}
	public void setIcon480(String icon480) {
		this.icon480 = icon480;
	}
	public String getIcon800() {
		return icon800;
	}
	public void setIcon800(String icon800) {
		this.icon800 = icon800;
	}
	public String getIcon960() {
		return icon960;
	}
	public void setIcon960(String icon960) {
		this.icon960 = icon960;
	}
	public String getIconbut480() {
		return iconbut480;
	}
	public void setIconbut480(String iconbut480) {
		this.iconbut480 = iconbut480;
	}
	public String getIconbut800() {
		return iconbut800;
	}
	public void setIconbut800(String iconbut800) {
		this.iconbut800 = iconbut800;
	}
	public String getIconbut960() {
		return iconbut960;
	}
	public void setIconbut960(String iconbut960) {
		this.iconbut960 = iconbut960;
	}
	public String getBarid() {
		return barid;
	}
	public ArrayList<FuncsByWeb> getFuncsbyweb_list() {
		return funcsbyweb_list;
	}
	public void setFuncsbyweb_list(ArrayList<FuncsByWeb> funcsbyweb_list) {
		this.funcsbyweb_list = funcsbyweb_list;
	}
	public void setBarid(String barid) {
		this.barid = barid;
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
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	
	
}
