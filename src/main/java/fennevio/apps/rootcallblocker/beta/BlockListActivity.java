/*
 * Base activity for a per-profile number list. onCreate loads the profile named by the profile_id
 * extra, then asks the subclass for its adapter, and every way of adding numbers ends in the
 * subclass's addNumbers. The add button opens a menu whose item index picks contacts, the call
 * log, manual entry, or the special entries "-2" and "-1". Contact and call-log picks come back
 * through onActivityResult. A contact with several numbers is shown in a multi-choice dialog
 * backed by contactChooser, whose check state this class updates and whose cursor the dialog
 * buttons close.
 */
package fennevio.apps.rootcallblocker.beta;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.InputType;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;
import fennevio.lib.log.Logger;

public abstract class BlockListActivity extends ListActivity
        implements DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener, View.OnClickListener {

    /**
     * Loaded in onCreate before createAdapter runs, so subclasses may use it there.
     */
    protected BlockProfile profile;
    private EditText numberInput;
    /**
     * Wraps the picked contact's phone cursor and owns it while the multi-choice dialog is open.
     */
    private MultiChoiceCursorWrapper contactChooser;

    /**
     * Called once from onCreate, after profile is set.
     */
    protected abstract CursorAdapter createAdapter();

    protected abstract void addNumbers(String[] numbers);

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        Logger.logDebug("BlockListActivity.onActivityResult(%d,%d,%s)", requestCode, resultCode, intent);

        switch (requestCode) {
            case 65520: // contact picked
                if (resultCode != RESULT_CANCELED) {
                    Logger.logWarning("%s", intent != null ? intent.getData() : null);
                    if (intent != null && intent.getData() != null) {
                        final String contactId;
                        try {
                            final String lookup = intent.getDataString();
                            // Takes the text after the last '/' of the picked URI as the contact
                            // id, so a URI ending in "/contacts/42" gives "42"; with no '/',
                            // lastIndexOf returns -1 and the whole string is used.
                            contactId = lookup.substring(lookup.lastIndexOf("/") + 1);
                        } catch (IndexOutOfBoundsException e) {
                            break;
                        }
                        final ContentResolver cr = getContentResolver();
                        // Selects only the phone-number rows of that contact, with the id bound as
                        // a query argument.
                        final Cursor contactPhones = cr.query(Data.CONTENT_URI,
                                new String[]{Data._ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                                Data.CONTACT_ID + "=? AND mimetype='vnd.android.cursor.item/phone_v2'",
                                new String[]{contactId},
                                null);
                        // With several numbers the cursor passes to contactChooser, which the
                        // dialog buttons close. A single number is added directly, and no number
                        // adds nothing; either way the cursor is closed here.
                        if (contactPhones.getCount() > 1) {
                            // several numbers: let the user choose which ones to add
                            contactChooser = new MultiChoiceCursorWrapper(this, contactPhones);
                            // The wrapper's "ischecked" column drives the check marks and
                            // Phone.NUMBER supplies the labels; both buttons and every toggle call
                            // back into this activity.
                            new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.dialog_add_number))
                                    .setMultiChoiceItems(contactChooser, "ischecked", Phone.NUMBER, this)
                                    .setPositiveButton(getString(R.string.button_add), this)
                                    .setNegativeButton(getString(R.string.button_cancel), this)
                                    .create().show();
                        } else if (contactPhones.moveToFirst()) {
                            // A single number is added at once, with no dialog.
                            addNumbers(new String[]{contactPhones.getString(contactPhones.getColumnIndex(Phone.NUMBER))});
                        }
                        if (contactPhones.getCount() <= 1) {
                            contactPhones.close();
                        }
                    }
                }
                break;
            case 65521: // number chosen from the call log
                // Only RESULT_OK with the call_log_number extra adds a number, so backing out of
                // the call-log list adds nothing.
                if (resultCode == RESULT_OK && intent != null && intent.hasExtra("call_log_number")) {
                    addNumbers(new String[]{intent.getStringExtra("call_log_number")});
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Logger.logDebug("BlockListActivity.onClick(%s,%d)", dialog, which);
        // AlertDialog button constants are negative, so they never collide with the add-menu item
        // indices 0 to 4 that reach this same method.
        switch (which) {
            case AlertDialog.BUTTON_NEGATIVE:
                // Cancel comes from both the contact chooser and the manual-entry dialog, so the
                // chooser may be null or already closed here.
                if (contactChooser != null && !contactChooser.isClosed()) {
                    contactChooser.close();
                }
                break;
            case AlertDialog.BUTTON_NEUTRAL:
                // Neutral is the Add button of the manual-entry dialog; empty input adds nothing.
                if (numberInput != null && numberInput.getText().length() > 0) {
                    addNumbers(new String[]{numberInput.getText().toString()});
                }
                break;
            case AlertDialog.BUTTON_POSITIVE:
                if (contactChooser != null && !contactChooser.isClosed()) {
                    // The checked numbers are read before the cursor is closed, and the isClosed
                    // check stops a stale chooser from being read again.
                    addNumbers(contactChooser.getCheckedNumbers());
                    dialog.cancel();
                    contactChooser.close();
                }
                break;
            case 0: // add from contacts
                startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), 65520);
                break;
            case 1: // add from call log
                startActivityForResult(new Intent(this, CallLogListActivity.class), 65521);
                break;
            case 2: // add manually
                // A new EditText is made each time and kept in numberInput so the neutral button
                // can read it.
                numberInput = new EditText(this);
                numberInput.setInputType(InputType.TYPE_CLASS_PHONE);
                numberInput.setPadding(5, 0, 5, 0);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_add_number)
                        .setMessage(R.string.dialog_add_number)
                        .setView(numberInput)
                        .setNeutralButton(R.string.button_add, this)
                        .setNegativeButton(R.string.button_cancel, this)
                        .create().show();
                break;
            case 3: // all known callers
                // Special entries rather than phone numbers, stored through the same addNumbers
                // path.
                addNumbers(new String[]{"-2"});
                break;
            case 4: // all unknown callers
                addNumbers(new String[]{"-1"});
                break;
        }
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
        // Stores the toggle as 1 or 0 in the wrapper, from which getCheckedNumbers later collects
        // the checked rows.
        contactChooser.setChecked(which, isChecked ? 1 : 0);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.button_add:
                new AlertDialog.Builder(this).
                        setTitle(getString(R.string.dialog_add_number)).
                        setItems(getResources().getStringArray(R.array.dialog_add_number), this).create().show();
                break;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_list);
        // A missing extra gives the default -1, which this assertion reports.
        Logger.assertTrue(getIntent().getIntExtra("profile_id", -1)
                != -1, "Profile id must be given!");
        // Must run before createAdapter, which reads profile.
        profile = CallBlockerDatabase.getInstance(this).getProfile(
                getIntent().getIntExtra("profile_id", -1));
        getListView().setAdapter(createAdapter());
        findViewById(R.id.button_add).setOnClickListener(this);
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
