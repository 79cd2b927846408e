package com.raldedex;

/*
 * 紧急救援电话
 */
public class Tel {
	/**
	 * The emergency number and its line of text; both stay null until set.
	 */
	private String telephone;
	private String content;
	/**
	 * Plain accessors without checks; a null that is set is kept.
	 */
	public String getTelephone() {
		return telephone;
	}
	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	
}
