/*
 * White-list screen for one profile, built on BlockListActivity, which supplies the profile field.
 * createAdapter opens the database and the cursor over that profile's numbers, and every other
 * handler here uses that cursor. Adding or deleting numbers requeries the cursor. When the working
 * mode is 2 (white list), it also reapplies the current settings.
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

import fennevio.apps.rootcallblocker.beta.dbutils.WhiteListNumber;
import fennevio.lib.log.Logger;

public class WhiteListActivity extends BlockListActivity implements DialogInterface.OnClickListener
{
    private Cursor cursor;
    private CallBlockerDatabase dao;
    
    private AlertDialog dialog;
    
    @Override
    protected final CursorAdapter createAdapter()
    {
        // dao and cursor are first set here, so this has to run before the other handlers.
        dao = CallBlockerDatabase.getInstance(this);
        cursor = dao.getWhiteListCursor(profile._id);
        setTitle(String.format("%s - %s - %s", getString(R.string.app_name), profile.profile_name, getString(R.string.title_white_list)));
        return new CallBlockerCursorAdapter(this, cursor, WhiteListNumber.class);
    }

    @Override
    protected final void addNumbers(String[] numbers)
    {
        // Each number is inserted, shown and applied separately, so three numbers mean three
        // requeries and up to three reapplies.
        for (String phoneNumber : numbers)
        {
            Logger.logDebug("WhiteListActivity.addNumbers(%s)", phoneNumber);
            WhiteListNumber n = new WhiteListNumber();
            n.profile_id = profile._id;
            n.phone_number = phoneNumber;
            dao.addWhiteListNumber(n);
            cursor.requery();
            
            // Mode 2 is the white-list mode; in other modes a list change is only stored.
            if (ApplicationSettings.getInstance(this).getWorkingMode() == 2)
                ApplicationSettings.getInstance(this).applyCurrentSettings();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Logger.logDebug("WhiteListActivity.onClick(%s,%d)", dialog, which);
        // Only events from the dialog held in this field update a number, and all others go to the
        // base class.
        if (dialog.equals(this.dialog))
        {
            // Reads the row the cursor is currently on.
            WhiteListNumber n = new WhiteListNumber(cursor);
            dao.updateWhiteListNumber(n);
            cursor.requery();
            dialog.cancel();
        } 
        else 
        {
            super.onClick(dialog, which);
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        if ((info != null) && (info.position >= 0))
        {
            cursor.moveToPosition(info.position);
            switch (item.getItemId())
            {
                // Ids 1 and 2 match the entries added in onCreateContextMenu.
                case 1:
                    dao.deleteWhiteListNumber(new WhiteListNumber(cursor));
                    cursor.requery();
                    if (ApplicationSettings.getInstance(this).getWorkingMode() == 2)
                        ApplicationSettings.getInstance(this).applyCurrentSettings();
                    break;

                case 2:
                    // Empties the white list and refreshes the view, then reapplies settings
                    // exactly as a single delete does.
                    dao.clearWhiteList();
                    cursor.requery();
                    if (ApplicationSettings.getInstance(this).getWorkingMode() == 2)
                        ApplicationSettings.getInstance(this).applyCurrentSettings();
                    break;
            }
        }
        
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.add(0, 1, 0, getString(R.string.menu_delete));
        menu.add(0, 2, 0, getString(R.string.menu_delete_all));
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
    @Override
    protected void onDestroy()
    {
        // Closes the cursor shared by the handlers before the base class tears down.
        cursor.close();
        super.onDestroy();
    }
}
