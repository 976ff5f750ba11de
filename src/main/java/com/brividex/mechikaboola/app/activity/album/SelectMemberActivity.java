/*
 * Lets the user pick album members from the users followed by the signed-in user. The list is
 * shown by a SelectableUserListFragment, seeded from the intent extras "member" (already chosen
 * users), "current" (member ids) and "isCreate". The search box sends its text to fragment.search
 * when the keyboard's search action fires or a key is released. The header Back label and the
 * hardware back key both go through backAction. backAction returns fragment.getSelectedList()
 * under "member" with RESULT_OK and finishes.
 */
package com.brividex.mechikaboola.app.activity.album;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.activity.BaseActivity;
import com.brividex.mechikaboola.app.api.ApiUserList;
import com.brividex.mechikaboola.app.fragment.userlist.SelectableUserListFragment;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.util.SharedUtil;

import java.util.ArrayList;

/**
 * メンバー選択Activity
 */
public class SelectMemberActivity extends BaseActivity {
	/**
	 * Search input; its editor listener forwards queries to the list fragment.
	 */
	private EditText            mSearchEditText;
	private AQuery              mAq = new AQuery(this);

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_member);
		getActionBar().hide();

		// 初期化
		mAq.find(R.id.HeaderLeftLable).text(R.string.CmnBack);
		// The header's right icon is hidden, so only the Back label acts as a header button.
		mAq.find(R.id.HeaderRightIcon).invisible();
		super.initHeader(this, getString(R.string.AlbumSelectMemberTitle));
		setSearchEditText();

		ArrayList<User>    member    = (ArrayList<User>)    getIntent().getSerializableExtra("member");
		ArrayList<Integer> currentMember  = (ArrayList<Integer>) getIntent().getSerializableExtra("current");
		boolean            isCreate  = getIntent().getBooleanExtra("isCreate", false);
		// Listを表示するFragmentクリエイト
		if (savedInstanceState == null) {
			SelectableUserListFragment fragment = SelectableUserListFragment.newInstance(ApiUserList.TYPE_FOLLOWING, SharedUtil.getIntUserId(), isCreate, member, currentMember);
			getFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on every focus change, whether focus is gained or lost.
		mSearchEditText.setFocusable(true);
		mSearchEditText.setFocusableInTouchMode(true);
	}

	/**
	 * SearchEditText
	 */
	private void setSearchEditText() {
		mSearchEditText = mAq.find(R.id.SelectMemberEditText).getEditText();
		mSearchEditText.setImeActionLabel("Search", EditorInfo.IME_ACTION_SEARCH);
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// && binds tighter than ||: this matches the search action, or any key-up event
				// delivered with the action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getAction() == KeyEvent.ACTION_UP) {
					hideKeyboard();
					// Assumes the fragment added in onCreate is present; it is looked up by
					// container id.
					SelectableUserListFragment fragment = (SelectableUserListFragment) getFragmentManager().findFragmentById(R.id.content);
					fragment.search(v.getText().toString());
				}
				// Always returns true, so every editor action is consumed here, including ones
				// that do not search.
				return true;
			}
		});		
	}

	/**
	 * キーボードを隠す
	 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(),0);
	}

	/**
	 * キャンセルボタンをクリックしたときの処理
	 * @param v
	 */
	public void clickCancel(View v) {
		// Only clears the text; the list is not searched again, so any previous filter stays in
		// place.
		mSearchEditText.setText("");
		hideKeyboard();
	}

	/**
	 * Backラベルをクリックしたときの処理
	 * @param v
	 */
	@Override
	public void clickHeaderLeft(View v) {
		backAction();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key-up, and the event still goes to super afterwards.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				backAction();
				break;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 選択したユーザを配列で渡してFinish
	 */
	private void backAction() {
		SelectableUserListFragment fragment = (SelectableUserListFragment) getFragmentManager().findFragmentById(R.id.content);
		// With no fragment, the screen closes without setting a result, so the caller gets
		// RESULT_CANCELED.
		if (fragment == null) {
			finish();
			return;
		}
		Intent data = new Intent();
		Bundle bun = new Bundle();
		// The selection is sent as a Serializable under "member", the same key this screen reads
		// its starting selection from.
		bun.putSerializable("member", fragment.getSelectedList());
		data.putExtras(bun);
		setResult(RESULT_OK, data);
		hideKeyboard();
		finish();
	}
}
