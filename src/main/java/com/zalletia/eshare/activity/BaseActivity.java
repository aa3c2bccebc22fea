package com.zalletia.eshare.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Sets getLayoutResId() as the content view, then calls initViews(), initData() and initUi() in
 * that order.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        initViews();
        initData();
        initUi();
    }

    protected abstract int getLayoutResId();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initUi();
}
