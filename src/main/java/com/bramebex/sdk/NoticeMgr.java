/*
 * Fetches announcements from the server and shows them one at a time in dialogs. requestNotice
 * parses the response into Notice objects, stores them with a shared iterator and opens the first
 * one. Each dialog's cancel listener advances that same iterator to open the next, so notices
 * appear in server order. A notice with closeApp equal to 1 ignores back presses and kills the
 * process when it is closed.
 */
package com.bramebex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bramebex.sdk.activity.WebActivity;
import com.bramebex.sdk.entity.Notice;
import com.bramebex.sdk.net.DataInterface;
import com.bramebex.sdk.net.NetBase;
import com.bramebex.sdk.net.NormalThreadPhp;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeMgr {
	protected static final String TAG = "NoticeMgr";
	/**
	 * Created eagerly at class load, and the constructor is private. The notice list and iterator
	 * therefore persist on this one object between calls.
	 */
	public static NoticeMgr instance = new NoticeMgr();
	private ArrayList<Notice> notices;
	private NoticeMgr() {
	
	}
	
	public static NoticeMgr getInstance(){
		return instance;
	}
	
	public void requestNotice(final Activity act){
		new NormalThreadPhp().excute4Post(act,DataInterface.getURL("user/announcement.html"), new NetBase() {
			
			@Override
			public void success(String url, String response) {
				// An empty response, a status other than 1 or an empty array leaves the previous
				// notices in place and shows nothing.
				if (!TextUtils.isEmpty(response)){
					try {
						JSONObject jo = new JSONObject(response);
						int code = jo.getInt("status");
						// msg carries the notice array as a JSON string, so it is read as text and
						// parsed a second time.
						String data = jo.getString("msg");
						Log.i("wen", "data="+data);
						if(code == 1){
							JSONArray ja = new JSONArray(data);
							
							if(ja!=null && ja.length()>0){
								notices = new ArrayList<Notice>();
								for(int i = 0; i< ja.length();i++){
									JSONObject joNt = ja.getJSONObject(i);
									Log.i("wen", "joNt="+joNt.toString());
									Notice n = new Notice();
									// getInt and getString throw if a key is missing, which jumps
									// to the catch below, so no dialog is shown even for notices
									// already parsed.
									n.id = joNt.getInt("id");
									n.announcement = joNt.getString("announcement");
									n.alwaysShow = joNt.getInt("alwaysShow");
									n.closeApp = joNt.getInt("closeApp");
									notices.add(n);
								}
								if(!notices.isEmpty()){
									// Kept in a field because the cancel listener in
									// showNoticeDialog resumes from it; a new successful request
									// replaces both list and iterator.
									iterator = notices.iterator();
									showNoticeDialog(iterator.next(),act);
								}
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
			@Override
			public void fail(String url, int code, String msg) {
				LogUtil.i(TAG, url);
			}

			@Override
			public void prepare(String url) {
				
			}
		},DataInterface.getNotice());
	
	}
	Iterator<Notice> iterator;
	public void showNoticeDialog(final Notice n,final Activity act)
	{
		if(act == null || act.isFinishing())
		{
			return;
		}
		View contentView = act.getLayoutInflater().inflate(AFResourceUtil.getLayoutId(act, "bramebex_notice"), null);
		 RelativeLayout bt_ok = contentView.findViewById(AFResourceUtil.getId(act, "btn_ok"));
		 ImageView iv_close = contentView.findViewById(AFResourceUtil.getId(act, "iv_close"));
		 WebView  webView = contentView.findViewById(AFResourceUtil.getId(act, "tv_wvcontent"));
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		
		webView.loadDataWithBaseURL(null, n.announcement, "text/html", "utf-8", null);
		
		final AlertDialog alertDialog = new AlertDialog.Builder(act).create();
		alertDialog.setCanceledOnTouchOutside(false);
		// For closeApp notices the dialog ignores back presses as well as outside touches, so only
		// the two buttons can close it.
		if(n.closeApp == 1)
		{
			alertDialog.setCancelable(false);
		}
		bt_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// cancel is used rather than dismiss so the cancel listener fires and the next
				// notice follows.
				alertDialog.cancel();
				if(n.closeApp == 1)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
		
		iv_close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.cancel();
				if(n.closeApp == 1)
				{
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		});
		
		// 关闭当前公告后依次显示下一条
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Chaining happens through this listener: each cancel opens the next notice until
				// the iterator is exhausted.
				if(iterator.hasNext())
				showNoticeDialog(iterator.next(),act);
			}
		});
		alertDialog.show();
		alertDialog.getWindow().setContentView(contentView);
	}
	/**
	 * Copies text without its spans, then puts a clickable span over each original URLSpan range
	 * that opens WebActivity with that URL. The cast throws ClassCastException unless text really
	 * is Spannable.
	 */
	private SpannableStringBuilder checkNoticeContentIsContainUrl(Spanned  text,final Activity act) 
	{  
	    int end = text.length();  
	    Spannable sp = (Spannable) text;  
	    //获取所有含有链接的内容  
	    URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);  
	    SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
	    spannableString.clearSpans();
	    for (final URLSpan url : urls)   
	    {
	    	spannableString.setSpan(new ClickableSpan() {
				
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(act,WebActivity.class);
					intent.putExtra("url", url.getURL());
					intent.putExtra("title", "公告详情");
					act.startActivity(intent);
				}
			}, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	    }  
	    return spannableString;  
	} 
}
