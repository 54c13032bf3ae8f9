/*
 * Edits or creates one deposit in the shared GlobalTools.depositListItems list. onCreate looks the
 * entry up by the id passed in the intent and fills the widgets from it, or sets defaults (month
 * term, today's date) when no entry matches. saveCard first snapshots the plan inputs, then copies
 * every widget back into the entry, creating one if needed, and recomputes its end date and list
 * fields. A new entry takes the next HomeActivity.ItemsCounter id and is appended to the list. The
 * modified flag is raised so HomeActivity writes the file later, and the result tells the caller
 * whether the plan inputs changed.
 */
package com.aldebex.depositmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.ParsePosition;
import java.util.Date;

/**
 * The deposit card: extra "item" is the depositId to edit, or -1 for a new deposit. Save returns
 * RESULT_OK with "rebuild" set when a field that the plan is computed from changed.
 */
public class DepositCardActivity extends Activity {

	private static final String LOG_TAG = DepositCardActivity.class.getSimpleName();

	/**
	 * The entry being edited, found by id in onCreate; it stays null for a new deposit, and
	 * saveCard uses that null to decide whether to create and append one.
	 */
	DepositListItem cli = null;

	EditText cardName, cardBank, cardHolder, cardSumma, cardValuta, cardPercent, cardSrok, cardDate, cardTax;
	EditText cardNum, cardPin, cardCvv, cardExp;
	Spinner cardSrokType, cardFrequency, cardCapitalization, cardPaySystem;
	CheckBox cardReplenishment, cardCashOut, cardClosed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(HomeActivity.theme_id);
		setContentView(R.layout.activity_card);

		cardName = (EditText) findViewById(R.id.cardName);
		cardBank = (EditText) findViewById(R.id.cardBank);
		cardHolder = (EditText) findViewById(R.id.cardHolder);
		cardSumma = (EditText) findViewById(R.id.cardSumma);
		cardValuta = (EditText) findViewById(R.id.cardValuta);
		cardPercent = (EditText) findViewById(R.id.cardPercent);
		cardSrok = (EditText) findViewById(R.id.cardSrok);
		cardSrokType = (Spinner) findViewById(R.id.cardSrokType);
		cardDate = (EditText) findViewById(R.id.cardDate);
		cardFrequency = (Spinner) findViewById(R.id.cardFrequency);
		cardCapitalization = (Spinner) findViewById(R.id.cardCapitalization);
		cardReplenishment = (CheckBox) findViewById(R.id.cardReplenishment);
		cardCashOut = (CheckBox) findViewById(R.id.cardCashOut);
		cardTax = (EditText) findViewById(R.id.cardTax);
		cardClosed = (CheckBox) findViewById(R.id.cardClosed);
		cardNum = (EditText) findViewById(R.id.cardNum);
		cardPin = (EditText) findViewById(R.id.cardPin);
		cardCvv = (EditText) findViewById(R.id.cardCvv);
		cardExp = (EditText) findViewById(R.id.cardExp);
		cardPaySystem = (Spinner) findViewById(R.id.cardPaySystem);

		// Matching is by depositId, not by list position; -1 or an id absent from the list leaves
		// cli null and opens a blank card, and if several entries share the id the last one wins.
		int depositId = getIntent().getIntExtra("item", -1);
		for (DepositListItem li : GlobalTools.depositListItems)
			if (li.depositId == depositId)
				cli = li;

		if (cli == null) {
			// Position 1 is the month unit, matching case 1 of HomeActivity.CalcEndDate.
			cardSrokType.setSelection(1); // в месяцах
			cardDate.setText(GlobalTools.dateFormatShort.format(new Date()));
		} else {
			cardName.setText(cli.depositFullName);
			cardBank.setText(cli.BankName);
			cardHolder.setText(cli.Holder);
			// getStringForDouble writes a dot and no grouping, so strToDouble in saveCard reads
			// the same value back.
			cardSumma.setText(HomeActivity.getStringForDouble(cli.depositSumma));
			cardValuta.setText(cli.depositValuta);
			cardPercent.setText(HomeActivity.getStringForDouble(cli.depositPercent));
			cardSrok.setText(Integer.toString(cli.depositSrok));
			cardSrokType.setSelection(cli.depositSrokType);
			cardDate.setText(HomeActivity.getStringForView(cli.dateOfDeposit));
			cardFrequency.setSelection(cli.depositFrequency);
			cardCapitalization.setSelection(cli.capitalizationType);
			cardReplenishment.setChecked(cli.withReplenishment);
			cardCashOut.setChecked(cli.withPartialCashingOut);
			cardTax.setText(HomeActivity.getStringForDouble(cli.incomeTaxRate));
			cardClosed.setChecked(cli.closed);
			cardNum.setText(cli.cardnum);
			cardPin.setText(cli.cardpin);
			cardCvv.setText(cli.cardcvv);
			cardExp.setText(HomeActivity.getStringForView(cli.cardexp));
			// The spinner is offset by one from the stored value: stored -1 shows position 0 and
			// stored 0 shows position 1; saveCard subtracts the one again.
			cardPaySystem.setSelection(cli.cardPaySystem + 1);
		}

		findViewById(R.id.cardBtnSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveCard();
			}
		});
	}

	// поля, от которых считается план
	private static String getPlanFields(DepositListItem li) {
		// Joins the plan inputs into one string so that a single equals shows whether any of them
		// changed; for example, sum 1000, rate 8, term 12 months gives "1000.0;8.0;12;1;" followed
		// by the date and the rest.
		return li.depositSumma + ";" + li.depositPercent + ";" + li.depositSrok + ";" + li.depositSrokType + ";" + li.dateOfDeposit + ";"
				+ li.depositFrequency + ";" + li.capitalizationType + ";" + li.withReplenishment + ";" + li.withPartialCashingOut + ";"
				+ li.incomeTaxRate;
	}

	private void saveCard() {
		boolean isNew = (cli == null);
		DepositListItem li = isNew ? new DepositListItem() : cli;
		// The snapshot must be taken before the widgets overwrite the fields; for a new item it is
		// never compared, because rebuild is forced false.
		String planFields = getPlanFields(li);

		li.depositFullName = cardName.getText().toString();
		li.BankName = cardBank.getText().toString();
		li.Holder = cardHolder.getText().toString();
		// strToDouble turns empty or unparsable text into 0.0, so a bad amount is saved as zero
		// instead of failing.
		li.depositSumma = HomeActivity.strToDouble(cardSumma.getText().toString());
		li.depositValuta = cardValuta.getText().toString();
		li.depositPercent = HomeActivity.strToDouble(cardPercent.getText().toString());
		// The term is parsed as a double and truncated, so "12,7" is stored as 12.
		li.depositSrok = (int) HomeActivity.strToDouble(cardSrok.getText().toString());
		li.depositSrokType = cardSrokType.getSelectedItemPosition();
		try {
			// On unparsable text the catch keeps the previous date when editing, and only an entry
			// with no date yet gets today, formatted and parsed back so the time of day is
			// dropped.
			li.dateOfDeposit = GlobalTools.dateFormatShort.parse(cardDate.getText().toString());
		} catch (Exception e) {
			Log.e(LOG_TAG, "Err: " + e.getMessage());
			if (li.dateOfDeposit == null)
				li.dateOfDeposit = GlobalTools.dateFormatShort.parse(GlobalTools.dateFormatShort.format(new Date()), new ParsePosition(0));
		}
		li.depositFrequency = cardFrequency.getSelectedItemPosition();
		li.capitalizationType = cardCapitalization.getSelectedItemPosition();
		li.withReplenishment = cardReplenishment.isChecked();
		li.withPartialCashingOut = cardCashOut.isChecked();
		li.incomeTaxRate = HomeActivity.strToDouble(cardTax.getText().toString());
		li.closed = cardClosed.isChecked();
		li.cardnum = cardNum.getText().toString();
		li.cardpin = cardPin.getText().toString();
		li.cardcvv = cardCvv.getText().toString();
		try {
			// Empty or unparsable expiry text becomes null, which getStringForView shows as an
			// empty field.
			li.cardexp = GlobalTools.dateFormatShort.parse(cardExp.getText().toString());
		} catch (Exception e) {
			li.cardexp = null;
		}
		li.cardPaySystem = cardPaySystem.getSelectedItemPosition() - 1;

		// The end date must be recomputed here because CalcListFields only fills EndDate when it
		// is null and would otherwise keep the old one.
		HomeActivity.CalcEndDate(li);
		HomeActivity.CalcListFields(li);
		if (isNew) {
			// Pre-increment: with the counter at 0 the first new deposit gets id 1.
			li.depositId = ++HomeActivity.ItemsCounter;
			li.notice = "";
			// A new deposit's balance starts equal to its sum.
			li.depositBalance = li.depositSumma;
			GlobalTools.depositListItems.add(li);
		}
		// Only marks the list; HomeActivity.xmlWriteDepositListValues writes the file on the
		// list's next resume or pause.
		HomeActivity.depositlistIsModified = true;

		Intent data = new Intent();
		// True only for an existing deposit whose plan string changed; editing just the name or
		// the card number gives false.
		data.putExtra("rebuild", !isNew && !planFields.equals(getPlanFields(li)));
		setResult(RESULT_OK, data);
		finish();
	}
}
