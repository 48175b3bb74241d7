package com.selbevio.android.tasks;

/**
 * The account login that StartupDataFetcher sends with its request.
 */
public class StartupDataCredentials {

	private String username;
	private String password;

	public StartupDataCredentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
