/*
 * Shows a four-page swipeable guide, where each page is inflated from the same layout with its own
 * image and text, and a row of dot indicators sits under the pager. initView builds the pages into
 * views and hands that list to the pager adapter. It then adds one ImageView dot per page to
 * imageLayout, so dot index i matches page index i, and the page-change listener relies on that
 * match to restyle the dots. The back area in the title bar closes the screen.
 */
package com.dc.pxlight.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.pxlight.R;

import java.util.ArrayList;

/**
 * 服务体验
 */
public class ServiceExperienceActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout leftLayout;
	private TextView leftTextView;
	private LinearLayout imageLayout;
	/**
	 * Pages in pager order; its size sets how many dots are made and how many are walked on each
	 * page change.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_function);
	}

	protected void initView() {
		leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
		leftTextView = (TextView) findViewById(R.id.tvLeft);
		leftTextView.setBackgroundResource(R.drawable.btn_back);
		imageLayout = (LinearLayout) findViewById(R.id.imageLayout);
		((TextView) findViewById(R.id.tv_title))
				.setText(getString(R.string.menu_function));
		leftLayout.setOnClickListener(this);
		// Each page is inflated with a null parent, so it is not attached to anything until the
		// adapter places it.
		View page1 = LayoutInflater.from(this).inflate(
				R.layout.layout_function, null);
		((ImageView) page1.findViewById(R.id.imageView1))
				.setImageResource(R.drawable.png_1);
		((TextView) page1.findViewById(R.id.textView1))
				.setText(getString(R.string.text_page_1));
		views.add(page1);
		View page2 = LayoutInflater.from(this).inflate(
				R.layout.layout_function, null);
		((ImageView) page2.findViewById(R.id.imageView1))
				.setImageResource(R.drawable.png_2);
		((TextView) page2.findViewById(R.id.textView1))
				.setText(getString(R.string.text_page_2));
		views.add(page2);
		View page3 = LayoutInflater.from(this).inflate(
				R.layout.layout_function, null);
		((ImageView) page3.findViewById(R.id.imageView1))
				.setImageResource(R.drawable.png_3);
		((TextView) page3.findViewById(R.id.textView1))
				.setText(getString(R.string.text_page_3));
		views.add(page3);
		View page4 = LayoutInflater.from(this).inflate(
				R.layout.layout_function, null);
		((ImageView) page4.findViewById(R.id.imageView1))
				.setImageResource(R.drawable.png_4);
		((TextView) page4.findViewById(R.id.textView1))
				.setText(getString(R.string.text_page_4));
		views.add(page4);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(new MyViewPagerAdapter(views));

		// One params object is shared by all dots, giving each a 30-pixel right margin.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = 30;
		for (int i = 0; i < views.size(); i++) {
			ImageView ivPoint = new ImageView(this);
			// The first dot starts with the iv_point_normal image, matching the first page shown
			// after the adapter is set; every other dot uses iv_point_select.
			if (i == 0) {
				ivPoint.setImageResource(R.drawable.iv_point_normal);
			} else {
				ivPoint.setImageResource(R.drawable.iv_point_select);
			}
			imageLayout.addView(ivPoint, lp);
		}

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// On each selection every dot is restyled: with four pages and position 2, child 2
				// gets iv_point_normal and children 0, 1 and 3 get iv_point_select. getChildAt
				// assumes imageLayout holds only these dots, in page order.
				for (int i = 0; i < views.size(); i++) {
					if (i == position) {
						((ImageView) imageLayout.getChildAt(i))
								.setImageResource(R.drawable.iv_point_normal);
					} else {
						((ImageView) imageLayout.getChildAt(i))
								.setImageResource(R.drawable.iv_point_select);
					}
				}

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	@Override
	public void onClick(View v) {
		// Only the title-bar back area is registered with this listener.
		if (v == leftLayout) {
			finish();
		}

	}
}
