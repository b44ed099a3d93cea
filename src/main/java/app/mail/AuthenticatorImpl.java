/*
 * Supplies a fixed username and password to JavaMail whenever a session requests SMTP
 * authentication, returning a new PasswordAuthentication on each call.
 */
package app.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class AuthenticatorImpl extends Authenticator {
  public String username = null;
  public String password = null;

  public AuthenticatorImpl(String username, String password) {
    this.username = username;
    this.password = password;
  }

  @Override
  public PasswordAuthentication getPasswordAuthentication() {
    return new PasswordAuthentication(username, password);
  }
}
