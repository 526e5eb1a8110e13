/*
 * Implements a two-axis picker: a square pad holding a marker image, with four direction buttons
 * around it, keeps a position x,y on a 0–255 scale. Pressing the pad sets both values from the
 * touch point; holding a direction button and releasing it moves one axis by one unit per
 * msPerStep milliseconds of press time, clamped to 0..255. Every change posts MSG_MOVE to
 * uiHandler, which turns x,y into the marker's margins inside the pad. The registered listener
 * then gets the truncated values plus a flag saying whether X was the axis changed.
 */
package com.dc.pxlight.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dc.pxlight.R;
import com.dc.pxlight.util.DipUtils;

public class CopyOfChangeColorLayout extends RelativeLayout {
    private Context context;
    private ImageButton btnLeft,btnRight,btnTop,btnBottom;
    private ImageView ivPoint;
    private FrameLayout layout;
    /**
     * x and y hold the position on the 0..255 scale; the touch listener and initState write them
     * and uiHandler reads them.
     */
    private float width, x, y, step;
    private Rect rectLeft, rectRight, rectTop,rectBottom;
    /**
     * Set when a button goes down and read when it comes up to measure how long it was held.
     */
    private long startTime;
    final int MSG_MOVE = 0,MSG_STOP = 1;
    private int speed=2;
    private int msPerStep = 10;//press time in ms for each one-unit move
    private OnDataChangeListener changeListener;
    /**
     * Axis changed by the last button release; kept between gestures and passed to the listener.
     */
    private boolean isX;
	public CopyOfChangeColorLayout(Context context) {
		super(context);
		this.context = context;
		init();

	}

	public CopyOfChangeColorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();

	}

	/**
	 * Inflates the layout into this view, then sizes the pad to fill the square between the
	 * buttons.
	 */
	private void init() {
		LayoutInflater.from(context).inflate(R.layout.layout_change_color,
				this);
		btnLeft = (ImageButton) findViewById(R.id.btn_left);
		btnRight = (ImageButton) findViewById(R.id.btn_right);
		btnTop = (ImageButton) findViewById(R.id.btn_top);
		btnBottom = (ImageButton) findViewById(R.id.btn_bottom);
		ivPoint = (ImageView) findViewById(R.id.ivPoint);
		layout = (FrameLayout) findViewById(R.id.layout);
		width = DipUtils.dip2px(context, 188+40);
		
		// The pad side is the square side minus two button extents, each being the drawable size
		// less a 5dp margin; for a 456px square and 60px extents the pad is 456-120=336px.
		int leftWidth = btnLeft.getDrawable().getIntrinsicWidth()-(int)getResources().getDimension(R.dimen.margin_5dp);
		int topHeight = btnTop.getDrawable().getIntrinsicHeight()-(int)getResources().getDimension(R.dimen.margin_5dp);
		int rectWidth = (int) (width - (leftWidth) * 2);
		int rectHeight = (int) (width - (topHeight) * 2);

		System.out.println(leftWidth+","+topHeight+","+rectHeight+","+rectWidth);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				rectWidth, rectHeight);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		layout.setLayoutParams(lp);
		ivPoint.layout(0, 0, ivPoint.getWidth(), ivPoint.getHeight());
		// Pixels per unit: the pad width left free by the marker, divided by 255.
		step = (rectWidth - ivPoint.getWidth()) / 255.0f;
		rectLeft = new Rect(0, (int) (width / 2 -btnLeft.getDrawable().getIntrinsicHeight()/2 ),btnLeft.getDrawable().getIntrinsicWidth() ,
				(int) (width / 2 + btnLeft.getDrawable().getIntrinsicHeight()/2 ));
		rectRight = new Rect(btnLeft.getDrawable().getIntrinsicWidth() + layout.getWidth(),
				(int) (width -btnRight.getDrawable().getIntrinsicHeight()/2 ), btnLeft.getDrawable().getIntrinsicWidth()
				+ layout.getWidth() + btnRight.getDrawable().getIntrinsicWidth()
				, (int) (width / 2 + btnRight.getDrawable().getIntrinsicHeight()/2 ));
		rectTop = new Rect((int)(width-btnLeft.getDrawable().getIntrinsicWidth()/2 ), 0, (int)(width / 2 + btnTop.getDrawable().getIntrinsicWidth()/2),
				btnTop.getDrawable().getIntrinsicHeight());
		rectBottom = new Rect((int)(width-btnBottom.getDrawable().getIntrinsicWidth()/2 ), btnTop.getDrawable().getIntrinsicHeight()+layout.getHeight(), (int)(width / 2 + btnBottom.getDrawable().getIntrinsicWidth()/2 )
				,btnBottom.getDrawable().getIntrinsicHeight()+btnTop.getDrawable().getIntrinsicHeight()+layout.getHeight());
		// One listener serves the four buttons, the pad and this view, and tells them apart by the
		// view it receives.
		btnRight.setOnTouchListener(onTouchListener);
		btnLeft.setOnTouchListener(onTouchListener);
		btnTop.setOnTouchListener(onTouchListener);
		btnBottom.setOnTouchListener(onTouchListener);
		layout.setOnTouchListener(onTouchListener);
		 setOnTouchListener(onTouchListener);
	}

	

	/**
	 * Positions the marker from code without notifying the listener; the values are expected on
	 * the 0..255 scale.
	 */
	public void initState(float x, float y) {
		this.x = x;
		this.y = y;
		uiHandler.sendEmptyMessage(MSG_MOVE);

	}

	private View.OnTouchListener onTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			float x =event.getX();
			float y =event.getY();
			Rect rectTemp = new Rect(btnLeft.getWidth(), btnTop.getHeight(), layout.getWidth()+btnLeft.getWidth()+100,
					layout.getHeight()+btnTop.getHeight()+100);
			// A press on the pad maps the touch point to the scale; touching at 168 on a
			// 336px-wide pad gives x=127.5, reported as 127.
			if(v==layout&&event.getAction() == MotionEvent.ACTION_DOWN){
				CopyOfChangeColorLayout.this.x = event.getX()*255.0f/layout.getWidth();
				CopyOfChangeColorLayout.this.y = event.getY()*255.0f/layout.getHeight();
				Log.e("layout",CopyOfChangeColorLayout.this.x+","+CopyOfChangeColorLayout.this.y);
				// Only values above 255, from touches past the pad edge, are capped, and they
				// become 254.
				if(CopyOfChangeColorLayout.this.x>255){
					CopyOfChangeColorLayout.this.x=254;
				}
				if(CopyOfChangeColorLayout.this.y>255){
					CopyOfChangeColorLayout.this.y=254;
				}
				if(changeListener!=null){
					// A pad press reports both axes, so isX is always true here.
					changeListener.dataChange((int)CopyOfChangeColorLayout.this.x, (int)CopyOfChangeColorLayout.this.y,true);
				}
				uiHandler.sendEmptyMessage(MSG_MOVE);
			}else{
				switch (event.getAction()) {
				// Shows the pressed background of the button that went down.
				case MotionEvent.ACTION_DOWN: 
					if(v==btnLeft){
						CopyOfChangeColorLayout.this.btnLeft.setBackgroundResource(R.drawable.btn_left_bg_press);
					}else if(v==btnRight){
						CopyOfChangeColorLayout.this.btnRight.setBackgroundResource(R.drawable.btn_right_bg_press);
					}else if(v==btnTop){
						CopyOfChangeColorLayout.this.btnTop.setBackgroundResource(R.drawable.btn_top_bg_press);
					}else if(v==btnBottom){
						CopyOfChangeColorLayout.this.btnBottom.setBackgroundResource(R.drawable.btn_bottom_bg_press);
					}
					startTime =System.currentTimeMillis();
				break;
				// Every button's normal background is restored, whichever one was pressed.
				case MotionEvent.ACTION_UP:
					CopyOfChangeColorLayout.this.btnLeft.setBackgroundResource(R.drawable.btn_left_bg);
					CopyOfChangeColorLayout.this.btnRight.setBackgroundResource(R.drawable.btn_right_bg);
					CopyOfChangeColorLayout.this.btnTop.setBackgroundResource(R.drawable.btn_top_bg);
					CopyOfChangeColorLayout.this.btnBottom.setBackgroundResource(R.drawable.btn_bottom_bg);
					long endTime = System.currentTimeMillis();
					long pressTime = endTime - startTime;
					// Each msPerStep of press time is one unit: a 250 ms press with msPerStep 10
					// gives 25 steps.
					int detaStep = (int) (pressTime/msPerStep);
					if(v==btnRight){
						// Messages posted in this loop run only after onTouch returns, so each one
						// reads the final x and the marker jumps straight to its end position.
						for(int i=0;i<detaStep;i++){
							// Stepping stops once the next unit would reach 255 (MSG_MOVE already
							// keeps the point inside); x is then set to 255.
							if(CopyOfChangeColorLayout.this.x+1<255){
								CopyOfChangeColorLayout.this.x=CopyOfChangeColorLayout.this.x+1;
							}else{
								CopyOfChangeColorLayout.this.x=255;
							}
							
							uiHandler.sendEmptyMessage(MSG_MOVE);
						}
						isX=true;
					}else if(v==btnLeft){
						for(int i=0;i<detaStep;i++){
							// Left stops at 0; from x=0.5 the next step would give -0.5, so x
							// becomes 0.
							if(CopyOfChangeColorLayout.this.x-1>0){
								CopyOfChangeColorLayout.this.x=CopyOfChangeColorLayout.this.x-1;
							}else{
								CopyOfChangeColorLayout.this.x=0;
							}
							
							uiHandler.sendEmptyMessage(MSG_MOVE);
						}
						isX=true;
					}else if(v==btnTop){
						// Top lowers y and bottom raises it, matching the top margin that grows
						// downward in the handler.
						for(int i=0;i<detaStep;i++){
							if(CopyOfChangeColorLayout.this.y-1>0){
								CopyOfChangeColorLayout.this.y=CopyOfChangeColorLayout.this.y-1;
							}else{
								CopyOfChangeColorLayout.this.y=0;
							}
							
							uiHandler.sendEmptyMessage(MSG_MOVE);
						}
						isX=false;
					}else if(v==btnBottom){
						for(int i=0;i<detaStep;i++){
							if(CopyOfChangeColorLayout.this.y+1<255){
								CopyOfChangeColorLayout.this.y=CopyOfChangeColorLayout.this.y+1;
							}else{
								CopyOfChangeColorLayout.this.y=255;
							}

							uiHandler.sendEmptyMessage(MSG_MOVE);
						}
						isX=false;
					}
					
					// Called once after all the steps; a release on the pad or this view matches
					// no button and reports with the previous isX.
					if(changeListener!=null){
						changeListener.dataChange((int)CopyOfChangeColorLayout.this.x, (int)CopyOfChangeColorLayout.this.y,isX);
					}
					break;
				// Restores the normal backgrounds without moving the marker or notifying the
				// listener.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					CopyOfChangeColorLayout.this.btnLeft.setBackgroundResource(R.drawable.btn_left_bg);
					CopyOfChangeColorLayout.this.btnRight.setBackgroundResource(R.drawable.btn_right_bg);
					CopyOfChangeColorLayout.this.btnTop.setBackgroundResource(R.drawable.btn_top_bg);
					CopyOfChangeColorLayout.this.btnBottom.setBackgroundResource(R.drawable.btn_bottom_bg);
					break;

				default:
					break;

				}
			}
			// Returning true consumes every event, so each view gets the rest of its gesture,
			// including the ACTION_UP.
			return true;
		}
	
	};

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the view.
	 */
	private Handler uiHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MOVE:

				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ivPoint.getLayoutParams();
				// Margin is the free space scaled by the position: a 336px pad with a 36px marker
				// leaves 300px, and x=127 gives (int)(300*127/255)=149.
				lp.leftMargin = (int) ((layout.getWidth()-ivPoint.getWidth()) * x / 255.0f);
				lp.topMargin = (int) ( (layout.getHeight()-ivPoint.getHeight())* y / 255.0f);
				// Keeps the marker inside the pad when x or y goes over 255.
				if(lp.leftMargin>layout.getWidth()-ivPoint.getWidth()){
					lp.leftMargin=layout.getWidth()-ivPoint.getWidth();
				}
				if(lp.topMargin>layout.getHeight()-ivPoint.getHeight()){
					lp.topMargin=layout.getHeight()-ivPoint.getHeight();
				}
 				ivPoint.setLayoutParams(lp);

			default:
				break;

			}
		}
	};
	
	/**
	 * Holds a single listener; a later call replaces the earlier one, and null turns reporting
	 * off.
	 */
	public void setOnDataChangeListener(OnDataChangeListener changeListener) {
		this.changeListener=changeListener;
	}
	
	/**
	 * Receives the position truncated to int, and whether the X axis was the one changed.
	 */
	public interface OnDataChangeListener{
		public void dataChange(int x,int y,boolean isX); 
	}
}
