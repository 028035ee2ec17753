/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86491$18 implements Runnable {
	final Radio86491 this$0;
	
	Radio86491$18(Radio86491 this$0){
		this.this$0 = this$0;
	}
	
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, net.mivorio.dev260045.app439106.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
