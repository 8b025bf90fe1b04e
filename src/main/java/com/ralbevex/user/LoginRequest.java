package com.ralbevex.user;

/**
 * The credentials of one login attempt.
 */
public class LoginRequest {
	private final String email;
	private final String password;

	public LoginRequest(String email, String password) {
		this.email = email;
		this.password = password;
	}
}
