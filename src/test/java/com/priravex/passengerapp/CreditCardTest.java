/*
 * Tests of the saved-card list and the card editor. Each test first logs in a seeded passenger, so
 * the session holds that passenger's cards. The list tests check the number masking, the default
 * marker and the trailing add row. They also check that tapping a row either opens the editor with
 * the card id or, in select mode, returns the card as the activity result. The editor tests save a
 * card and then read the cards back from the session; they also check the field errors shown for
 * bad input.
 */
package com.priravex.passengerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.priravex.passengerapp.model.CreditCardModel;

import java.util.ArrayList;

import org.junit.Test;

/**
 * The card list and the card editor.
 */
public class CreditCardTest extends AppTest {

	/**
	 * A ListView has no child views until layout runs; populateItems creates them so that
	 * getChildAt returns a row.
	 */
	private static View row(CreditCardListActivity activity, int position) {
		ListView list = activity.getListView();
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private static void clickRow(CreditCardListActivity activity, int position) {
		// The position is also passed as the id. performItemClick runs the list's item-click
		// listener the way a real tap would.
		activity.getListView().performItemClick(row(activity, position), position, position);
	}

	@Test
	public void listShowsMaskedCardsThenAddRow() throws Exception {
		login("ann@priravex.example.com", "secret1");
		CreditCardListActivity activity = start(CreditCardListActivity.class);
		// Ann has two seeded cards plus the add row, which is why position 2 shows the add label.
		assertEquals(3, activity.getListView().getCount());
		TextView number = (TextView) row(activity, 0).findViewById(R.id.txtv_card_number);
		assertEquals("**** 4242", number.getText().toString());
		assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.txtv_is_default).getVisibility());
		// Only the default card shows the marker; the other rows keep it INVISIBLE rather than
		// GONE.
		assertEquals(View.INVISIBLE, row(activity, 1).findViewById(R.id.txtv_is_default).getVisibility());
		assertEquals("Add payment", ((TextView) row(activity, 2).findViewById(R.id.txtv_card_number)).getText().toString());

		clickRow(activity, 1);
		Intent edit = shadowOf(application).getNextStartedActivity();
		assertEquals(AddCreditCardActivity.class.getName(), edit.getComponent().getClassName());
		// Row 1 is the seeded card c2, and its server id reaches the editor as CARD_ID.
		assertEquals("c2", edit.getStringExtra(CreditCardListActivity.CARD_ID));
		clickRow(activity, 2);
		// The add row starts the editor without CARD_ID; addsANewCard and editsAStoredCard show
		// this difference between a new card and an edit.
		assertFalse(shadowOf(application).getNextStartedActivity().hasExtra(CreditCardListActivity.CARD_ID));
	}

	@Test
	public void selectModeSetsTheCardOnTheCurrentOrder() throws Exception {
		login("bob@priravex.example.com", "secret2");
		// This checks the precondition that Bob's session already holds order 2001, the order that
		// the chosen card is set on.
		assertEquals(2001, new SessionManager(application).getOrderNo());
		Intent intent = new Intent(application, CreditCardListActivity.class).putExtra(CreditCardListActivity.SELECT_MODE, true);
		CreditCardListActivity activity = start(CreditCardListActivity.class, intent);
		// In select mode the list holds only Bob's one card and has no add row.
		assertEquals(1, activity.getListView().getCount());
		clickRow(activity, 0);
		// The activity finishes asynchronously after the tap, so the test polls for it instead of
		// asserting right after the click.
		waitFor(activity::isFinishing);
		assertEquals(CreditCardListActivity.RESULT_CREDITCARD, shadowOf(activity).getResultCode());
		// The chosen card comes back as a parcelable extra under the key "creditCard".
		CreditCardModel card = shadowOf(activity).getResultIntent().getParcelableExtra("creditCard");
		assertEquals("c3", card.getCardId());
	}

	@Test
	public void addsANewCard() throws Exception {
		login("ann@priravex.example.com", "secret1");
		AddCreditCardActivity activity = start(AddCreditCardActivity.class);
		// The stored type Visa and last four digits 1111 checked below both come from this number.
		type(activity, R.id.etxt_card_number, "4111111111111111");
		type(activity, R.id.etxt_card_expires, "09/30");
		type(activity, R.id.etxt_holder_name, "Ann Rider");
		click(activity, R.string.button_save);
		waitFor(activity::isFinishing);
		ArrayList<CreditCardModel> cards = new SessionManager(application).getCreditCards();
		// The new card is appended after Ann's two seeded cards, so it is at index 2.
		assertEquals(3, cards.size());
		assertEquals("Visa", cards.get(2).getType());
		assertEquals("1111", cards.get(2).getLast4());
	}

	@Test
	public void editsAStoredCard() throws Exception {
		login("ann@priravex.example.com", "secret1");
		Intent intent = new Intent(application, AddCreditCardActivity.class).putExtra(CreditCardListActivity.CARD_ID, "c2");
		AddCreditCardActivity activity = start(AddCreditCardActivity.class, intent);
		EditText number = (EditText) activity.findViewById(R.id.etxt_card_number);
		// A stored card shows only its masked number, and the field is disabled, so the number
		// can't be changed during an edit.
		assertEquals("**** 4444", number.getText().toString());
		assertFalse(number.isEnabled());
		type(activity, R.id.etxt_holder_name, "A. Rider");
		((CheckBox) activity.findViewById(R.id.chk_is_default)).setChecked(true);
		click(activity, R.string.button_save);
		waitFor(activity::isFinishing);
		ArrayList<CreditCardModel> cards = new SessionManager(application).getCreditCards();
		// Making c2 the default clears the flag on the first card, so only the edited card remains
		// default.
		assertFalse(cards.get(0).getIsDefault());
		assertEquals("A. Rider", cards.get(1).getName());
		assertTrue(cards.get(1).getIsDefault());
	}

	@Test
	public void refusesWrongInput() throws Exception {
		login("ann@priravex.example.com", "secret1");
		AddCreditCardActivity activity = start(AddCreditCardActivity.class);
		// Each attempt below corrects the field that failed before, so the next error shown comes
		// from the next field checked: number, then expiry, then holder name.
		type(activity, R.id.etxt_card_number, "1234");
		click(activity, R.string.button_save);
		assertEquals(activity.getString(R.string.message_error_invalid_card_number), errorOf(activity, R.id.etxt_card_number));
		type(activity, R.id.etxt_card_number, "4111111111111111");
		// Month 13 is rejected, while 12/30 is accepted below.
		type(activity, R.id.etxt_card_expires, "13/30");
		click(activity, R.string.button_save);
		assertEquals(activity.getString(R.string.message_error_invalid_expires), errorOf(activity, R.id.etxt_card_expires));
		type(activity, R.id.etxt_card_expires, "12/30");
		click(activity, R.string.button_save);
		assertEquals(activity.getString(R.string.message_error_field_required), errorOf(activity, R.id.etxt_holder_name));
		// None of the three attempts saved anything: the editor stays open and has started no
		// other activity.
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(application).getNextStartedActivity());
	}
}
