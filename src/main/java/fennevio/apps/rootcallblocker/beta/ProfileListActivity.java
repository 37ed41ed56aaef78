/*
 * Shows the block profiles in a list backed by one database cursor. Every handler moves and
 * requeries that cursor after changing rows, and onDestroy closes it. The add button opens a
 * dialog whose text becomes a new profile's name. A long press offers deletion, which is refused
 * for the profile currently in use. A tap opens that profile's preference screen with its id.
 */
package fennevio.apps.rootcallblocker.beta;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;
import fennevio.lib.log.Logger;

public class ProfileListActivity extends ListActivity implements View.OnClickListener, DialogInterface.OnClickListener
{
    private CallBlockerDatabase dao;
    private Cursor cursor;
    /**
     * Replaced each time the add dialog opens, so the positive button reads the latest input.
     */
    private EditText nameInput;

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Both dialogs here use this listener, so only the add dialog's positive button acts,
        // while cancel and OK do nothing.
        switch (which)
        {
            case DialogInterface.BUTTON_POSITIVE:
                BlockProfile p = new BlockProfile();
                p.profile_name = nameInput.getText().toString();
                // New profiles start like the seeded default, with working mode 1 and default
                // block mode 1.
                p.working_mode = 1;
                p.default_block_mode = 1;
                dao.addProfile(p);
                // Requery refreshes the list so the new row appears.
                cursor.requery();
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        nameInput = new EditText(ProfileListActivity.this);
        nameInput.setPadding(5, 0, 5, 0);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_add_profile))
                .setMessage(getString(R.string.dialog_enter_profile))
                .setView(nameInput)
                .setPositiveButton(R.string.button_add, this)
                .setNegativeButton(R.string.button_cancel, this)
                .create()
                .show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // Without menu info or a valid position nothing is deleted, and only the base class
        // handles the item.
        if ((info != null) && (info.position >= 0))
        {
            // The cursor is moved to the pressed row so BlockProfile reads that row.
            cursor.moveToPosition(info.position);
            switch (item.getItemId())
            {
                // Id 2 is the delete entry added in onCreateContextMenu.
                case 2:
                    BlockProfile p = new BlockProfile(cursor);
                    // The active profile, as reported by the settings, can't be deleted; an error
                    // dialog is shown instead.
                    if (!ApplicationSettings.getInstance(this).getCurrentProfile().equals(p._id))
                    {
                        dao.deleteProfile(p);
                        cursor.requery();
                    }
                    else 
                    {
                        new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.dialog_error))
                            .setMessage(getString(R.string.dialog_error_cant_delete))
                            .setNegativeButton(getString(R.string.button_ok), this)
                            .create()
                            .show();
                    }
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profiles_list);
        setTitle(String.format("%s - %s", getString(R.string.app_name), getString(R.string.title_profiles_list)));

        dao = CallBlockerDatabase.getInstance(this);
        cursor = dao.getProfilesCursor();
        getListView().setAdapter(new ProfileListAdapter(this, this, cursor));
        findViewById(R.id.button_add).setOnClickListener(this);
        // Registers this activity to build the long-press menu for list rows.
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.add(0, 2, 0, getString(R.string.menu_delete));
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onDestroy()
    {
        // Closes the cursor shared by all handlers, so it can't be used after this.
        cursor.close();
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        Logger.logDebug("onListItemClick(%s,%s,%d,%d)", l, v, position, id);
        // The list position maps directly to the cursor row, whose _id is passed on as profile_id.
        cursor.moveToPosition(position);
        BlockProfile p = new BlockProfile(cursor);
        Intent i = new Intent(this, ProfilePreferenceActivity.class);
        i.putExtra("profile_id", p._id);
        this.startActivityForResult(i, 65524);
        super.onListItemClick(l, v, position, id);
    }
}
