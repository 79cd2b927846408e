/*
 * Shows a page in a WebView with JavaScript on, with the device id appended to the url from the
 * intent, and builds a row of buttons from the parallel buttonname and forwardfuncid extras. Each
 * forwardfuncid code picks where its button goes: another activity, often with the button text as
 * title, or finish for the back codes. An unknown code leaves the button without a listener.
 * WebViewClientDemo keeps link navigation inside the view, and on a load error it hides the view
 * and opens the managed dialog numbered dafult, built in onCreateDialog. MyWebChromeClient
 * replaces JavaScript alerts with a native dialog.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorbero.car4s.CFuwuActivity;
import com.dorbero.car4s.CKeFuActivity;
import com.dorbero.car4s.CXiaoshouActivity;
import com.dorbero.car4s.c0403.R;

public class A_webActivity extends Activity {
	private RelativeLayout webrelativelayout;
	private RelativeLayout weblayout;
	private WebView webview;
	private String button_num;
	private TextView title_text;
	private String[] buttonname;
	private String[] forwardfuncid;
	private String clientid;//手机识别码
	/**
	 * Dialog id used by showDialog in WebViewClientDemo and matched in onCreateDialog.
	 */
	private int dafult = 8;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_for_button);		
		TableRow tableRow = (TableRow)findViewById(R.id.tableRow1);		
		webrelativelayout = (RelativeLayout)findViewById(R.id.web_bottom_relativeLayout);
		// The bottom bar stays hidden unless at least one button name arrives.
		webrelativelayout.setVisibility(View.GONE);
		Intent intent = getIntent();
		buttonname = intent.getStringArrayExtra("buttonname");
		forwardfuncid = intent.getStringArrayExtra("forwardfuncid");
		String url = intent.getStringExtra("url");
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Read before the url is used, so the id can go into the query.
		clientid = telephonymanager.getDeviceId();
		if (url != null) {
			// The id is joined with &, so the url is expected to already carry a query string; a
			// null url is neither changed nor loaded.
			url = url + "&clentid=" + clientid;
		}
		title_text = (TextView)findViewById(R.id.web_for_button_two_textView1);
		webview = (WebView)findViewById(R.id.web_for_button_two_webView1);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClientDemo());
		webview.setWebChromeClient(new MyWebChromeClient());
		String title = intent.getStringExtra("title");
		if (title!= null) {
			title_text.setText(title);
		}
		if (url!= null) {
			webview.loadUrl(url);
		}
		
		// forwardfuncid is indexed with the same i, so it must be non-null and at least as long as
		// buttonname.
		if (buttonname!= null && buttonname.length > 0) {	
			webrelativelayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < buttonname.length; i++) {
				LinearLayout linearlayout = new LinearLayout(A_webActivity.this);
				// Final so the click listeners below can read its text as the next screen's title.
				final Button button = new Button(A_webActivity.this);		//动态添加控件
				
				button.setTextColor(getResources().getColor(R.color.white));
				button.setTextSize(18);				
				button.setBackgroundResource(R.drawable.a_iph_ces03);
				button.setPadding(5, 5, 5, 5);
				button.setText(buttonname[i]);
				// Codes are compared as strings, and the first matching branch sets the button's
				// one listener.
				if (forwardfuncid[i].equals("2111")) {				//为button添加点击事件
					button.setOnClickListener(new View.OnClickListener() {		//发表资源的button						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(A_webActivity.this,A_ReleaseResourceActivity.class);
							String buttonname1 = button.getText().toString();
							if (buttonname1 != null) {
								intent.putExtra("title", buttonname1);
							}
							startActivity(intent);
						}
					});
				}else if (forwardfuncid[i].equals("111")) {
					button.setOnClickListener(new View.OnClickListener() {//在线客服的button						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(A_webActivity.this,CKeFuActivity.class);
							startActivity(intent);
						}
					});
				}else if (forwardfuncid[i].equals("112")) {	
					button.setOnClickListener(new View.OnClickListener() {//销售的button						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(A_webActivity.this,CXiaoshouActivity.class);
							startActivity(intent);
						}
					});
				}else if (forwardfuncid[i].equals("113")) {
					button.setOnClickListener(new View.OnClickListener() {//服务的button
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(A_webActivity.this,CFuwuActivity.class);
							startActivity(intent);
						}
					});
				}else if (forwardfuncid[i].equals("214")) {
					button.setOnClickListener(new View.OnClickListener() {//保养预约的button
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(A_webActivity.this,A_MaintainActivity.class);
							String buttonname1 = button.getText().toString();
							if (buttonname1 != null) {
								intent.putExtra("title", buttonname1);
							}
							startActivity(intent);
						}
					});
				}else if (forwardfuncid[i].equals("215")) {
					button.setOnClickListener(new View.OnClickListener() {//试驾预约的button
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(A_webActivity.this,A_TestdrivesActivity.class);
							String buttonname1 = button.getText().toString();
							if (buttonname1 != null) {
								intent.putExtra("title", buttonname1);
							}
							startActivity(intent);
							
						}
					});
				}else if (forwardfuncid[i].equals("21") || forwardfuncid[i].equals("41")
						|| forwardfuncid[i].equals("51") || forwardfuncid[i].equals("21")) {
					button.setOnClickListener(new View.OnClickListener() {//返回上一页的button
						@Override
						public void onClick(View v) {
							finish();
						}
					});
				}								
				// With three or more buttons each wrapper gets no horizontal padding; with one or
				// two it gets 10 on each side, and 5 top and bottom either way.
				if (buttonname.length >= 3) {
					linearlayout.setPadding(0, 5, 0, 5);
				}else if (buttonname.length < 3) {
					linearlayout.setPadding(10, 5, 10, 5);
				}
				linearlayout.addView(button);
				// Each button sits in its own LinearLayout so the padding applies around it within
				// tableRow.
				tableRow.addView(linearlayout);
			}		
		}
	}
	
	private class WebViewClientDemo extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the url here and returning true keeps every link inside this WebView instead
			// of handing it to another app.
			view.loadUrl(url);
			return true;
		}	
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			showDialog(dafult);
			// Hidden so the error page is not shown; the negative dialog button only dismisses,
			// leaving the view hidden.
			webview.setVisibility(View.GONE);
			super.onReceivedError(view, errorCode, "", "");
		}
	}
	
	 @Override
	public Dialog onCreateDialog(int id) {
		 Dialog dialog = null;
		if (id == dafult) {
			AlertDialog.Builder build = new AlertDialog.Builder(A_webActivity.this);
			build.setTitle("警告");
			build.setMessage("网络异常");
			// Dismisses the dialog and finishes, returning to the previous screen.
			build.setPositiveButton("返回上页", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			build.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			dialog = build.create();
		}
		return dialog;
	}
	
	/**
	 * Provides Javascript Alerts Support
	 */
	public class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			return super.onCreateWindow(view, dialog, userGesture, resultMsg);
		}

		/**
		 * Overrides the Javascript Alert Pop-up to provide more user
		 * interaction confirmation.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					view.getContext());
			builder.setTitle("提示：").setMessage(message)
					.setPositiveButton("确定", null);

			// Because every key is consumed and setCancelable(false) is set, only the positive
			// button closes the alert.
			builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					return true;
				}
			});
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();

			// Confirmed right after the dialog is shown, so the page's script goes on without
			// waiting for the tap; returning true tells the WebView the alert was handled.
			result.confirm();
			return true;

		}

	}

}
