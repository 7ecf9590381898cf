package cysaren;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Dials the broker selected in the user's broker list (拨号, 电话委托). Nothing is shown: the
 * constructor hands "tel:" and the entry's number to the platform, then the application exits, as
 * the web-trading list does after handing over its address.
 */
final class BrokerDialer {

	BrokerDialer(BrokerListScreen owner) {
		if (owner.selectedIndex4 < 0 || owner.selectedIndex4 >= owner.filteredBrokers.size()) {
			return;
		}
		PersonEntry pe = (PersonEntry) owner.filteredBrokers.elementAt(owner.selectedIndex4);
		try {
			CMainMIDlet.instance.platformRequest("tel:" + pe.tel);
		} catch (ConnectionNotFoundException e) {
		}
		// The app exits after the dial request, whether or not the platform accepted it. The list
		// is left first, which saves an add or delete made just before.
		owner.reset();
		CMainMIDlet.exitApp();
	}
}
