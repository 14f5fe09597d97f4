package com.cybenex.prace.api.call;

/**
 * This interface defines the GUI callback methods
 */
public interface CallHandler {
	
	/**
	 * This call back is triggered on event when remote description of a Peer
	 * need to be drawn headed in full/mini view
	 * 
	 * @param id: Peer jid
	 * @param enable: whether the peer needs to be rendered
	 */
	void onPeerNeedRender(String id, boolean enable);
	
	/**
	 * This call back is triggered on event when remote description of a Peer
	 * have to be remove from the drawing loop.
	 * 
	 * @param id: Peer jid
	 * @param active: whether the peer rendering is active
	 */
	void onPeerActiveRender(String id, boolean active);
	
	/**
	 * This call back is triggered on event to set the ratio in term of layout size
	 * 
	 * @param id: Peer jid
	 * @param ratio: Ratio size of layout
	 */
	void onPeerRatioRender(String id, Float ratio);
	
	/** This call back is triggered when the camera capturer is enabled or disabled
	 * 
	 * @param enable: whether the capturer is active
	 */
    void onCapturerActive(boolean enable);
	
    /**
     * This method is invoked when the call has been accepted
     */
    public void onCallAccepted();
	/**
	 * The call has failed.
	 */
    public void onCallFailed();

    /**
	 * The call is established.
	 */
    public void onCallEstablished();

	/**
	 * The call has been closed.
	 */
    public void onCallClosed();
}
