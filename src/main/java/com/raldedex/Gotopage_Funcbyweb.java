/*
 * Holds three strings that name a page target: an id, a title and a type. MyApp and MyContent keep
 * lists of these next to their FuncsGroup lists.
 */
package com.raldedex;

/*
 * 与funcbyweb 一对一
 */
public class Gotopage_Funcbyweb {
	private String gotopage_id;
	private String gotopage_title;
	private String gotopage_infotype;
	public String getGotopage_id() {
		return gotopage_id;
	}
	public void setGotopage_id(String gotopage_id) {
		this.gotopage_id = gotopage_id;
	}
	public String getGotopage_infotype() {
		return gotopage_infotype;
	}
	public void setGotopage_infotype(String gotopage_infotype) {
		this.gotopage_infotype = gotopage_infotype;
	}
	public String getGotopage_title() {
		return gotopage_title;
	}
	public void setGotopage_title(String gotopage_title) {
		this.gotopage_title = gotopage_title;
	}
	
	
	
}
