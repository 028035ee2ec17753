/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86498$18
	implements Runnable
{
	final Radio86498 this$0;

	Radio86498$18(Radio86498 paramRadio86498)
	{
		this.this$0 = paramRadio86498;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Radio86498 activity = this.this$0; int messageResId = R.string.unable_to_get_track_info; int duration = Toast.LENGTH_LONG;
		Toast.makeText(activity, messageResId, duration).show();
	}
}
