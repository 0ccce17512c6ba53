/*
 * Lists the passenger's saved credit cards, loaded from SessionManager, in one of two modes chosen
 * by the SELECT_MODE intent extra. In manage mode, onCreate appends a blank CreditCardModel after
 * the cards so that the last row becomes an "add payment" entry. The adapter and onListItemClick
 * both treat the last position as that entry, so the card list must be loaded and extended before
 * the adapter is built. In select mode every row is a card: tapping one posts it to the server as
 * the current order's card and, once the server accepts it, hands it back to the caller and
 * closes.
 */
package com.priravex.passengerapp;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.priravex.passengerapp.model.CreditCardModel;
import com.priravex.passengerapp.util.MyLog;

import cz.msebera.android.httpclient.Header;

import io.card.payment.CardType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreditCardListActivity extends ListActivity {
	/**
	 * Intent extra key: true selects a card for the current order; when absent the screen opens in
	 * manage mode.
	 */
	public static final String SELECT_MODE = "select_order_card";
	/**
	 * Extra key under which a card id is passed to AddCreditCardActivity so it opens that card
	 * rather than an empty form.
	 */
	public static final String CARD_ID = "credit_card_id";
	/**
	 * Result code used together with a "creditCard" parcelable extra once the server has accepted
	 * the selected card.
	 */
	public static final int RESULT_CREDITCARD = 10002;
	private static final String LOGTAG = "CreditCardListActivity";
	
	/**
	 * Cards as held by SessionManager; in manage mode it holds one extra blank entry at the end,
	 * so its size is the card count plus one.
	 */
	ArrayList<CreditCardModel> mCreditCards;
	CreditCardListAdapter mAdapter;
	SessionManager mSessionMngr;
	boolean mSelectMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card_list);
		loadIntentData();
		setCustomActionBar();
		loadCreditCards();
		// Must run before the adapter is created: with 2 saved cards the list gets 3 rows, and
		// position 2 becomes the add row.
		if (!this.mSelectMode) {
			mCreditCards.add(new CreditCardModel());
		}
		mAdapter = new CreditCardListAdapter(this, mCreditCards);
		setListAdapter(mAdapter);
	}
	
	private void loadIntentData() {
		// A missing extra defaults to false, which means manage mode.
		mSelectMode = getIntent().getBooleanExtra(SELECT_MODE, false);
	}

	private void loadCreditCards() {
		mSessionMngr = new SessionManager(getApplicationContext());
		mCreditCards = mSessionMngr.getCreditCards();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_credit_card_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void setCustomActionBar() {
		// action bar
		TextView textViewTitle = (TextView) findViewById(R.id.actionbarTitle);
		textViewTitle.setText(R.string.title_activity_credit_card_list);

		Button actionbarLeftBtn = (Button) findViewById(R.id.actionbar_left_button);
		actionbarLeftBtn.setVisibility(View.VISIBLE);
		// Only builds whose partner name does not match this literal get the back label; the
		// matching build shows just the icon.
		if (!"pomp".equals(Common.PARTNER_NAME)) {
			actionbarLeftBtn.setText(R.string.button_back);
		}
		
		Drawable img = this.getApplicationContext().getResources().getDrawable( R.drawable.back);
		if (img != null)
			img.setBounds(0, 0, 60, 60);
		actionbarLeftBtn.setCompoundDrawables(img, null, null, null);
		actionbarLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}

	/**
	 * Maps the model's type string to a card.io CardType by exact, case-sensitive match; any other
	 * string yields UNKNOWN, and a null type throws NullPointerException because switch on a
	 * String dereferences it.
	 */
	public static CardType getCardType(CreditCardModel creditCardModel) {
		CardType type;
		switch (creditCardModel.getType()) {
		case "American Express":
			type = CardType.AMEX;
			break;
		case "Diners Club":
			type = CardType.DINERSCLUB;
			break;
		case "Discover":
			type = CardType.DISCOVER;
			break;
		case "JCB":
			type = CardType.JCB;
			break;
		case "MasterCard":
			type = CardType.MASTERCARD;
			break;
		case "Visa":
			type = CardType.VISA;
			break;
		default:
			type = CardType.UNKNOWN;
		}
		return type;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// No add row exists in this mode, so every position holds a card.
		if (mSelectMode) {
			final CreditCardModel creditCardModel = (CreditCardModel)l.getItemAtPosition(position);
			try {
				RequestParams params = new RequestParams();
				params.put("deviceUUID", mSessionMngr.getDeviceUUID());
				params.put("userId", String.valueOf(mSessionMngr.getUserId()));
				
				String orderId = String.valueOf(mSessionMngr.getOrderNo());
				params.put("orderNo", orderId);
				
				params.put("cardId", creditCardModel.getCardId());
				
				// Order number, user and device come from the session. The card is returned only
				// after the server accepts it; on failure the error is only logged and the screen
				// stays open.
				PriravexRestClient.post("api/passenger/setCard", params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						MyLog.d(LOGTAG, "update order credit card successfully: " + response.toString());
						Bundle bundle = new Bundle();
						bundle.putParcelable("creditCard", creditCardModel);
						Intent intent = new Intent();
						intent.putExtras(bundle);
						setResult(RESULT_CREDITCARD, intent);
						finish();
					}
		    			
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						MyLog.d(LOGTAG, "update order credit card failed: " + String.valueOf(errorResponse));
						if (throwable != null) {
							throwable.printStackTrace();
						}
					}
				});
			} catch (Exception e) {
				MyLog.d(LOGTAG, "update order credit card exception: " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			// The last position is the blank add row: with 3 rows, positions 0 and 1 open the edit
			// screen with a card id, and position 2 opens it empty.
			if (position < l.getCount() - 1) {
				CreditCardModel creditCardModel = (CreditCardModel)l.getItemAtPosition(position);
				Intent intent = new Intent(getApplicationContext(), AddCreditCardActivity.class);
				intent.putExtra(CARD_ID, creditCardModel.getCardId());
				startActivity(intent);
			} else {
				Intent intent = new Intent(getApplicationContext(), AddCreditCardActivity.class);
				startActivity(intent);
			}
		}
	}
	
	private class CreditCardListAdapter extends ArrayAdapter<CreditCardModel> {
		private final Context context;

		public CreditCardListAdapter(Context context, List<CreditCardModel> values) {
			super(context, R.layout.credit_card_item, values);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and does not reuse convertView.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.credit_card_item, parent, false);
			ImageView cardTypeImageView = (ImageView) rowView.findViewById(R.id.imgv_card_icon);
			TextView cardNumberTextView = (TextView) rowView.findViewById(R.id.txtv_card_number);
			TextView holderNameTextView = (TextView) rowView.findViewById(R.id.txtv_holder_name);
			TextView isDefaultTextView = (TextView) rowView.findViewById(R.id.txtv_is_default);
			
			// Uses the same last-row test as onListItemClick, so both must stay in step with the
			// blank entry appended in onCreate.
			if (mSelectMode || position < getCount() - 1) {
				CreditCardModel creditCardModel = getItem(position);
				// The icon comes from the model's own getCardIoCardType, not from the static
				// getCardType above.
				CardType cardType = creditCardModel.getCardIoCardType();
				Bitmap bitmap = cardType.imageBitmap(getApplicationContext());
				cardNumberTextView.setText("**** " + creditCardModel.getLast4());
				cardNumberTextView.setVisibility(View.VISIBLE);
				// The matching partner layout hides the holder name and shows the expiry date
				// instead; the card icon is left unset.
				if ("pomp".equals(Common.PARTNER_NAME)) {
					holderNameTextView.setVisibility(View.GONE);
					TextView cardExpiresTextView = (TextView) rowView.findViewById(R.id.txtv_card_expires);
					cardExpiresTextView.setText(creditCardModel.getExpires());
				} else {
					cardTypeImageView.setImageBitmap(bitmap);
					holderNameTextView.setText(creditCardModel.getName());
				}
        if (creditCardModel.getIsDefault()) {
        	isDefaultTextView.setVisibility(View.VISIBLE);
        } else {
        	isDefaultTextView.setVisibility(View.INVISIBLE);
        }
			} else {
				if ("pomp".equals(Common.PARTNER_NAME)) {
					// Replaces the custom row with a platform one-line layout, so the views looked
					// up above are not used for this row.
					rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
					TextView textView = (TextView) rowView.findViewById(android.R.id.text1);
					textView.setGravity(Gravity.CENTER);
			        textView.setText(R.string.text_add_payment);
				} else {
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.add_credit_card);
					cardTypeImageView.setImageBitmap(bitmap);
				    cardNumberTextView.setText(R.string.text_add_payment);
				    cardNumberTextView.setTextColor(getResources().getColor(R.color.text_highlight));
				    isDefaultTextView.setVisibility(View.INVISIBLE);
				}
			}
			return rowView;
		}
	}
}
