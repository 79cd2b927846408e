/*
 * Runs a form on which a user lists a vehicle for sale, uploads the chosen pictures and then posts
 * the listing fields to a server. A click on the submit button checks the inputs on the main
 * thread, then starts a background thread. That thread uploads each picture path received from the
 * picture-picking screen and collects the URLs returned for them. It then posts the form map and
 * reports back through the Handler, which updates or closes the progress dialog and shows the
 * outcome. The thread and the Handler share the fields dialog, result, Imagepathlist and
 * Imageurllist.
 */
package com.dorbero.car4s.service;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbero.car4s.c0403.R;
import com.dorbero.car4s.util.DialogUtil;
import com.dorbero.car4s.util.MyPattern;
import com.dorbero.car4s.util.ToastUtil;
import com.dorbero.util.HttpUtil;
import com.raldedex.MyApp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class A_ReleaseResourceActivity extends Activity {

	private TextView titletextview;
	private TextView textview2;
	private Button button1;
	private Button button3;
	private Button button4;
	private Button button5;
	private EditText edittext1;
	private EditText edittext2;
	private EditText edittext3;
	private EditText edittext4;
	private EditText edittext5;
	
	/**
	 * Read once in onCreate to prefill the name and phone fields with the values stored under the
	 * keys "uername" and "telephone".
	 */
	private SharedPreferences personalinfomationsharepreferences;
	
	// 定义SD卡的根目录
	public static File sdcardDir = Environment.getExternalStorageDirectory();
	// SD卡的完整路径
	public static String localpath = sdcardDir.getParent() + "/"
			+ sdcardDir.getName();
	// 上传文件目录
	public String dir = localpath + File.separator + "uploardfiles"; 
	
	/**
	 * Only files directly inside this directory are deleted in onDestroy.
	 */
	public String tempdir = localpath + File.separator + "temupfiles"; 
	/**
	 * Stays null until the picture screen returns with RESULT_OK. It is cleared after each
	 * submission ends, so later submissions do not upload the same pictures again.
	 */
	private ArrayList<String> Imagepathlist;
	/**
	 * Filled by the upload thread with one server reply line per successful upload. It is cleared
	 * at the start of each run.
	 */
	private ArrayList<String> Imageurllist;
	private String [] ImgurlArray;
	private String clientid;
	
	private String cartype="";
	private String odometer="";
	private String wantprice="";
	private String customname="";
	private String telephone="";
	private String remark="";
	private String imgnum="";
	/**
	 * Rebuilt on each submission as a bracketed, comma-joined list of the upload replies.
	 */
	private String Imgurl = "";
	private String uploadurl = "";
	private ProgressDialog dialog; 
	/**
	 * Created on the main thread holding only the registration date. The upload thread then adds
	 * the other form fields before posting it.
	 */
	Map<String, String> map ;
	
	/**
	 * Used as the id given to showDialog, which onCreateDialog matches to build the date picker.
	 */
	private int DATESELECT = 0; 
	private Calendar c = null;
	// 消息处理
	public static final int MESSAGETYPE_01 = 1;
	/**
	 * The handler treats 1 as a post that completed, 2 as any exception in the upload thread and 3
	 * as one picture uploaded.
	 */
	public static final int MESSAGETYPE_02 = 2;
	public static final int MESSAGETYPE_03 = 3;

	/**
	 * Written by the upload thread before it sends MESSAGETYPE_01, so the handler reads the server
	 * reply only after the post has returned.
	 */
	String result =null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.release_resource);
		MyApp myapp = (MyApp) getApplication();
        // The picture upload endpoint comes from the application object. uploadFile uses it for
        // every image.
        uploadurl = myapp.getImagpath().getSerpath();
		Imageurllist = new ArrayList<String>();
		titletextview = (TextView) findViewById(R.id.release_resource_textView1);
		textview2 = (TextView)findViewById(R.id.release_resource_time_text);
		button1 = (Button) findViewById(R.id.release_resource_button1);
		button3 = (Button) findViewById(R.id.release_resource_button3);
		button4 = (Button) findViewById(R.id.release_resource_button4);
		button5 = (Button) findViewById(R.id.release_resource_button5);
		
		edittext1 = (EditText)findViewById(R.id.release_resource_editText1);
		edittext2 = (EditText)findViewById(R.id.release_resource_editText2);
		edittext3 = (EditText)findViewById(R.id.release_resource_editText3);
		edittext4 = (EditText)findViewById(R.id.release_resource_editText4);
		edittext5 = (EditText)findViewById(R.id.release_resource_editText5);
		
		
		button1.setOnClickListener(onclicklisterner);
		button3.setOnClickListener(onclicklisterner);
		button4.setOnClickListener(onclicklisterner);
		button5.setOnClickListener(onclicklisterner);
		// 读取上一个Activity传递过来的数据
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			titletextview.setText(title);
		}
		// Getting the preferences does not return null, so only the individual stored values can
		// be missing. A missing value leaves its field empty.
		personalinfomationsharepreferences = getSharedPreferences("personalinformation",Activity.MODE_PRIVATE);
		if(personalinfomationsharepreferences != null)
		{
			String name = personalinfomationsharepreferences.getString("uername", null);
			String phone = personalinfomationsharepreferences.getString("telephone", null);
			if(name !=null)
			{
				edittext3.setText(name);
			}
			if(phone != null)
			{
				edittext4.setText(phone);
			}
		}
	}
	private View.OnClickListener onclicklisterner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v == button1) {
				finish();
			}
			if (v == button3) {
				showDialog(DATESELECT);
			}
			if (v == button4) {
				Intent intent = new Intent(A_ReleaseResourceActivity.this,
						A_ReleasePictureActivity.class);
				// Request code 10 is matched in onActivityResult to take the returned picture
				// paths.
				startActivityForResult(intent, 10);
			}
			if (v == button5) {
				boolean b = true;
				// The loop serves as a breakable block. Each failed check shows a toast and breaks
				// out. Only the last branch clears b after it starts the submission, so the loop
				// body runs once at most.
				while (b) {
					if (edittext5.getText().toString().equals("")) {
						Toast.makeText(A_ReleaseResourceActivity.this, "请输入车辆类型",
								Toast.LENGTH_SHORT).show();
						b = false;
						break;
					}
					if(textview2.getText().toString().equals(""))
					{
						Toast.makeText(A_ReleaseResourceActivity.this, "请选择登记日期",
								Toast.LENGTH_SHORT).show();
						b = false;
						break;
					}
					if (edittext1.getText().toString().equals("")) {
						Toast.makeText(A_ReleaseResourceActivity.this, "请填写里程数",
								Toast.LENGTH_SHORT).show();
						b = false;
						break;
					}
					if (edittext2.getText().toString().equals("")) {
						Toast.makeText(A_ReleaseResourceActivity.this, "请填写预售价格",
								Toast.LENGTH_SHORT).show();
						b = false;
						break;
					}
					if (edittext3.getText().toString().equals("")) {
						Toast.makeText(A_ReleaseResourceActivity.this, "请填写您的姓名",
								Toast.LENGTH_SHORT).show();
						b = false;
						break;
					}
					if (edittext4.getText().toString().equals("")) {
						Toast.makeText(A_ReleaseResourceActivity.this, "请填写您的手机号码",
								Toast.LENGTH_SHORT).show();
						b = false;
						break;
					}

                   if(edittext1.getText().toString().equals(""))
                   {

                   }
                   else
                   {
                	   // The odometer must pass both MyPattern checks. The toast text states the
                	   // expected range as 0.0 to 30.0.
                	   if(MyPattern.valiNUM_WITHPOINT(edittext1.getText().toString())&&MyPattern.COMEPARENUM(edittext1.getText().toString()))
                	   {
                		   
                	   }
                	   else
                	   {
                		   Toast.makeText(A_ReleaseResourceActivity.this, "里程数必须是0.0~30.0之间的数字", Toast.LENGTH_SHORT).show();
                		   b = false;
                		   break;
                	   }
                   }
                   if(edittext2.getText().toString().equals(""))
                   {

                   }
                   else
                   {
                	   if(MyPattern.valiNUM_WITHPOINT_2(edittext2.getText().toString())&&MyPattern.COMEPARENUM_2(edittext2.getText().toString()))
                	   {
                		   
                	   }
                	   else
                	   {
                		   Toast.makeText(A_ReleaseResourceActivity.this, "预售价格必须是0.0~100.0之间的数字", Toast.LENGTH_SHORT).show();
                		   b = false;
                		   break;
                	   }
                   }
                   if(edittext4.getText().toString().equals(""))
                   {
                   
                   }
                   else
                   {
                	   if(MyPattern.valiNUM(edittext4.getText().toString()))
                	   {
                		   
                	   }
                	   else
                	   {
                		   Toast.makeText(A_ReleaseResourceActivity.this, "手机号码必须是数字", Toast.LENGTH_SHORT).show();
                		   b = false;
                		   break;
                	   }
                   }
                   // All the fields checked here were already proven non-empty above, so reaching
                   // this point means every check passed.
                   if(edittext1.getText().toString().equals("")||edittext2.getText().toString().equals("")||edittext4.getText().toString().equals(""))
                   {
                	   
                   }
                   else
                   {
                		b = false;
    					dialog = new ProgressDialog(A_ReleaseResourceActivity.this);
    					dialog.setTitle("正在提交");
    					dialog.setCancelable(false);
    					// The dialog maximum counts only non-empty picture paths, because
    					// uploadFile returns null for an empty path and no progress message is
    					// sent for it.
    					dialog.setMax(countimagepath());
    					dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    					dialog.show();
    					cartype = edittext5.getText().toString();
    					odometer = edittext1.getText().toString();
    					wantprice = edittext2.getText().toString();
    					customname = edittext3.getText().toString();
    					telephone = edittext4.getText().toString();
    					TelephonyManager tm=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    					// The telephony device id is sent to the server as clientid.
    					clientid =tm.getDeviceId();
    				   map = new HashMap<String, String>();
    				   // The date is read here on the main thread because the background thread
    				   // must not touch the views.
    				   map.put("registertime", textview2.getText().toString());
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// The list is cleared so that a repeated submission does not carry
								// over URLs from an earlier run.
								Imageurllist.clear();
								imgnum = String.valueOf(0);
								if (Imagepathlist != null) {
								    Log.i("Imagepath",
											String.valueOf(Imagepathlist.size()));

									// Pictures are uploaded one after another. A null reply,
									// whether from an empty path or a failure, is skipped, so
									// imgnum counts successful uploads only.
									for (int i = 0; i < Imagepathlist.size(); i++) {
										String tmpurl = uploadFile(
												Imagepathlist.get(i),uploadurl);
										if (tmpurl != null) {
											Imageurllist.add(tmpurl);
											handler.sendEmptyMessage(MESSAGETYPE_03);
											imgnum = String.valueOf(Imageurllist.size());
										}
									}

								}
								else {
									imgnum = String.valueOf(0);
								}
								Log.i("clientid", String.valueOf(clientid));
								Log.i("cartype", cartype);
								Log.i("odometer", odometer);
								Log.i("wantprice", wantprice);
								Log.i("customname", customname);
								Log.i("telephone", telephone);
								Log.i("remark", remark);
								Log.i("imgnum", imgnum);

								if (Imageurllist != null) {
									ImgurlArray = Imageurllist.toArray(new String[0]);
								}
								if(ImgurlArray != null)
								{
									// Example: replies "a" and "b" give "[a,b," and then "[a,b,]"
									// after the closing bracket below. No replies give "[]".
									Imgurl = "[";
									for(int i =0;i< ImgurlArray.length;i++)
									{
										Log.i("Imgurl:"+i, ImgurlArray[i]);
										Imgurl = Imgurl + ImgurlArray[i] + ",";
									}

								}
								else
								{
									Imgurl = "[";
								}
								Imgurl = Imgurl + "]";
								Log.i("Imgurl", Imgurl);
			                    map.put("clientid", clientid);
								map.put("cartype", cartype);
								map.put("odometer", odometer);
								map.put("wantprice", wantprice);
								map.put("customname", customname);
								map.put("telephone", telephone);
								map.put("remark", "");
								map.put("imgnum", imgnum);
								map.put("Imgurl", Imgurl);
								String sendurl = "http://server.example:8880/com/u0403/mv1sendrequest4.txt";
								// Any exception thrown here or earlier in run goes to the catch,
								// which sends MESSAGETYPE_02 in place of MESSAGETYPE_01.
								result = HttpUtil.postRequest(sendurl, map);
								Log.i("result", result);
								handler.sendEmptyMessage(MESSAGETYPE_01);

							} catch (Exception e) {
								handler.sendEmptyMessage(MESSAGETYPE_02);
								e.printStackTrace();
							}
						}
					}).start();
                   }

				}

			}
		}
	};

	/**
	 * 获取存在的图片
	 * 
	 * @return
	 */
	private int countimagepath() {
		// Counts the picture paths that are not empty strings. It returns 0 when no pictures were
		// returned.
		int count = 0;
		if (Imagepathlist == null) {
			return count;
		}
		for (int i = 0; i < Imagepathlist.size(); i++) {
			if (!Imagepathlist.get(i).equals("")) {
				count++;
			}
		}
		return count;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The returned list replaces any earlier selection, so only the latest pick is uploaded.
		if (resultCode == RESULT_OK && requestCode == 10) {
			
			Imagepathlist = data.getStringArrayListExtra("imagepath");
			
			
			
		}
	}

	// 接收message
	@SuppressWarnings("deprecation")
	Handler handler = new Handler() {

		// The handler is created with the activity on the main thread, so these dialog and toast
		// calls run on that thread even though the messages come from the upload thread.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGETYPE_01:
				// 发送信息成功且网络成功访问
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
              
				try {
					// The reply is handed over together with the success and failure texts. This
					// call can throw JSONException, which is only logged, and the dialog has
					// already been closed by then.
					ToastUtil.maketoast(A_ReleaseResourceActivity.this, result,
							"提交成功", "提交失败");
				
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(Imagepathlist!=null)
				{
					// The picture list is cleared on both outcomes so that the next submission
					// starts with no pictures until new ones are chosen.
					Imagepathlist.clear();
				}
				break;

			case MESSAGETYPE_02:

				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
				if(Imagepathlist!=null)
				{
					Imagepathlist.clear();
				}
				DialogUtil.showDialog(A_ReleaseResourceActivity.this, "网络异常",
						false);
				break;

			case MESSAGETYPE_03:
				if (dialog != null) {

					dialog.incrementProgressBy(1);
					// Example: two non-empty paths set the maximum to 2. After the second upload,
					// progress 2 >= 2 closes the dialog, even though the form post may still be
					// running. MESSAGETYPE_01 then finds the dialog already closed.
					if (dialog.getProgress() >= countimagepath()) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
					}
				}
				break;

			default:
				break;
			}

		}

	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		if (id == DATESELECT) {
			// A managed dialog is built only on the first showDialog call for this id, so the
			// picker opens at the date on which it was first created.
			c = Calendar.getInstance();
			dialog = new DatePickerDialog(A_ReleaseResourceActivity.this,new DatePickerDialog.OnDateSetListener() {
				
			
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					String time = timeReversal(year, monthOfYear, dayOfMonth);
					textview2.setText(time);
				}
			}, 
			c.get(Calendar.YEAR),
			c.get(Calendar.MONTH), 
			c.get(Calendar.DAY_OF_MONTH));
		}
		return dialog;
	}
	/**
	 * 时间转换
	 * @param year
	 * @param month
	 * @param date
	 * @return
	 */
	private String timeReversal(int year,int month,int date)
	{	
	       SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	       // Date takes the year minus 1900 and a zero-based month, which matches DatePicker's
	       // monthOfYear. Example: monthOfYear 2 and dayOfMonth 7 format as "-03-07".
	       Date dt = new Date(year-1900,month,date);
	       String dateedString = formatter.format(dt);
		return dateedString;
	}
	/**
	 * 删除临时文件目录
	 * @param dir
	 */
	private void deletempfiles(String dir)
	 {
		File file = new File(dir);
		// Only direct children are removed. A subdirectory is removed only if it is empty, because
		// File.delete does not remove a non-empty directory.
		if(file.isDirectory())
		{
	    	
	    	File[] imagefiles = file.listFiles();
	    	for(File f:imagefiles)
	    	{
	    		f.delete();
	    	}
	    	
	    	
		}
	 }


	@Override
	protected void onDestroy() {
		// The temporary files are removed before the activity is torn down.
		deletempfiles(tempdir);
		super.onDestroy();
	}


	/**
	 * android上传文件到服务器
	 *
	 * @param srcPath 需要上传的文件路径
	 */
	private String uploadFile(String srcPath,String urlpath) {
		String result = null;
		// A null or empty path returns null without a request, and the caller skips it.
		if(srcPath == null||srcPath.equals(""))
		{
			return result;
		}
		else
		{
			
			String uploadUrl =urlpath;
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "******";

			try {
				URL url = new URL(uploadUrl);
				HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
				// 允许输入流
				httpURLConnection.setDoInput(true);
				// 允许输出流
				httpURLConnection.setDoOutput(true);
				// 不允许使用缓存
				httpURLConnection.setUseCaches(false);
				// 使用POST方法
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setConnectTimeout(20000);
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				httpURLConnection.setRequestProperty("Charset", "UTF-8");
				httpURLConnection.setRequestProperty("Content-Type","multipart/form-data;" + "boundary=" + boundary);
				
				DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
				// The body is one multipart part: the opening boundary line, a header naming the
				// field "file" with the file name after the last '/', a blank line, the raw bytes,
				// then the closing boundary that ends with "--".
				dos.writeBytes(twoHyphens + boundary + end);
				dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\""+ srcPath.substring(srcPath.lastIndexOf("/") + 1)+ "\""+ end);
				dos.writeBytes(end);
				FileInputStream fis = new FileInputStream(srcPath);

				byte[] buffer = new byte[1024];
				int count = 0;
				// 读取文件
				while ((count = fis.read(buffer)) != -1) {
					try {
					    dos.write(buffer, 0, count);
					} catch (OutOfMemoryError e) {
					    e.printStackTrace();
					    Toast.makeText(A_ReleaseResourceActivity.this, "抱歉，上传过程中发生错误，请重试", Toast.LENGTH_SHORT).show();
					    // Running out of memory during a write ends this upload with null, so the
					    // loop in run skips this picture.
					    return null;
					}
				}
           
				fis.close();
		
				dos.writeBytes(end);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.flush();
				InputStream is = httpURLConnection.getInputStream();
				InputStreamReader isr = new InputStreamReader(is, "utf-8");
				BufferedReader br = new BufferedReader(isr);
				// Only the first line of the server reply is kept. It becomes this picture's entry
				// in Imgurl.
				result = br.readLine();

				dos.close();
				is.close();

			} catch (Exception e) {
				e.printStackTrace();
				// Any network or file error yields null, so a failed picture is skipped without
				// ending the rest of the submission.
				result = null;
			}
		}

		return result;
	}
}
