/*
 * Lets the user rename the mainframe. The text field starts with the name cached in
 * LightAppliction.mainFrame. The save button encodes the entered text and hands it to Utils.send
 * as a 0x01 MCU write, then updates that cache. onCreateView must find the views before
 * onActivityCreated fills the field and wires the listener.
 */
package com.dc.pxlight.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

import java.io.UnsupportedEncodingException;

public class UpdateMainframeFragment extends Fragment implements View.OnClickListener {
	private TextView et_name;
	private Button btn_save;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_updatemainframe, null);
		et_name = (TextView) view.findViewById(R.id.et_name);
		btn_save = (Button) view.findViewById(R.id.btn_save);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		et_name.setText(LightAppliction.mainFrame);
		btn_save.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (btn_save == v) {
			// An empty field does nothing, not even a toast.
			if (!et_name.getText().toString().equals("")) {
				try {
					Log.e("name",et_name.getText().toString().getBytes("GBK").length+"");
					Log.e("name", Utils.byte2HexStr(et_name.getText()
							.toString().getBytes("GBK")));
					// The limit counts GBK bytes, not characters: a Chinese character takes two
					// bytes and an ASCII letter one. If GBK is unsupported, the catch falls
					// through and the name is sent unchecked.
					if (et_name.getText().toString().getBytes("GBK").length > Utils.NAME_LENGTH) {
						GToast.show(getActivity(),"不能超过12字节");
						return;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				Utils.send(Utils.writeToMCU(0x01,
						Utils.createName(et_name.getText().toString())),
						getActivity());
				LightAppliction.mainFrame=et_name.getText().toString();
				GToast.show(getActivity(), getString(R.string.save_succ));
			}
		}
	}

}
