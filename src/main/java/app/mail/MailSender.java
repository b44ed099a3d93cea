/*
 * Sends one plain-text message described by a MailConfig through JavaMail and reports success as a
 * boolean.
 */
package app.mail;

import java.util.Date;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {
  // 发送邮件的方法
  public boolean send(MailConfig config) {
    // 创建session
    Session s = Session.getInstance(config.toProperties(),
      config.isAuth() ? new AuthenticatorImpl(config.getUsername(), config.getPassword()) : null);
    // 产生邮件数据
    try {
      // The session gets an authenticator only when auth is on. Any MessagingException, including
      // a malformed from or to address, is printed and turned into false; Transport.send opens and
      // closes its own connection for this single message.
      MimeMessage message = new MimeMessage(s);
      message.setFrom(new InternetAddress(config.getFrom())); // 设置来自
      InternetAddress toAddress = new InternetAddress(config.getTo());
      // 设置收件人
      message.setRecipient(Message.RecipientType.TO, toAddress);
      message.setText(config.getBody());    // 设置信件内容
      message.setSentDate(new Date());
      message.setSubject(config.getSubject());
      // 发送
      Transport.send(message);
      return true;
    } catch (MessagingException e) {
      e.printStackTrace();
      return false;
    }
  }
}
