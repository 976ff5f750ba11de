/*
 * Pairs checks built on regexes and Android's Patterns matchers with wrappers. The wrappers route
 * each result through alert, which shows an EasyDialog holding a string resource only when the
 * check fails and returns the result unchanged.
 */
package com.brividex.mechikaboola.app.util;

import android.support.v4.app.FragmentActivity;
import android.util.Patterns;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.ui.EasyDialog;

/**
 * Input checks; each returns true when the value is valid. The ...WithAlert variants also show
 * an alert on the activity when it is not.
 */
public class ValidationUtil {

	/** User name (also the invite ID): 1 to 20 letters, digits or underscores. */
	public static boolean validateName(String name) {
		// matches needs the whole string to match, so 21 characters, an empty name or a hyphen all
		// fail. A null name throws.
		return name.matches("[A-Za-z0-9_]{1,20}");
	}

	public static boolean validateMail(String mail) {
		// matches() needs the whole input to be an address; containing one is not enough.
		return Patterns.EMAIL_ADDRESS.matcher(mail).matches();
	}

	/** 6 to 32 printable ASCII characters without spaces. */
	public static boolean validatePassword(String password) {
		// Whole-string match: "abc12" (5 chars) fails and "abc123" passes. A space or a non-ASCII
		// letter fails.
		return password.matches("[\\x21-\\x7e]{6,32}");
	}

	public static boolean validateUrl(String url) {
		// Also a whole-input match, unlike find().
		return Patterns.WEB_URL.matcher(url).matches();
	}

	/** Profile text: at most 150 characters. */
	public static boolean validateProfile(String profile) {
		// length() counts UTF-16 units, so a character outside the BMP counts as two. An empty
		// profile is valid.
		return profile.length() <= 150;
	}

	public static boolean validateNameWithAlert(String name, FragmentActivity activity) {
		return alert(validateName(name), activity, R.string.AlertInvalidNameMessage);
	}

	public static boolean validateMailWithAlert(String mail, FragmentActivity activity) {
		return alert(validateMail(mail), activity, R.string.AlertInvalidMailMessage);
	}

	public static boolean validatePasswordWithAlert(String password, FragmentActivity activity) {
		return alert(validatePassword(password), activity, R.string.AlertInvalidPasswordMessage);
	}

	/**
	 * The check is done before the call, so the dialog is the only side effect. The message is
	 * resolved through the activity's resources.
	 */
	private static boolean alert(boolean isValid, FragmentActivity activity, int messageId) {
		if (!isValid) {
			new EasyDialog(activity, activity.getString(messageId)).show();
		}
		return isValid;
	}
}
