/*
 * Holds the SMTP server settings together with one message's addresses, subject and body, and
 * turns the server part into JavaMail session properties. auth and ssl both default to true.
 */
package app.mail;

import java.util.Properties;

public class MailConfig {
  public String host;
  public String port;
  public String password;
  public String username;
  public String from;
  public String to;
  public String body;
  public String subject;
  public boolean auth = true;
  public boolean ssl = true;
  /**
   * With ssl set and fallback off, every connection goes through this SSL factory and no plain
   * socket is tried.
   */
  public final String SOCKET_FACTORY_CLASS = "javax.net.ssl.SSLSocketFactory";

  public String getSubject() {
    return subject;
  }

  public String getFrom() {
    return from;
  }

  public String getPassword() {
    return password;
  }

  /**
   * Only host, port, auth and the SSL socket settings go into the properties; credentials and
   * message fields are read separately by the sender. Under SSL the same port string is reused as
   * the socket factory port, so the connection is encrypted from the start on that port, for
   * example 465.
   */
  public Properties toProperties() {
    Properties props = new Properties();
    props.put("mail.smtp.host", host);
    props.put("mail.smtp.port", port);
    // The flag is written as the string "true" or "false", because JavaMail reads these properties
    // as strings.
    props.put("mail.smtp.auth", auth ? "true" : "false");
    if (ssl) {
      props.put("mail.smtp.socketFactory.class", SOCKET_FACTORY_CLASS);
      props.put("mail.smtp.socketFactory.fallback", "false");
      props.put("mail.smtp.socketFactory.port", port);
    }
    return props;
  }

  public String getBody() {
    return body;
  }

  public String getTo() {
    return to;
  }

  public String getUsername() {
    return username;
  }

  public boolean isAuth() {
    return auth;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(String port) {
    this.port = port;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setBody(String body) {
    this.body = body;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setAuth(boolean auth) {
    this.auth = auth;
  }

  public void setSsl(boolean ssl) {
    this.ssl = ssl;
  }
}
