/*
 * Forwards resolved station info for one audio item to the owning Radio86446 and records certain
 * status messages.
 */
package net.mivorio.dev260045.app439106;

final class Radio86446$15 implements StreamInfoTask.ResolveListener {
	final Radio86446 outer;
	final AudioItem item;

	Radio86446$15(Radio86446 radio, final AudioItem item) {
		outer = radio;
		this.item = item;
	}

	@Override
	public final void onStatusChanged(String s, int i) {
		// Only codes -3 and -1 update lastStatusMessage; other codes are ignored.
		if (i == -3 || i == -1)
			outer.lastStatusMessage = s;
	}

	@Override
	public final void onResolved(StationInfo streamInfo) {
		outer.showTrackInfo(item, streamInfo);
	}
}
