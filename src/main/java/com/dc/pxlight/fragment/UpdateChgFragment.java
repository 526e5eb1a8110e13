/*
 * Changes the password stored in the posWrd_Chg field of LightAppliction.passwordBean. On save it
 * runs its checks in order: old, new and confirm not empty, confirm equal to new, old equal to the
 * stored value. It stops at the first failure with a toast. Only when every check passes does it
 * update the shared bean, send the whole structure with Utils.writeStruct(3, 0, ...) and report
 * success. It reuses the login-password layout.
 */
package com.dc.pxlight.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

public class UpdateChgFragment extends Fragment implements View.OnClickListener {

    private TextView et_old;
    private TextView et_new;
    private TextView et_new2;
    private Button btn_save;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_updatelogin, null);
        et_old = (TextView) view.findViewById(R.id.et_old);
        et_new = (TextView) view.findViewById(R.id.et_new);
        et_new2 = (TextView) view.findViewById(R.id.et_new2);
        btn_save = (Button) view.findViewById(R.id.btn_save);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        btn_save.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (btn_save == v) {
            System.out.println();
            // Empty fields are reported before any mismatch, so the user sees one message at a
            // time.
            if (et_old.getText().toString().equals("")) {
                GToast.show(getActivity(), getString(R.string.psw_old));
                return;
            }
            if (et_new.getText().toString().equals("")) {
                GToast.show(getActivity(), getString(R.string.psw_new));
                return;
            }
            if (et_new2.getText().toString().equals("")) {
                GToast.show(getActivity(), getString(R.string.psw_new2));
                return;
            }

            if (!et_new2.getText().toString().equals(et_new.getText().toString())) {
                GToast.show(getActivity(), getString(R.string.psw_new_error));
                return;
            }

            // Exact, case-sensitive comparison with the value held in memory.
            if (!et_old.getText().toString().equals(LightAppliction.passwordBean.posWrd_Chg)) {
                GToast.show(getActivity(), getString(R.string.psw_old_error));
                return;
            }

            // The shared bean is changed before the send, so it holds the new value whatever the
            // send does.
            LightAppliction.passwordBean.setPosWrd_Chg(et_new.getText().toString());

            // The whole bean is sent, so the other password goes out too, with its current value.
            Utils.send(Utils.writeStruct(3, 0,
                    LightAppliction.passwordBean), getActivity());
            GToast.show(getActivity(), getString(R.string.save_succ));
        }
    }
}
