/*
 * Shows a draggable floating ball in the game activity's window through WindowManager, and builds
 * a menu layout beside it. Touch handling moves the ball. A release within 5dp of the press counts
 * as a click; any other release snaps the ball to the nearer side edge. After 3 seconds without
 * interaction, handler message 0 tucks the ball two-thirds off-screen. initFloatBall must run
 * first, because it sets the activity, window manager, handler and layout params that every other
 * method uses. The ball position in mWMParams, the isShow flag and the pending message 0 are
 * shared by the touch, click and message paths.
 */
package com.bramebex.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.bramebex.sdk.activity.MenuActivity;
import com.bramebex.sdk.utils.AFResourceUtil;
import com.bramebex.sdk.utils.LogUtil;
import com.bramebex.sdk.utils.SizeUtil;

import java.util.List;

/**
 * @desc:@单例
 */
@SuppressWarnings("unused")
public class FloatBallMgr implements OnTouchListener, OnClickListener, Callback{
	
	private final static String TAG = "FloatBallMgr";
	static FloatBallMgr sInstance;
	float mScale;
	float mWidthPixels;
	float mHeightPixels;
	private ImageView mFloatball;
	WindowManager mWM;
	WindowManager.LayoutParams mWMParams;
	WindowManager.LayoutParams MenuParams;
	private LinearLayout mFloatmenu;
	View mMenuCenter;
	View mMenuGift;
	PopupWindow mPW;
	Activity mActivity;
	private Handler mHandler;

	/**
	 * Created lazily on the first call and reused after that; the private constructor leaves every
	 * field unset until initFloatBall.
	 */
	public static FloatBallMgr getInstance() {
		if (sInstance == null) {
			sInstance = new FloatBallMgr();
		}
		return sInstance;
	}

	private FloatBallMgr() {
	}

	public void initFloatBall(Activity act) {
		mActivity = act;
		DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
		//获取标准手机屏幕宽度  
		mWidthPixels = dm.widthPixels;
		mHeightPixels = dm.heightPixels;
		// The handler calls back into handleMessage on this thread's looper, so initFloatBall has
		// to run on a thread that has one, such as the UI thread.
		mHandler = new Handler(this);
		mFloatball = new ImageView(mActivity);
		mFloatball.setImageResource(AFResourceUtil.getDrawableId(mActivity, "bramebex_float_normal"));
		mFloatball.setOnClickListener(this);
		mFloatball.setOnTouchListener(this);
		mWM = mActivity.getWindowManager();
		initParams();
		initMenuParams();
		initFloatMenu();
		
		// An addView failure is only logged, and the ball then stays off screen.
		try {
			mWM.addView(mFloatball, mWMParams);
		} catch (Exception e) {
			LogUtil.e(TAG, e);
		}
	}

	private void initParams() {
		mWMParams = new WindowManager.LayoutParams();
		mWMParams.type = LayoutParams.LAST_APPLICATION_WINDOW;
		mWMParams.format = PixelFormat.RGBA_8888;
		mWMParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
		mWMParams.flags |= LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		mWMParams.gravity = Gravity.LEFT| Gravity.TOP;
		mWMParams.width = SizeUtil.dip2px(mActivity, 50);
	
		mWMParams.height = mWMParams.width;
		// Starts two-thirds hidden past the left edge, centred vertically. Example: a 150 px ball
		// on a 1920 px screen gives x = -100 and y = 885.
		mWMParams.x = -mWMParams.width/3*2;
		mWMParams.y = (int) (mHeightPixels - mWMParams.height)/2;
		
	}
	
	private void initMenuParams() {
		MenuParams = new WindowManager.LayoutParams();
		MenuParams.type = LayoutParams.LAST_APPLICATION_WINDOW;
		MenuParams.windowAnimations = android.R.style.Animation_Translucent;
		MenuParams.format = PixelFormat.RGBA_8888;
		MenuParams.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;
		MenuParams.flags |= LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		MenuParams.gravity = Gravity.LEFT| Gravity.TOP;
		// The menu is 130dp wide and as tall as the ball; showFloatMenu recomputes x and y before
		// adding it.
		MenuParams.width = SizeUtil.dip2px(mActivity, 130);
		MenuParams.height = mWMParams.width;
		MenuParams.x = -mWMParams.width/3*2+150;
		MenuParams.y = (int) (mHeightPixels - mWMParams.height)/2;
	}
	
	/**
	 * @desc:初始化浮动菜单
	 */
	private void initFloatMenu() {
		mFloatmenu = (LinearLayout) LinearLayout.inflate(mActivity, AFResourceUtil.getLayoutId(mActivity, "anfan_float_menu"), null);
		mMenuCenter = mFloatmenu.findViewById(AFResourceUtil.getId(mActivity, "anfan_menu_center"));
		mMenuGift = mFloatmenu.findViewById(AFResourceUtil.getId(mActivity, "anfan_menu_gift"));
		mFloatMenuBgLeft = AFResourceUtil.getDrawableId(mActivity, "af_float_bg_left");
		mFloatMenuBgRight = AFResourceUtil.getDrawableId(mActivity, "af_float_bg_right");
		// The starting background follows the ball's side of the screen; arrangeFloatIcon resets
		// it each time the menu is shown.
		if (mWMParams.x<mWidthPixels/2) {
			mFloatmenu.setBackgroundResource(mFloatMenuBgLeft);			
		}else {
			mFloatmenu.setBackgroundResource(mFloatMenuBgRight);			
		}
		mMenuCenter.setOnClickListener(this);
		mMenuGift.setOnClickListener(this);
	}
	
	private int mFloatMenuBgLeft;
	private int mFloatMenuBgRight;
	
	public boolean isShow = false;
	
	/**
	 * @desc:显示悬浮菜单
	 */
	public void showFloatMenu() {
		Animation at = null;
		isShow = true;
		if (mWMParams.x<mWidthPixels/2) {
			// On the left, the menu opens 50dp right of the ball's x and 15dp higher. The scale
			// uses the default pivot at the left edge, so it grows rightward.
			MenuParams.x = mWMParams.x+SizeUtil.dip2px(mActivity, 50);
			MenuParams.y = mWMParams.y-SizeUtil.dip2px(mActivity, 15);
			arrangeFloatIcon(FloatBallPostion.left);
			at = new ScaleAnimation(0, 1, 1, 1);
			LogUtil.i(TAG, "左边");
		}else {
			LogUtil.i(TAG, "右边");
			arrangeFloatIcon(FloatBallPostion.right);
			// On the right, the menu is shifted left by its own 130dp width, and the pivot at the
			// right edge makes it grow leftward.
			MenuParams.x = mWMParams.x-SizeUtil.dip2px(mActivity, 130);
			MenuParams.y = mWMParams.y-SizeUtil.dip2px(mActivity, 15);
			at = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 1);
		}
		at.setDuration(200);
		// Throws if the menu is already attached or was nulled by removeFloatball, so this may
		// only run while it is hidden.
		mWM.addView(mFloatmenu, MenuParams);
		mFloatmenu.startAnimation(at);
	}
	
	/**
	 * Reorders the two items so mMenuCenter always sits next to the ball.
	 */
	private void arrangeFloatIcon(FloatBallPostion position) {
		switch (position) {
		case left:
			mFloatmenu.removeAllViews();
			mFloatmenu.setBackgroundResource(mFloatMenuBgLeft);			
			mFloatmenu.addView(mMenuCenter);
			mFloatmenu.addView(mMenuGift);
			break;
		case right:
			mFloatmenu.removeAllViews();
			mFloatmenu.setBackgroundResource(mFloatMenuBgRight);	
			mFloatmenu.addView(mMenuGift);
			mFloatmenu.addView(mMenuCenter);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Acts only while BrameBexSDK.isAdd is set. It cancels the pending tuck, detaches the menu if it
	 * is shown, and then detaches the ball. isAdd is cleared before removeView, so it stays
	 * cleared even if removal throws.
	 */
	public void removeFloatball(Activity act){
		if(BrameBexSDK.isAdd){
			LogUtil.i(TAG, "悬浮被移除");
			// addFloatBall sets isAdd only after initFloatBall, so mHandler and mWM are assigned
			// here; a pending tuck is cancelled so it cannot touch a removed view.
			if (mHandler.hasMessages(0)) {
				mHandler.removeMessages(0);
			}
			if (mFloatmenu!=null&&mFloatmenu.isShown()) {
				mWM.removeView(mFloatmenu);
				isShow = false;
				// With the menu nulled, showing it again needs a new initFloatBall.
				mFloatmenu =null;
			}
			if(mFloatball != null){
				try {
					BrameBexSDK.isAdd = false;
					mWM.removeView(mFloatball);
					mFloatball =null;
				} catch (Exception e) {
					LogUtil.e(TAG, e);
				}
			}
		}
	}
	
	private void adjustFloatballPos() {
		// Snaps the ball to whichever side edge is nearer, then restarts the 3-second tuck timer.
		// Example: on a 1080 px screen, x = 400 is below 540, so x becomes 0.
		if (mWMParams.x<mWidthPixels/2) {
			mWMParams.x = 0;
		}else{
			mWMParams.x = (int)mWidthPixels-mFloatball.getWidth();
		}
		mWM.updateViewLayout(mFloatball, mWMParams);
		if (mHandler.hasMessages(0)) {
			mHandler.removeMessages(0);
		}
		mHandler.sendEmptyMessageDelayed(0, 3000);
	}
	
	private float xInView;
    private float yInView ;
    private float xInScreen;
    private float yInScreen;
    private float xDownInScreen;
    private float yDownInScreen;
    
    float curX;
    float curY;
    
	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View view, MotionEvent event) {
		// Each event shows the pressed image and cancels any pending tuck, so the ball never tucks
		// during a drag.
		mFloatball.setImageResource(AFResourceUtil.getDrawableId(mActivity, "bramebex_float_press"));
		if (mHandler.hasMessages(0)) {
			mHandler.removeMessages(0);
		}
		switch(event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	LogUtil.i(TAG, "----down---");
	        	mFloatball.setImageResource(AFResourceUtil.getDrawableId(mActivity, "bramebex_float_press"));
		        // Keeps the touch offset inside the ball so that dragging moves its corner by the
		        // same amount the finger moves.
		        xInView = event.getX();
		        yInView = event.getY();
		        xDownInScreen = event.getRawX();
		        yDownInScreen = event.getRawY();
		        xInScreen = event.getRawX();
		        yInScreen = event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				mFloatball.setImageResource(AFResourceUtil.getDrawableId(mActivity, "bramebex_float_press"));
				LogUtil.i(TAG, "---move--");
				// While the menu is open, moves are ignored and xInScreen keeps its down value, so
				// the release always counts as a click.
				if (isShow) {
					return true;
				}
				xInScreen = event.getRawX();
		        yInScreen = event.getRawY();
				curX = xInScreen-xInView;
				curY = yInScreen-yInView;
				// Moves that would put the top above the screen or the bottom below it are
				// dropped, and the ball stays at its last valid spot; x is not limited.
				if (curY<0) {
					return true;
				}
				if (curY>=mHeightPixels-mWMParams.height) {
					return true;
				}
				LogUtil.i(TAG, "curX--->"+curX);
				LogUtil.i(TAG, "curY--->"+curY);
				mWMParams.x = (int) curX;
				mWMParams.y = (int) curY;
				mWM.updateViewLayout(mFloatball, mWMParams);
				break;
			case MotionEvent.ACTION_UP:
				mFloatball.setImageResource(AFResourceUtil.getDrawableId(mActivity, "bramebex_float_normal"));
				LogUtil.i(TAG, "触发事件---up");
				//判断是否是点击事件
				float deltX = SizeUtil.dip2px(mActivity, 5);
                float leftX = xInScreen - deltX;
                float rightX = xInScreen + deltX;
                float topY = yInScreen - deltX;
                float bottomY = yInScreen + deltX;
                if(xDownInScreen >= leftX && xDownInScreen <= rightX 
                        && yDownInScreen >= topY && yDownInScreen <= bottomY){
                    //触发点击事件
                    onClick(mFloatball);
                }else{
                	adjustFloatballPos();
                }
				break;
			default:
				break;
		}
		// Returning true for every event keeps the view's own touch handling from running, so
		// clicks reach onClick only through the manual call above.
		return true;
	}
	
	@Override
	public void onClick(View view) {
		// Only the ball is handled here; a second click closes an open menu and re-arms the tuck
		// timer.
		if (view == mFloatball) {//点击浮点
			if (mHandler.hasMessages(0)) {
				mHandler.removeMessages(0);
			}
			if (isShow&&mFloatmenu!=null) {
				mWM.removeView(mFloatmenu);
				mHandler.sendEmptyMessageDelayed(0, 3000);
				isShow = !isShow;
			}else{
				LogUtil.i(TAG, "弹菜单");
				// Snaps both the ball and the menu x to the nearer edge before the menu opens.
				if (mWMParams.x<mWidthPixels/2) {
					mWMParams.x = 0;
					MenuParams.x = 0;
				}else{
					mWMParams.x = (int)mWidthPixels-mFloatball.getWidth();
					MenuParams.x = (int)mWidthPixels-mFloatball.getWidth();
				}
				mWM.updateViewLayout(mFloatball, mWMParams);
			}
			// Always runs, so it replaces any tuck scheduled above with a fresh 3-second one; each
			// ball click then starts MenuActivity.
			adjustFloatballPos();
			Intent i=new Intent();
			i.setClass(mActivity, MenuActivity.class);
			mActivity.startActivity(i);
		}
	}
	
	public enum FloatBallPostion{
		left,
		right,
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Tucks two-thirds of the ball past its edge. Example: a 150 px ball on a 1080 px screen
		// gives x = -100 on the left or 1030 on the right.
		if (mWMParams.x<mWidthPixels/2) {
			mWMParams.x = -mFloatball.getWidth()/3*2;
		}else{
			mWMParams.x = (int)mWidthPixels-mFloatball.getWidth()/3;
		}
		mWM.updateViewLayout(mFloatball, mWMParams);
		mFloatball.setImageResource(AFResourceUtil.getDrawableId(mActivity, "bramebex_float_press"));
		return true;
	}
	
	
public static boolean isActivityOnForeground(Context context,String activityName)   
{   
     LogUtil.e(TAG, "in isAppOnForeground() activityName is "+activityName);  
     ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
     // Compares the fully qualified class name of the top activity in the most recent task with
     // the name given.
     List<RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);  
     if (tasksInfo.size() > 0)  
     {  
         String topActivity = tasksInfo.get(0).topActivity.getClassName();  
         LogUtil.e(TAG, "topActivity is "+topActivity);   
         
         if(activityName.equals(topActivity))  
         {  
               return true;  
         }  
     }  
     return false;  
}


}
