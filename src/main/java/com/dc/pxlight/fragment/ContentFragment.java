/*
 * Drives the control panel for one lighting node or one collection of nodes, turning touches on a
 * colour wheel, a white pad, two level bars and several toggles into node-write packets sent
 * through Utils.send. change() picks the target, filling either node or nodeCollection together
 * with its member list nodes, and then initColorSelector picks which selector widgets show. Most
 * collection actions run on a background thread that sends the members in groups of up to four,
 * pausing LightAppliction.delayMillis between groups. Node writes change each node's data array in
 * place and post the node to handler, which resyncs the switch and night-light toggles.
 */
package com.dc.pxlight.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.ui.ChangeColorLayout;
import com.dc.pxlight.util.BitmapUtils;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

import java.util.ArrayList;

/**
 * The fragment is the listener for all of its own widgets, so each callback compares the source
 * view with the fields below to tell which control fired.
 */
public class ContentFragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, ChangeColorLayout.OnDataChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Each toggle's tag holds a Boolean. Code sets it to false around a programmatic setChecked so
     * that onCheckedChanged returns without sending anything, then sets it back to true; initView
     * arms all five tags with true.
     */
    private ToggleButton btn_switch, btn_nightLight, btn_sleep, btn_energy, btn_reaction;
    private ImageButton btn_sun;
    private ImageView iv_touch;
    private ImageView img_color_selector;
    /**
     * Reports pad positions through dataChange, which this fragment receives as its
     * OnDataChangeListener.
     */
    private ChangeColorLayout img_white_selector;
    private SeekBar seekBar, seekBar2;
    /**
     * Bitmap copy of the colour wheel's drawable, made once in initView; onTouch uses the touch
     * coordinates directly as pixel indices into it.
     */
    private Bitmap bitmap;
    private FrameLayout colorLayout, seekbarLayout, seekbarLayout2;
    /**
     * Overlay shown over the controls when the chosen collection is missing or empty, or when the
     * chosen single node is offline.
     */
    private LinearLayout coveringlayer, sensor_layout;

    /**
     * Set to the pixel picked in onTouch and reset to white by change and initColorSelector; the
     * first level bar scales this colour by its brightness before sending.
     */
    private int color;// 缓存当前颜色 调光参考值
    /**
     * Parsed once in initView and sent unchanged by the sun button to the single node or every
     * collection member.
     */
    private int sunColor;

    /**
     * isCollection -> 1:collection 0:no collection
     */
    int isCollection = 0;
    /**
     * Single-node target; the send paths use it only when it is non-null and isCollection is 0,
     * and otherwise fall to the collection branch that uses nodes.
     */
    Node node;
    /**
     * Current collection, or null when a single node is chosen or no collection matched;
     * changeSmartState and the broadcast receiver do nothing while it is null.
     */
    NodeCollection nodeCollection;
    /**
     * Members of the current collection, resolved from LightAppliction.nodes in change();
     * background workers take a copy of it before they start.
     */
    ArrayList<Node> nodes = new ArrayList<Node>();

    /**
     * Mirrors a collection notify broadcast onto the three smart-mode toggles, only when its
     * collection number matches the collection shown. The model bits are 0x01 sleep, 0x02 energy
     * and 0x04 reaction, so model 5 checks sleep and reaction and unchecks energy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dc.data.collectionnotify".equals(intent.getAction())) {
                // A broadcast without a model extra reads as 0 and unchecks all three toggles.
                int model = intent.getIntExtra("model", 0);
                int no = intent.getIntExtra("no", -1);
                if (nodeCollection != null
                        && nodeCollection.getCollectionNo() == no) {
                    if ((model & 0x01) == 0x01) {
                        // The tag goes false before setChecked so the resulting onCheckedChanged
                        // does not send changeSmartState back to the lights, and true again
                        // afterwards to re-arm user clicks.
                        btn_sleep.setTag(false);
                        btn_sleep.setChecked(true);
                        btn_sleep.setTag(true);
                    } else {
                        btn_sleep.setTag(false);
                        btn_sleep.setChecked(false);
                        btn_sleep.setTag(true);
                    }
                    if ((model & 0x02) == 0x02) {
                        btn_energy.setTag(false);
                        btn_energy.setChecked(true);
                        btn_energy.setTag(true);
                    } else {
                        btn_energy.setTag(false);
                        btn_energy.setChecked(false);
                        btn_energy.setTag(true);
                    }
                    if ((model & 0x04) == 0x04) {
                        btn_reaction.setTag(false);
                        btn_reaction.setChecked(true);
                        btn_reaction.setTag(true);
                    } else {
                        btn_reaction.setTag(false);
                        btn_reaction.setChecked(false);
                        btn_reaction.setTag(true);
                    }
                }
            }

        }
    };

    /**
     * Created without an explicit looper, so it runs on the thread that built the fragment; node
     * writes made on worker threads post the node here so the toggles are changed on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            resetButtonState((Node) msg.obj);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Only looks up the views; listeners, tags and the first selection are set later in
        // initView, from onActivityCreated.
        View view = inflater.inflate(R.layout.content_fragment, null);
        colorLayout = (FrameLayout) view.findViewById(R.id.colorLayout);
        sensor_layout = (LinearLayout) view.findViewById(R.id.sensorLayout);
        btn_switch = (ToggleButton) view.findViewById(R.id.btn_switch);
        btn_nightLight = (ToggleButton) view.findViewById(R.id.btn_nightLight);
        btn_sun = (ImageButton) view.findViewById(R.id.btn_sun);
        btn_sleep = (ToggleButton) view.findViewById(R.id.btn_sleep);
        btn_energy = (ToggleButton) view.findViewById(R.id.btn_energy);
        btn_reaction = (ToggleButton) view.findViewById(R.id.btn_reaction);
        seekbarLayout = (FrameLayout) view.findViewById(R.id.seekbarLayout);
        seekbarLayout2 = (FrameLayout) view.findViewById(R.id.seekbarLayout2);
        coveringlayer = (LinearLayout) view.findViewById(R.id.coveringlayer);
        img_color_selector = (ImageView) view
                .findViewById(R.id.img_color_selector);
        iv_touch = (ImageView) view.findViewById(R.id.iv_touch);
        img_white_selector = (ChangeColorLayout) view.findViewById(R.id.img_white_selector);
        seekBar = (SeekBar) view.findViewById(R.id.seekBar1);
        seekBar2 = (SeekBar) view.findViewById(R.id.seekBar2);
        return view;
    }

    /**
     * Selects the target shown and controlled by the panel: a collection by number when
     * isCollection is nonzero, otherwise a single node by number. It rebuilds node, nodeCollection
     * and nodes, updates the toggles and overlays, and finishes with initColorSelector, except for
     * the two early returns below, which leave the selector widgets as they were.
     */
    public void change(int no, int isCollection) {
        this.isCollection = isCollection;
        boolean isSensor = false;// 是否包含传感器
        boolean isContainRGB = false;// 是否包含RGB节点
        boolean isContainWY = false;// 是否包含WY节点
        if (isCollection != 0) {
            getCollection(no);

            // A missing collection or one with zero nodes shows the overlay, hides the sensor
            // controls and returns before the member loop and initColorSelector.
            if (nodeCollection != null && nodeCollection.getNodeCount() == 0
                    || nodeCollection == null) {// 无效组
                coveringlayer.setVisibility(View.VISIBLE);
                sensor_layout.setVisibility(View.INVISIBLE);
                return;
            } else {// 有效组
                coveringlayer.setVisibility(View.GONE);
            }
            // Node numbers are stored as bytes, so & 0xff reads them unsigned: byte -56 becomes
            // node 200. Every collection entry that matches a known node appends it, so a number
            // listed twice in the collection adds the node twice.
            for (int i = 0; i < nodeCollection.getNodeNo().length; i++) {
                int nodeNo = nodeCollection.getNodeNo()[i] & 0xff;
                for (int j = 0; j < LightAppliction.nodes.size(); j++) {
                    if (nodeNo == LightAppliction.nodes.get(j).getNodeNo()) {
                        nodes.add(LightAppliction.nodes.get(j));
                        // Node type 8 marks a sensor; hard mode 8 sets the colour flag and hard
                        // mode 4 the white flag. A collection can set both flags, and
                        // initColorSelector then gives the colour wheel priority.
                        if (LightAppliction.nodes.get(j).getNodeType() == 8) {
                            isSensor = true;
                        }
                        if (LightAppliction.nodes.get(j).getHardMode() == 8) {// 不判断型号 也不判断版本
                            isContainRGB = true;
                        } else if (LightAppliction.nodes.get(j).getHardMode() == 4) {// 不判断型号 也不判断版本
                            isContainWY = true;
                        }
                    }
                }
            }
            // The switch shows on only if no member reports data[0] == 0, and night light shows
            // checked only if every member reports mode 3 in data[1]; members whose data is null
            // count for neither. With values 0xFF and 0 in data[0] the switch shows off. When no
            // member resolved, both toggles keep their previous state.
            if (nodes.size() > 0) {
                boolean isOpen = true;
                boolean isNight = true;
                for (int i = 0; i < nodes.size(); i++) {
                    if (nodes.get(i).getNodeData() != null && nodes.get(i).getNodeData()[0] == 0) {// 有一个节点灯是关的暂定为关
                        isOpen = false;
                    }
                    if (nodes.get(i).getNodeData() != null && nodes.get(i).getNodeData()[1] != 0x03) {// 模式全部为三显示为开启模式
                        isNight = false;
                    }
                }
                btn_switch.setTag(false);
                btn_switch.setChecked(isOpen);
                btn_switch.setTag(true);
                btn_nightLight.setTag(false);
                btn_nightLight.setChecked(isNight);
                btn_nightLight.setTag(true);
            }
            Log.e("isScenesor", "" + isSensor);
            if (isSensor) {
                sensor_layout.setVisibility(View.VISIBLE);
            } else {
                sensor_layout.setVisibility(View.INVISIBLE);
            }
            // Collections start with the first level bar layout visible; initColorSelector below
            // may hide it again depending on the flags.
            seekbarLayout2.setVisibility(View.GONE);
            seekbarLayout.setVisibility(View.VISIBLE);
        } else {
            // Single-node branch: the three flags stay false, so initColorSelector decides from
            // the node's own type and hard mode instead.
            iv_touch.setVisibility(View.GONE);
            // Selecting a single node drops the collection and its nodes, which disables
            // changeSmartState, the broadcast match and the collection actions.
            nodeCollection = null;
            nodes.clear();
            node = PXUtils.getNode(no);
            // An unknown node number resets the cached colour to white and hides the marker, then
            // returns before the overlay and selectors are updated.
            if (node == null) {
                color = Color.WHITE;
                iv_touch.setVisibility(View.GONE);
                return;
            }
            // Sets the switch and night-light toggles from the node's own data bytes.
            resetButtonState(node);
            sensor_layout.setVisibility(View.INVISIBLE);
            seekbarLayout.setVisibility(View.INVISIBLE);
            if (node.getIsNodeOnline() == 0) {
                // 不在线
                coveringlayer.setVisibility(View.VISIBLE);
            } else {
                coveringlayer.setVisibility(View.GONE);
            }

        }
        initColorSelector(isSensor, isContainRGB, isContainWY);
    }

    /**
     * This clears nodes and picks the first collection with a matching number. If none matches,
     * nodeCollection is null.
     */
    private void getCollection(int no) {
        // Clearing here keeps change() from appending a second copy of the members when the same
        // collection is chosen again.
        nodes.clear();
        nodeCollection = null;
        for (int i = 0; i < LightAppliction.collections.size(); i++) {
            NodeCollection col = LightAppliction.collections.get(i);
            if (no == col.getCollectionNo()) {
                nodeCollection = col;
                break;
            }
        }
    }

    /**
     * Views exist by now, so initView can attach listeners and show the first menu entry.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    /**
     * Shows the first left-menu entry, or the colour wheel when the menu is empty, then wires
     * listeners. change() runs before any check listener is attached, so its programmatic
     * setChecked calls cannot send anything.
     */
    private void initView() {
        if (LightAppliction.leftMenuBeans.size() > 0) {
            change(LightAppliction.leftMenuBeans.get(0).getNo(), LightAppliction.leftMenuBeans.get(0).getIsCollection());
        } else {
            // Passing the colour flag makes initColorSelector show the colour wheel with the
            // marker centred, since that flag is checked first.
            initColorSelector(false, true, true);
        }
        sunColor = Color.parseColor("#fff3f7b3");
        img_color_selector.setOnTouchListener(this);
        // Taken from the drawable once; onTouch samples this bitmap for every pick.
        bitmap = BitmapUtils.drawableToBitmap(img_color_selector.getDrawable());
        btn_switch.setOnCheckedChangeListener(this);
        btn_nightLight.setOnCheckedChangeListener(this);
        btn_energy.setOnCheckedChangeListener(this);
        btn_reaction.setOnCheckedChangeListener(this);
        btn_sleep.setOnCheckedChangeListener(this);
        // Arms every toggle: onCheckedChanged treats a tag of true as a user change and sends it.
        btn_switch.setTag(true);
        btn_nightLight.setTag(true);
        btn_energy.setTag(true);
        btn_reaction.setTag(true);
        btn_sleep.setTag(true);
        btn_sun.setOnClickListener(this);
        btn_sleep.setOnClickListener(this);
        btn_energy.setOnClickListener(this);
        btn_reaction.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar2.setOnSeekBarChangeListener(this);
        img_white_selector.setOnDataChangeListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dc.data.collectionnotify");
        // Registered through Utils here and unregistered in onDestroy.
        Utils.registerReceiver(getActivity(), receiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 初始化调光模块
     */
    private void initColorSelector(boolean isSensor, boolean isContainRGB,
            boolean isContainWY) {
        if (node != null && isCollection == 0) {
            if (node.getNodeType() == 0x02) {

                // Turns the stored bytes into pad coordinates by inversion, undone again in
                // changeNodeWY. Byte 0xC8 (signed -56) gives 255 + 56 = 311, and & 0xff leaves 55,
                // which is 255 minus 200.
                float x = (0xff & (255 - node.getNodeData()[2]));
                float y = (0xff & (255 - node.getNodeData()[3]));
                System.out.println("init:" + x + "," + y);
                // Hard modes 1 and 2 get only the second level bar, with progress as data[2] in
                // percent: 0xFF gives 100 and 0x80 gives 50.
                if (node.getHardMode() == 0x01) {
                    img_white_selector.setVisibility(View.INVISIBLE);
                    img_color_selector.setVisibility(View.GONE);
                    seekbarLayout.setVisibility(View.GONE);
                    seekbarLayout2.setVisibility(View.VISIBLE);
                    seekBar2.setProgress((int) (((0XFF & node.getNodeData()[2]) / 255f) * 100));
                } else if (node.getHardMode() == 0x02) {
                    img_white_selector.setVisibility(View.INVISIBLE);
                    img_color_selector.setVisibility(View.GONE);
                    seekbarLayout2.setVisibility(View.VISIBLE);
                    seekbarLayout.setVisibility(View.GONE);
                    seekBar2.setProgress((int) (((0XFF & node.getNodeData()[2]) / 255f) * 100));
                } else if (node.getHardMode() == 0x04) {
                    // Hard mode 4 shows the white pad and places its pointer at the inverted x and
                    // y from above.
                    img_white_selector.setVisibility(View.VISIBLE);
                    img_color_selector.setVisibility(View.GONE);
                    img_white_selector.initState(x,y);
                    seekbarLayout.setVisibility(View.GONE);
                    seekbarLayout2.setVisibility(View.GONE);
                } else if (node.getHardMode() == 0x08) {
                    // Hard mode 8 shows the colour wheel and the first level bar, which scales the
                    // picked colour.
                    img_white_selector.setVisibility(View.GONE);
                    img_color_selector.setVisibility(View.VISIBLE);
                    seekbarLayout.setVisibility(View.VISIBLE);
                    seekbarLayout2.setVisibility(View.GONE);
                }
            }
        } else {
            // Sensor collections load the three smart toggles from the collection's stored model,
            // with the same bits as the broadcast receiver; without a collection all three are
            // unchecked. Tags guard every setChecked so nothing is sent.
            if (isSensor) {
                if (nodeCollection != null) {
                    int model = nodeCollection.getSMA_Model();
                    if ((model & 0x01) == 0x01) {
                        btn_sleep.setTag(false);
                        btn_sleep.setChecked(true);
                        btn_sleep.setTag(true);
                    } else {
                        btn_sleep.setTag(false);
                        btn_sleep.setChecked(false);
                        btn_sleep.setTag(true);
                    }
                    if ((model & 0x02) == 0x02) {
                        btn_energy.setTag(false);
                        btn_energy.setChecked(true);
                        btn_energy.setTag(true);
                    } else {
                        btn_energy.setTag(false);
                        btn_energy.setChecked(false);
                        btn_energy.setTag(true);
                    }
                    if ((model & 0x04) == 0x04) {
                        btn_reaction.setTag(false);
                        btn_reaction.setChecked(true);
                        btn_reaction.setTag(true);
                    } else {
                        btn_reaction.setTag(false);
                        btn_reaction.setChecked(false);
                        btn_reaction.setTag(true);
                    }
                } else {
                    btn_energy.setTag(false);
                    btn_sleep.setTag(false);
                    btn_reaction.setTag(false);
                    btn_energy.setChecked(false);
                    btn_sleep.setChecked(false);
                    btn_reaction.setChecked(false);
                    btn_energy.setTag(true);
                    btn_sleep.setTag(true);
                    btn_reaction.setTag(true);
                }
            }
            // The marker is hidden first and shown again only on the colour-wheel branch.
            iv_touch.setVisibility(View.GONE);
            if (isContainRGB) {
                img_white_selector.setVisibility(View.GONE);
                img_color_selector.setVisibility(View.VISIBLE);
                seekbarLayout.setVisibility(View.VISIBLE);
                seekbarLayout2.setVisibility(View.GONE);
                
                iv_touch.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // Centres the marker on the wheel drawable's intrinsic centre: a 600 by 600
                // drawable and a 40 by 40 marker give margins of 280 and 280.
                lp.leftMargin=img_color_selector.getDrawable().getIntrinsicWidth()/2-iv_touch.getWidth()/2;
                lp.topMargin=img_color_selector.getDrawable().getIntrinsicHeight()/2-iv_touch.getHeight()/2;
                Log.e("ivtouch",lp.leftMargin+","+lp.topMargin);
                iv_touch.setLayoutParams(lp);
                // Resets the cached colour so the level bar scales white until a colour is picked.
                color = Color.WHITE;
            } else if (!isContainRGB && isContainWY) {
                img_white_selector.setVisibility(View.VISIBLE);
                img_color_selector.setVisibility(View.GONE);
                seekbarLayout.setVisibility(View.GONE);
                seekbarLayout2.setVisibility(View.GONE);
            } else if (!isContainRGB && !isContainWY) {
                // Collections with neither colour nor white lights get only the second level bar,
                // which sends a grey level to them.
                img_white_selector.setVisibility(View.INVISIBLE);
                img_color_selector.setVisibility(View.GONE);
                seekbarLayout.setVisibility(View.GONE);
                seekbarLayout2.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Sends a colour picked on the wheel, at full level, to the single node or, in groups, to all
     * collection members; an empty member list sends nothing.
     */
    private void onColorChange(final int rightColor) {
        if (node != null && isCollection == 0) {
            changeNodeColor(node, rightColor,1.0f);
        } else {
            if (nodes.size() == 0)
                return;
            // Nodes are sent in groups of at most four, one write per group, with
            // LightAppliction.delayMillis between groups, on a background thread so the sleeps do
            // not block the UI. For example, 10 nodes give remainder = 2 and groups = 3, so the
            // groups are 0-3, 4-7 and 8-9. 8 nodes give groups = 2 with two full groups. 3 nodes
            // give groups = 1 and a single array of length 3.
            // the worker keeps its own copy: picking another menu entry refills nodes
            final ArrayList<Node> nodes = new ArrayList<Node>(this.nodes);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int remainder = nodes.size() % 4;
                    int groups = 0;
                    if (remainder == 0) {
                        groups = nodes.size() / 4;
                    } else {
                        groups = nodes.size() / 4 + 1;
                    }
                    for (int i = 0; i < groups; i++) {
                        Node[] group = new Node[4];
                        if (groups > 1 && i < groups - 1) {
                            group[0] = nodes.get(i * 4);
                            group[1] = nodes.get(i * 4 + 1);
                            group[2] = nodes.get(i * 4 + 2);
                            group[3] = nodes.get(i * 4 + 3);

                        } else if (groups > 1 && i == groups - 1 && remainder > 0) {
                            group = new Node[remainder];
                            for (int j = 0; j < remainder; j++) {
                                group[j] = nodes.get(nodes.size() - remainder + j);
                            }
                        } else if (groups > 1 && i == groups - 1 && remainder == 0) {
                            group[0] = nodes.get(i * 4);
                            group[1] = nodes.get(i * 4 + 1);
                            group[2] = nodes.get(i * 4 + 2);
                            group[3] = nodes.get(i * 4 + 3);

                        } else if (groups == 1) {
                            group = new Node[nodes.size()];
                            for (int j = 0; j < group.length; j++) {
                                group[j] = nodes.get(j);
                            }
                        }
                        changeNodeColor(group,rightColor,1.0f);
                        try {
                            Thread.sleep(LightAppliction.delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }).start();
        }

    }

    /**
     * Writes one colour to one node: nodes that are not type 2 or are offline are skipped. The
     * node's data array is changed in place, so the stored node already shows the new state before
     * any reply, and data[0] = 0xFF with data[1] = 1 turns the light on in mode 1 with the new
     * channels.
     */
    private void changeNodeColor(Node node, int rightColor,float brightness) {
        if (node.getNodeType() != 0x02)
            return;
        if (node.getIsNodeOnline() == 0)
            return;
        byte[] d = node.getNodeData();
        d[0] = (byte) 0XFF;
        d[1] = 1;
        int R = Color.red(rightColor);
        int G = Color.green(rightColor);
        int B = Color.blue(rightColor);
        int celiangData = 0;
        // Channel bytes depend on the hard mode. Mode 2 gets the RGB average in d[2]: (255,128,0)
        // gives 127. Mode 4 gets (R+G)/2 in d[3] and the average minus that, at least 0, in d[2]:
        // white gives d[3] = 255 and d[2] = 0. Mode 8 gets R, G and B in d[2..4]. Any other mode
        // keeps its channel bytes but is still sent with the power and mode bytes changed.
        switch (node.getHardMode()) {
        case 0x02:
            celiangData = (R + G + B) / 3;
            d[2] = (byte) (0XFF & celiangData);
            break;
        case 0x04:
            int qianliangData = (R + G) / 2;
            celiangData = Math.max(0, (R + G + B) / 3 - qianliangData);
            d[2] = (byte) (0XFF & celiangData);
            d[3] = (byte) (0XFF & qianliangData);
            break;
        case 0x08:
            d[2] = (byte) (0XFF&Color.red(rightColor));
            d[3] = (byte) (0XFF&Color.green(rightColor));
            d[4] = (byte) (0XFF&Color.blue(rightColor));
            break;
        }
        // Packet layout: node number, type, hard mode, state-change flag, online flag and error
        // number, then the node's data bytes from index 6. Utils.NODE_LENGTH must be at least 6
        // plus the data length or arraycopy throws.
        byte[] data = new byte[Utils.NODE_LENGTH];

        // 提交写数据
        {
            data[0] = (byte) (0XFF & node.getNodeNo());
            data[1] = (byte) (0XFF & node.getNodeType());
            data[2] = (byte) (0XFF & node.getHardMode());
            data[3] = (byte) (0XFF & node.getIsNodeStuChg());
            data[4] = (byte) (0XFF & node.getIsNodeOnline());
            data[5] = (byte) (0XFF & node.getErrNo());
            System.arraycopy(node.getNodeData(), 0, data, 6,
                    node.getNodeData().length);
        }
        // writeNode takes up to four node numbers with their packets; the unused slots are 0 and
        // null.
        Utils.send(
                Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null,
                        null), getActivity());
        // Posts the changed node so the switch and night-light toggles follow the bytes just sent.
        if (node != null) {
            handler.obtainMessage(0, node).sendToTarget();
        }
        return;
    }

    /**
     * Builds one packet per usable node in the group and sends them together in one write. Null
     * entries, nodes that are not type 2, offline nodes and hard modes other than 2, 4 and 8 are
     * skipped, so unlike the single-node form these send nothing.
     */
    private void changeNodeColor(Node node[], int rightColor,float brightness) {
        if (node==null)return;
        ArrayList<byte[]> packets = new ArrayList<byte[]>();
        for (int i = 0; i < node.length; i++) {
            if (node[i] == null || node[i].getNodeType() != 0x02||node[i].getIsNodeOnline() == 0)
                continue;
            byte[] d = node[i].getNodeData();
            d[0] = (byte) 0XFF;
            d[1] = 1;
            int R = Color.red(rightColor);
            int G = Color.green(rightColor);
            int B = Color.blue(rightColor);
            int celiangData = 0;
            switch (node[i].getHardMode()) {
            case 0x02:
                celiangData = (R + G + B) / 3;
                d[2] = (byte) (0XFF & celiangData);
                break;
            case 0x04:
                int qianliangData = (R + G) / 2;
                celiangData = Math.max(0, (R + G + B) / 3 - qianliangData);
                d[2] = (byte) (0XFF & celiangData);
                d[3] = (byte) (0XFF & qianliangData);
                break;
            case 0x08:
                d[2] = (byte) (0XFF&Color.red(rightColor));
                d[3] = (byte) (0XFF&Color.green(rightColor));
                d[4] = (byte) (0XFF&Color.blue(rightColor));
                break;
            default:
                // Unlike the single-node form, an unknown hard mode drops the node from the batch
                // instead of sending its power and mode bytes.
                continue;
            }
            byte[] data = new byte[Utils.NODE_LENGTH];

            // 提交写数据
            {
                data[0] = (byte) (0XFF & node[i].getNodeNo());
                data[1] = (byte) (0XFF & node[i].getNodeType());
                data[2] = (byte) (0XFF & node[i].getHardMode());
                data[3] = (byte) (0XFF & node[i].getIsNodeStuChg());
                data[4] = (byte) (0XFF & node[i].getIsNodeOnline());
                data[5] = (byte) (0XFF & node[i].getErrNo());
                System.arraycopy(node[i].getNodeData(), 0, data, 6,
                        node[i].getNodeData().length);
            }
            // 提交写数据
            packets.add(data);
            if (node[i] != null) {
                // Called from a worker thread here, so toggle updates go through the handler.
                handler.obtainMessage(0, node[i]).sendToTarget();
            }
        }
        // The sends cover one to four packets; an empty list sends nothing, and the callers pass
        // at most four nodes. Each node number is read back from byte 0 of its packet, unsigned.
        if (packets.size() == 1)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff, 0, 0, 0,
                            packets.get(0), null, null, null), getActivity());
        if (packets.size() == 2)
            Utils.send(Utils.writeNode(packets.get(0)[0] & 0xff,
                    packets.get(1)[0] & 0xff, 0, 0, packets.get(0),
                    packets.get(1), null, null), getActivity());
        if (packets.size() == 3)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff, 0, packets.get(0),
                            packets.get(1), packets.get(2), null),
                    getActivity());
        if (packets.size() == 4)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff,
                            packets.get(3)[0] & 0xff, packets.get(0),
                            packets.get(1), packets.get(2),
                            packets.get(3)), getActivity());
        return;
    }

    /**
     * Sends the sun colour to one node through the same channel conversion as changeNodeColor, but
     * without the online check. For #fff3f7b3, red 243, green 247 and blue 179: mode 2 gets 223;
     * mode 4 gets 245 in d[3] and 0 in d[2], since 223 minus 245 is below 0; mode 8 gets 243, 247
     * and 179.
     */
    private void changeSunColor(Node node, int rightColor) {
        switch (node.getNodeType()) {
        case 0x02:
            byte[] d = node.getNodeData();
            d[0] = (byte) 0XFF;
            d[1] = 1;
            int R = Color.red(rightColor);
            int G = Color.green(rightColor);
            int B = Color.blue(rightColor);
            int celiangData = 0;
            switch (node.getHardMode()) {
            case 0x02:
                celiangData = (R + G + B) / 3;
                d[2] = (byte) (0XFF & celiangData);
                break;
            case 0x04:
                int qianliangData = (R + G) / 2;
                celiangData = Math.max(0, (R + G + B) / 3 - qianliangData);
                d[2] = (byte) (0XFF & celiangData);
                d[3] = (byte) (0XFF & qianliangData);
                break;
            case 0x08:
                d[2] = (byte) (0XFF&Color.red(rightColor));
                d[3] = (byte) (0XFF&Color.green(rightColor));
                d[4] = (byte) (0XFF&Color.blue(rightColor));
                break;
            }
            byte[] data = new byte[Utils.NODE_LENGTH];

            // 提交写数据
            {
                data[0] = (byte) (0XFF & node.getNodeNo());
                data[1] = (byte) (0XFF & node.getNodeType());
                data[2] = (byte) (0XFF & node.getHardMode());
                data[3] = (byte) (0XFF & node.getIsNodeStuChg());
                data[4] = (byte) (0XFF & node.getIsNodeOnline());
                data[5] = (byte) (0XFF & node.getErrNo());
                System.arraycopy(node.getNodeData(), 0, data, 6,
                        node.getNodeData().length);
            }
            Utils.send(
                    Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null,
                            null, null), getActivity());
            handler.obtainMessage(0, node).sendToTarget();
            break;
        }
    }

    /**
     * Group form of changeSunColor: every type-2 node is included, online or not, and other node
     * types are passed over. Each entry must be non-null because getNodeType is called first; the
     * worker in onClick fills every slot it passes.
     */
    private void changeSunColor(Node node[], int rightColor) {
        if (node==null)return;
        
        ArrayList<byte[]> packets = new ArrayList<byte[]>();
        for (int i = 0; i < node.length; i++) {
            switch (node[i].getNodeType()) {
            case 0x02:
                byte[] d = node[i].getNodeData();
                d[0] = (byte) 0XFF;
                d[1] = 1;
                int R = Color.red(rightColor);
                int G = Color.green(rightColor);
                int B = Color.blue(rightColor);
                int celiangData = 0;
                switch (node[i].getHardMode()) {
                case 0x02:
                    celiangData = (R + G + B) / 3;
                    d[2] = (byte) (0XFF & celiangData);
                    break;
                case 0x04:
                    int qianliangData = (R + G) / 2;
                    celiangData = Math.max(0, (R + G + B) / 3 - qianliangData);
                    d[2] = (byte) (0XFF & celiangData);
                    d[3] = (byte) (0XFF & qianliangData);
                    break;
                case 0x08:
                    d[2] = (byte) (0XFF&Color.red(rightColor));
                    d[3] = (byte) (0XFF&Color.green(rightColor));
                    d[4] = (byte) (0XFF&Color.blue(rightColor));
                    break;
                }
                byte[] data = new byte[Utils.NODE_LENGTH];

                // 提交写数据
                {
                    data[0] = (byte) (0XFF & node[i].getNodeNo());
                    data[1] = (byte) (0XFF & node[i].getNodeType());
                    data[2] = (byte) (0XFF & node[i].getHardMode());
                    data[3] = (byte) (0XFF & node[i].getIsNodeStuChg());
                    data[4] = (byte) (0XFF & node[i].getIsNodeOnline());
                    data[5] = (byte) (0XFF & node[i].getErrNo());
                    System.arraycopy(node[i].getNodeData(), 0, data, 6,
                            node[i].getNodeData().length);
                }
                // 提交写数据
                if (node[i] != null) {
                    handler.obtainMessage(0, node[i]).sendToTarget();
                }
                packets.add(data);
                break;
            }
        }
        if (packets.size() == 1)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff, 0, 0, 0,
                            packets.get(0), null, null, null), getActivity());
        if (packets.size() == 2)
            Utils.send(Utils.writeNode(packets.get(0)[0] & 0xff,
                    packets.get(1)[0] & 0xff, 0, 0, packets.get(0),
                    packets.get(1), null, null), getActivity());
        if (packets.size() == 3)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff, 0, packets.get(0),
                            packets.get(1), packets.get(2), null),
                    getActivity());
        if (packets.size() == 4)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff,
                            packets.get(3)[0] & 0xff, packets.get(0),
                            packets.get(1), packets.get(2),
                            packets.get(3)), getActivity());
        return;
    }

    /**
     * Sets the switch from data[0], 0 for off and -1 (0xFF read as a signed byte) for on, and
     * checks night light when data[1] is 3. Null data or any other power byte leaves both toggles
     * as they are. Tags are dropped around each setChecked so the resync sends nothing.
     */
    private void resetButtonState(Node node) {
        if (null != node.getNodeData() && node.getNodeData()[0] == 0) {
            btn_switch.setTag(false);
            btn_switch.setChecked(false);
            btn_switch.setTag(true);
            if (node.getNodeData()[1] == 3) { // nightLight
                btn_nightLight.setTag(false);
                btn_nightLight.setChecked(true);
                btn_nightLight.setTag(true);
            } else { // nightLight
                btn_nightLight.setTag(false);
                btn_nightLight.setChecked(false);
                btn_nightLight.setTag(true);
            }
        } else if (null != node.getNodeData() && node.getNodeData()[0] == -1) {
            btn_switch.setTag(false);
            btn_switch.setChecked(true);
            btn_switch.setTag(true);
            if (node.getNodeData()[1] == 3) { // nightLight
                btn_nightLight.setTag(false);
                btn_nightLight.setChecked(true);
                btn_nightLight.setTag(true);
            } else { // nightLight
                btn_nightLight.setTag(false);
                btn_nightLight.setChecked(false);
                btn_nightLight.setTag(true);
            }
        }
    }

    /**
     * Sends a white-pad position to one type-2 node. Both coordinates are inverted, so pad 0
     * becomes 255; x is held to 0..255, while y at or below 0 becomes 4, so pad y 255 sends 4.
     * Mode 2 takes y alone in d[2], mode 4 takes x in d[2] and y in d[3], and other modes return
     * before sending. The online flag is not checked.
     */
    private void changeNodeWY(Node node, int x, int y, boolean isFire) {
        if (node == null || node.getNodeType() != 0x02)
            return;
        x = 255 - x;
        y = 255 - y;
        if (x <= 0) {
            x = 0;
        } else if (x > 255) {
            x = 255;
        }
        if (y <= 0) {
            y = 4;
        } else if (y >= 255) {
            y = 255;
        }
        node.getNodeData()[0] = (byte) 0XFF;
        node.getNodeData()[1] = 1;

        if (node.getHardMode() == 0x02) {
            node.getNodeData()[2] = (byte) (0XFF & y);
        } else if (node.getHardMode() == 0x04) {
            node.getNodeData()[2] = (byte) (0XFF & x);
            node.getNodeData()[3] = (byte) (0XFF & y);
        } else {
            return;
        }

        byte[] data = new byte[Utils.NODE_LENGTH];
        // 提交写数据
        {
            data[0] = (byte) (0XFF & node.getNodeNo());
            data[1] = (byte) (0XFF & node.getNodeType());
            data[2] = (byte) (0XFF & node.getHardMode());
            data[3] = (byte) (0XFF & node.getIsNodeStuChg());
            data[4] = (byte) (0XFF & node.getIsNodeOnline());
            data[5] = (byte) (0XFF & node.getErrNo());
            System.arraycopy(node.getNodeData(), 0, data, 6,
                    node.getNodeData().length);
        }
        Utils.send(
                Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null,
                        null), getActivity());
        if (node != null) {
            handler.obtainMessage(0, node).sendToTarget();
        }
        return;
    }

    /**
     * Group form of changeNodeWY with the same inversion and limits. It is synchronized on the
     * fragment, so batches from overlapping pad workers do not interleave inside this method;
     * entries that are null or not type 2, and modes other than 2 and 4, are skipped.
     */
    private synchronized void changeNodeWY(Node node[], int x, int y,
            boolean isFire) {
        if (node==null)return;
        ArrayList<byte[]> packets = new ArrayList<byte[]>();
        x = 255 - x;
        y = 255 - y;
        if (x <= 0) {
            x = 0;
        } else if (x > 255) {
            x = 255;
        }
        if (y <= 0) {
            y = 4;
        } else if (y >= 255) {
            y = 255;
        }
        for (int i = 0; i < node.length; i++) {
            if (node[i] == null || node[i].getNodeType() != 0x02)
                continue;
            node[i].getNodeData()[0] = (byte) 0XFF;
            node[i].getNodeData()[1] = 1;

            if (node[i].getHardMode() == 0x02) {
                node[i].getNodeData()[2] = (byte) (0XFF & y);
            } else if (node[i].getHardMode() == 0x04) {
                node[i].getNodeData()[2] = (byte) (0XFF & x);
                node[i].getNodeData()[3] = (byte) (0XFF & y);
            } else {
                continue;
            }
            byte[] data = new byte[Utils.NODE_LENGTH];
            // 提交写数据
            {
                data[0] = (byte) (0XFF & node[i].getNodeNo());
                data[1] = (byte) (0XFF & node[i].getNodeType());
                data[2] = (byte) (0XFF & node[i].getHardMode());
                data[3] = (byte) (0XFF & node[i].getIsNodeStuChg());
                data[4] = (byte) (0XFF & node[i].getIsNodeOnline());
                data[5] = (byte) (0XFF & node[i].getErrNo());
                System.arraycopy(node[i].getNodeData(), 0, data, 6,
                        node[i].getNodeData().length);
            }
            packets.add(data);
            if (node[i] != null) {
                handler.obtainMessage(0, node[i]).sendToTarget();
            }
        }

        if (packets.size() == 1)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff, 0, 0, 0,
                            packets.get(0), null, null, null), getActivity());
        if (packets.size() == 2)
            Utils.send(Utils.writeNode(packets.get(0)[0] & 0xff,
                    packets.get(1)[0] & 0xff, 0, 0, packets.get(0),
                    packets.get(1), null, null), getActivity());
        if (packets.size() == 3)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff, 0, packets.get(0),
                            packets.get(1), packets.get(2), null),
                    getActivity());
        if (packets.size() == 4)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff,
                            packets.get(3)[0] & 0xff, packets.get(0),
                            packets.get(1), packets.get(2),
                            packets.get(3)), getActivity());
        return;
    }

    /**
     * Turns the light on or off by setting data[0] to 0xFF or 0. A single node that is not type 2
     * or is offline gets its toggle flipped back with the tag guard and nothing is sent; a node
     * with null data sends nothing and the toggle stays where the user put it.
     */
    private void switchLight(final boolean isChecked) {
        if (node != null && isCollection == 0) {
            if (node.getNodeType() != 0x02||node.getIsNodeOnline()==0) {
                btn_switch.setTag(false);
                btn_switch.setChecked(!btn_switch.isChecked());
                btn_switch.setTag(true);
                return;
            }
            byte[] data = new byte[Utils.NODE_LENGTH];
            // 提交写数据
            {
                data[0] = (byte) (0XFF & node.getNodeNo());
                data[1] = (byte) (0XFF & node.getNodeType());
                data[2] = (byte) (0XFF & node.getHardMode());
                data[3] = (byte) (0XFF & node.getIsNodeStuChg());
                data[4] = (byte) (0XFF & node.getIsNodeOnline());
                data[5] = (byte) (0XFF & node.getErrNo());
                if (node.getNodeData() != null) {
                    if (isChecked) {
                        node.getNodeData()[0] = (byte) 0XFF;
                    } else {
                        node.getNodeData()[0] = (byte) 0;
                    }
                    System.arraycopy(node.getNodeData(), 0, data, 6,
                            node.getNodeData().length);
                    Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data,
                            null, null, null), getActivity());
                    handler.obtainMessage(0, node).sendToTarget();
                }
            }
            // 提交写数据
        } else {
            if (nodes.size() == 0)
                return;
            // the worker keeps its own copy: picking another menu entry refills nodes
            final ArrayList<Node> nodes = new ArrayList<Node>(this.nodes);
            // Same four-node grouping as in onColorChange; each group goes to the group form of
            // switchLight.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int remainder = nodes.size() % 4;
                    int groups = 0;
                    if (remainder == 0) {
                        groups = nodes.size() / 4;
                    } else {
                        groups = nodes.size() / 4 + 1;
                    }
                    for (int i = 0; i < groups; i++) {
                        Node[] group = new Node[4];
                        if (groups > 1 && i < groups - 1) {
                            group[0] = nodes.get(i * 4);
                            group[1] = nodes.get(i * 4 + 1);
                            group[2] = nodes.get(i * 4 + 2);
                            group[3] = nodes.get(i * 4 + 3);

                        } else if (groups > 1 && i == groups - 1 && remainder > 0) {
                            group = new Node[remainder];
                            for (int j = 0; j < remainder; j++) {
                                group[j] = nodes.get(nodes.size() - remainder + j);
                            }
                        } else if (groups > 1 && i == groups - 1 && remainder == 0) {
                            group[0] = nodes.get(i * 4);
                            group[1] = nodes.get(i * 4 + 1);
                            group[2] = nodes.get(i * 4 + 2);
                            group[3] = nodes.get(i * 4 + 3);

                        } else if (groups == 1) {
                            group = new Node[nodes.size()];
                            for (int j = 0; j < group.length; j++) {
                                group[j] = nodes.get(j);
                            }
                        }
                        switchLight(group, isChecked);
                        try {
                            Thread.sleep(LightAppliction.delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        }

    }

    /**
     * Sets a work mode on the target; the only caller passes 3 for night light. Checking powers
     * the light on and stores the mode in data[1], while unchecking puts back mode 1 and keeps the
     * power byte. A single node whose data is not exactly six bytes shows a send-failure toast,
     * and a node that is not type 2 or is offline returns with nothing shown.
     */
    private void changeLightWorkMode(final byte mode, final boolean isChecked) {
        if (node != null && isCollection == 0) {
            if (node.getNodeType() != 0x02||node.getIsNodeOnline()==0)
                return;
            byte[] data = new byte[Utils.NODE_LENGTH];
            // 提交写数据
            {
                data[0] = (byte) (0XFF & node.getNodeNo());
                data[1] = (byte) (0XFF & node.getNodeType());
                data[2] = (byte) (0XFF & node.getHardMode());
                data[3] = (byte) (0XFF & node.getIsNodeStuChg());
                data[4] = (byte) (0XFF & node.getIsNodeOnline());
                data[5] = (byte) (0XFF & node.getErrNo());
                if (node.getNodeData() != null&&node.getNodeData().length==6) {
                    if (isChecked) {
                        node.getNodeData()[0] = (byte) 0XFF;
                        node.getNodeData()[1] = mode;
                    } else {
                        node.getNodeData()[1] = (byte) 1;
                    }
                    System.arraycopy(node.getNodeData(), 0, data, 6,
                            node.getNodeData().length);
                    Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data,
                            null, null, null), getActivity());
                    handler.obtainMessage(0, node).sendToTarget();
                }else{
                    GToast.show(getActivity(),getString(R.string.send_fail));
                }
            }
            // 提交写数据
        } else {
            if (nodes.size() == 0)
                return;
            // the worker keeps its own copy: picking another menu entry refills nodes
            final ArrayList<Node> nodes = new ArrayList<Node>(this.nodes);
            // Same four-node grouping as in onColorChange; each group goes to changeLightMode.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int remainder = nodes.size() % 4;
                    int groups = 0;
                    if (remainder == 0) {
                        groups = nodes.size() / 4;
                    } else {
                        groups = nodes.size() / 4 + 1;
                    }
                    for (int i = 0; i < groups; i++) {
                        Node[] group = new Node[4];
                        if (groups > 1 && i < groups - 1) {
                            group[0] = nodes.get(i * 4);
                            group[1] = nodes.get(i * 4 + 1);
                            group[2] = nodes.get(i * 4 + 2);
                            group[3] = nodes.get(i * 4 + 3);

                        } else if (groups > 1 && i == groups - 1 && remainder > 0) {
                            group = new Node[remainder];
                            for (int j = 0; j < remainder; j++) {
                                group[j] = nodes.get(nodes.size() - remainder + j);
                            }
                        } else if (groups > 1 && i == groups - 1 && remainder == 0) {
                            group[0] = nodes.get(i * 4);
                            group[1] = nodes.get(i * 4 + 1);
                            group[2] = nodes.get(i * 4 + 2);
                            group[3] = nodes.get(i * 4 + 3);

                        } else if (groups == 1) {
                            group = new Node[nodes.size()];
                            for (int j = 0; j < group.length; j++) {
                                group[j] = nodes.get(j);
                            }
                        }
                        changeLightMode(group,mode,isChecked);
                        try {
                            Thread.sleep(LightAppliction.delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        }

    }
    /**
     * Group form of changeLightWorkMode: nodes that are not type 2, are offline or lack six data
     * bytes are passed over with no toast. Entries must be non-null, since getNodeType is called
     * before any check.
     */
    private void changeLightMode(Node node[], byte mode,boolean isChecked) {
        if (node==null)return;
        ArrayList<byte[]> packets = new ArrayList<byte[]>();
        for (int i=0;i<node.length;i++) {
            if (node[i].getNodeType() != 2||node[i].getIsNodeOnline()==0)continue;
            byte[] data = new byte[Utils.NODE_LENGTH];
            // 提交写数据
            {
                data[0] = (byte) (0XFF & node[i].getNodeNo());
                data[1] = (byte) (0XFF & node[i].getNodeType());
                data[2] = (byte) (0XFF & node[i].getHardMode());
                data[3] = (byte) (0XFF & node[i].getIsNodeStuChg());
                data[4] = (byte) (0XFF & node[i].getIsNodeOnline());
                data[5] = (byte) (0XFF & node[i].getErrNo());
                if (node[i].getNodeData() != null&&node[i].getNodeData().length==6) {
                    if (isChecked) {
                        node[i].getNodeData()[0] = (byte) 0XFF;
                        node[i].getNodeData()[1] = mode;
                    } else {
                        node[i].getNodeData()[1] = (byte) 1;
                    }
                    System.arraycopy(node[i].getNodeData(), 0, data, 6,
                            node[i].getNodeData().length);
                    packets.add(data);
                    if (node[i] != null) {
                        handler.obtainMessage(0, node[i]).sendToTarget();
                    }
                }
            }
            // 提交写数据
        }
        if (packets.size() == 1)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff, 0, 0, 0,
                            packets.get(0), null, null, null), getActivity());
        if (packets.size() == 2)
            Utils.send(Utils.writeNode(packets.get(0)[0] & 0xff,
                    packets.get(1)[0] & 0xff, 0, 0, packets.get(0),
                    packets.get(1), null, null), getActivity());
        if (packets.size() == 3)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff, 0, packets.get(0),
                            packets.get(1), packets.get(2), null),
                    getActivity());
        if (packets.size() == 4)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff,
                            packets.get(3)[0] & 0xff, packets.get(0),
                            packets.get(1), packets.get(2),
                            packets.get(3)), getActivity());
    }
    /**
     * Group form of the on/off write, with the same skips and non-null rule as changeLightMode;
     * only the power byte data[0] is changed.
     */
    private void switchLight(Node node[], boolean isChecked) {
        if (node==null)return;
        ArrayList<byte[]> packets = new ArrayList<byte[]>();
        for (int i=0;i<node.length;i++) {
            if (node[i].getNodeType() != 2||node[i].getIsNodeOnline()==0)continue;
            byte[] data = new byte[Utils.NODE_LENGTH];
            // 提交写数据
            {
                data[0] = (byte) (0XFF & node[i].getNodeNo());
                data[1] = (byte) (0XFF & node[i].getNodeType());
                data[2] = (byte) (0XFF & node[i].getHardMode());
                data[3] = (byte) (0XFF & node[i].getIsNodeStuChg());
                data[4] = (byte) (0XFF & node[i].getIsNodeOnline());
                data[5] = (byte) (0XFF & node[i].getErrNo());
                if (node[i].getNodeData() != null&&node[i].getNodeData().length==6) {
                    if (isChecked) {
                        node[i].getNodeData()[0] = (byte) 0XFF;
                    } else {
                        node[i].getNodeData()[0] = (byte) 0;
                    }
                    System.arraycopy(node[i].getNodeData(), 0, data, 6,
                            node[i].getNodeData().length);
                    packets.add(data);
                    if (node[i] != null) {
                        handler.obtainMessage(0, node[i]).sendToTarget();
                    }
                }
            }
            // 提交写数据
        }
        if (packets.size() == 1)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff, 0, 0, 0,
                            packets.get(0), null, null, null), getActivity());
        if (packets.size() == 2)
            Utils.send(Utils.writeNode(packets.get(0)[0] & 0xff,
                    packets.get(1)[0] & 0xff, 0, 0, packets.get(0),
                    packets.get(1), null, null), getActivity());
        if (packets.size() == 3)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff, 0, packets.get(0),
                            packets.get(1), packets.get(2), null),
                    getActivity());
        if (packets.size() == 4)
            Utils.send(
                    Utils.writeNode(packets.get(0)[0] & 0xff,
                            packets.get(1)[0] & 0xff,
                            packets.get(2)[0] & 0xff,
                            packets.get(3)[0] & 0xff, packets.get(0),
                            packets.get(1), packets.get(2),
                            packets.get(3)), getActivity());
    }

    /**
     * Builds the smart-mode mask from the three toggles and stores it on the collection before
     * sending the collection through PXUtils.sendColStruct. The mask starts at 0, so only the set
     * branches change it: sleep and reaction checked give 0x05. Without a collection nothing is
     * sent and the toggles keep their new state.
     */
    private void changeSmartState(boolean isSleep, boolean isEnergy,
            boolean isReaction) {
        // 睡眠模式:0x01、节电模式:0x02、反应模式:0x04
        if (nodeCollection != null) {
            int smaModel = 0;
            if (isSleep) {
                smaModel = smaModel | 0x01;
            } else {
                smaModel = smaModel & ~ 0x01;
            }
            if (isEnergy) {
                smaModel = smaModel | 0x02;
            } else {
                smaModel = smaModel & ~0x02;
            }
            if (isReaction) {
                smaModel = smaModel | 0x04;
            } else {
                smaModel = smaModel & ~0x04;
            }
            System.out.println(smaModel);
            nodeCollection.setSMA_Model(smaModel);
            PXUtils.sendColStruct(nodeCollection, getActivity(), smaModel);
        }

    }

    /**
     * Only the sun button acts here; the smart toggles also have click listeners, but their
     * changes are sent from onCheckedChanged.
     */
    @Override
    public void onClick(View v) {
        if (v == btn_sun) {
            if (node != null && isCollection == 0) {
                changeSunColor(node, sunColor);
            } else {
                if (nodes.size() == 0)
                    return;
                // the worker keeps its own copy: picking another menu entry refills nodes
                final ArrayList<Node> nodes = new ArrayList<Node>(this.nodes);
                // Same four-node grouping as in onColorChange; each group goes to the group form
                // of changeSunColor with the fixed sun colour.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int remainder = nodes.size() % 4;
                        int groups = 0;
                        if (remainder == 0) {
                            groups = nodes.size() / 4;
                        } else {
                            groups = nodes.size() / 4 + 1;
                        }
                        for (int i = 0; i < groups; i++) {
                            Node[] group = new Node[4];
                            if (groups > 1 && i < groups - 1) {
                                group[0] = nodes.get(i * 4);
                                group[1] = nodes.get(i * 4 + 1);
                                group[2] = nodes.get(i * 4 + 2);
                                group[3] = nodes.get(i * 4 + 3);

                            } else if (groups > 1 && i == groups - 1 && remainder > 0) {
                                group = new Node[remainder];
                                for (int j = 0; j < remainder; j++) {
                                    group[j] = nodes.get(nodes.size() - remainder + j);
                                }
                            } else if (groups > 1 && i == groups - 1 && remainder == 0) {
                                group[0] = nodes.get(i * 4);
                                group[1] = nodes.get(i * 4 + 1);
                                group[2] = nodes.get(i * 4 + 2);
                                group[3] = nodes.get(i * 4 + 3);

                            } else if (groups == 1) {
                                group = new Node[nodes.size()];
                                for (int j = 0; j < group.length; j++) {
                                    group[j] = nodes.get(j);
                                }
                            }
                            changeSunColor(group,sunColor);
                            try {
                                Thread.sleep(LightAppliction.delayMillis);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

            }

        }
    }

    /**
     * Picks a colour on the initial touch only, so dragging does not resend. A pixel of 0, fully
     * transparent, is ignored, which keeps touches around the wheel from sending. The marker is
     * centred on the touch point, and false is returned so the event is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == img_color_selector) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int pixel = bitmap.getPixel(x, y);
                if (pixel != 0) {
                    iv_touch.setVisibility(View.VISIBLE);
                    onColorChange(pixel);
                    // Stored after sending so the level bar later scales this pick.
                    color = pixel;
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT);
                    lp.leftMargin = x - iv_touch.getWidth() / 2;
                    lp.topMargin = y - iv_touch.getHeight() / 2;
                    iv_touch.setLayoutParams(lp);
                }
            }
        }
        return false;
    }

    /**
     * Nothing is sent while dragging; onStopTrackingTouch sends once when the finger lifts.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Progress is held between 0.1 and 0.9: 95 gives 0.9, 5 gives 0.1 and 50 gives 0.5. The first
     * bar scales the picked colour by this factor, and the second bar sends a single level.
     */
    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        final float brightness = seekBar.getProgress()>90?0.9f:(seekBar.getProgress()<10?0.1f:(seekBar.getProgress()/100f));
        if (seekBar == this.seekBar) {
            System.out.println("pref=="+brightness);
            if (node!=null&&isCollection==0) {
                // Each channel is scaled and truncated: colour (200, 100, 0) at 0.5 sends (100,
                // 50, 0).
                int r=(int) (Color.red(color)*brightness);
                int g=(int) (Color.green(color)*brightness);
                int b=(int) (Color.blue(color)*brightness);
                changeNodeColor(node, Color.rgb(r, g, b), brightness);
            }else{
                if (nodes.size()==0)return;
                // the worker keeps its own copy: picking another menu entry refills nodes
                final ArrayList<Node> nodes = new ArrayList<Node>(this.nodes);
                // Same four-node grouping as in onColorChange; each group gets the scaled colour
                // through the group form of changeNodeColor.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int remainder = nodes.size() % 4;
                        int groups = 0;
                        if (remainder == 0) {
                            groups = nodes.size() / 4;
                        } else {
                            groups = nodes.size() / 4 + 1;
                        }
                        for (int i = 0; i < groups; i++) {
                            Node[] group = new Node[4];
                            if (groups > 1 && i < groups - 1) {
                                group[0] = nodes.get(i * 4);
                                group[1] = nodes.get(i * 4 + 1);
                                group[2] = nodes.get(i * 4 + 2);
                                group[3] = nodes.get(i * 4 + 3);

                            } else if (groups > 1 && i == groups - 1 && remainder > 0) {
                                group = new Node[remainder];
                                for (int j = 0; j < remainder; j++) {
                                    group[j] = nodes.get(nodes.size() - remainder + j);
                                }
                            } else if (groups > 1 && i == groups - 1 && remainder == 0) {
                                group[0] = nodes.get(i * 4);
                                group[1] = nodes.get(i * 4 + 1);
                                group[2] = nodes.get(i * 4 + 2);
                                group[3] = nodes.get(i * 4 + 3);

                            } else if (groups == 1) {
                                group = new Node[nodes.size()];
                                for (int j = 0; j < group.length; j++) {
                                    group[j] = nodes.get(j);
                                }
                            }
                            // color is read from the field for every group, so a pick made while
                            // this worker runs reaches the later groups.
                            int r=(int) (Color.red(color)*brightness);
                            int g=(int) (Color.green(color)*brightness);
                            int b=(int) (Color.blue(color)*brightness);
                            changeNodeColor(group, Color.rgb(r, g, b),brightness);
                            try {
                                Thread.sleep(LightAppliction.delayMillis);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                
            }
        } else if (seekBar2 == seekBar) {
            if (node != null && isCollection == 0) {
                // The power and mode bytes are written and sent for any node. d[2] is set from
                // brightness for a type 2 node in hard mode 1 or 2, the modes given this bar:
                // brightness 0.5 gives 127.
                node.getNodeData()[0] = (byte) 0XFF;
                node.getNodeData()[1] = 1;
                if (node.getNodeType() == 0x02) {
                    if (node.getHardMode() == 0x01 || node.getHardMode() == 0x02) {
                        node.getNodeData()[2] = (byte) (0XFF & (int) (255 * brightness));
                    }
                }
                byte[] data = new byte[Utils.NODE_LENGTH];
                // 提交写数据
                {
                    data[0] = (byte) (0XFF & node.getNodeNo());
                    data[1] = (byte) (0XFF & node.getNodeType());
                    data[2] = (byte) (0XFF & node.getHardMode());
                    data[3] = (byte) (0XFF & node.getIsNodeStuChg());
                    data[4] = (byte) (0XFF & node.getIsNodeOnline());
                    data[5] = (byte) (0XFF & node.getErrNo());
                    System.arraycopy(node.getNodeData(), 0, data, 6,
                            node.getNodeData().length);
                }
                Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data,
                        null, null, null), getActivity());
                handler.obtainMessage(0, node).sendToTarget();
            } else {
                // A collection with neither colour nor white lights: its level lights take the
                // level as a grey, in groups of four.
                if (nodes.size() == 0)
                    return;
                final ArrayList<Node> nodes = new ArrayList<Node>(this.nodes);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Level 0.9 gives 229 after truncation. Sent as grey through the group
                        // form of changeNodeColor, mode 2 gets the level, mode 4 gets the level in
                        // d[3] and 0 in d[2], and mode 8 gets the level in all three channels.
                        // subList splits 10 members into 0-4, 4-8 and 8-10.
                        int level = (int) (255 * brightness);
                        for (int i = 0; i < nodes.size(); i += 4) {
                            changeNodeColor(nodes.subList(i, Math.min(i + 4, nodes.size())).toArray(new Node[0]),
                                    Color.rgb(level, level, level), brightness);
                            try {
                                Thread.sleep(LightAppliction.delayMillis);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Receives a white-pad position and sends it to the single node or, in groups, to the
     * collection members; an empty member list sends nothing.
     */
    @Override
    public void dataChange(final int x, final int y,final boolean isFire) {
        if (node != null && isCollection == 0) {
            changeNodeWY(node, x, y, isFire);
        } else {
            if (nodes.size() == 0)
                return;
            // the worker keeps its own copy: picking another menu entry refills nodes
            final ArrayList<Node> nodes = new ArrayList<Node>(this.nodes);
            // Same four-node grouping as in onColorChange; each group goes to the group form of
            // changeNodeWY.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int remainder = nodes.size() % 4;
                    int groups = 0;
                    if (remainder == 0) {
                        groups = nodes.size() / 4;
                    } else {
                        groups = nodes.size() / 4 + 1;
                    }
                    for (int i = 0; i < groups; i++) {
                        Node[] group = new Node[4];
                        if (groups > 1 && i < groups - 1) {
                            group[0] = nodes.get(i * 4);
                            group[1] = nodes.get(i * 4 + 1);
                            group[2] = nodes.get(i * 4 + 2);
                            group[3] = nodes.get(i * 4 + 3);

                        } else if (groups > 1 && i == groups - 1 && remainder > 0) {
                            group = new Node[remainder];
                            for (int j = 0; j < remainder; j++) {
                                group[j] = nodes.get(nodes.size() - remainder + j);
                            }
                        } else if (groups > 1 && i == groups - 1 && remainder == 0) {
                            group[0] = nodes.get(i * 4);
                            group[1] = nodes.get(i * 4 + 1);
                            group[2] = nodes.get(i * 4 + 2);
                            group[3] = nodes.get(i * 4 + 3);

                        } else if (groups == 1) {
                            group = new Node[nodes.size()];
                            for (int j = 0; j < group.length; j++) {
                                group[j] = nodes.get(j);
                            }
                        }
                        changeNodeWY(group, x, y, isFire);
                        try {
                            Thread.sleep(LightAppliction.delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * A tag that is false, missing or not a Boolean marks a programmatic change: the exception
     * from the cast is caught, the tag is set to true and nothing is sent. Each smart toggle sends
     * the combined state of all three, not just its own bit.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean isClick=false;
        try{
            isClick=(Boolean)buttonView.getTag();
        }catch(Exception e){
            e.printStackTrace();
        }
        if (!isClick){
            buttonView.setTag(true);
            return;
        }
        if (buttonView==btn_switch) {
            switchLight(isChecked);
        } else if (buttonView==btn_nightLight) {
            // 夜灯模式
            changeLightWorkMode((byte) 3, isChecked);
        } else if (buttonView==btn_sleep) {
            changeSmartState(btn_sleep.isChecked(), btn_energy.isChecked(),
                    btn_reaction.isChecked());
        } else if (buttonView==btn_energy) {
            changeSmartState(btn_sleep.isChecked(), btn_energy.isChecked(),
                    btn_reaction.isChecked());
        } else if (buttonView==btn_reaction) {
            changeSmartState(btn_sleep.isChecked(), btn_energy.isChecked(),
                    btn_reaction.isChecked());
        }
    }

    /**
     * Removes the receiver registered in initView before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }
}
