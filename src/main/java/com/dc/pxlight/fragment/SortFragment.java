/*
 * Control panel for reordering and recoloring. Four buttons call top, bottom, up and down on the
 * OnSortListener. Touching the color-selector image reads the pixel under the finger and passes it
 * to the OnColorChangeListener. The owner sets both listeners; until then, presses and touches do
 * nothing. The image's drawable is turned into a bitmap once in onActivityCreated and recycled in
 * onDestroy.
 */
package com.dc.pxlight.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dc.pxlight.R;
import com.dc.pxlight.ui.ColorChooserType;
import com.dc.pxlight.ui.OnColorChangedListener;
import com.dc.pxlight.ui.UniversalColorView;
import com.dc.pxlight.util.BitmapUtils;

public class SortFragment extends Fragment implements View.OnClickListener,
        OnColorChangedListener, View.OnTouchListener {

    private LinearLayout colorLayout;

    private Button btn_top;
    private Button btn_up;
    private Button btn_down;
    private Button btn_bottom;
    private ImageView img_color_selector;
    /**
     * Pixel source for onTouch. Touch coordinates are used directly as bitmap coordinates, so they
     * match only when the image shows the bitmap at its own size.
     */
    private Bitmap bitmap;


    private OnSortListener sortListener;
    private OnColorChangeListener changeListener;

    public void setChangeListener(OnColorChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setSortListener(OnSortListener sortListener) {
        this.sortListener = sortListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sort, null);
        colorLayout = (LinearLayout) view.findViewById(R.id.colorLayout);
        btn_top = (Button) view.findViewById(R.id.btn_top);
        btn_up = (Button) view.findViewById(R.id.btn_up);
        btn_down = (Button) view.findViewById(R.id.btn_down);
        btn_bottom = (Button) view.findViewById(R.id.btn_bottom);
        img_color_selector = (ImageView) view.findViewById(R.id.img_color_selector);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created with this fragment as its listener; it is neither kept nor added to colorLayout
        // here.
        new UniversalColorView(getActivity(), this, Color.WHITE);
        btn_top.setOnClickListener(this);
        btn_up.setOnClickListener(this);
        btn_down.setOnClickListener(this);
        btn_bottom.setOnClickListener(this);
        img_color_selector.setOnTouchListener(this);
        bitmap = BitmapUtils.drawableToBitmap(img_color_selector.getDrawable());

    }

    @Override
    public void onClick(View v) {

        // Each button goes to its own listener method, and a missing listener makes the press do
        // nothing.
        if (v == btn_top) {
            if (sortListener != null)
                sortListener.top();
        } else if (v == btn_bottom) {
            if (sortListener != null)
                sortListener.bottom();
        } else if (v == btn_up) {
            if (sortListener != null)
                sortListener.up();
        } else if (v == btn_down) {
            if (sortListener != null)
                sortListener.down();

        }
    }

    @Override
    public void colorChanged(Object source, ColorChooserType type, int color) {
        // Passes colors from the color view on unchanged.
        if (changeListener != null)
            changeListener.change(color);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == img_color_selector) {
            // Casting truncates, so a touch at x 12.7 reads pixel column 12.
            int x = (int) event.getX();
            int y = (int) event.getY();
            // touches dragged outside the picture have no pixel to read
            if (x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
                return false;
            }
            // getPixel returns a full ARGB value, including the alpha of transparent areas of the
            // picture.
            int color = bitmap.getPixel(x, y);
            if (changeListener != null) {
                changeListener.change(color);
            }
        }
        // Returning false leaves the event unconsumed; for a view that is not clickable, Android
        // then sends no more events of that gesture here, so only the first touch point is read.
        return false;
    }



    @Override
    public void onDestroy() {
        // The guard skips recycling when no bitmap was made or it was already recycled.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        super.onDestroy();
    }

    /**
     * Implemented by the owner to receive picked colors as ARGB ints.
     */
    public interface OnColorChangeListener {
        public void change(int color);
    }

    /**
     * Implemented by the owner to move the checked entries; LeftMenuFragment has methods with the
     * same names.
     */
    public interface OnSortListener {
        public void top();

        public void bottom();

        public void up();

        public void down();
    }
}
