/*
 * Process-wide settings singleton that reads preferences from a private SharedPreferences file and
 * profile data from CallBlockerDatabase, then pushes the resulting block configuration to the
 * daemon through DaemonSocket. The public entry points use the enabled flag and the current
 * profile's working mode to choose between sending a white list, a black list or a disable
 * command. The three private senders each build a ClientCommand with the same code and a header of
 * method, default block mode and entry count, followed by one number string and one int per entry.
 * Replies go to a DefaultAnswerListener bound to this instance.
 */
package fennevio.apps.rootcallblocker.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import fennevio.apps.rootcallblocker.beta.dbutils.BlackListNumber;
import fennevio.apps.rootcallblocker.beta.dbutils.BlockProfile;
import fennevio.apps.rootcallblocker.beta.dbutils.WhiteListNumber;
import fennevio.lib.daemon.ClientCommand;
import fennevio.lib.daemon.DaemonSocket;
import fennevio.lib.log.Logger;

import java.util.Iterator;
import java.util.List;

public final class ApplicationSettings
{
	/**
	 * Created on the first getInstance call; later calls return this same object whatever context
	 * they pass.
	 */
	private static ApplicationSettings instance	= null;
	private SharedPreferences prefs	= null;
	private Context context = null;

	private ApplicationSettings (Context context)
	{
		this.context = context;
		
		// Opens the preference file named by a string resource; every getter and setter below
		// works on this one SharedPreferences object.
		prefs = context.getSharedPreferences( context.getString(R.string.callblocker_preferences_file), Context.MODE_PRIVATE);
	}

	/**
	 * Stores the application context rather than the argument, so the singleton holds no reference
	 * to a caller's Activity; on later calls the argument is only logged.
	 */
	public static ApplicationSettings getInstance(Context context)
	{
		Logger.logDebug("ApplicationSettings getInstance(%s)",context);

		if (instance == null)
			instance = new ApplicationSettings(context.getApplicationContext());

		return instance;
	}
	
	/**
	 * Shows an error-titled dialog with the retard_dialog layout and one button; the empty
	 * listener relies on AlertDialog dismissing itself when a button is pressed.
	 */
	public final void showRetardDialog(Activity activity)
	{
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View outerView = layoutInflater.inflate(R.layout.retard_dialog, null);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setView(outerView);
		alertBuilder.setTitle(context.getString(R.string.dialog_error));

		alertBuilder.setPositiveButton( context.getString(R.string.button_yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Just dismiss the dialog
			}
		});
		Dialog dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * Same as showRetardDialog but inflates the su_dialog layout.
	 */
	public final void showSuDialog(Activity activity)
	{
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View outerView = layoutInflater.inflate(R.layout.su_dialog, null);

		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setView(outerView);
		alertBuilder.setTitle( context.getString(R.string.dialog_error) );

		alertBuilder.setPositiveButton( context.getString(R.string.button_yes), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Just dismiss the dialog
			}
		});
		Dialog dialog = alertBuilder.create();
		dialog.show();
	}

	/**
	 * Sends the white list with method 2; unlike applyBlackList, an empty list is still sent, with
	 * a count of 0 and no entries.
	 */
	private void applyWhiteList(List whiteList, int defaultBlockMode)
	{
		Logger.logDebug("ApplicationSettings.applyWhiteList(%s,%d)", whiteList, defaultBlockMode);

		ClientCommand clientCmd = new ClientCommand(327680);

		// 2: white list method
		clientCmd.writeInt(2);
		clientCmd.writeInt(defaultBlockMode);
		// The count written here must match the number of string/int pairs the loop below writes.
		clientCmd.writeInt(whiteList.size());


		Iterator i = whiteList.iterator();
		while(i.hasNext())
		{
			WhiteListNumber wle = (WhiteListNumber)i.next();

			String number = wle.phone_number;
			StringBuilder sb = new StringBuilder();
			// Keeps only digits and '+', drops spaces, dashes and brackets, and stops at the first
			// ';'. Example: "+1 (555) 010-99;x" becomes "+155501099".
			for (int j = 0 ; j < number.length() ; j++)
			{
				char ch = number.charAt(j);
				if ((ch >= '0' && ch <= '9') || ch == '+')
					sb.append(ch);
					else if (ch == ';')
						break;
			}
			// Special entries "-1" and "-2" are passed on unchanged
			if (wle.phone_number.equals("-1"))
				sb = new StringBuilder(wle.phone_number);
			// These restores are needed because the filter above would have reduced "-1" to "1"
			// and "-2" to "2".
			if (wle.phone_number.equals("-2"))
				sb = new StringBuilder(wle.phone_number);

				Logger.logDebug("ApplicationSettings.applyWhiteList: converting number: '%s' -> '%s'", wle.phone_number,sb.toString());

			clientCmd.writeString(sb.toString());
			// White-list entries carry a fixed 0 where black-list entries carry their own block
			// mode.
			clientCmd.writeInt(0);
		}

		DaemonSocket.getInstance( context ).sendCommand(clientCmd, new DefaultAnswerListener(this));
	}

	/**
	 * An empty black list becomes a disable command rather than a method-1 command with no
	 * entries.
	 */
	private void applyBlackList(List blackList, int defaultBlockMode)
	{
		if (blackList.size() == 0)
			this.disableCallBlock();
		else
		{
			Logger.logDebug("ApplicationSettings.applyBlackList(%s,%d)", blackList, defaultBlockMode);

			ClientCommand clientCmd = new ClientCommand(327680);

			// 1: black list method
			clientCmd.writeInt(1);
			clientCmd.writeInt(defaultBlockMode);
			clientCmd.writeInt(blackList.size());

			Iterator i = blackList.iterator();
			while(i.hasNext())
			{
				BlackListNumber ble = (BlackListNumber)i.next();

				String number = ble.phone_number;
				StringBuilder sb = new StringBuilder();
				for (int j = 0 ; j < number.length() ; j++)
				{
					char ch = number.charAt(j);
					if ((ch >= '0' && ch <= '9') || ch == '+')
						sb.append(ch);
						else if (ch == ';')
							break;
				}
				// Special entries "-1" and "-2" are passed on unchanged
				if (ble.phone_number.equals("-1"))
					sb = new StringBuilder(ble.phone_number);
				if (ble.phone_number.equals("-2"))
					sb = new StringBuilder(ble.phone_number);

				Logger.logDebug("ApplicationSettings.applyBlackList: converting number: '%s' -> '%s'", ble.phone_number,sb.toString());


				clientCmd.writeString(sb.toString());
				// Each black-list number carries the block mode stored on its own database row.
				clientCmd.writeInt(ble.block_mode);
			}

			DaemonSocket.getInstance( context ).sendCommand(clientCmd, new DefaultAnswerListener(this));
		}
	}

	/**
	 * Sends method 0 with a default block mode and count of 0, so the daemon receives the same
	 * three-int header and no entries.
	 */
	private void disableCallBlock()
	{
		Logger.logDebug("ApplicationSettings.disableCallBlock()");

		ClientCommand clientCmd = new ClientCommand(327680);

		// 0: no blocking method
		clientCmd.writeInt(0);
		clientCmd.writeInt(0);
		clientCmd.writeInt(0);

		DaemonSocket.getInstance( context ).sendCommand(clientCmd, new DefaultAnswerListener(this));
	}

	public final Boolean isCallBlockerEnabled()
	{
		// Returns false when the flag has never been stored; setCallBlockEnabled does not write
		// this flag.
		return prefs.getBoolean(context.getResources().getString(R.string.pref_callblocker_enabled), false);
	}

	public final void disableCallBlocker()
	{
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes synchronously, so the flag is stored when this returns; no command goes to
		// the daemon here.
		editor.putBoolean(context.getResources().getString(R.string.pref_callblocker_enabled), false).commit();
	}

	/**
	 * Acts on the given value instead of the stored flag and otherwise matches
	 * applyCurrentSettings. Each working-mode check reads the profile from the database again, and
	 * a mode other than 1 or 2 sends nothing.
	 */
	public final void setCallBlockEnabled(boolean enable)
	{
		if (enable)
		{

			// 2: white list mode
			if (getWorkingMode() == 2)
			{
				CallBlockerDatabase db = CallBlockerDatabase.getInstance(context);

				List whiteList = db.getWhiteListNumbers(getCurrentProfile());
				applyWhiteList(whiteList, getDefaultBlockMode());
			}

			// 1: black list mode
			if (getWorkingMode() == 1)
			{
				CallBlockerDatabase db = CallBlockerDatabase.getInstance(context);

				List blackList = db.getBlackListNumbers(getCurrentProfile());
				applyBlackList(blackList, getDefaultBlockMode());
			}
		}
		else
		{
			// The disable command is only sent when the daemon is running.
			if ( DaemonSocket.getInstance(context).isDaemonRunning() == true )
				disableCallBlock();
		}
	}

	/**
	 * Re-sends the configuration matching the stored preferences. For example, if the blocker is
	 * enabled and profile 3 has working mode 1, this sends profile 3's black list with that
	 * profile's default block mode.
	 */
	public final void applyCurrentSettings()
	{
		if (isCallBlockerEnabled())
		{
			// 2: white list mode
			if (getWorkingMode() == 2)
			{
				CallBlockerDatabase db = CallBlockerDatabase.getInstance(context);

				List whiteList = db.getWhiteListNumbers(getCurrentProfile());
				applyWhiteList(whiteList, getDefaultBlockMode());
			}

			// 1: black list mode
			if (getWorkingMode() == 1)
			{
				CallBlockerDatabase db = CallBlockerDatabase.getInstance(context);

				List blackList = db.getBlackListNumbers(getCurrentProfile());
				applyBlackList(blackList, getDefaultBlockMode());
			}
		}
		else
		{
			if ( DaemonSocket.getInstance( context ).isDaemonRunning() == true )
				disableCallBlock();
		}
	}

	public final Integer getCurrentProfile()
	{
		// Defaults to profile 1 when no profile has been stored.
		return prefs.getInt(context.getResources().getString(R.string.pref_current_profile),1);
	}

	public final void setCurrentProfile(int profile)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(context.getResources().getString(R.string.pref_current_profile), profile).commit();
	}

	public final int getDefaultBlockMode()
	{
		Logger.logDebug("ApplicationSettings getDefaultBlockMode()");

		CallBlockerDatabase db = CallBlockerDatabase.getInstance(context);

		// Looks up the current profile's row on every call, so a profile change is picked up at
		// once.
		BlockProfile pe = db.getProfile(getCurrentProfile());

		return pe.default_block_mode;
	}

	public final int getWorkingMode()
	{
		CallBlockerDatabase db = CallBlockerDatabase.getInstance(context);

		BlockProfile pe = db.getProfile(getCurrentProfile());

		return pe.working_mode;
	}

	/**
	 * Finds mode in block_mode_values and returns the name at the same index of block_mode, so the
	 * two arrays must be parallel. If mode is not found, result_index stays 0 and the first name
	 * is returned. Example: values {5,7} with mode 7 gives names[1].
	 */
	public final String getBlockModeName(int mode)
	{
		String[] names = context.getResources().getStringArray(R.array.block_mode);
		int[] values = context.getResources().getIntArray(R.array.block_mode_values);

		int i = 0;
		int result_index = 0;
		for (int v : values)
		{
			if (v == mode)
			{
				result_index = i;
				break;
			}
			i++;
		}

		return names[result_index];
	}

	public final int getBlockModeValue(int index)
	{
		int[] values = context.getResources().getIntArray(R.array.block_mode_values);

		// An index outside the array throws ArrayIndexOutOfBoundsException.
		return values[index];
	}

	public final Boolean isStartOnBoot()
	{
		return prefs.getBoolean(context.getResources().getString(R.string.pref_callblocker_start_on_boot), false);
	}

	public final boolean isShowNotifications()
	{
		// Notifications default to on, while start-on-boot defaults to off.
		return prefs.getBoolean(context.getResources().getString(R.string.pref_callblocker_show_notifications), true);
	}

	/**
	 * Sends the black list whenever the blocker is enabled, without checking the profile's working
	 * mode.
	 */
	public final void applyBlackListIfEnabled()
	{
		if (isCallBlockerEnabled())
		{
			CallBlockerDatabase db = CallBlockerDatabase.getInstance(context);

			List blackList = db.getBlackListNumbers(getCurrentProfile());
			applyBlackList(blackList, getDefaultBlockMode());
		}
	}

	/**
	 * Sends the white list whenever the blocker is enabled, without checking the profile's working
	 * mode.
	 */
	public final void applyWhiteListIfEnabled()
	{
		if (isCallBlockerEnabled())
		{
			CallBlockerDatabase db = CallBlockerDatabase.getInstance(context);

			List whiteList = db.getWhiteListNumbers(getCurrentProfile());
			applyWhiteList(whiteList, getDefaultBlockMode());
		}
	}
}
