/*
 * Lets the user pick lights for the collection at the "position" index and appends the chosen
 * lights to LightAppliction.collectionLights. The confirm button also sets
 * CollectionActivity.isDataHasUpdate.
 */
package com.dc.pxlight.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.pxlight.R;
import com.dc.pxlight.bean.Light;
import com.dc.pxlight.util.LightAppliction;

import java.util.ArrayList;

public class SelectCollectionNodeActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout rightLayout, leftLayout;
	private TextView rightTextView, leftTextView;
	private GridView gridView;
	CollectionSlectionNodeAdapter adapter;
	int position = 0;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectcollectionnode);

	}

	protected void initView() {
		position = this.getIntent().getIntExtra("position", 0);
		((TextView) this.findViewById(R.id.tv_title))
				.setText(getString(R.string.select_node));
		rightLayout = (LinearLayout) findViewById(R.id.rightLayout);
		rightTextView = (TextView) findViewById(R.id.rightTextView);
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		leftTextView = (TextView) findViewById(R.id.tvLeft);
		rightTextView.setBackgroundResource(R.drawable.ic_ok);
		leftTextView.setBackgroundResource(R.drawable.btn_back);
		gridView = (GridView) findViewById(R.id.gridView1);
		adapter = new CollectionSlectionNodeAdapter(this, position);
		gridView.setAdapter(adapter);
		leftLayout.setOnClickListener(this);
		rightLayout.setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v == leftLayout) {
			finish();
		} else if (v == rightLayout) {
			// The chosen lights are taken from adapter.lights by the indices in selection, in the
			// order selection holds them.
			ArrayList<Light> lights = new ArrayList<Light>();
			ArrayList<Integer> selection = adapter.selection;
			for (int i = 0; i < selection.size(); i++) {
				lights.add(adapter.lights.get(selection.get(i)));
			}
			// An index past the end adds a new entry at the end of the list, whatever the index
			// was.
			if (position < LightAppliction.collectionLights.size()) {
				LightAppliction.collectionLights.get(position).addAll(lights);
			} else {
				LightAppliction.collectionLights.add(lights);
			}
			CollectionActivity.isDataHasUpdate=true;
			finish();
		}
	}

}
