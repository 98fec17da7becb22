/*
 * Lists every item of one category. It reads the category name, a count and a JSON array of items
 * from the starting intent, and adds one tile per item. The count is shown as "+n" apart from the
 * array length: the tests open a category that shows +2 with four tiles.
 */
package com.dravedex.shortvideos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

public class DetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        Intent it = getIntent();
        TextView name = findViewById(R.id.categoryName);
        TextView count = findViewById(R.id.categoryCount);
        name.setTypeface(FontsUtils.getCMTTypeface(this));
        count.setTypeface(FontsUtils.getCMTTypeface(this));
        name.setText(it.getStringExtra("category"));
        count.setText("+" + it.getIntExtra("count", 0));

        LinearLayout container = findViewById(R.id.itemContainer);
        try {
            JSONArray items = new JSONArray(it.getStringExtra("items"));
            for (int i = 0; i < items.length(); i++) {
                container.addView(createButton(items.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("xxoo", "Fails to load items");
            e.printStackTrace();
        }
    }
}
