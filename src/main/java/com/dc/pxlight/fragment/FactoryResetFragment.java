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

/**
 * Asks for confirmation before sending the factory reset command.
 */
public class FactoryResetFragment extends Fragment implements View.OnClickListener {
	private Button btn_update;
	DCAlertDialog isSaveDialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reset, null);
		btn_update = (Button) view.findViewById(R.id.btn_update);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener is attached here because btn_update is only found once onCreateView has
		// run.
		btn_update.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (btn_update==v) {
			showIsSaveDialog();
		}
		
	}
	
	/**
	 * 弹出是否恢复出厂设置对话框
	 */
	private void showIsSaveDialog() {
		// The dialog is built once and then reused. Its texts and listeners are set only on the
		// first show.
		if (null == isSaveDialog) {
			isSaveDialog = DCAlertDialog.createDialog(getActivity(),
					getActivity().getWindowManager().getDefaultDisplay());
			isSaveDialog.setTitle(getString(R.string.alert));
			isSaveDialog.setMsg(getString(R.string.is_factory_reset));
			isSaveDialog.setCanceledOnTouchOutside(false);
			isSaveDialog.setMsgOrEdit(true);
			isSaveDialog
					.setRightButtonClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isSaveDialog.dismiss();
							// The dialog closes before the command is sent. The toast appears as
							// soon as Utils.send returns, and nothing here waits for a reply.
							Utils.send(Utils.factoryReset(),getActivity());
							GToast.show(getActivity(),getString(R.string.send_suc));
						}
					});
			isSaveDialog.setLeftButtonClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSaveDialog.dismiss();
				}
			});
			// The reset is bound only to the right-button listener. Whichever of these buttons
			// sits on the right must carry the confirm label.
			isSaveDialog.getBtnOK().setText(getString(R.string.cancel));
			isSaveDialog.getBtnExit().setText(getString(R.string.sure));
		}
		isSaveDialog.show();

	}
}
