package com.dalbelio.iad;

/**
 * The game's handler for one IAdsManager.notify command.
 */
public interface IAdsManagerCallback
{
	void callback(String data);
}
