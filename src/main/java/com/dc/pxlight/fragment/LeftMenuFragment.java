/*
 * Shows the left-menu entries in a list backed by a LeftMenuAdapter, and passes move and recolor
 * requests to that adapter. Other code calls up, down, top, bottom and changeColor; after each
 * move the list scrolls so the moved rows stay in view. Pressing the remove button deletes items
 * through the adapter and raises SetLeftMenuActivity.isDataHasUpdate, so the activity knows the
 * menu changed.
 */
package com.dc.pxlight.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dc.pxlight.R;
import com.dc.pxlight.activity.SetLeftMenuActivity;

public class LeftMenuFragment extends ListFragment implements
        View.OnClickListener {

    /**
     * Created in onActivityCreated, so it is null before then; every public action checks for null
     * and does nothing until that point.
     */
    private LeftMenuAdapter adapter;

    private Button btn_remove;
    private boolean isCheckAll;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_left, null);
        btn_remove = (Button) view.findViewById(R.id.btn_checkAll);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new LeftMenuAdapter(getActivity());
        setListAdapter(adapter);
        btn_remove.setOnClickListener(this);
        // The remove button starts hidden, so removal can only happen once other code makes it
        // visible.
        btn_remove.setVisibility(View.GONE);
    }
    
    @Override
	public void onResume() {
    	// Redraws the list each time the screen returns, so changes made elsewhere to the
    	// adapter's data show up.
    	adapter.notifyDataSetChanged();
		super.onResume();
	}
    
    public void up(){
    	if(adapter != null){
    		adapter.up();
    		// Scrolls to the first checked position, the topmost moved row; with nothing checked
    		// the list does not scroll.
    		if(adapter.checkedPositions.size()>0){
    			setSelection(adapter.checkedPositions.get(0));
    		}
    	}
    }
    
    public void down(){
    	if(adapter != null){
    		adapter.down();
    		if(adapter.checkedPositions.size()>0){
    			// Moving down scrolls to the last checked position, because that row has moved
    			// furthest down.
    			setSelection(adapter.checkedPositions.get(adapter.checkedPositions.size()-1));
    		}
    	}
    }
    
    public void bottom(){
    	if(adapter != null){
    		adapter.bottom();
    		if(adapter.checkedPositions.size()>0){
    			setSelection(adapter.checkedPositions.get(adapter.checkedPositions.size()-1));
    		}
    	}
    }
    
    public void top(){
    	if(adapter != null){
    		adapter.top();
    		if(adapter.checkedPositions.size()>0){
    			setSelection(adapter.checkedPositions.get(0));
    		}
    	}
    }

    /**
     * 改变颜色
     *
     * @param color
     */
    public void changeColor(final int color) {
        if (adapter != null) {
            adapter.changeColor(color);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == btn_remove){
            adapter.removeItem();
            // Shared flag that tells SetLeftMenuActivity the menu data has changed.
            SetLeftMenuActivity.isDataHasUpdate = true;
        }
    }
}
