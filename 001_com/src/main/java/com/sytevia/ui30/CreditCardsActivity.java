/*
 * Shows the signed-in user's stored credit cards as a list and lets the user add, open or delete
 * one. The activity first asks the application for the data service, and only when that arrives in
 * callback does it set up its query helper and loading dialog and draw the list. The list is drawn
 * from the payment-methods map held by UserManager. A successful add (through onActivityResult)
 * and a server-confirmed delete both end by redrawing from that map. Each row keeps its card token
 * in view tags, and onClick reads those tags to decide what to open or delete.
 */
package com.sytevia.ui30;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.sytevia.EdoApplication;
import com.sytevia.R;
import com.sytevia.account.InputCreditCardActivity;
import com.sytevia.account.UserManager;
import com.sytevia.common.EdoAQuery;
import com.sytevia.common.EdoAjaxCallback;
import com.sytevia.common.EdoEnvironment;
import com.sytevia.customcontrols.EdoCreditCartEditText;
import com.sytevia.customcontrols.EdoDialogFragment;
import com.sytevia.customcontrols.EdoDialogHelper;
import com.sytevia.services.IEdoDataCallback;
import com.sytevia.services.IEdoDataService;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;

public class CreditCardsActivity extends BaseActivity implements IEdoDataCallback, View.OnClickListener{
	public static final String TAG="CreditCardsActivity";
	IEdoDataService dataService;
	EdoAQuery aquery;
	EdoDialogFragment progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_credit_cards);
	    EdoApplication.getDataService(this);
	}

	@Override
	public void callback(int result, Object data) {
		// aquery and progressDialog are created here, before the first buildList, because
		// deleteCreditCard uses both.
		dataService = (IEdoDataService) data;
		aquery=new EdoAQuery(this);
		progressDialog=EdoDialogFragment.loading(null,null);
		buildList();
	}
	
	public void onAddClick(View v)
	{
		Intent intent=new Intent(this,InputCreditCardActivity.class);
		// Request code 100 is matched in onActivityResult, which redraws the list only when the
		// add screen returns RESULT_OK.
		startActivityForResult(intent, 100);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==100)
		{
			if(resultCode==RESULT_OK)
			{
				buildList();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Rows and delete icons both send clicks here and are told apart by view id; the icon's
		// tag holds the card token set in buildList.
		if(v.getId()==R.id.item_credit_card_del_image)
		{
			Object tag=v.getTag();
			if(tag!=null)
			{
				EdoDialogHelper.confirm(this, R.string.are_you_sure_to_delete_the_account, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteCreditCard(tag.toString());
					}
				}, null);
			}
				
		}
		else if(v.getId()==CREDIT_CARD_ITEM_ID)
		{
			// All rows share CREDIT_CARD_ITEM_ID, so the token is read from the name TextView's
			// tag and passed to the edit screen as credit_card_token.
			TextView txtCreditName = (TextView) v.findViewById(R.id.item_credit_card_name);
			Object tag=txtCreditName.getTag();
			if(tag!=null)
			{
				Intent intent = new Intent(this,InputCreditCardActivity.class);
				intent.putExtra("credit_card_token",tag.toString());
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Posts {"ccToken": token} to /payment/updateCCToken. On HTTP 200 the entry keyed by token is
	 * removed from the cached ccTokens map and the list is redrawn; on any other code the code is
	 * logged and an error alert is shown.
	 */
	void deleteCreditCard(final String token)
	{
		progressDialog.show(getSupportFragmentManager(), "loading");
		EdoAjaxCallback callback = new EdoAjaxCallback() {
			
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				progressDialog.dismiss();
				if(status.getCode()==HttpURLConnection.HTTP_OK)
				{
					HashMap<String, Object> paymentMethods = UserManager.getInstance().getPaymentMethods();
					if(paymentMethods!=null)
					{
						HashMap<String, String> cards=(HashMap<String, String>)paymentMethods.get("ccTokens");
						if(cards!=null)
							cards.remove(token);
						buildList();
					}
					
				}
				else
				{
					EdoLog.e(TAG,status.getCode()+"");
					EdoDialogHelper.alert(CreditCardsActivity.this, "",getString(R.string.err_delete_credit_card),  android.R.drawable.ic_dialog_info);
				}
			}
		};
		HashMap<String,String> value = new HashMap<String,String>();
		value.put("ccToken", token);
		try {
			String url = EdoEnvironment.getServerUrl();
			String executionData = EdoUtilities.objToJsonString(value);
			
			StringEntity reqEntity = new StringEntity(executionData, "UTF-8");
			// AQuery's %entity parameter makes the JSON string the raw request body.
			callback.param("%entity", reqEntity);
			callback.url(url+"/payment/updateCCToken").type(String.class);
			aquery.ajax(callback);
		} catch (Exception ex) {
			ex.printStackTrace();
			
		}		
	}
	
	static final int CREDIT_CARD_ITEM_ID = 1;
	
	/**
	 * Clears the container and inflates one row per value in ccTokens, reading each value as a map
	 * with cardNumber, ccToken and cardType; if the payment map or its ccTokens entry is null,
	 * nothing is redrawn.
	 */
	void buildList()
	{
		HashMap<String, Object> paymentMethods = UserManager.getInstance().getPaymentMethods();
		if(paymentMethods!=null){
			if(paymentMethods.get("ccTokens")!=null){
				HashMap<String, Object> cards=(HashMap<String, Object>)paymentMethods.get("ccTokens");
				Collection<Object> values = cards.values();
				LayoutInflater inflater=getLayoutInflater();
				ViewGroup viewGroup = (ViewGroup) findViewById(R.id.activity_credit_card_container);
				viewGroup.removeAllViews();
				for(Object value : values){
					HashMap<String, String> card = (HashMap<String, String>) value;
					View itemLayout = inflater.inflate(R.layout.item_credit_card, null);
					itemLayout.setId(CREDIT_CARD_ITEM_ID);
					itemLayout.setOnClickListener(this);
					TextView txtCreditNum = (TextView) itemLayout.findViewById(R.id.item_credit_card_name);
					// A stored cardNumber of "4242" shows as "**** **** **** 4242".
					txtCreditNum.setText("**** **** **** "+card.get("cardNumber"));
					txtCreditNum.setTag(card.get("ccToken"));
					View imgDel = itemLayout.findViewById(R.id.item_credit_card_del_image);
					imgDel.setTag(card.get("ccToken"));
					imgDel.setOnClickListener(this);
					imgDel.setClickable(true);
					
					// cardType stays 0 unless the text is non-empty and all digits: "3" gives 3,
					// while "" or "V" gives 0; the resulting number picks the icon.
					int cardType=0;
					if(!TextUtils.isEmpty(card.get("cardType")) && TextUtils.isDigitsOnly(card.get("cardType")))
						cardType=Integer.parseInt(card.get("cardType"));
					ImageView imgIcon = (ImageView) itemLayout.findViewById(R.id.item_credit_card_icon);
					int resId = EdoCreditCartEditText.getCreditCardIcon(cardType);
					imgIcon.setImageResource(resId);
					viewGroup.addView(itemLayout);
				}
			}
		}
	}
}
