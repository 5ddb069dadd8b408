/*
 * Stand-in for the UserVoice SDK's Config, which no registry serves: it holds only the
 * forum site and forum id that the app sets. Not the real SDK.
 */
package com.uservoice.uservoicesdk;

public class Config {

	private final String site;
	private int forumId;

	public Config(String site) {
		this.site = site;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}

	String getForumUrl() {
		return String.format("https://%s/forums/%d", site, forumId);
	}
}
