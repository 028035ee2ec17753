/*
 * Runnable that removes dialog 3 and tells the user, with a toast, that track information could
 * not be fetched.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86444$18 implements Runnable {
   final Radio86444 this$0;

   Radio86444$18(Radio86444 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
