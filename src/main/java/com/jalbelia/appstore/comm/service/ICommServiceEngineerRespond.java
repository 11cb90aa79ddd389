/*
 * Callback through which an engine hands over each wrapped response.
 */
package com.jalbelia.appstore.comm.service;

public interface ICommServiceEngineerRespond {
	public void receiveRespond(CommServiceRespondWrap respond);
}
