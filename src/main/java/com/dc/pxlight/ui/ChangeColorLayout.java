/*
 * Lays out a square pad with an arrow button on each side, and moves a marker over the pad to show
 * a position held as two floats, x and y, on a 0 to 255 scale. A touch on the pad sets both values
 * at once. Pressing an arrow starts a worker thread that steps one value by 5 every delay
 * milliseconds until release or an edge, and a short tap moves one step. Every change posts
 * MSG_MOVE to uiHandler, which turns x and y into the marker's margins. Changes also go to an
 * optional OnDataChangeListener, at most about once per 35 units while an arrow is held. The
 * GestureDetector callbacks hold a separate, slower long-press loop, chosen by currentView and
 * timed from startTime.
 */
package com.dc.pxlight.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dc.pxlight.R;
import com.dc.pxlight.util.DipUtils;

public class ChangeColorLayout extends RelativeLayout implements GestureDetector.OnGestureListener{
	private Context context;
	private ImageButton btnLeft;
	private ImageButton btnRight;
	private ImageButton btnTop;
	private ImageButton btnBottom;
	private ImageView ivPoint;
	private FrameLayout layout;
	private GestureDetector gestureDetector;
	/**
	 * The x and y passed in are the float coordinates cut down to int. The up and down arrows and
	 * pad touches pass isY as true, and the left and right arrows pass false.
	 */
	public static interface OnDataChangeListener{
		public void dataChange(int x,int y,boolean isY);
	}
	private OnDataChangeListener changeListener;
	/**
	 * Position on the 0 to 255 scale, written both by the UI thread (pad touch, taps, initState)
	 * and by worker threads, hence volatile. MSG_MOVE reads it when handled, not when sent, so
	 * several queued moves all place the marker at the latest value.
	 */
	private volatile float x;
	private volatile float y;
	/**
	 * Axis flag passed to the listener; every stepping path sets it right before its report.
	 */
	private volatile boolean isY;
	private Rect rectLeft;
	private Rect rectRight;
	private Rect rectTop;
	private Rect rectBottom;
	private View currentView;
	/**
	 * Keeps the onLongPress loop running while true.
	 */
	private boolean isPress;
	/**
	 * Time in milliseconds of the last arrow ACTION_DOWN or onDown. ACTION_UP measures the press
	 * against it to detect a tap, and onLongPress derives its step count from it.
	 */
	private long startTime;
	/**
	 * Side of the whole square in pixels, converted from 225dp.
	 */
	private float width;
	private float step;
	/**
	 * Marker size in pixels (15dp), subtracted so the marker stays inside the pad.
	 */
	int pointWidth;
	int rectWidth;
	int rectHeight;
	/**
	 * Last value sent to the listener on each axis. A held arrow reports again only once the value
	 * has moved 35 from it, and every release resets it to the current value.
	 */
	volatile float reportedX;
	volatile float reportedY;
	final int MSG_MOVE = 0;
	final int MSG_STOP = 1;
	private int speed = 2;
	/**
	 * Milliseconds between steps of a held arrow, also the tap window for most arrows.
	 */
	private int delay = 100;
	/**
	 * The number of the arrow press now held, 0 when none. Each worker thread loops only while it
	 * is its own press, so a release, a cancel or a new press stops that thread after its current
	 * sleep, and two workers never run together.
	 */
	volatile int heldPress = 0;
	/** Counts the arrow presses; only the UI thread touches it. */
	int presses = 0;
	/**
	 * Cleared once a worker has moved the point (with a listener, after reporting its first
	 * position). ACTION_UP checks it to decide whether the press was a tap.
	 */
	volatile boolean isFirst = true;
	public ChangeColorLayout(Context context) {
		super(context);
		this.context = context;
		init();
	}
	public ChangeColorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	private void init(){
		// Inflates the children into this view itself, so the findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.layout_change_color, this);
		gestureDetector = new GestureDetector(context, this);
		btnLeft = (ImageButton) findViewById(R.id.btn_left);
		btnRight = (ImageButton) findViewById(R.id.btn_right);
		btnTop = (ImageButton) findViewById(R.id.btn_top);
		btnBottom = (ImageButton) findViewById(R.id.btn_bottom);
		ivPoint = (ImageView) findViewById(R.id.ivPoint);
		layout = (FrameLayout) findViewById(R.id.layout);
		width= DipUtils.dip2px(context, 225);
		// Arrow drawable size minus the 5dp margin, which is how far each arrow cuts into the
		// square.
		int leftWidth = btnLeft.getDrawable().getIntrinsicWidth()-(int)getResources().getDimension(R.dimen.margin_5dp);
		int topHeight = btnTop.getDrawable().getIntrinsicHeight()-(int)getResources().getDimension(R.dimen.margin_5dp);
		// the touch area is the square minus the arrow buttons on each side
		rectWidth = (int)(width-leftWidth*2);
		rectHeight  = (int)(width-topHeight*2);
		System.out.println(leftWidth+","+topHeight+","+rectHeight+","+rectWidth);
		// Sizes the pad in pixels and centers it. For example, width 450 and leftWidth 60 leave a
		// pad 330 wide.
		LayoutParams lp = new LayoutParams(rectWidth, rectHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setLayoutParams(lp);
		ivPoint.layout(0, 0, ivPoint.getWidth(), ivPoint.getHeight());
		step = (float)(rectWidth-ivPoint.getWidth())/255;
		pointWidth = DipUtils.dip2px(context, 15);
		// onTouchListener is a field, and field initializers run before the constructor body calls
		// init, so it is already set here.
		layout.setOnTouchListener(onTouchListener);
		btnBottom.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Each press gets a fresh number. Storing it in heldPress retires any worker from
				// an earlier press, and the copy in press is what this worker compares against.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					isFirst = true;
					startTime = System.currentTimeMillis();
					btnBottom.setBackgroundResource(R.drawable.btn_bottom_bg_press);
					heldPress = ++presses;
					final int press = heldPress;
					// The worker runs off the UI thread, so its listener calls happen on that
					// thread, while the marker itself is moved through uiHandler.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							while(heldPress==press){
								// At the edge the thread pins y at 251 (a point a pad touch put
								// further down stays), reports once more if a listener is set,
								// moves the point and leaves the loop even while the button is
								// still held.
								if(y+5>=251){
									if(changeListener!=null){
										y = Math.max(y, 251);
										reportedY = y;
										isY = true;
										Log.e("btnBottom",y+"");
										changeListener.dataChange((int)x, (int)y, isY);
									}
									uiHandler.sendEmptyMessage(MSG_MOVE);
									break;
								}
									// On the first pass this reports the starting position before
									// stepping. For example, y at 100 reports 100 and becomes 105;
									// later passes report again at 135, 170 and so on.
									if(isFirst&&changeListener!=null&&(y+5)<251){
										reportedY = y;
										isY = true;
										isFirst = false;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									if(y+5<251){
										y = y + 5;
									}
									else{
										y = 251;
									}
									uiHandler.sendEmptyMessage(MSG_MOVE);
									// This is cleared even without a listener, so ACTION_UP can
									// tell the worker has already made a step.
									isFirst = false;
									if(changeListener!=null&&(y-reportedY)>=35){
										reportedY = y;
										isY = true;
										isFirst = false;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									try {
										Thread.sleep(delay);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									
							}
						}
					}).start();
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					// Zeroing heldPress ends the worker after its current sleep, and resetting
					// reportedY makes the next press measure its 35 from here.
					heldPress= 0;
					reportedY = y;
					long endTime = System.currentTimeMillis();
					long pressTime = endTime - startTime;
					// a short tap moves one step
					if(pressTime<delay&&isFirst){
						if(y+5<251){
							y = y + 5;
						}
						else{
							y = Math.max(y, 251);
						}
						uiHandler.sendEmptyMessage(MSG_MOVE);
						if(changeListener!=null){
							reportedY = y;
							isY = true;
							changeListener.dataChange((int)x, (int)y, isY);
						}
					}
					btnBottom.setBackgroundResource(R.drawable.btn_bottom_bg);
				}else if(event.getAction()!=MotionEvent.ACTION_MOVE){
					heldPress =0;
					reportedY = y;
					Log.e("bottom",event.getAction()+"");
					btnBottom.setBackgroundResource(R.drawable.btn_bottom_bg);
				}
				return true;
			}
		});
		btnTop.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					startTime = System.currentTimeMillis();
					btnTop.setBackgroundResource(R.drawable.btn_top_bg_press);
					heldPress = ++presses;
					final int press = heldPress;
					isFirst = true;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							while(heldPress==press){
								// At the top edge with a listener, y snaps to 0 and is reported.
								// Without a listener, y is left where it is. The loop ends either
								// way, and a later press ends at once.
								if(y-5<=0){
									if(changeListener!=null){
										y = 0;
										reportedY = y;
										Log.e("btnBottom",y+"");
										isY = true;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									uiHandler.sendEmptyMessage(MSG_MOVE);
									break;
								}
									if(changeListener!=null&&(y-5)>0&&isFirst){
										isFirst = false;
										reportedY = y;
										isY = true;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									if(y-5>0){
										y = y - 5;
									}
									else{
										y = 0;
									}
									// Reports once y has risen... rather dropped 35 below the last
									// report, e.g. a press starting at 200 reports 200 and then
									// 165.
									if(changeListener!=null&&(reportedY-y)>=35){
										isFirst = false;
										reportedY = y;
										isY = true;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									uiHandler.sendEmptyMessage(MSG_MOVE);
									isFirst = false;
									try {
										Thread.sleep(delay);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
						}
					}).start();
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					heldPress= 0;
					reportedY = y;
					long endTime = System.currentTimeMillis();
					long pressTime = endTime - startTime;
					// The tap window here is twice delay, 200 ms at the default, where the other
					// arrows use delay.
					if(pressTime<delay*2&&isFirst){
						if(y-5>0){
							y = y - 5;
						}
						else{
							y = 0;
						}
						uiHandler.sendEmptyMessage(MSG_MOVE);
						if(changeListener!=null){
							reportedY = y;
							isY = true;
							changeListener.dataChange((int)x, (int)y, isY);
						}
					}
					btnTop.setBackgroundResource(R.drawable.btn_top_bg);
				}else if(event.getAction()!=MotionEvent.ACTION_MOVE){
					heldPress =0;
					reportedY = y;
					btnTop.setBackgroundResource(R.drawable.btn_top_bg);
				}
				return true;
			}
		});
		btnLeft.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					startTime = System.currentTimeMillis();
					btnLeft.setBackgroundResource(R.drawable.btn_left_bg_press);
					heldPress = ++presses;
					final int press = heldPress;
					isFirst = true;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							while(heldPress==press){
								// This is the left edge at 0, handled like the top edge but on x
								// with isY false.
								if(x-5<=0){
									if(changeListener!=null){
										x = 0;
										reportedX = x;
										isY = false;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									uiHandler.sendEmptyMessage(MSG_MOVE);
									break;
								}
									if(isFirst&&changeListener!=null&&(x-5)>0){
										isFirst = false;
										reportedX = x;
										isY = false;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									if(x-5>0){
										x = x - 5;
									}
									else{
										x = 0;
									}
									uiHandler.sendEmptyMessage(MSG_MOVE);
									isFirst = false;
									// Reports once x has dropped 35 below the last report; a press
									// starting at 200 reports 200 on its first pass and 165 seven
									// steps later.
									if(changeListener!=null&&(reportedX-x)>=35){
										reportedX = x;
										isY = false;
										isFirst = false;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									try {
										Thread.sleep(delay);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
						}
					}).start();
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					heldPress = 0;
					reportedX = x;
					long endTime = System.currentTimeMillis();
					long pressTime = endTime - startTime;
					if(pressTime<delay&&isFirst){
						if(x-5>0){
							x = x - 5;
						}
						else{
							x = 0;
						}
						uiHandler.sendEmptyMessage(MSG_MOVE);
						if(changeListener!=null){
							reportedX = x;
							isY = false;
							changeListener.dataChange((int)x, (int)y, isY);
						}
					}
					btnLeft.setBackgroundResource(R.drawable.btn_left_bg);
				}else if(event.getAction()!=MotionEvent.ACTION_MOVE){
					heldPress = 0;
					reportedX = x;
					btnLeft.setBackgroundResource(R.drawable.btn_left_bg);
				}
				return true;
			}
		});
		btnRight.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					startTime = System.currentTimeMillis();
					btnRight.setBackgroundResource(R.drawable.btn_right_bg_press);
					heldPress = ++presses;
					final int press = heldPress;
					isFirst = true;
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							while(heldPress==press){
								// The right edge is 255, while the bottom arrow stops at 251. With
								// a listener, x snaps to 255 and is reported before the loop ends.
								if(x+5>=255){
									if(changeListener!=null){
										x = 255;
										reportedX = x;
										isY = false;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									uiHandler.sendEmptyMessage(MSG_MOVE);
									break;
								}
									if(isFirst&&changeListener!=null&&(x+5)<255){
										isFirst = false;
										reportedX = x;
										isY = false;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									if(x+5<255){
										x = x + 5;
									}
									else{
										x = 255;
									}
									uiHandler.sendEmptyMessage(MSG_MOVE);
									isFirst = false;
									if(changeListener!=null&&(x-reportedX)>=35){
										isFirst = false;
										reportedX = x;
										isY = false;
										changeListener.dataChange((int)x, (int)y, isY);
									}
									try {
										Thread.sleep(delay);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
						}
					}).start();
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					heldPress = 0;
					reportedX = x;
					long endTime = System.currentTimeMillis();
					long pressTime = endTime - startTime;
					// This is the same tap rule as the other arrows: it moves 5 right only if the
					// worker has not stepped yet.
					if(pressTime<delay&&isFirst){
						if(x+5<255){
							x = x + 5;
						}
						else{
							x = 255;
						}
						uiHandler.sendEmptyMessage(MSG_MOVE);
						if(changeListener!=null){
							reportedX = x;
							isY = false;
							changeListener.dataChange((int)x, (int)y, isY);
						}
					}
					btnRight.setBackgroundResource(R.drawable.btn_right_bg);
				}else if(event.getAction()!=MotionEvent.ACTION_MOVE){
					heldPress =0;
					reportedX = x;
					btnRight.setBackgroundResource(R.drawable.btn_right_bg);
				}
				return true;
			}
		});
	}
	/**
	 * Sets the position without clamping and without calling the listener; only the marker moves.
	 */
	public void initState(float x,float y){
		this.x  = x;
		this.y = y;
		System.out.println("initState"+x+","+y);
		uiHandler.sendEmptyMessage(MSG_MOVE);
	}
	/**
	 * Created with no Looper argument, so it binds to the thread that constructs the view and runs
	 * handleMessage there, whichever thread sent the message.
	 */
	private Handler uiHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_MOVE:
				// position the point from the 0..255 coordinates
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivPoint.getLayoutParams();
				// Both margins scale by the horizontal free space. For example, rectWidth 330 and
				// pointWidth 30 give 300, so x 127.5 puts the marker 150 px from the left. The
				// clamps below keep it inside a pad whose height may be smaller.
				int spaceWidth = rectWidth-pointWidth;
				int left = (int)(spaceWidth*x/255);
				int top = (int)(spaceWidth*y/255);
				if(left>rectWidth-pointWidth){
					left=  rectWidth-pointWidth;
				}
				if(top>rectHeight-pointWidth){
					top=  rectHeight-pointWidth;
				}
				lp.leftMargin = left;
				lp.topMargin = top;
				ivPoint.setLayoutParams(lp);
				
				break;
			// Nothing sends or acts on this message in the code shown.
			case MSG_STOP:
				break;
			}
		}
	};
	private OnTouchListener onTouchListener = new OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the pad's own events are handled. Every event is consumed by returning true,
			// but only ACTION_DOWN changes anything, so dragging does not move the marker.
			if(v==layout){
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					// map the touch position to 0..255
					x = event.getX()*255/layout.getWidth();
					y = event.getY()*255/layout.getHeight();
					Log.e("layout",x+","+y);
					// Values above 255 are capped, x at 255 and y at 254. For example, a touch 150
					// px into a 300 px wide pad gives x 127.5, which is reported as 127 with isY
					// true.
					if(x>255)
						x = 255;
					if(y>255)
						y = 254;
					if(changeListener!=null){
						changeListener.dataChange((int)x, (int)y, true);
					}
					uiHandler.sendEmptyMessage(MSG_MOVE);
				}
			}
			return true;
		}
	};
	public void setOnDataChangeListener(OnDataChangeListener changeListener){
		this.changeListener = changeListener;
	}
	@Override
	public boolean onDown(MotionEvent event) {
		// Shows the pressed background for currentView and restarts the clock that onLongPress
		// uses to size its steps.
		if(currentView==btnLeft ){
			btnLeft.setBackgroundResource(R.drawable.btn_left_bg_press);
		}else if(currentView==btnRight ){
			btnRight.setBackgroundResource(R.drawable.btn_right_bg_press);
		}else if(currentView==btnTop){
			btnTop.setBackgroundResource(R.drawable.btn_top_bg_press);
		}else if(currentView==btnBottom){
			btnBottom.setBackgroundResource(R.drawable.btn_bottom_bg_press);
		}
		startTime = System.currentTimeMillis();
		return true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Fling, scroll and single tap are not handled here; returning false leaves them
		// unconsumed.
		return false;
	}
	@Override
	public void onLongPress(MotionEvent event) {
		isPress = true;
		// Each pass, about once a second, moves the currentView axis by 1 per whole delay held,
		// then reports once. For example, 1500 ms after startTime gives 15 steps, and the next
		// pass at about 2500 ms adds 25 more, so movement speeds up the longer the press lasts.
		// Here left and right set isY true, and top and bottom set it false.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				while(isPress){
					long endTime = System.currentTimeMillis();
					long pressTime = endTime - startTime;
					int detaStep = (int) (pressTime/delay);
					if(currentView==btnRight){
						for(int i = 0;i<detaStep;i++){
							if(x+1<255)
								x =x+1;
							else
								x = 255;
							uiHandler.sendEmptyMessage(MSG_MOVE);
						}
						isY = true;
					}else if(currentView==btnLeft){
						for(int i = 0;i<detaStep;i++){
							if(x-1>0)
								x =x-1;
							else
								x = 0;
							uiHandler.sendEmptyMessage(MSG_MOVE);
						}
						isY = true;
					}else if(currentView==btnTop){
						for(int i = 0;i<detaStep;i++){
							if(y-1>0)
								y =y-1;
							else
								y = 0;
							uiHandler.sendEmptyMessage(MSG_MOVE);
						}
						isY = false;
					}else if(currentView==btnBottom){
						for(int i = 0;i<detaStep;i++){
							if(y+1<255)
								y =y+1;
							else
								y = 255;
							uiHandler.sendEmptyMessage(MSG_MOVE);
						}
						isY = false;
					}
					if(changeListener!=null){
						changeListener.dataChange((int)x, (int)y, isY);
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent event) {
		// Only logs the press timestamps; the position is not changed.
		System.out.println(event.getDownTime()+"==downTime");
		System.out.println(event.getEventTime()+"==eventTime");
	}
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
}
