/*
 * Reads an XML configuration from a stream with Android's pull parser and builds model objects
 * from it. It handles version, tel, startupimage, imgpath and bar_backimg entries, plus a funcs
 * tree of groups, each group's page functions and each function's buttons. parseDateSource has to
 * run first. It leaves the last object of each kind and the group list in the fields, which
 * initmyapp or initmyapp1 then hand to MyApp and printout writes to standard output. Elements are
 * routed by tag name and by which current objects are non-null, not by nesting depth, so the same
 * name at two levels goes to the outer object.
 */
package com.raldedex;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PullParseService {
	Context context;
	MyApp myapp;
	/**
	 * Current object of each kind: it is replaced at its start tag and filled by later leaf tags,
	 * and after parsing it still holds the last one seen, while the matching list collects every
	 * one at its end tag.
	 */
	Tel tel = null;
	List<Tel> tels = null;
	Startupimage startupimage = null;
	List<Startupimage> startupimages = null;
	ImgPath imgPath = null;
	List<ImgPath> imgPaths = null;
	Version version = null;
	List<Version> versions = null;

	/**
	 * Stays null until a funcs start tag, and that is what switches on all the group, function and
	 * button handling in the parse loop.
	 */
	ArrayList<FuncsGroup> funcsgroup_list = null;
	FuncsGroup group = null;
	/**
	 * Current function and button; like the other current objects they are not cleared at end
	 * tags, so they stay the target of matching leaf tags until the next funcbyweb or button start
	 * tag.
	 */
	FuncsByWeb group_funcs = null;
	ArrayList<FuncsByWeb> funcsbyweb_list = null;
	Buttons button = null;
	ArrayList<Buttons> buttons_list = null;
	Backimg bar_backimg = null;
	List<Backimg> backimgs = null;
	

	
	public PullParseService(Context _context, MyApp _myapp) {
		this.context = _context;
		this.myapp = _myapp;
	}

	/**
	 * Walks the XML event by event and fills the lists, then returns their toString output joined
	 * together for testing. A funcs, page or buttons section that the document never opens shows
	 * as "null" there.
	 */
	public String parseDateSource(InputStream is) throws Exception {
		//返回String  用来测试
		XmlPullParser xmlPullParser = Xml.newPullParser();
		// 设置输入流 并指明编码方式
		xmlPullParser.setInput(is, "UTF-8");

		// 产生第一次事件
		int eventType = xmlPullParser.getEventType();

		// 判断当前事件是否为文档结束事件
		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			// START_DOCUMENT is the event the parser reports right after setInput, so these five
			// lists exist before any element is seen and are not null when the result string is
			// built.
			case XmlPullParser.START_DOCUMENT:
				// 初始化

				versions = new ArrayList<Version>();
				tels = new ArrayList<Tel>();

				startupimages = new ArrayList<Startupimage>();
				imgPaths = new ArrayList<ImgPath>();

				backimgs = new ArrayList<Backimg>();

				break;
			case XmlPullParser.START_TAG:

				// 如果XML元素为start标签 获取标签名
				if ("version".equals(xmlPullParser.getName())) {
					version = new Version();

				} else if ("tel".equals(xmlPullParser.getName())) {
					tel = new Tel();
				} else if ("startupimage".equals(xmlPullParser.getName())) {
					startupimage = new Startupimage();
				} else if ("imgpath".equals(xmlPullParser.getName())) {
					imgPath = new ImgPath();
				} else if ("bar_backimg".equals(xmlPullParser.getName())) {
					bar_backimg = new Backimg();
				} else if ("funcs".equals(xmlPullParser.getName())){
					funcsgroup_list = new ArrayList<FuncsGroup>();
				}
				// 遇到funcs标签之后才解析功能组及其下属的功能和按钮
				if (funcsgroup_list != null) {
					if ("group".equals(xmlPullParser.getName())) {
						group = new FuncsGroup();
						// A group without a page element has no functions of its own.
						funcsbyweb_list = null;

					}
					if (group != null) {
						if ("barid".equals(xmlPullParser.getName())) {
							group.setBarid(xmlPullParser.nextText());

						}
						if ("id".equals(xmlPullParser.getName())) {
							group.setId(xmlPullParser.nextText());

						}
						if ("infotype".equals(xmlPullParser.getName())) {
							group.setInfotype(xmlPullParser.nextText());

						}
						if ("name".equals(xmlPullParser.getName())) {
							group.setName(xmlPullParser.nextText());

						}
						if ("icon480".equals(xmlPullParser.getName())) {
							group.setIcon480(xmlPullParser.nextText());

						}

						if ("iconbut480".equals(xmlPullParser.getName())) {
							group.setIconbut480(xmlPullParser.nextText());

						}
						if ("icon800".equals(xmlPullParser.getName())) {
							group.setIcon800(xmlPullParser.nextText());

						}
						if ("iconbut800".equals(xmlPullParser.getName())) {
							group.setIconbut800(xmlPullParser.nextText());

						}
						if ("icon960".equals(xmlPullParser.getName())) {
							group.setIcon960(xmlPullParser.nextText());

						}
						if ("iconbut960".equals(xmlPullParser.getName())) {
							group.setIconbut960(xmlPullParser.nextText());

						}
						// Each page element gets a new list, so groups do not share function
						// lists; the group only receives its list at its own end tag.
						if ("page".equals(xmlPullParser.getName())) {
							funcsbyweb_list = new ArrayList<FuncsByWeb>();
						}
						if (funcsbyweb_list != null) {
							if ("funcbyweb".equals(xmlPullParser.getName())) {
								group_funcs = new FuncsByWeb();
							}
							if (group_funcs != null) {
								if ("func_id".equals(xmlPullParser.getName())) {
									group_funcs.setId(xmlPullParser.nextText());

								}
								if ("func_infotype".equals(xmlPullParser
										.getName())) {
									group_funcs.setInfotype(xmlPullParser
											.nextText());

								}

								if ("title".equals(xmlPullParser.getName())) {
									group_funcs.setTitle(xmlPullParser
											.nextText());

								}
								if ("img480".equals(xmlPullParser.getName())) {
									group_funcs.setImg480(xmlPullParser
											.nextText());

								}

								if ("img800".equals(xmlPullParser.getName())) {
									group_funcs.setImg800(xmlPullParser
											.nextText());

								}

								if ("img960".equals(xmlPullParser.getName())) {
									group_funcs.setImg960(xmlPullParser
											.nextText());

								}
								if ("url".equals(xmlPullParser.getName())) {
									group_funcs
											.setUrl((xmlPullParser.nextText()));
								}

								if ("buttonnum".equals(xmlPullParser.getName())) {
									group_funcs.setButtonnum(xmlPullParser
											.nextText());

								}
								if ("buttons".equals(xmlPullParser.getName())) {
									// A fresh list for each buttons element; it is attached to the
									// current function only at a button end tag, so a function
									// whose buttons element holds no button never gets it.
									buttons_list = new ArrayList<Buttons>();
								}
								if (buttons_list != null) {
									if ("button".equals(xmlPullParser.getName())) {
										button = new Buttons();
									}
									if (button != null) {
										if ("button_name"
												.equals(xmlPullParser.getName())) {
											button.setName(xmlPullParser.nextText());

										}

										if ("forwardfuncid".equals(xmlPullParser
												.getName())) {
											button.setForwardfuncid(xmlPullParser
													.nextText());

										}

									}

								}

							}
						}

					}
				}

				// These checks run for every start tag, including ones inside funcs, so a version,
				// tel, startupimage, imgpath or bar_backimg opened earlier still picks up a
				// matching leaf tag later in the document.
				if (version != null) {
					if ("update".equals(xmlPullParser.getName())) {
						version.setUpdate(xmlPullParser.nextText());

					}

				}

				if (tel != null) {

					if ("telephone".equals(xmlPullParser.getName())) {
						tel.setTelephone(xmlPullParser.nextText());

					}
					if ("content".equals(xmlPullParser.getName())) {
						tel.setContent(xmlPullParser.nextText());

					}

				}

				if (startupimage != null) {

					if ("imgurl480".equals(xmlPullParser.getName())) {
						startupimage.setImgurl480((xmlPullParser.nextText()));

					}

					if ("imgurl800".equals(xmlPullParser.getName())) {
						startupimage.setImgurl800((xmlPullParser.nextText()));

					}
					if ("imgurl960".equals(xmlPullParser.getName())) {
						startupimage.setImgurl960((xmlPullParser.nextText()));

					}
				}

				if (imgPath != null) {
					if ("serpath".equals(xmlPullParser.getName())) {

						imgPath.setSerpath(xmlPullParser.nextText());

					}

					if ("pathname".equals(xmlPullParser.getName())) {
						imgPath.setName(xmlPullParser.nextText());

					}

				}
				
				if (bar_backimg != null) {
					if ("img_url480".equals(xmlPullParser.getName())) {
                           bar_backimg.setImg_url480(xmlPullParser.nextText());

					}

					if ("img_url800".equals(xmlPullParser.getName())) {
						bar_backimg.setImg_url800(xmlPullParser.nextText());

					}
					if ("img_url960".equals(xmlPullParser.getName())) {
						bar_backimg.setImg_url960(xmlPullParser.nextText());

					}

				}

				break;
			// Adding on the end tag means each object is stored only after all of its leaf tags
			// have been applied.
			case XmlPullParser.END_TAG:
				// 如果遇到标签结束,则把对象添加进集合中
				if ("version".equals(xmlPullParser.getName())) {

					versions.add(version);

				} else if ("tel".equals(xmlPullParser.getName())) {

					tels.add(tel);
				} else if ("startupimage".equals(xmlPullParser.getName())) {

					startupimages.add(startupimage);
				} else if ("imgpath".equals(xmlPullParser.getName())) {
					imgPaths.add(imgPath);
				} else if ("bar_backimg".equals(xmlPullParser.getName())) {

					backimgs.add(bar_backimg);
				} else if ("group".equals(xmlPullParser.getName())) {

					// Example: a group with id 3 and a page holding one funcbyweb whose func_id is
					// 7 is added here, and its list has one function with id "7".
					funcsgroup_list.add(group);
					//将功能组对应的功能集funcsbyweb设置到功能组当中，便于接下来的使用
					group.setFuncsbyweb_list(funcsbyweb_list);
				} else if ("funcbyweb".equals(xmlPullParser.getName())) {

					
					funcsbyweb_list.add(group_funcs);

				} else if ("button".equals(xmlPullParser.getName())) {

					// setButtons_list runs at every button end tag with the same list object, so
					// after the last button the function holds the whole list.
					buttons_list.add(button);
					//将buttons_list加入到对应的group_funcs中;
					group_funcs.setButtons_list(buttons_list);

				}

				break;

			default:
				break;
			}

			// 进入下一个元素并触发相应事件
			eventType = xmlPullParser.next();

		}

		// The lists of a missing section are still null here.
		StringBuffer buf = new StringBuffer();
		buf.append(versions.toString());

		buf.append(tels.toString());
		buf.append(startupimages.toString());
		buf.append(imgPaths.toString());
		buf.append(backimgs.toString());
		// String.valueOf gives "null" for the three nested lists when their section is absent; the
		// last two show only the most recently created buttons list and function list, not all of
		// them.
		buf.append(String.valueOf(funcsgroup_list));
		buf.append(String.valueOf(buttons_list));
		buf.append(String.valueOf(funcsbyweb_list));
		
		return buf.toString();

	}

	/**
	 * Hands the last parsed version's update text, the last imgpath, startupimage, tel and
	 * bar_backimg, and the full group list to MyApp's setters ending in 1; it needs
	 * parseDateSource to have seen a version element, since version is read without a null check.
	 */
	public void initmyapp1(){
		myapp.setUpdate1(version.getUpdate());
		myapp.setImagpath1(imgPath);
		myapp.setStartupimage1(startupimage);
		myapp.setTel1(tel);
		myapp.setBar_backimg1(bar_backimg);
		myapp.setFuncsgroup1(funcsgroup_list);
	}
	
	/**
	 * Passes the same values as initmyapp1, but to the setters without the suffix.
	 */
	public void initmyapp() {
		myapp.setUpdate(version.getUpdate());
		myapp.setImagpath(imgPath);
		myapp.setStartupimage(startupimage);
		myapp.setTel(tel);
		myapp.setBar_backimg(bar_backimg);
		myapp.setFuncsgroup(funcsgroup_list);
	}
    
	
	/**
	 * Prints the last single objects, then walks the groups, their functions and each function's
	 * buttons; the null checks skip groups that had no page element and functions whose button
	 * list is null.
	 */
	public void printout() {
		
		System.out.print("update: ");
		System.out.println(version.getUpdate());
		System.out.println("====================>");
		
		System.out.print("imagpath: ");
		System.out.println("Serpath-->" + imgPath.getSerpath());
		System.out.println("pathName-->" + imgPath.getName());
		System.out.println("====================>");
		
		System.out.print("startupimage: ");
		System.out.println("startupimage-->" + startupimage.getImgurl480());
		System.out.println("startupimage-->" + startupimage.getImgurl800());
		System.out.println("startupimage-->" + startupimage.getImgurl960());
		System.out.println("====================>");
		
		System.out.print("tel: ");
		System.out.println("telephone-->:" + tel.getTelephone());
		System.out.println("content-->:" + tel.getContent());
		System.out.println("====================>");

		
		System.out.print("bar_backimg: ");
		System.out.println("bar_backimg-->" + bar_backimg.getImg_url480());
		System.out.println("bar_backimg-->" + bar_backimg.getImg_url800());
		System.out.println("bar_backimg-->" + bar_backimg.getImg_url960());
		System.out.println("====================>");
		
		// Groups print in the order of their end tags in the document, and each is fetched again
		// with get(i) for every field.
		for (int i = 0; i < funcsgroup_list.size(); i++) {
			System.out.print("barid: ");
			System.out.println(funcsgroup_list.get(i).getBarid());
			System.out.print("id: ");
			System.out.println(funcsgroup_list.get(i).getId());
			System.out.print("infotype: ");
			System.out.println(funcsgroup_list.get(i).getInfotype());
			System.out.print("name: ");
			System.out.println(funcsgroup_list.get(i).getName());
			System.out.print("icon: ");
			System.out.println(funcsgroup_list.get(i).getIcon480());
			System.out.println(funcsgroup_list.get(i).getIcon800());
			System.out.println(funcsgroup_list.get(i).getIcon960());
			System.out.println(funcsgroup_list.get(i).getIconbut480());
			System.out.println(funcsgroup_list.get(i).getIconbut800());
			System.out.println(funcsgroup_list.get(i).getIconbut960());
		System.out.println("=====>");

		

			if (funcsgroup_list.get(i).getFuncsbyweb_list() != null) {
				for (int k = 0; k < funcsgroup_list.get(i).getFuncsbyweb_list()
						.size(); k++) {

					System.out.print("grouop-->funcbyweb-->id: ");
					System.out.println(funcsgroup_list.get(i)
							.getFuncsbyweb_list().get(k).getId());
					System.out
							.print("grouop-->funcbyweb-->func_infotype: ");
					System.out.println(funcsgroup_list.get(i)
							.getFuncsbyweb_list().get(k).getInfotype());
					System.out.print("grouop-->funcbyweb-->title: ");
					System.out.println(funcsgroup_list.get(i)
							.getFuncsbyweb_list().get(k).getTitle());
					System.out.print("grouop-->funcbyweb-->img: ");
					System.out.println(funcsgroup_list.get(i)
							.getFuncsbyweb_list().get(k).getImg480());
					System.out.println(funcsgroup_list.get(i)
							.getFuncsbyweb_list().get(k).getImg800());
					System.out.println(funcsgroup_list.get(i)
							.getFuncsbyweb_list().get(k).getImg960());
					System.out.print("grouop-->funcbyweb-->url: ");
					System.out.println(funcsgroup_list.get(i)
							.getFuncsbyweb_list().get(k).getUrl());
					System.out.print("grouop-->funcbyweb-->buttonnum: ");
					System.out.println(funcsgroup_list.get(i)
							.getFuncsbyweb_list().get(k).getButtonnum());
		System.out.println("=====>");
				
					
					if (funcsgroup_list.get(i).getFuncsbyweb_list().get(k)
							.getButtons_list() != null) {
						
						for (int m = 0; m < funcsgroup_list.get(i)
								.getFuncsbyweb_list().get(k).getButtons_list()
								.size(); m++) {
							System.out
									.print("grouop-->funcbyweb-->button-->name: ");
							System.out
									.println(funcsgroup_list
											.get(i)
											.getFuncsbyweb_list()
											.get(k)
											.getButtons_list()
											.get(m).getName());
							System.out
									.print("grouop-->funcbyweb-->button-->forwardfuncid: ");
							System.out
									.println(funcsgroup_list
											.get(i)
											.getFuncsbyweb_list()
											.get(k)
											.getButtons_list()
											.get(m)
											.getForwardfuncid());
							System.out.println("==>");
						}
					}

				}
		System.out.println("====================>");
		System.out.println();
			}




		}





	}
}
