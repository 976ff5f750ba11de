package com.brividex.mechikaboola.app.activity.filming.privacy.ottoEvent;

/**
 * ページ遷移時はホームボタンでの離脱処理を無視
 */
public class PrivacyGoOtherPageOttoEvent {
}
