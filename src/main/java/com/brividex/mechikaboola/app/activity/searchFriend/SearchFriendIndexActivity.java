/*
 * Offers a Facebook button and a Twitter button, and each opens SearchFriendActivity with the
 * matching type. AQuery binds both buttons to clickButton by its name, so that method must stay
 * public and keep its name and View parameter.
 */
package com.brividex.mechikaboola.app.activity.searchFriend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;

public class SearchFriendIndexActivity extends BaseActivity{
	private AQuery mAq;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend_index);

        mAq = new AQuery(this);

        getActionBar().setTitle(R.string.SearchFriendBtn);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mAq.find(R.id.SearchFriendIndexFb).clicked(this, "clickButton");
        mAq.find(R.id.SearchFriendIndexTw).clicked(this, "clickButton");
    }

    public void clickButton(View v){
		// The Twitter button gives 2, and any other view gives 1. These are the type values
		// SearchFriendActivity reads.
		int type = (v.getId() == R.id.SearchFriendIndexTw) ? 2 : 1;
    	
		Intent i = new Intent(this, SearchFriendActivity.class);
        i.putExtra("type", type);
        startActivity(i);
    }
}
