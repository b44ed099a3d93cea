package app.mail;

import d.b.h;

/**
 * Returns the stored username and password on every request, nulls included.
 */
public class AuthenticatorImpl extends d.b.a_2 {
  public String username = null;
  public String password = null;

  public AuthenticatorImpl(String username, String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public h a() {
    return new h(username, password);
  }
}
