package com.raldedex;

/*
 * 网页下方的一个按钮
 */
public class Buttons {
	/**
	 * The button's word and the id of the function it opens; both stay null until set.
	 */
	private String name;
	private String forwardfuncid;
	/**
	 * Plain accessors without checks; a null that is set is kept.
	 */
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getForwardfuncid() {
		return forwardfuncid;
	}
	public void setForwardfuncid(String forwardfuncid) {
		this.forwardfuncid = forwardfuncid;
	}
	
	
}
