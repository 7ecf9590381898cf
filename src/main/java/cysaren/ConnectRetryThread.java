/*
 * Background countdown that ticks once a second up to 99 and every 20 seconds flips
 * Config.networkMode between 0 and 1, sets the matching status text and has the owner restart its
 * heartbeat. When the count ends, a confirmed owner is reset and redrawn.
 */
package cysaren;

/*********************************************************************
网络重连的线程
*********************************************************************/
final class ConnectRetryThread extends Thread {
	protected int elapsedSeconds;

	private final StatusPage owner;

	ConnectRetryThread(StatusPage owner) {
		this.owner = owner;
		this.elapsedSeconds = 0;
	} 

	public final void run() {
		try {
            while(this.elapsedSeconds < 99) {
            	this.elapsedSeconds++;  
            	sleep(1000);

                // Switches happen at 20, 40, 60 and 80 seconds, four in all before the loop stops
                // at 99.
                if (this.elapsedSeconds % 20 == 0) {
                	Config.networkMode = Config.networkMode == 0 ? 1 : 0;
					if (Config.networkMode == 0) {
						BaseScreen.statusText = "正在尝试cmwap/uniwap连接网络...";
					}
					else {
						BaseScreen.statusText = "正在尝试cmnet/uninet连接网络...";
					}
                	this.owner.startHeartbeat();
            	}
            }
            
            if (StatusPage.isConfirmed(this.owner)) {
            	this.owner.reset();
            	this.owner.refreshView();
            }
		} catch (Exception e) {
			e.printStackTrace();
		} 
	} 
}
