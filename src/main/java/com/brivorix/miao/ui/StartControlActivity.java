/*
 * Activity that only runs BaseActivity's onCreate; it sets no layout and starts nothing.
 */
package com.brivorix.miao.ui;

import android.os.Bundle;

public class StartControlActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
