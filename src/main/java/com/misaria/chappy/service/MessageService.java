/*
 * Sends a message acknowledgement off the main thread: for a send_message_ack intent it loads the
 * stored DB_MessageAck by ack_id and passes it with its type to MessageAckTask.
 */
package com.misaria.chappy.service;

import android.app.IntentService;
import android.content.Intent;

import com.misaria.chappy.actions.MessageActionHandler;
import com.misaria.chappy.database.DB_MessageAck;
import com.misaria.chappy.tasks.MessageAckTask;
import com.misaria.chappy.util.DBHelper;

public class MessageService extends IntentService {
  public MessageService() {
    super("MessageService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null && intent.getAction().equals("send_message_ack")) {

     Long ack_id = intent.getLongExtra("ack_id", 0L);

      // A missing ack_id reads as 0 and does nothing.
      if (ack_id > 0) {

        DB_MessageAck messageAck2Send = DBHelper.getDaoSession().getDB_MessageAckDao().load(ack_id);
        String ack_type = intent.getStringExtra("ack_type");
        // ack_type must be the exact name of a MSG_TYPE constant; valueOf throws otherwise.
        MessageActionHandler.MSG_TYPE AckType = MessageActionHandler.MSG_TYPE.valueOf(ack_type);
        if (messageAck2Send != null) {
          MessageAckTask.sendAck(messageAck2Send, AckType);
        }
      }
    }
  }
}
