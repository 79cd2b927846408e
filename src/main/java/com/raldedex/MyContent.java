/*
 * Holds one parsed content set: update flag, image path, startup image, phone info, bar
 * background, menu groups and page targets. Its fields match each of the two parallel sets in
 * MyApp field for field, and it has no logic of its own.
 */
package com.raldedex;

import java.util.ArrayList;

/*
 * 内容解析
 */
public class MyContent {
	String update = null;
	ImgPath imagpath ;
	Startupimage startupimage;
	Tel tel;
	
	Backimg bar_backimg ;
	

	/**
	 * Both lists start empty while the other fields start null. An instance that was never filled
	 * therefore gives empty lists but null for update, imagpath and the rest.
	 */
	ArrayList<FuncsGroup> funcsgroup = new ArrayList<FuncsGroup> (){};
	
	ArrayList<Gotopage_Funcbyweb> gotopage_funcbyweb = new ArrayList<Gotopage_Funcbyweb>(){};

	 public String getUpdate() {
		return update;
	}
	public void setUpdate(String update) {
		this.update = update;
	}
	public ImgPath getImagpath() {
		return imagpath;
	}
	public void setImagpath(ImgPath imagpath) {
		this.imagpath = imagpath;
	}
	public Startupimage getStartupimage() {
		return startupimage;
	}
	public void setStartupimage(Startupimage startupimage) {
		this.startupimage = startupimage;
	}
	public Tel getTel() {
		return tel;
	}
	public void setTel(Tel tel) {
		this.tel = tel;
	}
	public Backimg getBar_backimg() {
		return bar_backimg;
	}
	public void setBar_backimg(Backimg bar_backimg) {
		this.bar_backimg = bar_backimg;
	}

	public ArrayList<FuncsGroup> getFuncsgroup() {
		return funcsgroup;
	}
	public void setFuncsgroup(ArrayList<FuncsGroup> funcsgroup) {
		this.funcsgroup = funcsgroup;
	}
	public ArrayList<Gotopage_Funcbyweb> getGotopage_funcbyweb() {
		return gotopage_funcbyweb;
	}
	public void setGotopage_funcbyweb(
			ArrayList<Gotopage_Funcbyweb> gotopage_funcbyweb) {
		this.gotopage_funcbyweb = gotopage_funcbyweb;
	}
	
	
}
