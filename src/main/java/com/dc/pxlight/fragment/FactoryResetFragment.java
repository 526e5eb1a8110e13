/*
 * Shows a single reset button. Tapping it opens a confirmation dialog, and confirming sends the
 * command built by Utils.factoryReset through Utils.send and then shows a toast. The button is
 * found in onCreateView and wired in onActivityCreated; the dialog is built on the first tap and
 * reused after that.
 */
package com.dc.pxlight.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dc.pxlight.R;
import com.dc.pxlight.ui.DCAlertDialog;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

public class FactoryResetFragment extends Fragment implements View.OnClickListener {
	private Button btn_reset;
	DCAlertDialog resetDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reset, null);
		// The reset button is looked up under the id btn_update in the fragment_reset layout.
		btn_reset = (Button) view.findViewById(R.id.btn_update);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener is attached here because btn_reset is only found once onCreateView has
		// run.
		btn_reset.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (btn_reset==v) {
			showResetDialog();
		}
		
	}
	
	/**
	 * 弹出是否恢复出厂设置对话框
	 */
	private void showResetDialog() {
		// The dialog is built only on the first tap. Later taps reuse it, so the title, labels and
		// listeners set below are applied once.
		if (null == resetDialog) {
			resetDialog = DCAlertDialog.createDialog(getActivity(),
					getActivity().getWindowManager().getDefaultDisplay());
			resetDialog.setTitle(getString(R.string.alert));
			resetDialog.setMsg(getString(R.string.is_factory_reset));
			// Touching outside the dialog does not close it, so only its two buttons end it.
			resetDialog.setCanceledOnTouchOutside(false);
			resetDialog.setMsgOrEdit(true);
			resetDialog
					.setRightButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resetDialog.dismiss();
							// The command is sent and the toast shown without checking any result
							// from Utils.send.
							Utils.send(Utils.factoryReset(),getActivity());
							GToast.show(getActivity(),getString(R.string.send_suc));
						}
					});
			resetDialog.setLeftButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetDialog.dismiss();
				}
			});
			resetDialog.getBtnOK().setText(getString(R.string.cancel));
			resetDialog.getBtnExit().setText(getString(R.string.sure));
		}
		resetDialog.show();

	}
}
