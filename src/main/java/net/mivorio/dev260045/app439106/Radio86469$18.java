/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86469$18 implements Runnable {
   final Radio86469 this$0;

   Radio86469$18(Radio86469 radio) {
      this.this$0 = radio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
