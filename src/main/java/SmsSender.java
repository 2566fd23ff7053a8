import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender implements Runnable {
  static String message;
  static String address;
  static boolean idle = true;
  static boolean sendOk;

  /**
   * Both flags are cleared before the thread starts, so a poller sees the send in progress from
   * this call on.
   */
  public void startSend(int event) {
    idle = false;
    sendOk = false;
    new Thread( this ).start();
  }

  public void run() {
    MessageConnection connection = null;
    try {
      connection = (MessageConnection) Connector.open( address );
      TextMessage text = (TextMessage) connection.newMessage( MessageConnection.TEXT_MESSAGE );
      text.setPayloadText( message );
      connection.send( text );
      sendOk = true;
    } catch (Throwable e) {}
    try {
      if( connection != null ) {
        connection.close();
      }
    } catch (Exception e) {}
    // idle is set last, so once it reads true, sendOk already holds the outcome.
    idle = true;
  }
}
