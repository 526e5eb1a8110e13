/*
 * Lets the user reorder and recolor the side-menu entries, then writes them to the device in
 * fixed-size blocks. On create it deep-copies LightAppliction.leftMenuBeans so the list can be put
 * back if changes are dropped. The sort fragment's actions are forwarded to the menu fragment, and
 * each one sets isDataHasUpdate; back and the title-bar back button check that flag and ask
 * whether to save. Saving runs writeLeft on a worker thread, which sends each block with a pause
 * and then posts to handler to close the screen on the main thread.
 */
package com.dc.pxlight.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.LeftMenuBean;
import com.dc.pxlight.fragment.LeftMenuFragment;
import com.dc.pxlight.fragment.SortFragment;
import com.dc.pxlight.ui.DCAlertDialog;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 设置侧边栏
 */
public class SetLeftMenuActivity extends BaseFragmentActivity implements
        View.OnClickListener {

    private TextView leftTextView;
    private LinearLayout leftLayout;
    private TextView rightTextView;
    private LinearLayout rightLayout;
    LeftMenuFragment leftMenuFragment;
    SortFragment sortFragment;
    /**
     * Static, so it is shared by all instances; onCreate resets it to false each time the screen
     * opens.
     */
    public static boolean isDataHasUpdate = false;
    /**
     * Snapshot of the menu list taken on entry; if the copy throws it stays null, and choosing not
     * to save then sets the shared list to null.
     */
    public ArrayList<LeftMenuBean> leftMenuBeansTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isDataHasUpdate = false;
        // The copy is taken before super.onCreate and before the fragments exist, so it reflects
        // the list as it was on entry.
        try {
            leftMenuBeansTemp = (ArrayList<LeftMenuBean>) PXUtils.deepCopy(LightAppliction.leftMenuBeans);
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leftmenu);
        initView();
    }

    protected void initView() {
        leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
        leftTextView = (TextView) findViewById(R.id.tvLeft);
        leftTextView.setBackgroundResource(R.drawable.btn_back);
        rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
        rightTextView = (TextView) findViewById(R.id.rightTextView);
        rightTextView.setBackgroundResource(R.drawable.ic_ok);
        ((TextView) findViewById(R.id.tv_title))
                .setText(getString(R.string.left_sort_title));
        sortFragment = new SortFragment();
        leftMenuFragment = new LeftMenuFragment();
        // Both frames are filled in one transaction; the fragment fields are kept so the listeners
        // below can call into leftMenuFragment directly.
        FragmentTransaction t = this.getSupportFragmentManager()
                .beginTransaction();
        t.replace(R.id.menu_frame, leftMenuFragment);
        t.replace(R.id.content_frame, sortFragment);
        t.commit();

        rightLayout.setOnClickListener(this);
        leftLayout.setOnClickListener(this);

        // Each sort action is passed straight to leftMenuFragment and marks the data as changed.
        sortFragment.setSortListener(new SortFragment.OnSortListener() {

            @Override
            public void up() {
                leftMenuFragment.up();
                isDataHasUpdate = true;

            }

            @Override
            public void top() {
                leftMenuFragment.top();
                isDataHasUpdate = true;
            }

            @Override
            public void down() {
                leftMenuFragment.down();
                isDataHasUpdate = true;
            }

            @Override
            public void bottom() {
                leftMenuFragment.bottom();
                isDataHasUpdate = true;
            }
        });

        // A color pick forwards its index to leftMenuFragment.changeColor and marks the data as
        // changed.
        sortFragment.setChangeListener(new SortFragment.OnColorChangeListener() {
            @Override
            public void change(int i) {
                leftMenuFragment.changeColor(i);
                isDataHasUpdate = true;
            }
        });

    }

    @Override
    public void onClick(View v) {

        // The confirm button saves without asking, even when nothing changed.
        if (v == rightLayout) {
            showDialog(getString(R.string.saving));
            // writeLeft sleeps between blocks, so it runs off the main thread; the progress dialog
            // stays up until handler gets the done message.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    writeLeft();
                }
            }).start();
        } else if (v == leftLayout) {
            if (isDataHasUpdate) {
                showIsSaveDialog();
            } else {
                finish();
            }
        }
    }


    @Override
    public void onBackPressed() {

        // Same check as the title-bar back button, so the back key cannot skip the save prompt.
        if (isDataHasUpdate) {
            showIsSaveDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void writeLeft() {
        // Serializes the current shared list, not the snapshot, so what is sent is the edited
        // order.
        byte[] data = Utils.createLeft(LightAppliction.leftMenuBeans);
        Log.e("left", data.length + "==data  length");
        // Ceiling of length over 240: 480 bytes gives 2 blocks, and 500 bytes gives 2 + 1 = 3,
        // with the last block copying 500 - 480 = 20 bytes. An empty array gives 0 blocks, sends
        // nothing, and still reports success.
        int chunks = 0;
        if (data.length % 240 == 0) {
            chunks = data.length / 240;
        } else {
            chunks = data.length / 240 + 1;
        }

        for (int i = 0; i < chunks; i++) {
            byte[] chunk = new byte[240];
            // Only the last chunk may be short. Its rest stays zero, as Java zero-fills new
            // arrays.
            if (i == (chunks - 1)) {
                System.arraycopy(data, i * 240, chunk, 0, data.length - i * 240);
            } else {
                System.arraycopy(data, i * 240, chunk, 0, chunk.length);
            }
            // Chunk i is written to block 0x21 + i: the first chunk to block 0x21, the third to
            // 0x23.
            byte[] cmd = Utils.writeLightsToMCU(0x21 + i, chunk);
            // The pause after each block is LightAppliction.delayMillis.
            Utils.send(cmd, this);
            try {
                Thread.sleep(LightAppliction.delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Posting instead of calling directly keeps dismissDialog, the toast and finish on the
        // main thread.
        handler.sendEmptyMessage(0);
    }

    /**
     * Created on the main thread while the activity is constructed, so it handles messages there;
     * any message is taken to mean the save finished.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog();
            GToast.show(SetLeftMenuActivity.this, getString(R.string.save_succ));
            finish();
        }

    };

    DCAlertDialog isSaveDialog;

    /**
     * 弹出是否保存界面
     */
    private void showIsSaveDialog() {
        // Built once and reused; both button listeners are set again on each show.
        if (isSaveDialog == null) {
            isSaveDialog = DCAlertDialog.createDialog(this, display);
            isSaveDialog.setTitle(getString(R.string.alert));
            isSaveDialog.setMsg(getString(R.string.left_has_change));
            isSaveDialog.setCanceledOnTouchOutside(false);
            isSaveDialog.setMsgOrEdit(true);
            // The OK button is labeled not-save and the exit button save; the left listener below
            // drops changes and the right one saves.
            isSaveDialog.getBtnOK().setText(getString(R.string.notsave));
            isSaveDialog.getBtnExit().setText(getString(R.string.save));
        }
        isSaveDialog.setRightButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialog(getString(R.string.saving));
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        writeLeft();
                    }
                }).start();
            }
        });
        isSaveDialog.setLeftButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Puts back the snapshot taken in onCreate, dropping every change made on this
                // screen.
                LightAppliction.leftMenuBeans = leftMenuBeansTemp;
                isSaveDialog.dismiss();
                finish();
            }

        });

        isSaveDialog.show();

    }

}
