/*
 * Runs one install-tracking request on its own thread and reports to the owner's handler with an
 * INSTALL_SUCCESS message. The message carries the parsed reply when the body is non-empty and no
 * object otherwise.
 */
package com.mobvista;

import android.os.Message;
import android.text.TextUtils;

final class FetchTask  extends Thread {

	final LinkFetcher owner;

	private String url;

	public FetchTask(LinkFetcher owner,String url) {
		super();
		this.owner = owner;
		this.url = url;
	}

	public final void run() {
		String content = LinkFetcher.fetchUrl(url);
		// fromJson throws on an empty string, so it is only reached with content; an empty or
		// failed fetch takes the else branch.
		if (!TextUtils.isEmpty(content)) {
			
			TrackResponse response = TrackResponse.fromJson(content);
			Message msg = new Message();
			msg.what = Tracker.INSTALL_SUCCESS;
			msg.obj = response;
			if (this.owner.handler != null) {
				this.owner.handler.sendMessage(msg);
			}
		} else if (this.owner.handler != null) {
			// 无应答也通知（结果为空），清除running以便再次统计
			this.owner.handler.sendEmptyMessage(Tracker.INSTALL_SUCCESS);
		}
	}
}
