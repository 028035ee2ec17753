/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app439106;

import android.widget.Toast;

final class Radio86490$18 implements Runnable {
final Radio86490 owner;

Radio86490$18(Radio86490 radio) {
this.owner = radio;
}

@Override // java.lang.Runnable
public final void run() {
owner.removeDialog(3);
Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
