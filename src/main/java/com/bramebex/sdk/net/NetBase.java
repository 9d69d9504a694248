/*
 * No-op callback base; subclasses override prepare, success and fail as needed.
 */
package com.bramebex.sdk.net;

public class NetBase {
	public void success(String sourceUrl, String json) {
	}

	public void fail(String sourceUrl, int errorCode, String reason) {
	}

	public void prepare(String sourceUrl) {
	}
}
