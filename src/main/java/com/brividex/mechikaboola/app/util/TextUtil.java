/*
 * Builds styled, clickable text for comments, shares, activity messages and tags by placing a
 * click span and a text-appearance span over chosen ranges of a SpannableStringBuilder. It also
 * copies text to the clipboard, URL-encodes strings and joins lists into comma strings. Link
 * appearance spans are static fields made once from App.context, while setTag makes a new one per
 * range. setTag stores its context in a static field that the click handlers from getTagClick read
 * when tapped.
 */
package com.brividex.mechikaboola.app.util;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.View;

import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.timeLine.TagTimeLineActivity;
import com.brividex.mechikaboola.app.model.Comment;
import com.brividex.mechikaboola.app.model.MyActivity;
import com.brividex.mechikaboola.app.model.User;
import com.brividex.mechikaboola.app.ui.NonUnderlinedClickableSpan;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class TextUtil {

	/**
	 * Made once per process; sStyleLinkTextBold2 lets setActivityLink bold two ranges in the same
	 * text.
	 */
	private static final TextAppearanceSpan sStyleLinkText = new TextAppearanceSpan(App.context, R.style.LinkText);
	private static final TextAppearanceSpan sStyleLinkTextBold = new TextAppearanceSpan(App.context, R.style.LinkTextBold);
	private static final TextAppearanceSpan sStyleLinkTextBold2 = new TextAppearanceSpan(App.context, R.style.LinkTextBold);
	private static final TextAppearanceSpan sStyleLinkTextGray = new TextAppearanceSpan(App.context, R.style.LinkTextGray);

	/**
	 * Spans with this flag do not grow over text inserted at either edge, so text appended after a
	 * name stays outside the link.
	 */
	private static final int sSee = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;

	public static void copyToClipboard(String str) {
		// Null or empty input is ignored, and the clipboard keeps its previous content.
		if(str != null && !str.isEmpty()){
			ClipData.Item item = new ClipData.Item(str);
			String[] mimeType = new String[1];
			mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
			ClipData cd = new ClipData(new ClipDescription("text_data",mimeType), item);
			ClipboardManager cm = (ClipboardManager)App.context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(cd);
		}		
	}
	/**
	 * Comment
	 */
	
	public static SpannableStringBuilder setCommentLink(Comment comment, NonUnderlinedClickableSpan clickAction) {
		// The name becomes clickable and bold, and the comment text follows after one plain space;
		// "Ann" and "hi" give "Ann hi" with both spans over 0 to 3.
		String name = comment.getUser().getName();
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(name);
		sb.setSpan(clickAction, 0, name.length(), sSee);
		sb.setSpan(sStyleLinkTextBold, 0, name.length(), sSee);
		sb.append(" " + comment.getText());
		
		return sb;
	}	
	
	
	public static SpannableStringBuilder setShareLink(User sharer, NonUnderlinedClickableSpan clickAction) {
		String name = sharer.getName();
		// The spans cover only the first place the name appears in the formatted share text.
		String shareTxt = App.context.getString(R.string.TimeLineShareText ,name);
		int start = shareTxt.indexOf(name);
		SpannableStringBuilder sb = new SpannableStringBuilder();		
		sb.append(shareTxt);
		sb.setSpan(clickAction, start, start + name.length(), sSee);
		sb.setSpan(sStyleLinkText, start, start + name.length(), sSee);
		
		return sb;
	}
	
	/**
	 * My Activity
	 */
	
	public static SpannableStringBuilder setActivityLink(MyActivity data, NonUnderlinedClickableSpan clickAction) {
		// Strips up to two {{...}} marker pairs and links the names inside them. Each index is
		// taken after the earlier markers are removed, so it is already a position in the final
		// text: "{{Ann}} liked {{Bob}}" gives startPos1 0, endPos1 3, startPos2 10, endPos2 13 and
		// the text "Ann liked Bob".
		String message = data.getMessage();
		String past = " " +DateUtil.getPastDateString(data.getUpdated());
		
		int startPos1 = message.indexOf("{{");
		if (startPos1 != -1){
			Pattern startPattern = Pattern.compile("\\{\\{");
			message = startPattern.matcher(message).replaceFirst("");	
		}	
		int endPos1 = message.indexOf("}}");
		if (endPos1 != -1){
			Pattern endPattern = Pattern.compile("\\}\\}");
			message = endPattern.matcher(message).replaceFirst("");
		}
		
		int startPos2 = message.indexOf("{{");
		if (startPos2 != -1){
			Pattern startPattern = Pattern.compile("\\{\\{");
			message = startPattern.matcher(message).replaceFirst("");	
		}	
		int endPos2 = message.indexOf("}}");
		if (endPos2 != -1){
			Pattern endPattern = Pattern.compile("\\}\\}");
			message = endPattern.matcher(message).replaceFirst("");
		}
		
		SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(message);		
		// The second range is linked only when the first pair was found; markers without a
		// matching partner are still stripped but leave plain text.
		if(startPos1 != -1 && endPos1 != -1){
			sb.setSpan(clickAction, startPos1, endPos1, sSee);
			sb.setSpan(sStyleLinkTextBold, startPos1, endPos1, sSee);
			if (startPos2 != -1 && endPos2 != -1){
				// One span object can cover one range only, so the second name gets its own.
				sb.setSpan(new NonUnderlinedClickableSpan() {
					@Override public void onClick(View view) { clickAction.onClick(view); }
				}, startPos2, endPos2, sSee);
				sb.setSpan(sStyleLinkTextBold2, startPos2, endPos2, sSee);
			}
		}		
		// The relative time goes last in gray, and the exclusive flags keep it outside the name
		// spans.
		int  start = sb.length();
		sb.append(past);
		sb.setSpan(sStyleLinkTextGray, start, sb.length(), sSee);		
		
		return sb;
	}
	
	/**
	 * Tag
	 */
	
	public static SpannableStringBuilder setTag(String str, JSONArray tags, final Context context) {
	    // Kept in a static field and read only when a tag is tapped, so taps on every tag span use
	    // the context from the most recent setTag call.
	    mContext = context;
	    
    	SpannableStringBuilder sb = new SpannableStringBuilder();
    	sb.append(str);
    	
    	// Only the first occurrence of each tag in str is linked; tags not found are skipped, and
    	// any exception while reading one skips just that tag.
    	int count = tags.length();
    	for (int i = 0; i < count; i++) {
	    	try {
	    		String tag = tags.getString(i);
	    		int start = str.indexOf(tag);
	    		if (start != -1){
	    			sb.setSpan(getTagClick(tag), start, start + tag.length(), sSee);
	        		// A new instance on each pass gives every tag range its own appearance span.
	        		TextAppearanceSpan tas = new TextAppearanceSpan(App.context, R.style.LinkText);
	    			sb.setSpan(tas, start, start + tag.length(), sSee);
	    		}
	    	} catch (JSONException e) {
			} catch (Exception e) {
			}
	    }
    	
		return sb;
	}
	
	private static Context mContext;
		
	private static NonUnderlinedClickableSpan getTagClick(String tag) {
		
		// On click, opens TagTimeLineActivity with the tag in the "tag" extra; the tag comes from
		// the span's getTag(), which is fed by the setTag call below, not from the parameter.
		NonUnderlinedClickableSpan click = new NonUnderlinedClickableSpan() {
	        @Override public void onClick(View view) {
	        	String tag = getTag();
				Intent i = new Intent(mContext, TagTimeLineActivity.class);				
				i.putExtra("tag",tag);
				mContext.startActivity(i);
	        }
	    };
	    click.setTag(tag);
		
		return click;
	}
	/**
	 * UrlEncode
	 *
	 * @param str
	 * @return String
	 */
	public static String UrlEncode(String str) {

		try {
			// Form-style encoding in UTF-8, so a space becomes "+"; if the encoding were rejected,
			// the input is returned unchanged.
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}


		return str;
	}

	/**
	 * ArrayList<Integer> to Comma StringAssing
	 *
	 * @param list
	 */
	public static String IntArrayListToCommaString(ArrayList<Integer> list) {

		// Joins with commas and no spaces: [3, 7, 9] gives "3,7,9", an empty list gives an empty
		// string, and a null element becomes "null".
		String ret = "";

		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (i != 0) {
				ret += ",";
			}

			ret += String.valueOf(list.get(i));
		}

		return ret;
	}

	/**
	 * ArrayList<String> to Comma StringAssing
	 *
	 * @param list
	 */
	public static String StringArrayListToCommaString(ArrayList<String> list) {

		// Same joining as IntArrayListToCommaString; elements are not escaped, so one containing a
		// comma cannot be told apart afterward.
		String ret = "";

		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (i != 0) {
				ret += ",";
			}

			ret += list.get(i);
		}

		return ret;
	}

	/**
	 * ArrayList<User> to Comma StringAssing
	 *
	 * @param list
	 */
	public static String UserArrayListToCommaString(ArrayList<User> list) {

		// Joins each user's getId() value, so users with IDs 5 and 8 give "5,8".
		String ret = "";

		int size = list.size();
		for (int i = 0; i < size; i++) {
			if (i != 0) {
				ret += ",";
			}

			ret += list.get(i).getId();
		}

		return ret;
	}

}
