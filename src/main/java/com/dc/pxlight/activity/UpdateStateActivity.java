/*
 * Edits the stored state of one light node, or of every node in a scene, and writes each change to
 * the nodes as soon as it is made. initView reads the node or scene passed in the Intent, and
 * change() then sets the toggles and chooses which colour control to show from the nodes' types,
 * hard modes and data bytes. The colour wheel, the two sliders, the white/yellow pad, the sun
 * button and the power and night-light toggles rewrite bytes of a NodeDto's data in place. They
 * put six header bytes from the matching Node in front and send the frame with Utils.send; scene
 * edits mostly loop over the nodes on worker threads, pausing LightAppliction.delayMillis between
 * nodes. Many sends then post the dto to a handler that refreshes the power and night-light
 * toggles on the UI thread, and the button tags stop those code-set changes from being sent again.
 * Pressing the right layout hands the edited dto objects back to the caller as the activity
 * result.
 */
package com.dc.pxlight.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.CollectionDto;
import com.dc.pxlight.bean.Node;
import com.dc.pxlight.bean.NodeCollection;
import com.dc.pxlight.bean.NodeDto;
import com.dc.pxlight.ui.ChangeColorLayout;
import com.dc.pxlight.util.BitmapUtils;
import com.dc.pxlight.util.LightAppliction;
import com.dc.pxlight.util.PXUtils;
import com.dc.pxlight.util.Utils;
import com.yi.lib.utils.GToast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateStateActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, ChangeColorLayout.OnDataChangeListener, CompoundButton.OnCheckedChangeListener {
    private ToggleButton btn_switch, btn_nightLight;
    private ImageButton btn_sun;
    private ToggleButton btn_sleep, btn_energy, btn_reaction;
    private LinearLayout sensor_layout;
    private FrameLayout colorLayout;
    private SeekBar seekBar;
    private ChangeColorLayout img_white_selector;
    private ImageView img_color_selector;
    private ImageView iv_touch;
    private FrameLayout seekbarLayout;
    private FrameLayout seekbarLayout2;
    private SeekBar seekBar2;
    /**
     * Last non-transparent colour picked from the wheel; the brightness slider scales this value,
     * and it stays 0 until the first pick.
     */
    private int color;
    /**
     * Pixel copy of the wheel drawable, sampled by onTouch at the raw touch coordinates.
     */
    private Bitmap bitmap;
    /**
     * Nonzero means a scene is being edited; change() sets it, and every send path checks it
     * together with node == null to choose between scene and single node.
     */
    int isCollection = 0;
    private TextView leftTextView, rightTextView;
    /**
     * The single node being edited, or null; the send paths rewrite its data array in place, and
     * the result hands it back to the caller.
     */
    NodeDto node;
    /**
     * The scene being edited; its NodeDtos' data arrays are rewritten in place and returned with
     * the result.
     */
    CollectionDto collectionDto;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    /**
     * Fixed colour sent by the sun button, parsed in initView.
     */
    private int sunColor;
    /**
     * Registry entry for node, looked up only in single-node mode; the single-node send paths read
     * their header bytes from it.
     */
    Node currentNode;
    /**
     * Passed in by the caller and handed back unchanged in the result.
     */
    int position;
    ArrayList<Node> nodes = new ArrayList<Node>();
    /** A drag on the wheel gives many colours: they are sent one after another, in order. */
    private ExecutorService colorSender = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updatestate);
    }

    @Override
    protected void initView() {
        leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
        leftTextView = (TextView) findViewById(R.id.tvLeft);
        leftTextView.setBackgroundResource(R.drawable.btn_back);
        rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
        rightTextView = (TextView) findViewById(R.id.rightTextView);
        rightTextView.setBackgroundResource(R.drawable.ic_ok);
        colorLayout = (FrameLayout) findViewById(R.id.colorLayout);
        sensor_layout = (LinearLayout) findViewById(R.id.sensorLayout);
        btn_switch = (ToggleButton) findViewById(R.id.btn_switch);
        btn_nightLight = (ToggleButton) findViewById(R.id.btn_nightLight);
        btn_sun = (ImageButton) findViewById(R.id.btn_sun);
        btn_sleep = (ToggleButton) findViewById(R.id.btn_sleep);
        btn_energy = (ToggleButton) findViewById(R.id.btn_energy);
        btn_reaction = (ToggleButton) findViewById(R.id.btn_reaction);
        seekbarLayout = (FrameLayout) findViewById(R.id.seekbarLayout);
        seekbarLayout2 = (FrameLayout) findViewById(R.id.seekbarLayout2);
        img_color_selector = (ImageView) findViewById(R.id.img_color_selector);
        iv_touch = (ImageView) findViewById(R.id.iv_touch);
        img_white_selector = (ChangeColorLayout) findViewById(R.id.img_white_selector);
        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        seekBar2 = (SeekBar) findViewById(R.id.seekBar2);

        // The extras decide the mode: nodeDto for a single node, or collectionDto with a nonzero
        // isCollection for a scene.
        node = (NodeDto) getIntent().getSerializableExtra("nodeDto");
        collectionDto = (CollectionDto) getIntent().getSerializableExtra("collectionDto");
        position = getIntent().getIntExtra("position", 0);
        ((TextView) findViewById(R.id.tv_title)).setText(getString(R.string.update) + getIntent().getStringExtra("title"));
        // This local is the value change() receives and copies into the field.
        int isCollection = getIntent().getIntExtra("isCollection", 0);
        if (isCollection == 0 && node != null) {
            currentNode = PXUtils.getNode(node.getNodeNo());
        }
        // change() runs before the check listeners below are attached, so its setChecked calls
        // cannot trigger a send.
        change(node, collectionDto, isCollection);
        sunColor = Color.parseColor("#fff3f7b3");
        img_color_selector.setOnTouchListener(this);
        // Taken once here; onTouch reads its pixels directly at the view's touch coordinates.
        bitmap = BitmapUtils.drawableToBitmap(img_color_selector.getDrawable());
        btn_switch.setOnCheckedChangeListener(this);
        btn_nightLight.setOnCheckedChangeListener(this);
        btn_energy.setOnCheckedChangeListener(this);
        btn_reaction.setOnCheckedChangeListener(this);
        btn_sleep.setOnCheckedChangeListener(this);

        // True tags mark the toggles as user-driven from now on; onCheckedChanged sends only when
        // the tag is true.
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
        rightLayout.setOnClickListener(this);
        leftLayout.setOnClickListener(this);
    }

    /**
     * Puts the controls into the state stored in the node or scene. It returns early, without
     * calling initColorSelector, when there is nothing to show: a scene that is null or has no
     * nodes, or a single node that is missing.
     */
    public void change(NodeDto node, CollectionDto collectionDto, int isCollection) {
        iv_touch.setVisibility(View.GONE);
        this.isCollection = isCollection;
        boolean isSensor = false;
        boolean isContainRGB = false, isContainWY = false;
        if (isCollection != 0) {//场景
            if ((collectionDto != null && collectionDto.getNodeCount() == 0) || collectionDto == null) {
                sensor_layout.setVisibility(View.INVISIBLE);
                return;
            }

            // Only the first type-2 node in the scene sets the power and night-light toggles;
            // later nodes only add to the sensor and colour flags.
            boolean isFirst = true;
            for (int i = 0; i < collectionDto.getNodeDtos().length; i++) {
                Node n = PXUtils.getNode(collectionDto.getNodeDtos()[i].getNodeNo());
                if (n != null) {
                    if (n.getNodeType() == 2 && isFirst) {
                        isFirst = false;
                        int onOff = 0, workMode = 0;
                        // Missing bytes count as 0, so a node with empty data shows as off and not
                        // in night mode.
                        if (collectionDto.getNodeDtos()[i].getData() != null && collectionDto.getNodeDtos()[i].getData().length > 0) {
                            onOff = (collectionDto.getNodeDtos()[i].getData()[0]) & 0xFF;
                        }

                        if (collectionDto.getNodeDtos()[i].getData() != null && collectionDto.getNodeDtos()[i].getData().length > 1) {
                            workMode = (collectionDto.getNodeDtos()[i].getData()[1]) & 0xFF;
                        }
                        // -1 开关
                        if (onOff == 0) {
                            // Each setChecked sits between a false tag and a true tag, so
                            // onCheckedChanged skips the send; the final true also covers a call
                            // that changes nothing and so fires no callback.
                            btn_switch.setTag(false);
                            btn_switch.setChecked(false);
                            btn_switch.setTag(true);
                            // Work mode 3 is the night-light mode, the same value
                            // changeLightWorkMode writes for that toggle.
                            if (workMode == 3) {
                                btn_nightLight.setTag(false);
                                btn_nightLight.setChecked(true);
                                btn_nightLight.setTag(true);
                            } else {
                                btn_nightLight.setTag(false);
                                btn_nightLight.setChecked(false);
                                btn_nightLight.setTag(true);
                            }
                        } else if (onOff == 255) {
                            // 255 is the on value; any onOff other than 0 or 255 leaves both
                            // toggles as they were.
                            btn_switch.setTag(false);
                            btn_switch.setChecked(true);
                            btn_switch.setTag(true);
                            if (workMode == 3) {
                                btn_nightLight.setTag(false);
                                btn_nightLight.setChecked(true);
                                btn_nightLight.setTag(true);
                            } else {
                                btn_nightLight.setTag(false);
                                btn_nightLight.setChecked(false);
                                btn_nightLight.setTag(true);
                            }
                        }
                    }

                    // Type 8 marks a sensor node; hard mode 8 sets the full-colour flag and hard
                    // mode 4 the white/yellow flag.
                    if (n.getNodeType() == 8) {
                        isSensor = true;
                    }
                    if (n.getHardMode() == 8) {
                        isContainRGB = true;
                    } else if (n.getHardMode() == 4) {
                        isContainWY = true;
                    }
                }
            }
            Log.e("isScenesor", "" + isSensor);
            if (isSensor) {
                sensor_layout.setVisibility(View.VISIBLE);
            } else {
                sensor_layout.setVisibility(View.INVISIBLE);
            }
            // These are defaults that initColorSelector then overrides from the colour flags.
            seekbarLayout2.setVisibility(View.GONE);
            seekbarLayout.setVisibility(View.VISIBLE);
        } else {//点点
            // With no node, only the touch marker is shown, and the controls keep their layout
            // defaults.
            if (node == null) {
                iv_touch.setVisibility(View.VISIBLE);
                return;
            }
            // Single nodes show no sensor toggles; resetButtonState reads bytes 0 and 1 of the
            // node's data.
            resetButtonState(node);
            sensor_layout.setVisibility(View.INVISIBLE);
            seekbarLayout.setVisibility(View.INVISIBLE);
        }
        initColorSelector(isSensor, isContainRGB, isContainWY);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        colorSender.shutdown();
        super.onDestroy();
    }

    /**
     * Chooses which of the colour wheel, white/yellow pad and sliders are visible and, for scenes
     * with a sensor, sets the three smart toggles from the sensor's mask. The first branch serves
     * scenes; the second serves only a single node of type 2 and leaves other types as they are.
     */
    private void initColorSelector(boolean isSensor, boolean isContainRGB, boolean isContainWY) {
        if (node == null || isCollection != 0) {
            if (isSensor) {
                if (collectionDto != null && collectionDto.getNodeDtos() != null && collectionDto.getNodeDtos().length > 0) {
                    // Byte 5 of the first sensor node's data holds the smart-mode mask written by
                    // changeSmartState: bit 0 sleep, bit 1 energy, bit 2 reaction.
                    NodeDto sensor = collectionDto.getNodeDtos()[0];
                    // Falls back to the first dto when no registered node has type 8; whichever
                    // dto is chosen must have at least six data bytes.
                    for (int i = 0; i < collectionDto.getNodeDtos().length; i++) {
                        Node n = PXUtils.getNode(collectionDto.getNodeDtos()[i].getNodeNo());
                        if (n != null && n.getNodeType() == 8) {
                            sensor = collectionDto.getNodeDtos()[i];
                            break;
                        }
                    }
                    int mode = sensor.getData()[5] & 0xff;
                    if ((mode & 0x01) == 0x01) {
                        btn_sleep.setTag(false);
                        btn_sleep.setChecked(true);
                        btn_sleep.setTag(true);
                    } else {
                        btn_sleep.setTag(false);
                        btn_sleep.setChecked(false);
                        btn_sleep.setTag(true);
                    }

                    if ((mode & 0x02) == 0x02) {
                        btn_energy.setTag(false);
                        btn_energy.setChecked(true);
                        btn_energy.setTag(true);
                    } else {
                        btn_energy.setTag(false);
                        btn_energy.setChecked(false);
                        btn_energy.setTag(true);
                    }

                    if ((mode & 0x04) == 0x04) {
                        btn_reaction.setTag(false);
                        btn_reaction.setChecked(true);
                        btn_reaction.setTag(true);
                    } else {
                        btn_reaction.setTag(false);
                        btn_reaction.setChecked(false);
                        btn_reaction.setTag(true);
                    }
                } else {
                    // With no dtos the three toggles are cleared, still wrapped in false and true
                    // tags so nothing is sent.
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

            // A scene with any full-colour node gets the wheel even if it also has white/yellow
            // nodes; a scene with neither gets the second slider, and the pad keeps its space as
            // INVISIBLE.
            if (isContainRGB) {
                img_white_selector.setVisibility(View.GONE);
                img_color_selector.setVisibility(View.VISIBLE);
                seekbarLayout.setVisibility(View.VISIBLE);
                seekbarLayout2.setVisibility(View.GONE);
            } else if (!isContainRGB && isContainWY) {
                img_white_selector.setVisibility(View.VISIBLE);
                img_color_selector.setVisibility(View.GONE);
                seekbarLayout.setVisibility(View.GONE);
                seekbarLayout2.setVisibility(View.GONE);
            } else if (!isContainRGB && !isContainWY) {
                img_white_selector.setVisibility(View.INVISIBLE);
                img_color_selector.setVisibility(View.GONE);
                seekbarLayout.setVisibility(View.GONE);
                seekbarLayout2.setVisibility(View.VISIBLE);
            }
        } else {
            // Data bytes 2 and 3 are stored inverted, matching changeNodeWY; for example, byte 2 =
            // 55 gives x = 200.
            if (node != null && currentNode != null && currentNode.getNodeType() == 2) {
                float x = 255 - (node.getData()[2] & 0xFF);
                float y = 255 - (node.getData()[3] & 0xFF);
                System.out.println("init:" + x + "," + y);
                if (currentNode.getHardMode() == 1) {
                    img_white_selector.setVisibility(View.INVISIBLE);
                    img_color_selector.setVisibility(View.GONE);
                    seekbarLayout.setVisibility(View.GONE);
                    seekbarLayout2.setVisibility(View.VISIBLE);
                    // Hard mode 1 takes its level from the registry node's data and hard mode 2
                    // from the dto; in both cases 0..255 maps to 0..100, so 128 gives 50.
                    seekBar2.setProgress((int) ((currentNode.getNodeData()[2] & 0xff) / 255F * 100));
                } else if (currentNode.getHardMode() == 2) {
                    img_white_selector.setVisibility(View.INVISIBLE);
                    img_color_selector.setVisibility(View.GONE);
                    seekbarLayout2.setVisibility(View.VISIBLE);
                    seekbarLayout.setVisibility(View.GONE);
                    seekBar2.setProgress((int) ((node.getData()[2] & 0xff) / 255F * 100));
                } else if (currentNode.getHardMode() == 4) {
                    img_white_selector.setVisibility(View.VISIBLE);
                    img_color_selector.setVisibility(View.GONE);
                    // The pad is placed at the inverted coordinates computed above.
                    img_white_selector.initState(x, y);
                    System.out.println("initState:" + x + "," + y);
                    seekbarLayout.setVisibility(View.GONE);
                    seekbarLayout2.setVisibility(View.GONE);
                } else if (currentNode.getHardMode() == 8) {
                    img_white_selector.setVisibility(View.GONE);
                    img_color_selector.setVisibility(View.VISIBLE);
                    seekbarLayout.setVisibility(View.VISIBLE);
                    seekbarLayout2.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends a picked colour. Scenes go through colorSender, so the colours from one drag reach the
     * nodes in the order they were picked; a single node is written at once on the UI thread that
     * delivered the touch.
     */
    private void onColorChange(final int color) {
        if (node == null || isCollection != 0) {
            // A scene with no nodes sends nothing.
            if (collectionDto.getNodeCount() == 0) {

            } else {
                colorSender.execute(new Runnable() {

                    @Override
                    public void run() {
                        // Loops over getNodeCount() entries, so the node count must not exceed the
                        // length of the dto array.
                        for (int i = 0; i < collectionDto.getNodeCount(); i++) {
                            Node node = PXUtils.getNode(collectionDto.getNodeDtos()[i].getNodeNo());
                            changeNodeColor(collectionDto.getNodeDtos()[i], node, color, 1);
                            try {
                                Thread.sleep(LightAppliction.delayMillis);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            }
        } else {
            changeNodeColor(node, currentNode, color, 1);
        }
    }

    /**
     * Writes a colour into a type-2 dto's data, switches that light on in work mode 1, then builds
     * the node frame and sends it; dtos of other node types are sent with their data unchanged. It
     * runs on worker threads as well as the UI thread, so the toggle refresh goes through the
     * handler.
     */
    private void changeNodeColor(NodeDto dto, Node node, int color, float brightness) {
        if (node == null) {
            return;
        }
            switch (node.getNodeType()) {
                case 2:
                    byte[] data = dto.getData();
                    // Byte 0 = 0xFF switches the light on and byte 1 = 1 is not night mode (3), so
                    // a colour change also leaves the night-light toggle off.
                    data[0] = (byte) 0xFF;
                    data[1] = (byte) 0x1;
                    int R = Color.red(color);
                    int G = Color.green(color);
                    int B = Color.blue(color);
                    switch (node.getHardMode()) {
                        case 8:
                            data[2] = (byte) (Color.red(color) & 0xff);
                            data[3] = (byte) (Color.green(color) & 0xff);
                            data[4] = (byte) (Color.blue(color) & 0xff);
                            break;
                        case 4:
                            // For hard mode 4, byte 2 is the RGB average minus Y, at least 0. For
                            // example, R=200, G=100, B=0 gives Y=150 and average 100, so byte 2 = 0
                            // and byte 3 = 150.
                            int Y = (R + G) / 2;
                            data[2] = (byte) (Math.max(0, (R + G + B) / 3 - Y) & 0xff);
                            data[3] = (byte) (Y & 0xff);
                            break;
                        // Hard mode 2 has a single level byte, the average of the channels: R=200,
                        // G=100, B=0 gives 100.
                        case 2:
                            data[2] = (byte) (((R + G + B) / 3) & 0xff);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        // Frame layout: six header bytes from the registry Node, then the dto data from index 6
        // onward; the data may be at most Utils.NODE_LENGTH - 6 bytes long, or arraycopy throws.
        byte data[] = new byte[Utils.NODE_LENGTH];
        data[0] = (byte) (node.getNodeNo() & 0xFF);
        data[1] = (byte) (node.getNodeType() & 0xFF);
        data[2] = (byte) (node.getHardMode() & 0xFF);
        data[3] = (byte) (node.getIsNodeStuChg() & 0xFF);
        data[4] = (byte) (node.getIsNodeOnline() & 0xFF);
        data[5] = (byte) (node.getErrNo() & 0xFF);
        // The registry node is given the dto's data before the frame goes out.
        node.setNodeData(dto.getData());
        System.arraycopy(dto.getData(), 0, data, 6, dto.getData().length);
        Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null, null), this);
        if (node != null) {
            // Posting to the handler moves the toggle refresh onto the UI thread.
            handler.obtainMessage(0, dto).sendToTarget();
        }
    }

    /**
     * Uses the same colour conversion and frame as changeNodeColor, but looks up the Node itself
     * and sends only for type-2 nodes; other types get no frame and no handler update.
     */
    private void changeSunColor(NodeDto dto, int color) {
        Node node = PXUtils.getNode(dto.getNodeNo());
        if (node == null) {
            return;
        }
        switch (node.getNodeType()) {
            case 2:
                byte[] data = dto.getData();
                data[0] = (byte) 0xFF;
                data[1] = (byte) 0x1;
                int R = Color.red(color);
                int G = Color.green(color);
                int B = Color.blue(color);
                switch (node.getHardMode()) {
                    case 8:
                        data[2] = (byte) (Color.red(color) & 0xff);
                        data[3] = (byte) (Color.green(color) & 0xff);
                        data[4] = (byte) (Color.blue(color) & 0xff);
                        break;
                    case 4:
                        int Y = (R + G) / 2;
                        data[2] = (byte) (Math.max(0, (R + G + B) / 3 - Y) & 0xff);
                        data[3] = (byte) (Y & 0xff);
                        break;
                    case 2:
                        data[2] = (byte) (((R + G + B) / 3) & 0xff);
                        break;
                    default:
                        break;
                }
                // data is reused for the outgoing frame, since the colour bytes are already in the
                // dto.
                data = new byte[Utils.NODE_LENGTH];
                data[0] = (byte) (node.getNodeNo() & 0xFF);
                data[1] = (byte) (node.getNodeType() & 0xFF);
                data[2] = (byte) (node.getHardMode() & 0xFF);
                data[3] = (byte) (node.getIsNodeStuChg() & 0xFF);
                data[4] = (byte) (node.getIsNodeOnline() & 0xFF);
                data[5] = (byte) (node.getErrNo() & 0xFF);
                node.setNodeData(dto.getData());
                System.arraycopy(dto.getData(), 0, data, 6, dto.getData().length);
                Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null, null), this);
                handler.obtainMessage(0, dto).sendToTarget();
                break;
        }

    }

    /**
     * Created with the activity on the UI thread, so handleMessage runs there; each message
     * carries the NodeDto whose bytes 0 and 1 set the toggles.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            resetButtonState((NodeDto) msg.obj);
        }
    };

    /**
     * Mirrors data bytes 0 and 1 into the power and night-light toggles. Bytes are signed, so the
     * on value 0xFF compares as -1; null data and any other byte-0 value leave both toggles alone.
     * Each setChecked sits between false and true tags, so nothing is sent again.
     */
    private void resetButtonState(NodeDto node) {
        if (node.getData() != null && node.getData()[0] == 0) {
            btn_switch.setTag(false);
            btn_switch.setChecked(false);
            btn_switch.setTag(true);
            if (node.getData()[1] == 3) {
                btn_nightLight.setTag(false);
                btn_nightLight.setChecked(true);
                btn_nightLight.setTag(true);
            } else {
                btn_nightLight.setTag(false);
                btn_nightLight.setChecked(false);
                btn_nightLight.setTag(true);
            }
        } else if (node.getData() != null && node.getData()[0] == -1) {
            btn_switch.setTag(false);
            btn_switch.setChecked(true);
            btn_switch.setTag(true);
            if (node.getData()[1] == 3) {
                btn_nightLight.setTag(false);
                btn_nightLight.setChecked(true);
                btn_nightLight.setTag(true);
            } else {
                btn_nightLight.setTag(false);
                btn_nightLight.setChecked(false);
                btn_nightLight.setTag(true);
            }
        }
    }

    /**
     * Writes a white/yellow pad position into a type-2 dto and sends it. Both axes are inverted
     * first, so a pad value of 0 becomes 255.
     */
    private void changeNodeWY(NodeDto dto, Node node, int x, int y, boolean isY) {
        if (node == null || node.getNodeType() != 2) {
            return;
        }
        x = 255 - x;
        y = 255 - y;
        if (x <= 0) {
            x = 0;
        } else if (x > 255) {
            x = 255;
        }

        // y is kept at 4 or above: a pad y of 255 becomes 0 and is stored as 4, while a pad y of
        // -10 becomes 265 and is cut to 255.
        if (y <= 0) {
            y = 4;
        } else if (y >= 255) {
            y = 255;
        }
        // Bytes 0 and 1 change in the dto even when the mode check below returns without sending.
        dto.getData()[0] = (byte) 0xFF;
        dto.getData()[1] = (byte) 0x01;
        // Hard mode 2 reacts only to y-axis events and stores y as its single brightness byte.
        // Hard mode 4 stores both axes. Any other mode returns without sending.
        if (node.getHardMode() == 2) {
            if (!isY) {
                return;
            }
            dto.getData()[2] = (byte) (y & 0Xff);
        } else if (node.getHardMode() == 4) {
            dto.getData()[2] = (byte) (x & 0Xff);
            dto.getData()[3] = (byte) (y & 0Xff);
        } else {
            return;
        }
        byte data[] = new byte[Utils.NODE_LENGTH];
        data[0] = (byte) (node.getNodeNo() & 0xFF);
        data[1] = (byte) (node.getNodeType() & 0xFF);
        data[2] = (byte) (node.getHardMode() & 0xFF);
        data[3] = (byte) (node.getIsNodeStuChg() & 0xFF);
        data[4] = (byte) (node.getIsNodeOnline() & 0xFF);
        data[5] = (byte) (node.getErrNo() & 0xFF);
        System.arraycopy(dto.getData(), 0, data, 6, dto.getData().length);
        Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null, null), this);
        node.setNodeData(dto.getData());
        if (node != null) {
            handler.obtainMessage(0, dto).sendToTarget();
        }
    }

    /**
     * Sets data byte 0 to 0xFF or 0 in each node and sends it. Nothing is posted to the handler,
     * since btn_switch, which starts this call, already shows the new state.
     */
    private void switchLight(final boolean isOn) {
        if (node == null || isCollection != 0) {
            if (collectionDto == null || collectionDto.getNodeCount() == 0) {
                Toast.makeText(this, "修改失败：没有节点", Toast.LENGTH_SHORT).show();
                return;
            }
            // Scene sends run on a new thread, pausing LightAppliction.delayMillis after each
            // node; nodes missing from the registry or with null data are skipped without a pause.
            new Thread(new Runnable() {

                @Override
                public void run() {

                    for (int i = 0; i < collectionDto.getNodeDtos().length; i++) {
                        NodeDto node = collectionDto.getNodeDtos()[i];
                        Node currentNode = PXUtils.getNode(collectionDto.getNodeDtos()[i].getNodeNo());
                        if (currentNode != null) {
                            byte data[] = new byte[Utils.NODE_LENGTH];
                            data[0] = (byte) (currentNode.getNodeNo() & 0xFF);
                            data[1] = (byte) (currentNode.getNodeType() & 0xFF);
                            data[2] = (byte) (currentNode.getHardMode() & 0xFF);
                            data[3] = (byte) (currentNode.getIsNodeStuChg() & 0xFF);
                            data[4] = (byte) (currentNode.getIsNodeOnline() & 0xFF);
                            data[5] = (byte) (currentNode.getErrNo() & 0xFF);
                            if (node.getData() != null) {
                                if (isOn) {
                                    node.getData()[0] = (byte) 0xFF;
                                } else {
                                    node.getData()[0] = 0x0;
                                }
                                System.arraycopy(node.getData(), 0, data, 6, node.getData().length);
                                currentNode.setNodeData(node.getData());
                                Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null, null), UpdateStateActivity.this);

                                try {
                                    Thread.sleep(LightAppliction.delayMillis);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }).start();
        } else {
            // The single-node path takes its header from currentNode, which initView looked up; if
            // the node has null data, nothing is sent.
            byte data[] = new byte[Utils.NODE_LENGTH];
            data[0] = (byte) (currentNode.getNodeNo() & 0xFF);
            data[1] = (byte) (currentNode.getNodeType() & 0xFF);
            data[2] = (byte) (currentNode.getHardMode() & 0xFF);
            data[3] = (byte) (currentNode.getIsNodeStuChg() & 0xFF);
            data[4] = (byte) (currentNode.getIsNodeOnline() & 0xFF);
            data[5] = (byte) (currentNode.getErrNo() & 0xFF);

            if (node.getData() != null) {
                if (isOn) {
                    node.getData()[0] = (byte) 0xFF;
                } else {
                    node.getData()[0] = 0x0;
                }
                System.arraycopy(node.getData(), 0, data, 6, node.getData().length);
                currentNode.setNodeData(node.getData());
                Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null, null), this);
            }
        }
    }

    /**
     * Writes a work mode into data byte 1: the given mode when turning on, 1 when turning off.
     * Only the single-node path also sets byte 0 to 0xFF, so there night light switches the light
     * on, and the handler then checks btn_switch without sending.
     */
    private void changeLightWorkMode(final byte mode, final boolean isOn) {
        if (node == null || isCollection != 0) {
            if (collectionDto == null || collectionDto.getNodeCount() == 0) {
                return;
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < collectionDto.getNodeDtos().length; i++) {
                        NodeDto node = collectionDto.getNodeDtos()[i];
                        Node currentNode = PXUtils.getNode(node.getNodeNo());
                        if (currentNode == null) {
                            continue;
                        }
                        byte data[] = new byte[Utils.NODE_LENGTH];
                        data[0] = (byte) (currentNode.getNodeNo() & 0xFF);
                        data[1] = (byte) (currentNode.getNodeType() & 0xFF);
                        data[2] = (byte) (currentNode.getHardMode() & 0xFF);
                        data[3] = (byte) (currentNode.getIsNodeStuChg() & 0xFF);
                        data[4] = (byte) (currentNode.getIsNodeOnline() & 0xFF);
                        data[5] = (byte) (currentNode.getErrNo() & 0xFF);
                        // Work-mode frames need exactly six data bytes; the first dto that fails
                        // this stops the whole loop, so the nodes after it are not sent.
                        if (node.getData() == null || node.getData().length != 6) {
                            GToast.show(UpdateStateActivity.this, getString(R.string.send_fail));
                            return;
                        }
                        if (isOn) {
                            node.getData()[1] = mode;
                        } else {
                            node.getData()[1] = 1;
                        }
                        currentNode.setNodeData(node.getData());
                        System.arraycopy(node.getData(), 0, data, 6, node.getData().length);
                        Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null, null), UpdateStateActivity.this);
                        if (node != null) {
                            handler.obtainMessage(0, node).sendToTarget();
                        }
                        try {
                            Thread.sleep(LightAppliction.delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {
            byte data[] = new byte[Utils.NODE_LENGTH];
            data[0] = (byte) (currentNode.getNodeNo() & 0xFF);
            data[1] = (byte) (currentNode.getNodeType() & 0xFF);
            data[2] = (byte) (currentNode.getHardMode() & 0xFF);
            data[3] = (byte) (currentNode.getIsNodeStuChg() & 0xFF);
            data[4] = (byte) (currentNode.getIsNodeOnline() & 0xFF);
            data[5] = (byte) (currentNode.getErrNo() & 0xFF);
            if (node.getData() == null || node.getData().length != 6) {
                GToast.show(UpdateStateActivity.this, getString(R.string.send_fail));
                return;
            }
            if (isOn) {
                node.getData()[1] = mode;
                node.getData()[0] = (byte) 0xFF;
            } else {
                node.getData()[1] = 1;
            }
            currentNode.setNodeData(node.getData());
            System.arraycopy(node.getData(), 0, data, 6, node.getData().length);
            Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null, null), this);
            if (node != null) {
                handler.obtainMessage(0, node).sendToTarget();
            }
        }

    }

    /**
     * Packs the three toggles into one mask (sleep 0x01, energy 0x02, reaction 0x04, so sleep plus
     * reaction gives 0x05). It stores the mask on the registry collection, sends it with
     * PXUtils.sendColStruct, and copies it into byte 5 of the first sensor dto so
     * initColorSelector can show it again. Without a scene it does nothing.
     */
    private void changeSmartState(boolean isSleep, boolean isEnergy, boolean isReaction) {
        if (collectionDto != null) {
            int smaModel = 0;
            if (isSleep) {
                // The mask starts at 0, so each AND with 0xFE, 0xFD or 0xFB keeps the bits already
                // set and leaves the cleared bit at 0.
                smaModel = smaModel | 0X01;
            } else {
                smaModel = smaModel & 0xFE;
            }
            if (isEnergy) {
                smaModel = smaModel | 0X02;
            } else {
                smaModel = smaModel & 0xFD;
            }
            if (isReaction) {
                smaModel = smaModel | 0X04;
            } else {
                smaModel = smaModel & 0xFB;
            }
            // PXUtils must hold a collection for this collectionNo; its SMA model is replaced
            // before the send.
            NodeCollection nodeCollection = PXUtils.getNodeCollection(collectionDto.getCollectionNo());
            nodeCollection.setSMA_Model(smaModel);
            PXUtils.sendColStruct(nodeCollection, this, smaModel);
            if (collectionDto.getNodeDtos() != null) {
                for (int i = 0; i < collectionDto.getNodeDtos().length; i++) {
                    Node node = PXUtils.getNode(collectionDto.getNodeDtos()[i].getNodeNo());

                    if (node != null && node.getNodeType() == 8) {
                        collectionDto.getNodeDtos()[i].getData()[5] = (byte) (smaModel & 0xFF);
                        System.out.println();
                        break;
                    }
                }
            }

        }
    }

    @Override
    public void onClick(View v) {
        // The sun button sends sunColor to every node of a scene on a new thread, or to the single
        // node on the UI thread.
        if (v == btn_sun) {
            if (node == null || isCollection != 0) {
                if (collectionDto.getNodeDtos() == null || collectionDto.getNodeDtos().length == 0) {

                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            for (int i = 0; i < collectionDto.getNodeDtos().length; i++) {
                                changeSunColor(collectionDto.getNodeDtos()[i], sunColor);
                                try {
                                    Thread.sleep(LightAppliction.delayMillis);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();

                }
            } else {
                changeSunColor(node, sunColor);
            }
        } else if (v == rightLayout) {
            // setResult does not start SceneContentActivity; the intent only carries back to the
            // caller the edited dto objects, whose data arrays the controls rewrote in place,
            // along with position and isCollection.
            Intent intent = new Intent(this, SceneContentActivity.class);
            intent.putExtra("nodeDto", node);
            intent.putExtra("collectionDto", collectionDto);
            intent.putExtra("position", position);
            intent.putExtra("isCollection", isCollection);
            setResult(RESULT_OK, intent);
            finish();
        } else if (v == leftLayout) {
            // Back closes without a result, although every change has already been sent to the
            // nodes.
            finish();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only DOWN and MOVE events on the wheel pick colours, and the method returns false for
        // every event.
        if (v == img_color_selector && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            // A drag can leave the picture: such points are ignored.
            if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
                return false;
            }
            // Transparent pixels are ignored, so only the painted parts of the wheel pick a
            // colour.
            final int color = bitmap.getPixel(x, y);
            if (color != Color.TRANSPARENT) {
                iv_touch.setVisibility(View.VISIBLE);
                // The colour is sent before it is stored in the field; the brightness slider later
                // scales the stored value.
                onColorChange(color);
                this.color = color;
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                // The margins centre the marker on the touch point: a marker 40 pixels wide,
                // touched at x = 100, gets leftMargin 60.
                lp.leftMargin = x - iv_touch.getWidth() / 2;
                lp.topMargin = y - iv_touch.getHeight() / 2;
                iv_touch.setLayoutParams(lp);
            }
        }
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sends only when the user lets go of a slider, so one drag produces one frame per node.
     * Progress 95 gives 0.9, 5 gives 0.1 and 40 gives 0.4.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // brightness factor, clamped to 0.1..0.9
        final float brightness;
        if (seekBar.getProgress() > 90) {
            brightness = 0.9f;
        } else if (seekBar.getProgress() < 10) {
            brightness = 0.1f;
        } else {
            brightness = seekBar.getProgress() / 100F;
        }
        // Slider 1 dims the last wheel colour channel by channel, so (200, 100, 50) at 0.5 becomes
        // (100, 50, 25); before any pick the colour is 0 and every channel stays 0.
        if (seekBar == this.seekBar) {
            System.out.println("pref==" + brightness);
            if (node == null || isCollection != 0) {
                if (collectionDto.getNodeDtos() == null || collectionDto.getNodeDtos().length == 0) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        for (int i = 0; i < collectionDto.getNodeDtos().length; i++) {
                            Node node = PXUtils.getNode(collectionDto.getNodeDtos()[i].getNodeNo());
                            int r = (int) (Color.red(color) * brightness);
                            int g = (int) (Color.green(color) * brightness);
                            int b = (int) (Color.blue(color) * brightness);
                            changeNodeColor(collectionDto.getNodeDtos()[i], node, Color.rgb(r, g, b), brightness);
                            try {
                                Thread.sleep(LightAppliction.delayMillis);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();

            } else {
                int r = (int) (Color.red(color) * brightness);
                int g = (int) (Color.green(color) * brightness);
                int b = (int) (Color.blue(color) * brightness);
                // A new registry lookup is used here in place of currentNode.
                changeNodeColor(node, PXUtils.getNode(node.getNodeNo()), Color.rgb(r, g, b), brightness);
            }
        } else if (seekBar2 == seekBar) {
            // Slider 2 sends only for a single node; in scene mode it returns without sending.
            if (node == null || isCollection != 0) {
                return;
            } else {
                // As with a colour change, the light is switched on in work mode 1 before the
                // level byte is written; other hard modes are sent with only bytes 0 and 1
                // changed.
                node.getData()[0] = (byte) 0xFF;
                node.getData()[1] = (byte) 0x01;
                Node currentNode = PXUtils.getNode(node.getNodeNo());
                if (currentNode.getNodeType() == 2) {
                    if (currentNode.getHardMode() == 1 || currentNode.getHardMode() == 2) {
                        // Hard modes 1 and 2, the ones given this slider, take its value, e.g.
                        // 0.5 * 255 = 127.
                        node.getData()[2] = (byte) ((int) (brightness * 255) & 0Xff);
                    }
                }
                byte data[] = new byte[Utils.NODE_LENGTH];
                data[0] = (byte) (currentNode.getNodeNo() & 0xFF);
                data[1] = (byte) (currentNode.getNodeType() & 0xFF);
                data[2] = (byte) (currentNode.getHardMode() & 0xFF);
                data[3] = (byte) (currentNode.getIsNodeStuChg() & 0xFF);
                data[4] = (byte) (currentNode.getIsNodeOnline() & 0xFF);
                data[5] = (byte) (currentNode.getErrNo() & 0xFF);
                System.arraycopy(node.getData(), 0, data, 6, node.getData().length);
                // The registry node gets the data before the send, and the handler then shows the
                // light as on.
                currentNode.setNodeData(node.getData());
                Utils.send(Utils.writeNode(node.getNodeNo(), 0, 0, 0, data, null, null, null), this);
                handler.obtainMessage(0, node).sendToTarget();
            }
        }
    }

    @Override
    public void dataChange(final int x, final int y, final boolean isY) {
        if (node == null || isCollection != 0) {
            if (collectionDto.getNodeDtos() == null || collectionDto.getNodeDtos().length == 0) {
                return;
            }
            new Thread(new Runnable() {

                @Override
                public void run() {

                    for (int i = 0; i < collectionDto.getNodeDtos().length; i++) {
                        changeNodeWY(collectionDto.getNodeDtos()[i], PXUtils.getNode(collectionDto.getNodeDtos()[i].getNodeNo()), x, y, isY);
                        try {
                            Thread.sleep(LightAppliction.delayMillis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        } else {
            changeNodeWY(node, PXUtils.getNode(node.getNodeNo()), x, y, isY);
        }
    }

    /**
     * Routes user toggles to the send paths; sleep, energy and reaction each resend the whole mask
     * built from all three toggles.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        boolean tag = false;
        // A missing or non-Boolean tag leaves tag false, so that change is treated as set from
        // code and is not sent.
        try {
            tag = (Boolean) buttonView.getTag();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // a false tag marks a state set from code, which must not be sent to the node
        if (!tag) {
            // Restoring the tag here lets the next user change through, even when the code that
            // set the state does not restore it.
            buttonView.setTag(true);
            return;
        }
        if (buttonView == btn_switch) {
            switchLight(isChecked);
        } else if (buttonView == btn_nightLight) {
            // Night light is work mode 3.
            changeLightWorkMode((byte) 3, isChecked);
        } else if (buttonView == btn_sleep) {
            changeSmartState(btn_sleep.isChecked(), btn_energy.isChecked(), btn_reaction.isChecked());
        } else if (buttonView == btn_energy) {
            changeSmartState(btn_sleep.isChecked(), btn_energy.isChecked(), btn_reaction.isChecked());
        } else if (buttonView == btn_reaction) {
            changeSmartState(btn_sleep.isChecked(), btn_energy.isChecked(), btn_reaction.isChecked());
        }
    }
}
