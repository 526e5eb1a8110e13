/*
 * Keeps the data loaded from the mainframe in static fields that Utils fills and the screens read.
 * It also keeps a list of activities that register with addTask, so that finishAllActivity can
 * close them all.
 */
package com.dc.pxlight.util;

import android.app.Activity;
import android.app.Application;

import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.bean.PasswordBean;
import com.dc.pxlight.bean.Scene;
import com.dc.pxlight.bean.SmartParamBean;
import com.dc.pxlight.bean.SysInfo;

import java.util.ArrayList;

/**
 * The application: what was loaded from the mainframe, and the open activities.
 */
public class LightAppliction extends Application {
	// 发送两帧之间的间隔
	public static long delayMillis = 100;
	public static boolean isSTA;
	public static String mainFrame = "";
	/**
	 * Null until a reply to the empty command arrives; Utils.receive then replaces it.
	 */
	public static SysInfo sysInfo;
	/**
	 * Both beans are replaced by new objects when Utils reads their struct, so a reference kept
	 * from earlier shows old values.
	 */
	public static PasswordBean passwordBean = new PasswordBean();
	public static SmartParamBean smartParamBean = new SmartParamBean();
	public static ArrayList<Node> nodes = new ArrayList<Node>();
	public static ArrayList<Light> lights = new ArrayList<Light>();
	public static ArrayList<NodeCollection> collections = new ArrayList<NodeCollection>();
	// 与collections一一对应的灯列表
	public static ArrayList<ArrayList<Light>> collectionLights = new ArrayList<ArrayList<Light>>();
	public static ArrayList<LeftMenuBean> leftMenuBeans = new ArrayList<LeftMenuBean>();
	public static ArrayList<Scene> scenes = new ArrayList<Scene>();

	/**
	 * Activities stay in this list until finishAllActivity, which finishes those not already
	 * finishing and then empties the list.
	 */
	private ArrayList<Activity> activities = new ArrayList<Activity>();

	public void addTask(Activity activity) {
		activities.add(activity);
	}

	public void finishAllActivity() {
		for (int i = 0; i < activities.size(); i++) {
			if (!activities.get(i).isFinishing()) {
				activities.get(i).finish();
			}
		}
		activities.clear();
	}
}
