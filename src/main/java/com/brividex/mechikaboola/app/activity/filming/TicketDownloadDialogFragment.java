/*
 * Shows a full-screen dialog where the user spends tickets to unlock a stamp category. newInstance
 * stores the type and target id as arguments, and onCreateDialog reads them, builds the view and
 * asks the ticket API for the current count. initView fills the texts, share buttons and images
 * from StampCategoryData, and tags the download button with the category's ticket id. Tapping that
 * button posts a consume request. On success the callback stores the new count, starts a
 * StampDownloader and closes the dialog. Both callbacks write through mAq, so initView must run
 * before either API call.
 */
package com.brividex.mechikaboola.app.activity.filming;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.brividex.mechikaboola.R;
import com.brividex.mechikaboola.app.App;
import com.brividex.mechikaboola.app.activity.filming.stamp.StampCategoryData;
import com.brividex.mechikaboola.app.activity.filming.stamp.StampDownloader;
import com.brividex.mechikaboola.app.api.ApiTicket;
import com.brividex.mechikaboola.app.api.CommonCallback;
import com.brividex.mechikaboola.app.model.StampCategory;
import com.brividex.mechikaboola.app.ui.EasyDialog;
import com.brividex.mechikaboola.app.util.SharedUtil;
import com.brividex.mechikaboola.app.util.SocialUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketDownloadDialogFragment extends DialogFragment {
  public static int TYPE_STAMP = 1;
  
  /**
   * Resolved once when the class loads, so App.context must already be set by then; icon and
   * sample URLs are built by appending to it.
   */
  public static String IMAGE_PATH = App.context.getString(R.string.ticket_image_path);
  
  
  private ApiTicket mApi;
  private AQuery mAq;
  
  private int mType;
  private int mTargetId;
  private Dialog mDialog;
  
  /**
   * Arguments go in a Bundle so they survive fragment re-creation; onCreateDialog reads them back
   * under the same "type" and "targetId" keys.
   */
  public static TicketDownloadDialogFragment newInstance(int type, int targetId){
    TicketDownloadDialogFragment frag = new TicketDownloadDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putInt("type", type);
    bundle.putInt("targetId", targetId);
    frag.setArguments(bundle);
    return frag;
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    mType = getArguments().getInt("type");
    mTargetId = getArguments().getInt("targetId");
    
    mDialog = new Dialog(getActivity());
    // requestFeature has to come before setContentView, or Android throws.
    mDialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE );
    mDialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
    mDialog.setContentView(R.layout.dialog_ticket_download);
    // Clears the window background so only the layout's own drawing shows around the content.
    mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    
    // Must precede the count request, since its callback updates a view through mAq.
    initView();
    
    mApi = new ApiTicket((FragmentActivity) getActivity());
    mApi.getCount(makeCountCallBack());
    
    return mDialog;
  }
  
  
  private void initView(){
    // The category's fields are read without a null check, so the target id must have category
    // data.
    StampCategory stampData = StampCategoryData.getCategoryData(mTargetId);
    
    String header = getString(R.string.HeaderStampTitle);
    String title = getString(R.string.DownloadInviteHeaderStamp);
    String note = getString(R.string.DownloadInviteNoteStamp);
    String itemName = stampData.dispName;
    // For a category named "flowers" this gives IMAGE_PATH + "stamp/flowers.png", and the sample
    // below gives "stamp/flowers_sample.png".
    String iconPath = IMAGE_PATH + "stamp/" + StampCategoryData.getName(mTargetId) + ".png";
    String samplePath = IMAGE_PATH + "stamp/" + StampCategoryData.getName(mTargetId) + "_sample.png";
    
    int ticketId = stampData.ticketId;
    int ticketNum = stampData.ticketNum;
    
    
    // Every find() below searches inside the R.id.Base view of the dialog.
    mAq = new AQuery(mDialog.findViewById(R.id.Base));
    
    mAq.width(App.displayWidth, false);
    mAq.find(R.id.HeaderTitle).text(header);
    mAq.find(R.id.HeaderLeft).gone();
    mAq.find(R.id.HeaderRightIcon).gone();
    mAq.find(R.id.HeaderRightLable).text(R.string.CmnClose);
        
    // AQuery binds handlers by method name through reflection, so each named click method must
    // stay public, take a View and keep its exact name.
    mAq.find(R.id.HeaderRight)
       .clicked(this, "clickHeaderRight")
       .getView().setPadding(0, 0, App.dpToPx(14), 0);
    
    mAq.find(R.id.TicketDownloadTitle).text(title);
    mAq.find(R.id.TicketDownloadBody).text(Html.fromHtml(getString(R.string.DownloadInviteBody)));
    mAq.find(R.id.TicketDownloadNote).text(note);
    
    mAq.find(R.id.TicketDownloadCopyIdBody).text(SharedUtil.getUserName());
    mAq.find(R.id.TicketDownloadCopyIdBtn).clicked(this, "clickCopyId");
    
    
    int bg;
    // An app that isn't installed gets the disabled circle, but its click handler is still bound.
    bg = SocialUtil.isInstalledWhatsApp()?R.drawable.circle_for_whatsapp_icon:R.drawable.circle_for_disable_icon;
    mAq.find(R.id.TicketDownloadSocialWhatsApp).find(R.id.SocialBtnIcon).text(R.string.icon_whatsapp).background(bg).clicked(this, "clickWhatsApp");
    mAq.find(R.id.TicketDownloadSocialWhatsApp).find(R.id.SocialBtnText).text("WhatsApp").clicked(this, "clickWhatsApp");

    bg = SocialUtil.isInstalledLine()?R.drawable.circle_for_line_icon:R.drawable.circle_for_disable_icon;
    mAq.find(R.id.TicketDownloadSocialLine).find(R.id.SocialBtnIcon).text(R.string.icon_line).background(bg).clicked(this, "clickLine");
    mAq.find(R.id.TicketDownloadSocialLine).find(R.id.SocialBtnText).text("LINE").clicked(this, "clickLine");
    
    bg = SocialUtil.isInstalledKakao()?R.drawable.circle_for_kakao_icon:R.drawable.circle_for_disable_icon;
    mAq.find(R.id.TicketDownloadSocialKakao).find(R.id.SocialBtnIcon).text(R.string.icon_kakao).background(bg).clicked(this, "clickKakao");
    mAq.find(R.id.TicketDownloadSocialKakao).find(R.id.SocialBtnText).text("Kakao").clicked(this, "clickKakao");

    bg = SocialUtil.isInstalledWechat()?R.drawable.circle_for_wechat_icon:R.drawable.circle_for_disable_icon;
    mAq.find(R.id.TicketDownloadSocialWeChat).find(R.id.SocialBtnIcon).text(R.string.icon_wechat).background(bg).clicked(this, "clickWeChat");
    mAq.find(R.id.TicketDownloadSocialWeChat).find(R.id.SocialBtnText).text("WeCaht").clicked(this, "clickWeChat");
    
    mAq.find(R.id.TicketDownloadItemName).text(itemName);
    // The needed count comes from the category; the held count is the locally stored value until
    // the count request returns.
    mAq.find(R.id.TicketDownloadNeed).text(getString(R.string.DownloadInviteNeedTicket, ticketNum));
    mAq.find(R.id.TicketDownloadHave).text(getString(R.string.DownloadInviteHoldTicket, SharedUtil.getTicketNum()));
    
    mAq.id(R.id.TicketDownloadIcon).image(iconPath);
    mAq.find(R.id.TicketDownloadThum).image(samplePath, false, false, 0, 0, new BitmapAjaxCallback(){
      @Override
      public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
        // Keep the sample image's aspect ratio at the view's width; a failed load has no bitmap
        if (bm != null) mAq.find(R.id.TicketDownloadThum).height(iv.getWidth() * bm.getHeight() / bm.getWidth(), false);
        iv.setImageBitmap(bm);
      }
    });
    // The ticket id rides on the button's tag so that clickDownload can read it without keeping
    // another field.
    mAq.find(R.id.TicketDownloadButton).tag(ticketId).clicked(this, "clickDownload");
  }
  
  
  /**
   * Puts the user name shown in the dialog on the clipboard as plain text.
   */
  public void clickCopyId(View v){
    ClipData.Item item = new ClipData.Item(SharedUtil.getUserName());
    String[] mimeType = {ClipDescription.MIMETYPE_TEXT_PLAIN};
    ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
    ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
    cm.setPrimaryClip(cd);
  }
  
  public void clickWhatsApp(View v){
    SocialUtil.goWhatsApp((FragmentActivity)getActivity());
  }
  
  public void clickLine(View v){
    SocialUtil.goLine((FragmentActivity)getActivity());
  }
  
  public void clickKakao(View v){
    SocialUtil.goKakao((FragmentActivity)getActivity());
  }
  
  public void clickWeChat(View v){
    SocialUtil.goWechat((FragmentActivity)getActivity());
  }
  
  public void clickDownload(View v){
    // The tag holds the int set in initView; it is turned back into an int through its string
    // form.
    int ticketId = Integer.parseInt(v.getTag().toString());
    mApi.postConsume(ticketId, makeConsumeCallBack());
  }
  
  
  
  public void clickHeaderRight(View v){
    dismiss();
  }
  
  /**
   * Refreshes the stored and displayed ticket count when the dialog opens.
   */
  private CommonCallback<JSONObject> makeCountCallBack(){
    CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
      public void onPost(JSONObject json, AjaxStatus status, int httpStatus) {
        // A null body or one without "count" leaves the stored count and label unchanged.
        if(json != null && json.has("count")){
          try {
            int ticketCount = Integer.parseInt(json.getString("count"));
            SharedUtil.setTicketNum(ticketCount);
            
            (mAq.find(R.id.TicketDownloadHave)).text(App.context.getString(R.string.DownloadInviteHoldTicket, ticketCount));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }}
    );
    // Alerts are turned off for this callback, so a failed refresh shows nothing and the old count
    // stays on screen.
    callback.setIsShowAlert(false);
    return callback;
  }
  
  /**
   * Handles the reply to spending tickets on the category in mTargetId.
   */
  private CommonCallback<JSONObject> makeConsumeCallBack(){
    // Taken at the tap, so the answer still reaches the screen after the dialog is closed.
    final FragmentActivity activity = (FragmentActivity)getActivity();
    CommonCallback<JSONObject> callback = new CommonCallback<JSONObject>(new CommonCallback.ApiCallbackListener<JSONObject>() {
      public void onPost(JSONObject json, AjaxStatus status, int httpStatus) {
        // A 403 gets its own message. Any other non-200 status, or a 200 with no body, gets the
        // network error message.
        if(status.getCode() == 403){
          new EasyDialog(activity, activity.getString(R.string.DownloadInviteAlert)).show();
        }else if(status.getCode() != 200){ 
          new EasyDialog(activity, activity.getString(R.string.AlertNetworkErrorMessage)).show();
        }else{
          if(json == null){
            new EasyDialog(activity, activity.getString(R.string.AlertNetworkErrorMessage)).show();
          } else {
            // Only a 200 reply that includes "count" unlocks the stamps; a 200 reply without it
            // does nothing and the dialog stays open.
            if(json.has("count")){
              try {
                int ticketCount = Integer.parseInt(json.getString("count"));
                SharedUtil.setTicketNum(ticketCount);
                (mAq.find(R.id.TicketDownloadHave)).text(activity.getString(R.string.DownloadInviteHoldTicket, ticketCount));
                // Constructed only for what its constructor starts; no reference is kept.
                new StampDownloader(mTargetId, activity);
                dismiss();
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
        }
      }}
    );
    // Alerts are turned off because every failure branch above already shows its own EasyDialog.
    callback.setIsShowAlert(false);
    return callback;
  }
}
