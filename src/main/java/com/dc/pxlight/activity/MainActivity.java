/*
 * Main screen of the light controller: a collapsible left menu fragment, a content fragment, a
 * bottom bar of buttons and popups that open other screens, and a row of scene buttons that push
 * stored node data over the socket. onCreate inflates the layout, runs initView to wire views,
 * fragments and an initial empty packet, then registers one receiver for connection, node-update
 * and fault broadcasts. onResume rebuilds the scene buttons from LightAppliction.scenes and
 * refreshes the title. The receiver and the scene senders read and change the static lists in
 * LightAppliction, which onDestroy clears when the activity goes away.
 */
package com.dc.pxlight.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.CollectionDto;
import com.dc.pxlight.bean.FaultBean;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.bean.NodeDto;
import com.dc.pxlight.bean.PasswordBean;
import com.dc.pxlight.bean.Scene;
import com.dc.pxlight.bean.SmartParamBean;
import com.dc.pxlight.fragment.ContentFragment;
import com.dc.pxlight.fragment.LeftFragment;
import com.dc.pxlight.service.SocketService;
import com.dc.pxlight.ui.DCAlertDialog;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;
import com.dc.pxlight.util.Utils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.yi.lib.ui.menudrawer.MenuDrawer;
import com.yi.lib.utils.GToast;

public class MainActivity extends BaseFragmentActivity implements View.OnClickListener,
		LeftFragment.OnMenuSelectListener {

	/**
	 * Its width is set to a quarter of the display in initView, and toggleMenu slides it by
	 * animating its left margin.
	 */
	LinearLayout menuLayout;
	private LinearLayout middleLayout;
    private LinearLayout leftLayout;
    
    //bottom menu button
    private Button menuSet;
    private Button menuGlobal;
    private Button menuService;
    private Button menuFunction;
    
    /**
     * Both popups are built on first use and then reused, so their widths are fixed by the bottom
     * bar's size at the first click.
     */
    private PopupWindow popSet;
    private PopupWindow popService;
    private ImageButton btn_more;
    
    private LinearLayout bottom_layout;
    
    // button layout
	private LinearLayout sceneLayout;
	// ViewPager
	private ViewPager viewPager;
	
	
	// fragment
	ContentFragment contentFragment;
	/**
	 * Its adatper is refreshed by the receiver after a node-update broadcast adds or changes a
	 * left menu entry.
	 */
	LeftFragment listFragment;
	
	/**
	 * Starts true because the menu is laid out visible with a left margin of 0.
	 */
	private boolean isMenuOpen = true;
	
	ListView lvSet;
	ListView lvService;
	
	private MenuDrawer menuDrawer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.content_frame);
		
		// initView 
		initView();
		
		// register broadcast  socket conncet broadcast
		IntentFilter filter = new IntentFilter();
		// The receiver below handles exactly these four actions, and onDestroy unregisters it.
		filter.addAction("com.dc.connect_error");
		filter.addAction("com.dc.connect_succ");
		filter.addAction("com.dc.data.nodeupdate");
		filter.addAction("com.dc.data.faultnotify");
		Utils.registerReceiver(this, receiver, filter);
		
	}
	
	private void initView(){
		
		
		menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
		middleLayout = (LinearLayout) findViewById(R.id.middle_layout);
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		
		menuSet = (Button)findViewById(R.id.menuSet);
		menuGlobal = (Button)findViewById(R.id.menuGlobal);
		menuService = (Button)findViewById(R.id.menuService);
		menuFunction = (Button)findViewById(R.id.menuFunction);
		btn_more = (ImageButton) findViewById(R.id.btn_more);
		
		sceneLayout=(LinearLayout)findViewById(R.id.sceneLayout);
		
		bottom_layout = (LinearLayout) findViewById(R.id.bottom_layout);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		// A 1280-pixel-wide display gives a 320-pixel menu column.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(display.getWidth() / 4, LinearLayout.LayoutParams.MATCH_PARENT);
		menuLayout.setLayoutParams(lp);
		
		leftLayout.setOnClickListener(this);
		menuSet.setOnClickListener(this);
		menuGlobal.setOnClickListener(this);
		menuService.setOnClickListener(this);
		menuFunction.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		
		// content fragment 
		contentFragment = new ContentFragment();
		// left fragemnt
		listFragment = new LeftFragment();
		listFragment.setOnMenuSelectListener(this);
		// FragementManager 
		FragmentManager fm = getSupportFragmentManager();
		// Both frames are filled in one transaction, so the left menu and the content appear
		// together.
		FragmentTransaction t = fm.beginTransaction();
		t.replace(R.id.menu_frame, listFragment);
		t.replace(R.id.content_frame, contentFragment);
		t.commit();
		
		// initial empty packet
		Utils.send(Utils.emptyData(), this);
		
	}
	
	protected void onResume() {
		super.onResume();
		
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		// mainFrame is reset to an empty string in onDestroy, so the title depends on it being set
		// again before the next start.
		tv_title.setText(LightAppliction.mainFrame);
		
		// Runs on every resume, so scenes added or edited in another screen show up on return.
		createScene();
		
	}
	
	@Override
	public void onClick(View v) {
		
		// Clicks are told apart by view identity against the fields set in initView.
		if (v == leftLayout){
			
			toggleMenu();
			
		}else if (v == menuSet){
			
			showPopSet(v);
			
		}else if (v == menuGlobal){
			
			Intent i = new Intent(this, GlobalStateActivity.class);
			startActivity(i);
			
		}else if (v == menuService){
			
			showPopService(v);
			
		}else if (v == menuFunction){
			
			Intent i = new Intent(this,ServiceExperienceActivity.class);
			startActivity(i);
			
		}else if (v == btn_more){
			
			Intent i = new Intent(this, SetLeftMenuActivity.class);
			startActivity(i);
			
		}
		
	}
	
	
	/**
	 * Clears the scene row and adds one button per entry in LightAppliction.scenes. A click starts
	 * a worker thread because sendNodeData sleeps between writes. The thread sends the scene's own
	 * nodes first with no collection, then each stored collection's nodes with the NodeCollection
	 * looked up by its number.
	 */
	private void createScene(){
		
		sceneLayout.removeAllViews();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = 10;
        for(int i=0 ;i<LightAppliction.scenes.size();i++){
        	final  Scene scene=LightAppliction.scenes.get(i);
        	Button btn=new Button(this);
        	btn.setBackgroundResource(R.drawable.btn_scene_selector);
        	btn.setText(scene.getSceneName());
        	btn.setTextColor(getResources().getColor(R.color.white));
        	sceneLayout.addView(btn,lp);
        	
        	
        	btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							NodeDto[] nodeDtos=scene.getNodeDtos();
							sendNodeData(nodeDtos, null);
							
							CollectionDto[] collectionDtos=scene.getCollectionDtos();
							if(collectionDtos!=null){
								for(int j=0;j<collectionDtos.length;j++){
									CollectionDto collectionDto=collectionDtos[j];
									sendNodeData(collectionDto.getNodeDtos(), PXUtils.getNodeCollection(collectionDto.getCollectionNo()));
								}
							}
							
						}
					}).start();
				}
			});
        	
        }
		
	}
	
	/**
	 * Sends a scene's stored node states in two passes; a null array sends nothing. The first pass
	 * folds the type of every known node into includeType through PXUtils.getNodeType. The second
	 * pass writes each type 2 node, then waits delayMillis. Only the first type 8 node triggers a
	 * collection structure write, and only when nodeCollection is non-null. Example: nodes of
	 * types 2, 8 and 8 with a collection give one node write and one structure write; the second
	 * type 8 node sends nothing.
	 */
	private void sendNodeData(NodeDto[] nodeDtos,NodeCollection nodeCollection){
		
		if(nodeDtos!=null){
			boolean isFirst=true;
			int includeType=0;
			Node node;
			// the collection struct sent at the first sensor carries the types of every member
			for(int j=0;j<nodeDtos.length;j++){
				// Node numbers not found by PXUtils.getNode add nothing to includeType here and
				// are skipped in the second pass.
				node=PXUtils.getNode(nodeDtos[j].getNodeNo());
				if(node!=null){
					includeType=PXUtils.getNodeType(includeType, node.getNodeType(), node.getHardMode());
				}
			}
			for(int j=0;j<nodeDtos.length;j++){
				NodeDto nodeDto=nodeDtos[j];
				node=PXUtils.getNode(nodeDto.getNodeNo());
				if(node==null){
					continue;
				}
				if(node!=null&&node.getNodeType()==2){
					// The first six bytes come from the node's current state, and the scene's
					// saved bytes fill the buffer from offset 6. The saved data must be at most
					// NODE_LENGTH minus 6 bytes, or arraycopy throws.
					byte[] bytes=new byte[Utils.NODE_LENGTH];
					bytes[0]=(byte)(node.getNodeNo()&0xff);
					bytes[1]=(byte)(node.getNodeType()&0xff);
					bytes[2]=(byte)(node.getHardMode()&0xff);
					bytes[3]=(byte)(node.getIsNodeStuChg()&0xff);
					bytes[4]=(byte)(node.getIsNodeOnline()&0xff);
					bytes[5]=(byte)(node.getErrNo()&0xff);
					byte[] data=nodeDto.getData();
					System.arraycopy(data, 0, bytes, 6, data.length);
					Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, bytes, null, null, null), this);
					try {
						// The pause between writes keeps one scene from sending all node writes at
						// once; an interrupt is only logged and the loop goes on.
						Thread.sleep(LightAppliction.delayMillis);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else if(node!=null&&node.getNodeType()==8&&isFirst){
					isFirst=false;

					if(nodeCollection!=null){
						// The structure is built from the collection, the types gathered in the
						// first pass, and byte 5 of this node's saved data, so that data needs at
						// least six bytes.
						Utils.send(Utils.writeColStruct(Utils.createColStruct(nodeCollection, includeType, nodeDto.getData()[5]), nodeCollection.getCollectionNo()), this);
					}
					
					
				}
			}
		}
		
	}
	
	/**
	 * Builds a horizontal row of scene buttons. A click in this row sends each scene node's
	 * current data from LightAppliction.nodes, not the scene's saved bytes. It skips nodes that
	 * are not found or are offline, and it sends on the calling thread without any delay between
	 * writes.
	 */
	private void createSceneView(){
		LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = 10;
        for(int i=0 ;i<LightAppliction.scenes.size();i++){
        	final  Scene scene=LightAppliction.scenes.get(i);
        	Button btn=new Button(this);
        	btn.setBackgroundResource(R.drawable.scene_btn_bg);
        	btn.setText(scene.getSceneName());
        	btn.setTextColor(getResources().getColor(R.color.white));
        	layout.addView(btn,lp);
        	
        	
        	btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NodeDto[] nodeDtos=scene.getNodeDtos();
					if(nodeDtos!=null){
						for(int j=0;j<nodeDtos.length;j++){
							NodeDto nodeDto=nodeDtos[j];
							Node sceneNode=null;
							// A linear search by node number; the first match wins.
							for(int k=0;k<LightAppliction.nodes.size();k++){
								if(nodeDto.getNodeNo()==LightAppliction.nodes.get(k).getNodeNo()){
									sceneNode=LightAppliction.nodes.get(k);
									break;
								}
							}
							if(sceneNode!=null&&sceneNode.getIsNodeOnline()!=0){
								byte[] bytes=new byte[Utils.NODE_LENGTH];
								bytes[0]=(byte)(sceneNode.getNodeNo()&0xff);
								bytes[1]=(byte)(sceneNode.getNodeType()&0xff);
								bytes[2]=(byte)(sceneNode.getHardMode()&0xff);
								bytes[3]=(byte)(sceneNode.getIsNodeStuChg()&0xff);
								bytes[4]=(byte)(sceneNode.getIsNodeOnline()&0xff);
								bytes[5]=(byte)(sceneNode.getErrNo()&0xff);
								byte[] nodeData=sceneNode.getNodeData();
								System.arraycopy(nodeData, 0, bytes, 6, nodeData.length);
								Utils.send(Utils.writeNode(sceneNode.getNodeNo(), 0, 0, 0, bytes, null, null, null), MainActivity.this);
							}
						}
					}
				}
			});
        	
        }
		
	}
	
	
	/**
	 * For a collection, a structure read for that number is sent before the content fragment
	 * switches to it.
	 */
	@Override
	public void onItemSlect(int no, int isCollection) {
		
		if(isCollection==1){
			Utils.send(Utils.readStruct(2, no), this);
		}
		
		contentFragment.change(no, isCollection);
		
	}

	/**
	 * The flag flips at once, then the left margin animates over 200 ms. The range comes from the
	 * menu's measured width at click time: with a width of 320, closing runs the margin from 0 to
	 * -320 and opening runs it back.
	 */
	private void toggleMenu(){
		if (isMenuOpen) {
			isMenuOpen = false;
			
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) menuLayout.getLayoutParams();
			ValueAnimator animator = ObjectAnimator.ofInt(0,-menuLayout.getMeasuredWidth());
			animator.setDuration(200);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					lp.leftMargin = (Integer) animation.getAnimatedValue();
					menuLayout.setLayoutParams(lp);
				}
			});
			animator.start();
			
		}else{
			
			isMenuOpen = true;
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) menuLayout.getLayoutParams();
			ValueAnimator animator = ObjectAnimator.ofInt(-menuLayout.getMeasuredWidth(),0);
			animator.setDuration(200);
			animator.setInterpolator(new AccelerateDecelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					lp.leftMargin = (Integer) animation.getAnimatedValue();
					menuLayout.setLayoutParams(lp);
				}
			});
			animator.start();
			
		}
		
	}
	
	/**
	 * Shows the settings list above the bottom bar. Its width is one and a half quarters of the
	 * bar, with integer division first: a 1000-pixel bar gives 250 times 1.5, which is 375.
	 */
	private void showPopSet(View v){
		if(popSet==null){
		    final String[] array = getResources().getStringArray(R.array.set);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, array);
		    lvSet = new ListView(this);
			lvSet.setAdapter(adapter);
			
			
	        lvSet.setFadingEdgeLength(0);
	        lvSet.setCacheColorHint(0);
	        lvSet.setBackgroundColor(getResources().getColor(R.color.body_color));
	        popSet = new PopupWindow(lvSet, (int) (bottom_layout.getMeasuredWidth()/4*1.5), LinearLayout.LayoutParams.WRAP_CONTENT);
	        // A background drawable is set so that outside touches dismiss the popup along with
	        // setOutsideTouchable.
	        popSet.setBackgroundDrawable(new BitmapDrawable());
	        popSet.setFocusable(true);
	        popSet.setOutsideTouchable(true);
	        popSet.setAnimationStyle(R.style.botton_in_anim);
			
			
			lvSet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					// Each position maps to a screen and must match the order of R.array.set.
					// Position 5 opens the rename screen without a title extra, and any other
					// position only dismisses the popup.
					if(position==0){
						
						Intent i = new Intent(MainActivity.this, AboutActivity.class);
						i.putExtra("title", array[position]);
						startActivity(i);
						
					}else if(position==1){
						
						Intent i = new Intent(MainActivity.this, SystemServiceActivity.class);
						i.putExtra("title", array[position]);
						startActivity(i);
						
					}else if(position==4){
						
						Intent i = new Intent(MainActivity.this, SmartParamentSetActivity.class);
						i.putExtra("title", array[position]);
						startActivity(i);
						
					}else if(position==2){
						
						Intent i = new Intent(MainActivity.this, CollectionActivity.class);
						i.putExtra("title", array[position]);
						startActivity(i);
						
					}else if(position==3){
						
						Intent i = new Intent(MainActivity.this, SceneActivity.class);
						i.putExtra("title", array[position]);
						startActivity(i);
						
					}else if(position==5){
						
						Intent i = new Intent(MainActivity.this, LightRenameActivity.class);
						startActivity(i);
						
					}
					popSet.dismiss();
					
				}
			});
			
		}
		// The y offset of the bar's height places the popup just above the bottom bar, anchored at
		// the left.
		popSet.showAtLocation(v, Gravity.BOTTOM | Gravity.LEFT, 0, bottom_layout.getMeasuredHeight());
	}

	/**
	 * Builds the service popup the same way but one quarter of the bar wide. Positions 0 and 1 of
	 * R.array.service open the guide and suggestion screens with the item text as title.
	 */
	private void showPopService(View v){
		if (popService == null) {
		    final String[] array = getResources().getStringArray(R.array.service);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, array);
		    lvService = new ListView(this);
		    lvService.setAdapter(adapter);

	        lvService.setFadingEdgeLength(0);
	        lvService.setCacheColorHint(0);
	        lvService.setBackgroundColor(getResources().getColor(R.color.body_color));
	        
	        popService = new PopupWindow(lvService, bottom_layout.getMeasuredWidth()/4, LinearLayout.LayoutParams.WRAP_CONTENT);
	        popService.setBackgroundDrawable(new BitmapDrawable());
	        popService.setFocusable(true);
	        popService.setOutsideTouchable(true);
	        popService.setAnimationStyle(R.style.botton_in_anim);
			
			lvService.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					
					if(position==0){
						
						Intent i = new Intent(MainActivity.this,  InstallationGuideActivity.class);
						i.putExtra("title", array[position]);
						startActivity(i);
						
					}else if(position==1){
						
						Intent i = new Intent(MainActivity.this, SuggestComlActivity.class);
						i.putExtra("title", array[position]);
						startActivity(i);
						
					}
					
					popService.dismiss();
					
				}
			});
			
		}
		
		// Anchored bottom-right and pushed left by one quarter of the bar, so it sits above the
		// service button's column.
		popService.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, bottom_layout.getMeasuredWidth()/4, bottom_layout.getMeasuredHeight());
	}
	
	/**
	 * Tears down the connection by broadcasting the close action and stopping SocketService. It
	 * also resets every shared LightAppliction list, bean and read flag, so the next launch starts
	 * from empty state.
	 */
	@Override
	protected void onDestroy() {
		
		unregisterReceiver(receiver);
		Intent i = new Intent("com.dc.close");
		sendBroadcast(i);
		stopService(new Intent(MainActivity.this, SocketService.class));
		
		LightAppliction.leftMenuBeans.clear();
		LightAppliction.collectionLights.clear();
		LightAppliction.collections.clear();
		LightAppliction.nodes.clear();
		LightAppliction.lights.clear();
		LightAppliction.scenes.clear();
		LightAppliction.mainFrame="";
		LightAppliction.passwordBean=new PasswordBean();
		LightAppliction.smartParamBean=new SmartParamBean();
		
		// reset node read flags
		Utils.ISREADALLNODE=false;
		Utils.ISREADNODECOMPL=false;
		
		super.onDestroy();
	}
	
	// socket state, node update and fault broadcasts
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("com.dc.connect_error")){
				
				// The reconnect button is disabled while a reconnect is pending; an error turns it
				// back on before the dialog is shown again.
				GToast.show(MainActivity.this, getString(R.string.connect_failed));
				if(socketErrorDialog!=null){
					socketErrorDialog.getBtnExit().setEnabled(true);
				}
				showSocketErrorDialog();
				
			}else if(intent.getAction().equals("com.dc.connect_succ")){
				
				// A successful connect closes the error dialog and turns the reconnect button back
				// on for the next failure.
				if(socketErrorDialog!=null){
					socketErrorDialog.dismiss();
					socketErrorDialog.getBtnExit().setEnabled(true);
				}
				
			}else if(intent.getAction().equals("com.dc.data.nodeupdate")){
				
				Node node=(Node)intent.getSerializableExtra("node");
				// Only light nodes (type 2) with a positive number reach the left menu. For
				// example, an update for unseen node 5 adds a white, non-collection entry named
				// NO5 and a matching Light, while an update for a listed node only changes its
				// online state.
				if(node.getNodeNo()>0&&node.getNodeType()==2){
					
					boolean isExist=false;
					for(int i=0;i<LightAppliction.leftMenuBeans.size();i++){
						if(LightAppliction.leftMenuBeans.get(i).getIsCollection()==0 
								&&LightAppliction.leftMenuBeans.get(i).getNo()==node.getNodeNo()){
							
							LightAppliction.leftMenuBeans.get(i).setIsOnline(node.getIsNodeOnline());
							isExist=true;
							break;
						}
					}
					
					if(!isExist){
						LeftMenuBean leftMenuBean=new LeftMenuBean();
						leftMenuBean.setNo(node.getNodeNo());
						leftMenuBean.setIsCollection(0);
						leftMenuBean.setColor(Color.WHITE);
						leftMenuBean.setIsOnline(node.getIsNodeOnline());
						leftMenuBean.setName("NO"+node.getNodeNo());
						LightAppliction.leftMenuBeans.add(leftMenuBean);
						
						Light light=new Light();
						light.setName(leftMenuBean.getName());
						light.setNo(node.getNodeNo());
						light.setNode(node);
						LightAppliction.lights.add(light);
					}
					
					// The adapter is refreshed only for type 2 updates with a positive number;
					// other updates leave the list untouched.
					listFragment.adatper.notifyDataSetChanged();
				}
				
			}else if(intent.getAction().equals("com.dc.data.faultnotify")){
				
				FaultBean faultBean=(FaultBean)intent.getSerializableExtra("fault");
				if(faultBean!=null){
					// The message holds a system part, a node part, or both separated by a space.
					// When neither flag is 1 it stays empty, and no dialog appears.
					StringBuffer sb=new StringBuffer();
					if(faultBean.getIsSysError()==1){
						sb.append(getString(R.string.sys_fault)).append(getString(R.string.fault_code)).append(faultBean.getSysErrorNo());
					}
					if(faultBean.getIsNodeError()==1){
						sb.append(" ");
						sb.append(getString(R.string.node_fault)).append(faultBean.getNodeNo()).append("："). append(getString(R.string.fault_code)).append(faultBean.getNodeErrorNo());
					}
					if(sb!=null&&!"".equals(sb.toString())){
						showFaultDialog(sb.toString());
					}
				}
				
			}
			
		}
	};

	
	protected ListFragment mFrag;
	/**
	 * Builds a new dialog for every fault, so several faults stack as separate dialogs. Only the
	 * right button is visible; it is relabelled and closes the dialog.
	 */
	private void showFaultDialog(String msg){
		final DCAlertDialog faultDialog=DCAlertDialog.createDialog(this, display);
	    faultDialog.setMsgOrEdit(true);
	    faultDialog.setCancelable(true);
	    faultDialog.setTitle(getString(R.string.warning));
	    faultDialog.setMsg(msg);
	    faultDialog.setRightButtonClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				faultDialog.dismiss();
			}
		});
	    faultDialog.getBtnOK().setVisibility(View.GONE);
	    faultDialog.getBtnExit().setText(getString(R.string.sure));
	    
	    faultDialog.show();
	}

	// CONNECT ERROR ALERTDIALOG
	DCAlertDialog socketErrorDialog;
	/**
	 * The dialog is created once and reused on later errors, and it cannot be cancelled, so the
	 * user must exit or reconnect. The left listener finishes the activity. The right listener
	 * broadcasts the connect action and disables BtnExit until the receiver gets the next
	 * connection result.
	 */
	private void showSocketErrorDialog(){
		
		if(socketErrorDialog==null){
			socketErrorDialog=DCAlertDialog.createDialog(this, display);
		    socketErrorDialog.setMsgOrEdit(true);
		    socketErrorDialog.setCancelable(false);
		    socketErrorDialog.setTitle(getString(R.string.warning));
		    socketErrorDialog.setMsg(getString(R.string.connect_break));
		    socketErrorDialog.setLeftButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		    socketErrorDialog.setRightButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					//启动socket
					Intent i = new Intent("com.dc.connect");
					sendBroadcast(i);
					socketErrorDialog.getBtnExit().setEnabled(false);
				}
			});
		    socketErrorDialog.getBtnOK().setText(getString(R.string.exit));
		    socketErrorDialog.getBtnExit().setText(getString(R.string.reconnect));
		}
	    
	    socketErrorDialog.show();
	}
	
	long exitTime;
	/**
	 * Needs two back presses within 2000 ms to finish. For example, a press at 0 ms shows the
	 * toast, a press at 1500 ms finishes, and a press at 2500 ms only shows the toast again and
	 * restarts the window.
	 */
	private void exit(){
		if ((System.currentTimeMillis() - exitTime) > 2000) {
			GToast.show(MainActivity.this, getString(R.string.back_press),Toast.LENGTH_SHORT);
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so it never reaches the default handler that would finish at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
