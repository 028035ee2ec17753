/*
 * Removes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG, saying track
 * info could not be obtained.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

// Referenced classes of package net.mivorio.dev260045.app439106:
//			Radio86439

final class Radio86439$18
	implements Runnable
{

	final Radio86439 this$0;

	Radio86439$18(Radio86439 radio)
	{
		this$0 = radio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
