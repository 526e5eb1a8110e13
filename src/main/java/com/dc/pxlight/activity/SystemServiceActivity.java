/*
 * Guards the system upgrade screen behind a password. initView shows the menu fragment, then opens
 * a dialog whose entry is checked against LightAppliction.passwordBean.getPosWrd_Chg(). Only a
 * matching entry puts UpdateMainframeFragment into the content frame, and the dialog's exit button
 * closes the whole screen. The dialog is built once, its OK listener is reset on every show so it
 * compares against the password passed in, and onDestroy dismisses it if it is still open.
 */
package com.dc.pxlight.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.fragment.ContentFragment;
import com.dc.pxlight.fragment.SystemSericeMenuFragment;
import com.dc.pxlight.fragment.UpdateMainframeFragment;
import com.dc.pxlight.util.LightAppliction;
import com.yi.lib.utils.GToast;

/**
 * 系统升级
 */
public class SystemServiceActivity extends BaseFragmentActivity implements
        View.OnClickListener {

    private LinearLayout leftLayout;
    /**
     * Shown in the menu frame as soon as the screen opens, before the password is entered.
     */
    SystemSericeMenuFragment listFragment;
    ContentFragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_service);
        initView();
    }

    protected void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent()
                .getStringExtra("title"));
        ((TextView) findViewById(R.id.tvLeft))
                .setBackgroundResource(R.drawable.btn_back);
        leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
        leftLayout.setOnClickListener(this);

        listFragment = new SystemSericeMenuFragment();
        contentFragment = new ContentFragment();

        FragmentTransaction t = this.getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.menu_frame, listFragment);
        t.commit();
        // The password is read once here and captured by the OK listener; later changes to
        // passwordBean are not seen until the dialog is shown again.
        showPswDialog(LightAppliction.passwordBean.getPosWrd_Chg());

    }

    Dialog pswDialog;
    EditText et;

    Button btnOk;

    /**
     * 输入密码的Dialog
     */
    private void showPswDialog(final String password) {

        // Views are inflated and wired only on first show; et and btnOk are kept in fields so
        // later calls can reuse them.
        if (pswDialog == null) {
            pswDialog = new Dialog(this, R.style.doov_dialog_style);
            View view = LayoutInflater.from(this).inflate(R.layout.psw_dialog,
                    null);
            et = (EditText) view.findViewById(R.id.editText1);
            btnOk = (Button) view.findViewById(R.id.btn_ok);
            Button btnExit = (Button) view.findViewById(R.id.btn_exit);
            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            tvTitle.setText(getString(R.string.dialog_input_psw));
            btnExit.setText(getString(R.string.back));

            pswDialog.setContentView(view);
            // Not cancelable, so back or an outside tap cannot dismiss it; the user must enter the
            // right password or leave through the exit button.
            pswDialog.setCancelable(false);
            WindowManager.LayoutParams p = pswDialog.getWindow()
                    .getAttributes(); // 获取对话框当前的参数值
            // Width is 80% of the display, for example 576 pixels on a screen 720 pixels wide.
            p.width = (int) (display.getWidth() * 0.8);
            pswDialog.getWindow().setAttributes(p); // 设置生效
            btnExit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    pswDialog.dismiss();
                    finish();
                }
            });
        }

        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input is ignored with no message; any other text is compared exactly, case
                // and spaces included.
                if (!"".equals(et.getText().toString())) {

                    if (password.equals(et.getText().toString())) {
                        pswDialog.dismiss();
                        FragmentTransaction t = getSupportFragmentManager()
                                .beginTransaction();
                        // A new upgrade fragment is created on each successful entry.
                        t.replace(R.id.content_frame,
                                new UpdateMainframeFragment());
                        t.commit();
                    } else {
                        GToast.show(SystemServiceActivity.this,
                                getString(R.string.psw_error));
                    }
                }
            }
        });
        pswDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v == leftLayout) {
            finish();
        }

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity if it is destroyed
        // while the dialog is still shown.
        if (pswDialog != null) {
            pswDialog.dismiss();
        }
        super.onDestroy();
    }

}
