// Stand-in for the Samsung Accessory SDK (1.x API): SAPeerAgent, the far end of the accessory link as the agent sees it.
package com.samsung.android.sdk.accessory;

/*
 * Here that end is always a ProviderPeer in this process (the phone stand-in).
 */
public class SAPeerAgent {
    final ProviderPeer peer;

    SAPeerAgent(ProviderPeer peer) {
        this.peer = peer;
    }

    @Override
    public String toString() {
        return "SAPeerAgent[" + ProviderPeer.PROFILE_ID + "]";
    }
}
