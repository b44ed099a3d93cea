/*
 * Builds a MailConfig from the app's stored SMTP preferences plus a recipient, body and subject
 * given per call, and can send it on a background thread.
 */
package app.mail;

import android.content.Context;

import app.res.styleable.AppPrefs;

public class MailHelper {

  // 构建邮件配置
  public static MailConfig buildConfig(Context context, String to, String body, String subject) {
    MailConfig config = new MailConfig();
    config.setHost(AppPrefs.getInstance(context).getSmtpHost());
    config.setPort(AppPrefs.getInstance(context).getSmtpPort());
    config.setAuth(AppPrefs.getInstance(context).isSmtpAuth());
    config.setSsl(AppPrefs.getInstance(context).isSmtpSsl());
    config.setUsername(AppPrefs.getInstance(context).getSmtpUsername());
    config.setPassword(AppPrefs.getInstance(context).getSmtpPassword());
    config.setFrom(AppPrefs.getInstance(context).getSmtpFrom());
    config.setTo(to);
    config.setBody(body);
    config.setSubject(subject);
    return config;
  }


  /**
   * The config is built on the calling thread, and only the network send runs on a new thread,
   * which keeps it off the Android main thread. send's boolean result is discarded, so a failure
   * shows up only as the stack trace MailSender prints.
   */
  public static void sendAsync(Context context, String to, String body, String subject) {
    final MailConfig config = buildConfig(context, to, body, subject);
    final MailSender sender = new MailSender();
    new Thread(new Runnable() {
      @Override
      public void run() {
        sender.send(config);
      }
    }).start();
  }
}
