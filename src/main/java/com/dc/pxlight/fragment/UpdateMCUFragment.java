/*
 * Runs a firmware update of the device module. The button asks for confirmation; confirming shows
 * a progress dialog that cannot be cancelled and sends an update request. The device's replies
 * arrive as broadcasts with action UPDATE_RESULT and an int extra "type". MCU_REDAY starts
 * streaming the bundled HB_UPDATE.BIN asset in 240-byte pieces on a background thread.
 * MCU_COMPLETE and MCU_FAULT close the progress dialog and show a result dialog whose button
 * finishes all activities. The receiver is registered in onActivityCreated and unregistered in
 * onDestroy.
 */
package com.dc.pxlight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dc.pxlight.R;
import com.dc.pxlight.activity.BaseFragmentActivity;
import com.dc.pxlight.ui.DCAlertDialog;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class UpdateMCUFragment extends Fragment implements View.OnClickListener {

	private Button btn_update;
	/**
	 * Action of the status broadcast, which carries the status in its "type" extra.
	 */
	public static final String UPDATE_RESULT = "com.dc.updateresult";
	public static final int MCU_REDAY = 1001;
	public static final int MCU_COMPLETE = 1002;
	public static final int MCU_FAULT = 1003;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_updatemcu, null);
		btn_update = (Button) view.findViewById(R.id.btn_update);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		btn_update.setOnClickListener(this);
		Utils.registerReceiver(getActivity(), receiver, new IntentFilter(UPDATE_RESULT));
	}

	@Override
	public void onClick(View v) {
		if (btn_update == v) {
			showUpdateDialog();
		}
	}

	/**
	 * Built on first use and reused; only its message changes for each result.
	 */
	DCAlertDialog resultDialog;

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(UPDATE_RESULT)) {
				// A missing extra reads as 0, which matches none of the statuses and is ignored.
				int type = intent.getIntExtra("type", 0);
				if (type == MCU_COMPLETE) {

					((BaseFragmentActivity) getActivity()).dismissDialog();
					showResultDialog(getString(R.string.update_succ_msg));
				} else if (type == MCU_REDAY) {
					// isUpload is set once the file opens and never reset, so repeated ready
					// messages start only one upload per fragment instance.
					if (!isUpload) {

						updateFile();
					}
				}else if (type == MCU_FAULT) {

					((BaseFragmentActivity) getActivity()).dismissDialog();
					showResultDialog(getString(R.string.update_fault_msg));
				}
			}
		}
	};
	private boolean isUpload = false;

	private void updateFile() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream is = null;

				try {
					is = getActivity().getAssets().open("HB_UPDATE.BIN");
					if (is != null) {
						isUpload = true;
						// Piece size per send.
						byte[] data = new byte[240];
						int i = 0;
						int length;
						while ((length = is.read(data)) != -1) {
							// Pieces are numbered from 1; for example, a 500-byte file goes out as
							// pieces 1 and 2 of 240 bytes and piece 3 of 20 bytes.
							i++;
							// only the bytes read go out: a short last piece is padded with zeros
							Utils.send(Utils.updateDataToMCU(Arrays.copyOf(data, length), i),
									getActivity());

							// Waits 150 ms between pieces to pace the sends.
							Thread.sleep(150);
						}
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Closes the stream on the exception paths as well, since the close inside try
					// is skipped when a read or send throws.
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}).start();
	}

	DCAlertDialog updateDialog; // 是否升级模块的对话框

	/**
	 * 显示是否升级模块对话框
	 */
	private void showUpdateDialog() {
		// Built on the first press and reused on later presses.
		if (updateDialog == null) {
			updateDialog = DCAlertDialog.createDialog(getActivity(),
					getActivity().getWindowManager().getDefaultDisplay());
			updateDialog.setTitle(getString(R.string.alert));
			updateDialog.setMsg(getString(R.string.is_update_module));
			updateDialog.setCanceledOnTouchOutside(false);
			updateDialog.setMsgOrEdit(true);
			updateDialog.setRightButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					updateDialog.dismiss();
					((BaseFragmentActivity) getActivity()).mProgressDialog
							.setCancelable(false);
					((BaseFragmentActivity) getActivity()).showDialogAlways(
							getString(R.string.dialog_updating));
					// Two-byte request whose second byte stays zero.
					final byte[] data = new byte[2];
					data[0] = 0x10;
					Utils.send(Utils.updateMCU(data), getActivity());
				}
			});
			updateDialog
					.setLeftButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							updateDialog.dismiss();
						}
					});

			// getBtnOK is labelled cancel and getBtnExit is labelled sure, so the labels do not
			// follow the getter names.
			updateDialog.getBtnOK().setText(getString(R.string.cancel));
			updateDialog.getBtnExit().setText(getString(R.string.sure));
		}
		updateDialog.show();
	}

	private void showResultDialog(String msg) {
		if (resultDialog == null) {
			resultDialog = DCAlertDialog.createDialog(getActivity(),
					getActivity().getWindowManager().getDefaultDisplay());
			resultDialog.setTitle(getString(R.string.alert));
			resultDialog.setCanceledOnTouchOutside(false);
			resultDialog.setCancelable(false);
			resultDialog.setMsgOrEdit(true);
			resultDialog
					.setRightButtonClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							resultDialog.dismiss();
							((LightAppliction) getActivity()
									.getApplicationContext())
									.finishAllActivity();
						}
					});

			// With one button hidden and cancelling turned off, the dialog can only be left
			// through its remaining button.
			resultDialog.setButtonVisibility(View.GONE, View.VISIBLE);
			resultDialog.getBtnExit().setText(getString(R.string.sure));
		}
		resultDialog.setMsg(msg);
		resultDialog.show();
	}
}
