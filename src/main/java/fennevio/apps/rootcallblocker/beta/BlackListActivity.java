/*
 * Shows and edits the black-list numbers of one profile, using the profile the base class loads
 * before it calls createAdapter, which opens the cursor kept in numberCursor until onDestroy.
 * Added numbers, block-mode changes and deletions go through dataManager, then the cursor is
 * requeried so the list redraws. Current settings are reapplied after every add, but after edits
 * and deletions only in working mode 1. A single-choice dialog sets the block mode, and onClick
 * tells it apart from the base class's dialogs by comparing against blockActionDialog.
 */
package fennevio.apps.rootcallblocker.beta;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import fennevio.apps.rootcallblocker.beta.dbutils.BlackListNumber;
import fennevio.lib.log.Logger;

public class BlackListActivity extends BlockListActivity implements DialogInterface.OnClickListener {
    private CallBlockerDatabase dataManager;
    /**
     * Opened in createAdapter and read by the adapter and every handler here; each handler moves
     * its position before building a BlackListNumber from it, so the row read is the one last
     * moved to.
     */
    private Cursor numberCursor;
    /**
     * Kept so onClick can tell this dialog's callbacks from those of the base class's dialogs,
     * which use this same listener.
     */
    private AlertDialog blockActionDialog;

    @Override
    protected final CursorAdapter createAdapter() {
        // Runs from the base onCreate after profile is loaded, so profile._id is usable;
        // dataManager is first set here, so every other method relies on createAdapter having run.
        dataManager = CallBlockerDatabase.getInstance(this);
        numberCursor = dataManager.getBlackListCursor(profile._id);

        setTitle(String.format("%s - %s - %s",
                getString(R.string.app_name), profile.profile_name, getString(R.string.title_black_list)));

        return new CallBlockerCursorAdapter(this, numberCursor, BlackListNumber.class);
    }

    @Override
    protected final void addNumbers(String[] numbers) {
        for (String phone_number : numbers) {
            Logger.logDebug("BlackListActivity.addNumbers(%s)", phone_number);
            BlackListNumber blackNumber = new BlackListNumber();
            blackNumber.phone_number = phone_number;
            blackNumber.profile_id = profile._id;
            // New numbers start at block mode 0, and the user changes it later through the
            // block-action dialog.
            blackNumber.block_mode = 0;
            dataManager.addBlackListNumber(blackNumber);
            // Requeried after each insert; with an empty array neither the insert nor the requery
            // runs, but the settings below are still applied.
            numberCursor.requery();
        }
        // Applied once after the whole batch rather than per number.
        ApplicationSettings.getInstance(this).applyCurrentSettings();
    }

    private void showBlockActionDialog(int currentSelection) {
        Logger.logDebug("BlackListActivity.showBlockActionDialog(%d)", currentSelection);
        // The stored block_mode is passed as the index of the preselected item in the block_mode
        // array.
        blockActionDialog = new AlertDialog.Builder(this).
                setTitle(getString(R.string.dialog_title_block_action)).
                setSingleChoiceItems(this.getResources().
                        getStringArray(R.array.block_mode), currentSelection, this).
                create();
        blockActionDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Closes the cursor opened in createAdapter before the base class tears down.
        numberCursor.close();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // Positions the shared cursor so that onClick, when the dialog answers, builds its
        // BlackListNumber from this same row.
        numberCursor.moveToPosition(position);
        showBlockActionDialog(new BlackListNumber(numberCursor).block_mode);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Logger.logDebug("BlackListActivity.onClick(%s,%d)", dialog, which);
        // The base class's add-number dialogs report to this same listener, so anything other than
        // the block-action dialog is passed up.
        if (dialog.equals(blockActionDialog)) {
            final BlackListNumber blackNumber = new BlackListNumber(numberCursor);
            // which is the chosen list index, and getBlockModeValue turns it into the value that
            // is stored.
            blackNumber.block_mode = ApplicationSettings.getInstance(this).getBlockModeValue(which);
            dataManager.updateBlackListNumber(blackNumber);
            numberCursor.requery();
            // The dialog is closed by code because a single-choice list has no button to dismiss
            // it.
            dialog.cancel();
            // working mode 1 uses the black list, so the daemon needs the new settings
            if(ApplicationSettings.getInstance(this).getWorkingMode() == 1) {
                ApplicationSettings.getInstance(this).applyCurrentSettings();
            }
        } else {
            super.onClick(dialog, which);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        // Item ids 1 to 3 are matched in onContextItemSelected.
        menu.add(0, 1, 0, getString(R.string.menu_block_action));
        menu.add(0, 2, 0, getString(R.string.menu_delete));
        menu.add(0, 3, 0, getString(R.string.menu_delete_all));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // A null info or a negative position means the menu was not opened on a list row, so
        // nothing changes, but the base class still sees the item.
        if (menuInfo != null && menuInfo.position >= 0) {
            numberCursor.moveToPosition(menuInfo.position);
            switch (item.getItemId()) {
                case 2: // delete
                    dataManager.deleteBlackListNumber(new BlackListNumber(numberCursor));
                    numberCursor.requery();
                    if(ApplicationSettings.getInstance(this).getWorkingMode() == 1) {
                        ApplicationSettings.getInstance(this).applyCurrentSettings();
                    }
                    break;
                case 3: // delete all
                    dataManager.clearBlackList();
                    numberCursor.requery();
                    if(ApplicationSettings.getInstance(this).getWorkingMode() == 1) {
                        ApplicationSettings.getInstance(this).applyCurrentSettings();
                    }
                    break;
                case 1: // block action
                    // Opens the same dialog as a list tap; the cursor has already been moved to
                    // the chosen row.
                    showBlockActionDialog(new BlackListNumber(numberCursor).block_mode);
                    break;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }
}
