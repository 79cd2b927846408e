/*
 * Runs a chat screen with customer service for the car id saved in preferences. It shows the
 * conversation history in a pull-to-refresh list and sends either typed text or one staged
 * picture. It also polls the server for new messages. Three worker threads share this activity's
 * fields. MonitorThread polls a check query and wakes or creates HistoryThread, which fetches the
 * newest page, caches it to ChatLog_KeFu.txt and merges its rows. SendThread is started by the
 * send button; it uploads or sends, then fetches the newest page again. The workers report each
 * outcome to MyHandler, which updates dialogs, toasts and the list on the main thread, while
 * boolean fields pause polling during a send and mute toasts once the screen closes.
 */
package com.dorbero.car4s;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dorbero.car4s.c0403.R;
import com.dorbero.util.ConfigurationFiles;
import com.dorbero.util.ImageAndTextListAdapterKe;
import com.dorbero.util.JSONQuery;
import com.raldedex.MyApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CKeFuActivity extends Activity {


    /**
     * Cast to PullToRefreshListView in several places, so the view with id list in
     * customer_service must be that type or those casts throw ClassCastException.
     */
    private ListView talkView;
    private View loadMoreView;

    /**
     * Created in onCreate only when no cached chat file exists, and again on every send tap; most
     * handler cases call isShowing on it directly, while REFRESHTIME and REFRESHUNUSUAL check it
     * for null first.
     */
    private ProgressDialog progressDialog;

    private EditText edit;

    /**
     * While a picture upload runs after the dialog is dismissed, picture is hidden and progressBar
     * shown in its place; the picture-related handler cases restore both when picture is not
     * shown.
     */
    private Button back, call, picture, send;

    private SharedPreferences caridsharepreferences;

    /**
     * Read once in onCreate from the carid preferences file; it can be null and is passed as is to
     * every queryChat call.
     */
    private String carid;
    /**
     * refreshsendtag gates failure toasts for text sends and refreshsendtagt those for picture
     * sends; a send tap sets both to true, and the first toast clears its flag, so one send shows
     * at most one such toast.
     */
    private boolean refreshsendtag = true;
    private boolean refreshsendtagt = true;
    /**
     * Set to true just before querySend and back to false once it reports success; SendThread's
     * catch block reads it to tell a failure during the send call from a failure after it.
     */
    private boolean sendsuspendtag = true;
    private boolean refreshmototag = true;
    /**
     * Phone number dialed by the call button, copied from MyApp.phonek in onCreate.
     */
    private String number;

    /**
     * Request codes compared in onActivityResult, plus the id passed to showDialog and matched in
     * onCreateDialog.
     */
    private int SELECT_PICTURE = 0, TAKE_PHOTO = 1, pickDialogId = 2;

    private ImageAndTextListAdapterKe adapter;
    private SendThread sendThread;
    private HistoryThread historyThread;
    private MonitorThread monitorThread;

    /**
     * monitorflag lets MonitorThread query, historyloopflag asks HistoryThread for one fetch and
     * sendflag asks SendThread for one send. historyflag true makes the next fetch a first full
     * load rather than a merge, and firstin stays true until the first REFRESHTIME has scrolled to
     * the end.
     */
    private boolean monitorflag, historyloopflag, linkwin, sendflag, historyflag, refreshtag = true, suspendtag = true, firstin, pageVisible;
    /**
     * clientId is the device id from TelephonyManager and identifies this chat in every query;
     * photoFileName holds the camera output name between the capture intent and its result.
     */
    private String clientId, photoFileName;
    public static String kfname, uri;
    private String uploardpath;

    private String path, pathuri;
    /**
     * Path of the chosen source image; when it is non-empty at onDestroy, the files in tempdir are
     * deleted.
     */
    private String picturePath;
    /**
     * True while a picture is staged for upload; SendThread then uploads pathuri instead of
     * sending the edit text, and clears the flag afterwards.
     */
    private boolean hashBitmap = false;
    /**
     * lastposition is the adapter count taken just before a merge; REFRESHTIME compares it with
     * PullToRefreshListView.lastVisibleItem. timeflag and tempflag drive MonitorThread's timer,
     * and position holds how many rows the last pull-to-refresh added.
     */
    private int firstitem, lastposition, pagemax, position, fg, chatItem, timeflag, tempflag;
    /**
     * Page 1 is always fetched by the history and send threads, so pull-to-refresh starts at page
     * 2; the number rises only after a page that returned rows, so a failed page is asked for
     * again on the next pull.
     */
    private int pagenum = 2;

    /**
     * Rows are kept oldest first: older pages are added at the head and new messages at the tail.
     * The adapter reads the same list, and every change to it is made inside synchronized
     * (listHistory).
     */
    private LinkedList<JSONArray> listHistory = null;
    /**
     * Field 6 values of rows already listed, checked before adding a server row so that rows are
     * not added twice.
     */
    private LinkedList<String> timelist = null;

    /**
     * The latest page-1 response, written by both HistoryThread and SendThread; the runnables they
     * post to the UI thread read this field when they run, not when they were posted.
     */
    private JSONArray jsonTalk;
    private JSONArray jsonSend;
    private JSONArray jsonGet;

    private ProgressBar progressBar;
    private Uri uriPath;

    private Bitmap bitmap;

    private ConfigurationFiles configurationFiles;

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled on
     * the main looper.
     */
    private MyHandler handler = new MyHandler();

    public File sdcardDir = Environment.getExternalStorageDirectory();
    public String localpath = sdcardDir.getParent() + "/" + sdcardDir.getName();
    /**
     * Ends with a separator, so TAKE_PHOTO can build the photo path as dir + photoFileName.
     */
    public String dir = localpath + File.separator + "DCIM/Camera/";
    /**
     * Scaled upload copies are written here, and onDestroy deletes the files in this folder.
     */
    public String tempdir = localpath + File.separator + "DCIM/Camera/CarClientTemp";

    /**
     * Worker threads only send message codes here. Every dialog, toast, button and list change
     * that follows a background result runs in this handler on the main thread.
     */
    public class MyHandler extends Handler {

        /**
         * Codes starting with T are the picture-send forms of the plain codes; they also bring
         * back the picture button if a background upload hid it.
         */
        public static final int EMPORT = 0;
        public static final int UNUSUAL = 3;
        public static final int DATA = 2;
        public static final int REFRESH = 5;
        public static final int SEND = 4;
        public static final int REFRESHTIME = 6;
        public static final int REFRESHUNUSUAL = 7;
        public static final int REFRESHPICTURE = 8;
        public static final int REFRESHDATA = 9;
        public static final int CONTNETPIC = 11;
        public static final int SENDUNUSUAL = 12;
        public static final int MONITORUNUSUAL = 13;
        public static final int LINKWIN = 14;
        public static final int TDATA = 15;
        public static final int TUNUSUAL = 16;
        public static final int TSEND = 17;
        public static final int TREFRESH = 18;
        public static final int TSENDUNUSUAL = 19;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // SendThread found the text to send empty, or the upload gave no usable result.
                case EMPORT:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(CKeFuActivity.this, "发送内容不能为空", Toast.LENGTH_SHORT).show();
                    break;
                // The message was accepted but fetching page 1 afterwards did not succeed.
                case DATA:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // After a send tap refreshsendtag is true, so the first of these failures
                    // toasts and sets it to false; later failures stay silent until the next tap.
                    if (refreshsendtag) {
                        Toast.makeText(CKeFuActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
                        refreshsendtag = false;
                    }
                    break;
                // Picture form of DATA; the button is shown again because this send has ended.
                case TDATA:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!picture.isShown()) {
                        progressBar.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);
                    }
                    if (refreshsendtagt) {
                        Toast.makeText(CKeFuActivity.this, "图片数据获取失败", Toast.LENGTH_SHORT).show();
                        refreshsendtagt = false;
                    }
                    break;
                // The upload returned null, empty or "error", so nothing was sent.
                case CONTNETPIC:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!picture.isShown()) {
                        progressBar.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);
                    }
                    if (refreshsendtagt) {
                        Toast.makeText(CKeFuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
                        refreshsendtagt = false;
                    }
                    break;
                // SendThread threw after querySend succeeded. That thread has already left its
                // loop, so the reference is dropped and the next send tap starts a new one;
                // monitorflag lets polling resume.
                case UNUSUAL:
                    monitorflag = true;
                    if (sendThread != null) {
                        sendThread.setFlag(false);
                        sendThread = null;
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (refreshsendtag) {
                        Toast.makeText(CKeFuActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        refreshsendtag = false;
                    }
                    break;
                // SendThread threw while querySend was still running; the cleanup is the same as
                // UNUSUAL.
                case SENDUNUSUAL:
                    monitorflag = true;
                    if (sendThread != null) {
                        sendThread.setFlag(false);
                        sendThread = null;
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (refreshsendtag) {
                        Toast.makeText(CKeFuActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        refreshsendtag = false;
                    }
                    break;
                // Picture form of UNUSUAL; the dialog branch covers an upload still in the
                // foreground, and the pageVisible branch covers one moved to the background.
                case TUNUSUAL:
                    monitorflag = true;
                    if (sendThread != null) {
                        sendThread.setFlag(false);
                        sendThread = null;
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        Toast.makeText(CKeFuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
                    }
                    // The background-upload fallback toast only appears while the activity is
                    // resumed (pageVisible).
                    if (pageVisible) {
                        if (!picture.isShown()) {
                            Toast.makeText(CKeFuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
                            progressBar.setVisibility(View.GONE);
                            picture.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                // Picture form of SENDUNUSUAL; unlike TUNUSUAL, it restores the button whether or
                // not the activity is resumed.
                case TSENDUNUSUAL:
                    monitorflag = true;
                    if (sendThread != null) {
                        sendThread.setFlag(false);
                        sendThread = null;
                    }
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        Toast.makeText(CKeFuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
                    }
                    if (!picture.isShown()) {
                        Toast.makeText(CKeFuActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);
                    }
                    break;
                case SEND:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (refreshsendtag) {
                        Toast.makeText(CKeFuActivity.this, "发送数据失败", Toast.LENGTH_SHORT).show();
                        refreshsendtag = false;
                    }
                    break;
                // The monitor query threw. Setting linkwin makes the next successful check post
                // LINKWIN and show the reconnected toast.
                case MONITORUNUSUAL:
                    if (refreshmototag) {
                        Toast.makeText(CKeFuActivity.this, "网络中断请检查网络，等待自动连接", Toast.LENGTH_SHORT).show();
                        linkwin = true;
                    }
                    break;
                // A text send and the fetch after it have finished; ALWAYS_SCROLL makes the list
                // jump to the newest row, and the input is cleared for the next message.
                case REFRESH:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    talkView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    adapter.notifyDataSetChanged();
                    edit.setText("");
                    break;
                case REFRESHTIME:
                    // Scrolling is turned off so a merge from polling does not move the list. It
                    // jumps to the end only when the reader was at the end: with lastposition 20
                    // and lastVisibleItem 20, two new rows lead to setSelection(22).
                    talkView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
                    if (firstin) {
                        adapter.notifyDataSetChanged();
                    } else if (PullToRefreshListView.lastVisibleItem == lastposition) {
                        adapter.notifyDataSetChanged();
                        talkView.setSelection(adapter.getCount());
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // On the first load only, the list jumps to the bottom and the loading dialog
                    // from onCreate is dismissed; firstin is then cleared for good.
                    if (firstin) {
                        talkView.setSelection(adapter.getCount());
                        if (progressDialog != null && (progressDialog.isShowing())) {
                            progressDialog.dismiss();
                            talkView.setSelection(adapter.getCount());
                        }
                        firstin = false;
                    }
                    break;
                case REFRESHUNUSUAL:
                    // HistoryThread left its loop through an exception; clearing the reference
                    // lets MonitorThread create a fresh one on the next change it sees.
                    historyThread.setFlag(false);
                    historyThread = null;
                    // A first load that failed takes its loading dialog away too.
                    if (firstin && progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // refreshtag is set to false on every send tap and in onDestroy, and this
                    // class never sets it back to true, so history toasts stop after the first
                    // send.
                    if (refreshtag) {
                        Toast.makeText(CKeFuActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case REFRESHPICTURE:
                    if (refreshtag) {
                        Toast.makeText(CKeFuActivity.this, "图片获取失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // HistoryThread got a response whose first element was not positive.
                case REFRESHDATA:
                    if (refreshtag) {
                        Toast.makeText(CKeFuActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Shown only once per outage, because MonitorThread clears linkwin after sending
                // this.
                case LINKWIN:
                    if (linkwin) {
                        Toast.makeText(CKeFuActivity.this, "网络连接成功", Toast.LENGTH_SHORT).show();
                    }
                    break;
                // querySend for the uploaded picture did not succeed.
                case TSEND:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!picture.isShown()) {
                        progressBar.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);
                    }
                    if (refreshsendtagt) {
                        Toast.makeText(CKeFuActivity.this, "发送数据失败", Toast.LENGTH_SHORT).show();
                        refreshsendtagt = false;
                    }
                    break;
                // A picture send has finished; the success toast appears only when the upload had
                // been moved to the background, and in that case the button is also restored.
                case TREFRESH:
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!picture.isShown()) {
                        Toast.makeText(CKeFuActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                        progressBar.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);
                    }
                    talkView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    adapter.notifyDataSetChanged();
                    edit.setText("");
                    break;
            }
        }
    }

    /**
     * Reads the upload path, car id, device id and views. It then either starts a first network
     * load or rebuilds the list from the cached file, and attaches pull-to-refresh. Finally it
     * starts the monitor thread and sets the click listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_service);

        MyApp myapp = (MyApp) getApplication();

        // When MyApp has no image path, uploardpath stays null and is passed on as null to
        // uploadFile.
        if (myapp.getImagpath() != null)
            uploardpath = myapp.getImagpath().getSerpath();
        this.caridsharepreferences = getSharedPreferences("carid", Context.MODE_PRIVATE);

        if (caridsharepreferences != null) {
            carid = caridsharepreferences.getString("carid", null);
        }
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the phone-state permission.
        clientId = tm.getDeviceId();
        number = myapp.phonek;
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);

        talkView = (ListView) findViewById(R.id.list);
        back = (Button) findViewById(R.id.back);
        call = (Button) findViewById(R.id.call);
        picture = (Button) findViewById(R.id.picture);
        send = (Button) findViewById(R.id.send);

        progressBar = (ProgressBar) findViewById(R.id.pic_progressBar);
        edit = (EditText) findViewById(R.id.edit_content);

        // Makes the first REFRESHTIME scroll to the bottom and dismiss the loading dialog.
        firstin = true;
        listHistory = new LinkedList<JSONArray>();
        timelist = new LinkedList<String>();
        // ConfigurationFiles reads and writes the page-1 JSON under this name; whether getchatfile
        // exists in the app files directory decides which start path runs below.
        configurationFiles = new ConfigurationFiles(CKeFuActivity.this, "ChatLog_KeFu.txt");
        File f = getFilesDir();
        File getchatfile = new File(f.getParent() + File.separator + f.getName() + "/ChatLog_KeFu.txt");
        // No cache yet: start with an empty list, show a loading dialog and start HistoryThread in
        // first-load mode, so its rows are added at the head in server order.
        if (!getchatfile.exists()) {
            adapter = new ImageAndTextListAdapterKe(this, listHistory, talkView);
            talkView.setAdapter(adapter);
            talkView.setSelection(adapter.getCount());

            progressDialog = ProgressDialog.show(CKeFuActivity.this, null, "正在加载,请稍候！");
            historyThread = new HistoryThread();
            historyloopflag = true;
            historyflag = true;
            historyThread.setFlag(true);
            historyThread.start();
        } else {
            // Cache present: the list is rebuilt from the file with no network call and
            // HistoryThread is not started here, so fresh rows arrive only after MonitorThread
            // reports a change.
            historyflag = false;
            try {
                jsonTalk = new JSONArray(configurationFiles.read());
                // Element 5 gives the row count and element 6 the rows. Each row is added at the
                // head from index 0 upward, so rows 0, 1, 2 end up listed as 2, 1, 0, with row 0
                // at the bottom.
                for (int i = 0; i < jsonTalk.optInt(5); i++) {
                    listHistory.addFirst(jsonTalk.optJSONArray(6).optJSONArray(i));
                }
                adapter = new ImageAndTextListAdapterKe(this, listHistory, talkView);
                talkView.setAdapter(adapter);
                talkView.setSelection(adapter.getCount());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ((PullToRefreshListView) talkView).setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The request for the older page runs two seconds later through
                // handler.postDelayed, which means on the main thread.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            JSONArray jsay = JSONQuery.queryChat(clientId, carid, "客服", "" + pagenum);
                            // A positive first element means the page has rows; otherwise the
                            // refresh is closed with 1.
                            if (jsay.optInt(0) > 0) {
                                // Passed to onRefreshComplete as the number of rows just added
                                // above the old ones.
                                position = jsay.optInt(5);
                                synchronized (listHistory) {
                                    for (int i = 0; i < jsay.optInt(5); i++)
                                        listHistory.addFirst(jsay.optJSONArray(6).optJSONArray(i));
                                    // Older rows go to the head in the same order as the first
                                    // load, keeping the whole list oldest first.
                                    adapter.sendList(listHistory);
                                }
                                pagenum++;
                                adapter.notifyDataSetChanged();
                                ((PullToRefreshListView) talkView).onRefreshComplete(position);
                            } else {
                                ((PullToRefreshListView) talkView).onRefreshComplete(1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ((PullToRefreshListView) talkView).onRefreshComplete(1);
                        }
                    }
                }, 2000);
            }
        });

        // Started on every create and stopped only by onDestroy; monitorflag must be true for it
        // to query.
        monitorThread = new MonitorThread();
        monitorflag = true;
        monitorThread.setFlag(true);
        monitorThread.start();

        // Each button gets its own MyListener instance, and all of them choose their action by
        // view id.
        back.setOnClickListener(new MyListener());
        call.setOnClickListener(new MyListener());
        picture.setOnClickListener(new MyListener());
        send.setOnClickListener(new MyListener());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // pageVisible is read only by the TUNUSUAL case.
        pageVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        pageVisible = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing these tags mutes toasts from worker threads that finish after the screen has
        // closed.
        refreshtag = false;
        refreshsendtag = false;
        refreshsendtagt = false;
        if (sendThread != null) {
            sendThread.setFlag(false);
            // interrupt breaks the thread out of its 500 ms sleep; the exception lands in its
            // catch block, and the failure toasts there are already muted above.
            sendThread.interrupt();
        }
        if (historyThread != null) {
            historyThread.setFlag(false);
            historyThread.interrupt();
        }
        // MonitorThread is not interrupted, so it exits only after its current sleep of up to ten
        // seconds ends.
        monitorThread.setFlag(false);
        monitorThread = null;
        // 删除生成的临时图片
        if (picturePath != null && !picturePath.equals("")) {
            // Deletes only the files directly inside tempdir, and only when a picture was chosen
            // on this screen.
            deletempfiles(tempdir);
        }
    }

    /**
     * Called through showDialog(pickDialogId); Activity keeps the returned dialog, so it is built
     * only once.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        if (id == pickDialogId) {
            // Index 0 opens the gallery and index 1 the camera, matched against which in onClick.
            final String[] items = {"打开图库", "打开照相机"};
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("选择您的方式");
            b.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        dialog.dismiss();
                        // mkdir creates only one level, so DCIM, Camera and CarClientTemp are
                        // created in order; upfilepath needs tempdir to exist before it saves a
                        // scaled copy there.
                        File dir0 = new File(localpath + "/DCIM");

                        if (!dir0.exists()) {
                            dir0.mkdir();
                        }
                        File dir1 = new File(localpath + "/DCIM/Camera");

                        if (!dir1.exists()) {
                            dir1.mkdir();
                        }
                        File dir2 = new File(localpath + "/DCIM/Camera/CarClientTemp");

                        if (!dir2.exists()) {
                            dir2.mkdir();
                        }
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        // The picker may answer with either a content Uri or a bitmap in the data
                        // extra; onActivityResult handles both.
                        intent.putExtra("return-data", true);
                        startActivityForResult(Intent.createChooser(intent, "选择图片"), SELECT_PICTURE);
                    }
                    if (which == 1) {
                        dialog.dismiss();
                        File dir3 = new File(localpath + "/DCIM");

                        if (!dir3.exists()) {
                            dir3.mkdir();
                        }
                        File dir4 = new File(localpath + "/DCIM/Camera");

                        if (!dir4.exists()) {
                            dir4.mkdir();
                        }
                        File dir5 = new File(localpath + "/DCIM/Camera/CarClientTemp");

                        if (!dir5.exists()) {
                            dir5.mkdir();
                        }
                        // When storage is mounted, the camera is told to write the full photo to
                        // dir plus photoFileName; otherwise only its returned data can be used.
                        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
                        if (sdisAvailable()) {
                            photoFileName = String.valueOf(System.currentTimeMillis()) + ".jpg";
                            // The photo's file name is kept in photoFileName so that
                            // onActivityResult can rebuild its path. Without external storage, the
                            // camera returns only its own result data.
                            getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(dir, photoFileName)));
                        }
                        startActivityForResult(getImageByCamera, TAKE_PHOTO);
                    }
                }
            });
            dialog = b.create();
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_PICTURE) {
            try {
                // The content Uri is resolved to a file path through the MediaStore DATA column.
                Uri originalUri = data.getData();
                if (originalUri != null) {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = managedQuery(originalUri, proj, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    picturePath = cursor.getString(column_index);

                    if (sdisAvailable()) {
                        // upfilepath returns a copy scaled to 800 pixels wide when the image is
                        // wider than that, the original path otherwise, or an empty string on
                        // failure.
                        pathuri = upfilepath(picturePath);
                    } else {
                        pathuri = picturePath;
                    }
                    // API 14 以下手动关闭 cursor
                    if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        cursor.close();
                    }
                    // The picture is staged only when the path is neither empty nor "error"; the
                    // next send then uploads pathuri instead of the text.
                    if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
                        this.hashBitmap = true;
                        edit.setText("图片已加载，请点击发送");
                    }
                } else {
                    // With no Uri, the bitmap in the data extra is saved as a PNG in dir and then
                    // goes through the same scaling and staging.
                    Bitmap bm = data.getParcelableExtra("data");
                    if (bm != null) {
                        pathuri = "";
                        String imagepath = this.savebitmap(bm, dir, String.valueOf(System.currentTimeMillis()) + ".png");
                        if (!imagepath.equals("")) {
                            picturePath = imagepath;
                            if (sdisAvailable()) {
                                pathuri = upfilepath(picturePath);
                            } else {
                                pathuri = picturePath;
                            }
                        }
                        if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
                            hashBitmap = true;
                            edit.setText("图片已加载，请点击发送");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == TAKE_PHOTO) {
            try {
                if (sdisAvailable()) {
                    // The camera wrote to the file named when the capture began, so the path is
                    // rebuilt from dir and photoFileName.
                    picturePath = dir + photoFileName;
                    if (sdisAvailable()) {
                        pathuri = upfilepath(picturePath);
                    } else {
                        pathuri = picturePath;
                    }
                    if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
                        hashBitmap = true;
                        edit.setText("图片已经加载，请点击发送！");
                    }
                } else {
                    // Storage not mounted: fall back to the Uri or thumbnail bitmap that the
                    // camera returned, handled as in the gallery branch.
                    Uri originalUri = data.getData();
                    if (originalUri != null) {
                        String[] proj = {MediaStore.Images.Media.DATA};
                        Cursor cursor = managedQuery(originalUri, proj, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        picturePath = cursor.getString(column_index);
                        if (sdisAvailable()) {
                            pathuri = upfilepath(picturePath);
                        } else {
                            pathuri = picturePath;
                        }
                        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            cursor.close();
                        }
                        if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
                            hashBitmap = true;
                            edit.setText("图片已经加载，请点击发送！");
                        }
                    } else {
                        Bitmap bm = data.getParcelableExtra("data");
                        if (bm != null) {
                            pathuri = "";
                            String filename = this.savebitmap(bm, dir, String.valueOf(System.currentTimeMillis()) + ".png");
                            if (!filename.equals("")) {
                                picturePath = filename;
                                if (sdisAvailable()) {
                                    pathuri = upfilepath(picturePath);
                                } else {
                                    pathuri = picturePath;
                                }
                            }
                            if (!pathuri.equals("") && !pathuri.trim().equals("error")) {
                                hashBitmap = true;
                                edit.setText("图片已加载，请点击发送");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks historyloopflag every 500 ms and does one fetch each time it is set. Any exception
     * ends the thread and posts REFRESHUNUSUAL.
     */
    private class HistoryThread extends Thread {
        private boolean flag = true;

        public void run() {
            try {
                while (flag) {
                    if (historyloopflag) {
                        // Page 1 carries the newest messages.
                        jsonTalk = JSONQuery.queryChat(clientId, carid, "客服", "1");
                        if (jsonTalk.optInt(0) > 0) {
                            // The cache is overwritten only with a successful response, so
                            // onCreate's cache path reads the last good page.
                            configurationFiles.write(jsonTalk.toString());
                            // In append mode, rows whose field 6 value is already in the list are
                            // skipped. The server page is walked from its last index down to 0 and
                            // new rows are added at the tail. timelist is only added to and never
                            // cleared, so it grows on each pass.
                            // The rows change on the UI thread, where the list reads them.
                            runOnUiThread(new Runnable() {
                                public void run() {
                            if (!historyflag) {
                                // Taken before the merge so REFRESHTIME can tell whether the
                                // reader was at the end of the list.
                                lastposition = adapter.getCount();
                                synchronized (listHistory) {
                                    for (int i = 0; i < listHistory.size(); i++) {
                                        timelist.add(listHistory.get(i).optString(6));
                                    }
                                    // Example: listed keys a and b, and a page with rows c, b, a
                                    // at indexes 0 to 2. Index 2 (a) and 1 (b) are skipped, and
                                    // index 0 (c) is added, giving a, b, c.
                                    for (int i = jsonTalk.optInt(5) - 1; i >= 0; i--) {
                                        if (!timelist.contains(jsonTalk.optJSONArray(6).optJSONArray(i).optString(6))) {
                                            listHistory.addLast(jsonTalk.optJSONArray(6).optJSONArray(i));
                                        }
                                    }
                                }
                            } else {
                                // First-load mode uses the same head-insert order as the cache
                                // path, then switches to merge mode for every later fetch.
                                pagemax = jsonTalk.optInt(2);
                                synchronized (listHistory) {
                                    for (int i = 0; i < jsonTalk.optInt(5); i++) {
                                        listHistory.addFirst(jsonTalk.optJSONArray(6).optJSONArray(i));
                                    }
                                }
                                historyflag = false;
                            }
                                }
                            });
                        } else {
                            handler.sendEmptyMessage(MyHandler.REFRESHDATA);
                        }
                        // The adapter gets the list and the list view its row count before
                        // REFRESHTIME is handled.
                        runOnUiThread(new Runnable() {
                            public void run() {
                        adapter.sendList(listHistory);
                        ((PullToRefreshListView) talkView).setLocationing(adapter.getCount());
                            }
                        });
                        // runOnUiThread from this thread and sendEmptyMessage both add to the main
                        // looper's queue in order. The merge and the adapter update therefore run
                        // before REFRESHTIME calls notifyDataSetChanged.
                        handler.sendEmptyMessage(MyHandler.REFRESHTIME);
                        // Clearing the flag here means a request made by MonitorThread during this
                        // fetch is dropped.
                        historyloopflag = false;
                    }
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MyHandler.REFRESHUNUSUAL);
            }
        }

        /**
         * The loop reads this flag only between iterations, so a fetch already running completes
         * first.
         */
        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * Created on the first send tap and kept alive; later taps only set sendflag, which the loop
     * notices within 500 ms. An exception ends the thread, and the handler then drops the
     * reference.
     */
    class SendThread extends Thread {
        private boolean flag = true;

        public void run() {
            String contenttype = "", msg = "";
            try {
                while (flag) {
                    if (sendflag) {
                        // A staged picture takes priority, so the typed text is not sent with it.
                        if (hashBitmap) {
                            contenttype = "图片";
                            System.gc();
                            // The string returned by uploadFile becomes the message content; null,
                            // blank or "error" count as a failed upload.
                            msg = JSONQuery.uploadFile(pathuri, uploardpath);
                            System.out.println("content = " + msg);
                            hashBitmap = false;
                        } else {
                            contenttype = "文字";
                            msg = edit.getText().toString();
                        }
                        if (msg == null || msg.equals("error") || msg.trim().equals("")) {
                            if (contenttype == "图片") {
                                handler.sendEmptyMessage(MyHandler.CONTNETPIC);
                            } else if (contenttype == "文字") {
                                handler.sendEmptyMessage(MyHandler.EMPORT);
                            }
                        } else {
                            // The flags are set before querySend. An exception inside querySend
                            // leaves sendsuspendtag true, so the catch reports a send failure;
                            // after success, suspendtag is true instead.
                            suspendtag = false;
                            sendsuspendtag = true;
                            jsonSend = JSONQuery.querySend(clientId, "客服", contenttype, msg);
                            if (jsonSend.optInt(0) > 0) {
                                sendsuspendtag = false;
                                suspendtag = true;
                                // Page 1 is fetched again so the sent message appears, and it is
                                // merged by the same field-6 check that HistoryThread uses.
                                jsonTalk = JSONQuery.queryChat(clientId, carid, "客服", "1");
                                if (jsonTalk.optInt(0) > 0) {
                                    configurationFiles.write(jsonTalk.toString());
                                    // The rows change on the UI thread, where the list reads them.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                    synchronized (listHistory) {
                                        for (int i = 0; i < listHistory.size(); i++) {
                                            timelist.add(listHistory.get(i).optString(6));
                                        }
                                        for (int i = jsonTalk.optInt(5) - 1; i >= 0; i--) {
                                            if (!timelist.contains(jsonTalk.optJSONArray(6).optJSONArray(i).optString(6))) {
                                                listHistory.addLast(jsonTalk.optJSONArray(6).optJSONArray(i));
                                            }
                                        }
                                    }
                                        }
                                    });
                                } else {
                                    if (contenttype == "图片") {
                                        handler.sendEmptyMessage(MyHandler.TDATA);
                                    } else if (contenttype == "文字") {
                                        handler.sendEmptyMessage(MyHandler.DATA);
                                    }
                                }
                                adapter.sendList(listHistory);
                                // The refresh message is posted even after DATA or TDATA, so the
                                // dialog closes and the input clears either way.
                                if (contenttype == "图片") {
                                    handler.sendEmptyMessage(MyHandler.TREFRESH);
                                } else if (contenttype == "文字") {
                                    handler.sendEmptyMessage(MyHandler.REFRESH);
                                }
                            } else {
                                if (contenttype == "图片") {
                                    handler.sendEmptyMessage(MyHandler.TSEND);
                                } else if (contenttype == "文字") {
                                    handler.sendEmptyMessage(MyHandler.SEND);
                                }
                            }
                        }
                        // One tap produces one send; monitorflag then lets polling resume.
                        sendflag = false;
                        monitorflag = true;
                    }
                    Thread.sleep(500);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An exception drops the staged picture, so the next tap sends text.
                hashBitmap = false;
                // Only one failure message is posted: the send-time one if querySend was running,
                // otherwise the later one while suspendtag is still set.
                if (sendsuspendtag) {
                    if (contenttype == "图片") {
                        handler.sendEmptyMessage(MyHandler.TSENDUNUSUAL);
                    } else if (contenttype == "文字") {
                        handler.sendEmptyMessage(MyHandler.SENDUNUSUAL);
                    }
                    sendsuspendtag = false;
                } else if (suspendtag) {
                    if (contenttype == "图片") {
                        handler.sendEmptyMessage(MyHandler.TUNUSUAL);
                    } else if (contenttype == "文字") {
                        handler.sendEmptyMessage(MyHandler.UNUSUAL);
                    }
                    suspendtag = false;
                }
            }
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * Wakes every ten seconds and counts elapsed time in tempflag. It queries only when tempflag
     * reaches timeflag, which is 10 s while the app is in the foreground and 180 s otherwise.
     * Unlike the other two threads, it survives exceptions.
     */
    private class MonitorThread extends Thread {

        private JSONArray monitorJsonArray;
        private boolean flag = true;

        public void run() {
            while (flag) {
                if (isAppOnForeground()) {
                    Log.i("time", "定时10秒");
                    timeflag = 10000;
                    // Switching rates resets a count that has passed the new limit. For example,
                    // tempflag 50000 from background mode becomes 0, then 10000, which fires at
                    // once in the foreground.
                    if (tempflag >= 10000) {
                        tempflag = 0;
                    }
                } else {
                    Log.i("time", "定时3分钟");
                    timeflag = 180000;
                    if (tempflag >= 180000) {
                        tempflag = 0;
                    }
                }
                tempflag += 10000;
                // In the foreground this is true on every tick; in the background it is true on
                // every eighteenth tick (180000 / 10000).
                if (tempflag == timeflag) {
                    tempflag = 0;
                    Log.i("time", "获取接口");
                    // 将远端对应的聊天记录按次序还到本地
                    try {
                        // Skipped while a send is in progress, because the send tap clears
                        // monitorflag until SendThread finishes.
                        if (monitorflag) {
                            monitorJsonArray = JSONQuery.queryCheck(clientId);
                            if (monitorJsonArray.optInt(0) > 0) {
                                if (linkwin) {
                                    handler.sendEmptyMessage(MyHandler.LINKWIN);
                                    linkwin = false;
                                }
                                // A positive element 2 starts a fetch: a new HistoryThread in
                                // merge mode if none is running, otherwise a request flag on the
                                // existing one.
                                if (monitorJsonArray.optInt(2) > 0) {
                                    if (historyThread == null) {
                                        historyThread = new HistoryThread();
                                        historyloopflag = true;
                                        historyflag = false;
                                        historyThread.setFlag(true);
                                        historyThread.start();
                                    } else {
                                        historyloopflag = true;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The loop continues after a failure, so polling goes on and a later
                        // success posts LINKWIN.
                        e.printStackTrace();
                        handler.sendEmptyMessage(MyHandler.MONITORUNUSUAL);
                    }
                }
                try {
                    // An interrupt is caught inside the loop, so only setFlag(false) ends this
                    // thread.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    /**
     * Writes the bitmap as PNG whatever extension filename has, and returns its absolute path; it
     * returns an empty string when storage is not mounted or saving fails.
     */
    public String savebitmap(Bitmap bm, String dir, String filename) {
        String actualPath = "";
        if (sdisAvailable()) {
            try {
                File imagefile = new File(dir, filename);
                boolean isexists = imagefile.exists();

                FileOutputStream fos = new FileOutputStream(imagefile);
                // The quality argument has no effect for PNG, which is lossless.
                boolean b = bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                if (b) {
                    actualPath = imagefile.getAbsolutePath();
                    fos.close();
                    return actualPath;
                }
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                Log.i("tag", "图片保存失败");
            } catch (IOException e) {
                Log.w("A_scratch", "IOException");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(CKeFuActivity.this, "sd卡不可用", Toast.LENGTH_SHORT).show();
        }
        return actualPath;
    }

    /**
     * True only when external storage state is MEDIA_MOUNTED.
     */
    public Boolean sdisAvailable() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * One handler shared by back, call, picture and send, chosen by view id.
     */
    class MyListener implements View.OnClickListener {

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
                case R.id.call:
                    Intent intent = new Intent();
                    // ACTION_CALL dials the number directly and needs the call-phone permission.
                    intent.setAction("android.intent.action.CALL");
                    intent.setData(Uri.parse("tel:" + number));
                    startActivity(intent);
                    break;
                case R.id.picture:
                    showDialog(pickDialogId);
                    break;
                case R.id.send:
                    // Mutes history toasts, re-arms the send toasts and pauses polling before the
                    // send starts.
                    refreshtag = false;
                    refreshsendtag = true;
                    refreshsendtagt = true;
                    monitorflag = false;
                    progressDialog = ProgressDialog.show(CKeFuActivity.this, null, "正在加载,请稍候！");
                    progressDialog.setCanceledOnTouchOutside(false);
                    // For a picture, pressing back on the dialog moves the upload to the
                    // background. The thread is interrupted and its reference dropped, and the
                    // picture button is swapped for the progress bar until a picture-related
                    // handler case swaps them back.
                    if (hashBitmap) {
                        progressDialog.setCancelable(true);
                        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                                    if (sendThread != null && !sendThread.isInterrupted()) {
                                        sendThread.interrupt();
                                        Toast.makeText(CKeFuActivity.this, "图片上传已转入后台执行", Toast.LENGTH_SHORT).show();
                                        picture.setVisibility(View.GONE);
                                        progressBar.setVisibility(View.VISIBLE);
                                        monitorflag = true;
                                        sendThread.setFlag(false);
                                        sendThread = null;
                                        sendflag = false;
                                        hashBitmap = false;
                                        edit.setText("");
                                    }
                                }
                                // Returning false lets the cancelable dialog handle back itself
                                // and close.
                                return false;
                            }
                        });
                    } else {
                        // A text send cannot be cancelled from the dialog.
                        progressDialog.setCancelable(false);
                    }
                    // Set before the thread check so that an existing SendThread picks up this
                    // tap.
                    sendflag = true;
                    if (sendThread == null) {
                        sendThread = new SendThread();
                        sendThread.setFlag(true);
                        sendThread.start();
                    }
            }
        }
    }

    /**
     * True only when this package's own process reports IMPORTANCE_FOREGROUND; MonitorThread uses
     * the result to choose between its 10-second and 3-minute rates.
     */
    private boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A null process list counts as background, so the slower rate is used.
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Images up to 800 pixels wide are uploaded from their own path. Wider ones are scaled to 800
     * wide with the same aspect ratio and saved in tempdir: 1600 by 1200 becomes 800 by 600.
     * Running out of memory while decoding returns an empty string.
     */
    private String upfilepath(String srcpath) {
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(srcpath);
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, "抱歉，内存不足,这一张图片选择失败了，请重试", Toast.LENGTH_SHORT).show();
            return "";
        }
        Bitmap upbitmap = null;
        double srcwidth = bitmap.getWidth();
        double srcheight = bitmap.getHeight();
        if (srcwidth > 800.0) {
            double upfilewidth = 800.0;
            double upfileheight = (upfilewidth / srcwidth) * srcheight;
            upbitmap = Bitmap.createScaledBitmap(bitmap, (int) upfilewidth, (int) upfileheight, true);
            // The decoded original is recycled once the scaled copy exists, to free its memory
            // before saving.
            bitmap.recycle();
            // The name ends in .jpg, but savebitmap writes PNG data.
            String uppath = this.savebitmap(upbitmap, tempdir, String.valueOf(System.currentTimeMillis()) + ".jpg");
            return uppath;
        } else {
            return srcpath;
        }
    }

    /**
     * 删除Android客户端生成的临时图片
     */
    private void deletempfiles(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] imagefiles = file.listFiles();
            for (File f : imagefiles) {
                f.delete();
            }
        }
    }

}
