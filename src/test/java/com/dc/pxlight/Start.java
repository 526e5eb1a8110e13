/*
 * Runs the app once as a person would and reports what it shows. deviceList drives the Host up to
 * the device list, whose entries are printed, and a login follows if a password is given. It then
 * prints the load log and, on the main screen, the left menu. Finally it writes a PNG of the last
 * screen, including any dialog still up, and stops the Host.
 */
package com.dc.pxlight;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.bean.Module;
import com.dc.pxlight.util.LightAppliction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start command (see README): launches the mainframe stand-in with the seed from stubs/ and
 * runs the app from its launcher, LoadingActivity, doing only the host's part. It prints what the
 * screens show and writes target/screen.png of the last screen. Given -Dpassword it types it into
 * the device list and presses OK; without one it stops at the device list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		// -Dseed overrides the default seed file.
		host.startMainframe(System.getProperty("seed", "stubs/mainframe/seed.txt"));
		Dialog list = host.deviceList();
		// With no device list, the screenshot still shows whatever dialog came last, such as an
		// error.
		Dialog shown = list != null ? list : ShadowDialog.getLatestDialog();
		if (list != null) {
			ListView lv = (ListView) list.findViewById(R.id.listView1);
			System.out.println("== device list");
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				Module m = (Module) lv.getAdapter().getItem(i);
				System.out.println("  " + m.getIp() + " " + m.getModuleID());
			}
			String password = System.getProperty("password");
			if (password != null) {
				host.enterPassword(list, password);
				host.runUntil(com.dc.pxlight.activity.MainActivity.class, 30000);
				host.run(1000);
				// After a login the dialog is drawn only if it is still showing, as it is after a
				// refused password.
				shown = list.isShowing() ? list : null;
			}
		}
		// deviceList sets loading through launch, so the log can be read even after the app moved
		// on to MainActivity.
		System.out.println("== load log\n" + ((TextView) host.loading.findViewById(R.id.et_msg)).getText());
		Activity top = host.top();
		if (top instanceof com.dc.pxlight.activity.MainActivity) {
			System.out.println("== " + ((TextView) top.findViewById(R.id.tv_title)).getText());
			for (LeftMenuBean bean : LightAppliction.leftMenuBeans) {
				// Offline is marked only for lights whose isOnline is 0; collections never get it.
				System.out.println("  " + (bean.getIsCollection() == 1 ? "collection " : "light ")
						+ bean.getNo() + " " + bean.getName()
						+ (bean.getIsCollection() == 0 && bean.getIsOnline() == 0 ? " (offline)" : ""));
			}
		}
		screenshot(top, shown != null && shown.isShowing() ? shown : null, "target/screen.png");
		host.stop();
	}

	/** Draws the activity, and a dialog over it, into a PNG. */
	static void screenshot(Activity activity, Dialog dialog, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A decor view that is not laid out has width 0, so 480 by 800 is used instead.
		int w = root.getWidth() > 0 ? root.getWidth() : 480;
		int h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Fills black first, so areas the views leave transparent come out black.
		canvas.drawColor(Color.BLACK);
		root.draw(canvas);
		if (dialog != null) {
			View d = dialog.getWindow().getDecorView();
			// Centres the dialog: a 480-wide screen and a 400-wide dialog give an offset of 40.
			// Save and restore keep the shift off any later drawing.
			canvas.save();
			canvas.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== screen written to " + file);
	}
}
