/*
 * Shows a grid of background pictures from BackgroundAdapter. A tapped item's resource id goes
 * back to the caller as the "picId" extra with RESULT_OK, and MainActivity reads it under request
 * code 1.
 */
package com.milera.twain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

public class SelectBackgroundActivity extends Activity implements AdapterView.OnItemClickListener {

    private BackgroundAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);
        adapter = new BackgroundAdapter(this, this);
        GridView gridView = findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // Adapter items are Integer resource ids.
        data.putExtra("picId", ((Integer) adapter.getItem(position)).intValue());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hint toast shows on every resume, not just on first display.
        Toast.makeText(this, R.string.create_avatar_hint, Toast.LENGTH_LONG).show();
    }
}
