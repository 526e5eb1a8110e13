/*
 * Shows a static installation guide screen whose title is taken from the launching intent's
 * "title" extra, with a back area that closes it.
 */
package com.dc.pxlight.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dc.pxlight.R;

public class InstallationGuideActivity extends BaseActivity implements View.OnClickListener {
    
    private TextView leftTextView;
    private LinearLayout leftLayout;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installguide);
       
    }

    @Override
    protected void initView() {
        leftLayout = (LinearLayout) findViewById(R.id.leftLayout);
        leftTextView = (TextView) findViewById(R.id.tvLeft);
        leftTextView.setBackgroundResource(R.drawable.btn_back);
        ((TextView)findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        leftLayout.setOnClickListener(this);
        
    }

    @Override
    public void onClick(View v) {
        // Taps on the back area finish the screen; other views are ignored.
        if (v == leftLayout)
            finish();
    }
}
