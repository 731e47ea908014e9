/*
 * Callback handed an ISender through ready, which may throw.
 */
package com.caltelix.aviation.esb.esbInterface;

public interface ISenderReady {
	
	 void ready(ISender iSender) throws Exception; 
}
