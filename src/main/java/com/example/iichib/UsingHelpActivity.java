package com.example.iichib;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 使用帮助页面
 */
public class UsingHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_using_help);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
    }
}
