/*
 * Application subclass holding state shared across the app. It keeps two parallel sets of parsed
 * content (menu groups, page targets, update flag, image path, startup image, phone info and bar
 * background), plus an update status, three phone strings and one imageCache. Android creates one
 * Application object per process, so every component that reaches it reads and writes the same
 * fields. Nothing here loads or saves data: values reflect only the last setter call and are lost
 * when the process ends.
 */
package com.raldedex;

import android.app.Application;

import com.dorbero.car4s.util.imageCache;

import java.util.ArrayList;

/*
 * 变量共享
 */
public class MyApp extends Application{
	/**
	 * The trailing {} makes each list an anonymous ArrayList subclass that otherwise acts like a
	 * plain ArrayList. Both lists start empty, not null.
	 */
	ArrayList<FuncsGroup> funcsgroup = new ArrayList<FuncsGroup> (){};
	ArrayList<FuncsGroup> funcsgroup1 = new ArrayList<FuncsGroup> (){};
	
	
	
	String updatestatus;

	
	
	public String getUpdatestatus() {
		return updatestatus;
	}

	public void setUpdatestatus(String updatestatus) {
		this.updatestatus = updatestatus;
	}

	/**
	 * Built once along with the Application and given no setter, so every caller of getCache
	 * shares this one instance.
	 */
	private  imageCache cache =  new imageCache(); // 一个缓冲类
	
	ArrayList<Gotopage_Funcbyweb> gotopage_funcbyweb = new ArrayList<Gotopage_Funcbyweb>(){};
	ArrayList<Gotopage_Funcbyweb> gotopage_funcbyweb1 = new ArrayList<Gotopage_Funcbyweb>(){};

	public imageCache getCache() {
		return cache;
	}

	/**
	 * These fields, like their 1-suffixed copies below, start null until a setter runs. The second
	 * set mirrors the first but is read and written only through its own 1-suffixed accessors.
	 */
	String update = null;
	ImgPath imagpath ;
	Startupimage startupimage;
	Tel tel;
	
	Backimg bar_backimg ;
	String update1 = null;
	ImgPath imagpath1 ;
	Startupimage startupimage1;
	Tel tel1;
	Backimg bar_backimg1 ;
	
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

	public String getUpdate1() {
		return update1;
	}

	public void setUpdate1(String update1) {
		this.update1 = update1;
	}

	public ImgPath getImagpath1() {
		return imagpath1;
	}

	public void setImagpath1(ImgPath imagpath1) {
		this.imagpath1 = imagpath1;
	}

	public Startupimage getStartupimage1() {
		return startupimage1;
	}

	public void setStartupimage1(Startupimage startupimage1) {
		this.startupimage1 = startupimage1;
	}

	public Tel getTel1() {
		return tel1;
	}

	public void setTel1(Tel tel1) {
		this.tel1 = tel1;
	}

	public Backimg getBar_backimg1() {
		return bar_backimg1;
	}

	public void setBar_backimg1(Backimg bar_backimg1) {
		this.bar_backimg1 = bar_backimg1;
	}

	public ArrayList<FuncsGroup> getFuncsgroup1() {
		return funcsgroup1;
	}

	public void setFuncsgroup1(ArrayList<FuncsGroup> funcsgroup1) {
		this.funcsgroup1 = funcsgroup1;
	}

	public ArrayList<Gotopage_Funcbyweb> getGotopage_funcbyweb1() {
		return gotopage_funcbyweb1;
	}

	public void setGotopage_funcbyweb1(
			ArrayList<Gotopage_Funcbyweb> gotopage_funcbyweb1) {
		this.gotopage_funcbyweb1 = gotopage_funcbyweb1;
	}
	
	/**
	 * Start as empty strings rather than null and are public, so code reads and writes them
	 * directly with no accessors.
	 */
	public String phonek = "";
	public String phonef = "";
	public String phonex = "";
	
}
