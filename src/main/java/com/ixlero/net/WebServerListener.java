package com.ixlero.net;

/**
 * Both callbacks run on a WebServer pool thread.
 */
public interface WebServerListener	// 웹서버 처리를 위한 리스너
{
	public void Success(String result);
	
	public void Error(Exception e);
}
