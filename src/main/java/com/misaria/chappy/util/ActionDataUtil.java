/*
 * Hands an incoming data bundle to an action handler, chosen by the bundle's "data_type" string,
 * on a background thread. The string becomes an ExmppPktConstants.data_type constant, and each of
 * the four handled constants creates a new handler that receives the sender and the whole bundle.
 */
package com.misaria.chappy.util;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.misaria.chappy.actions.CompanyActionHandler;
import com.misaria.chappy.actions.InfoActionHandler;
import com.misaria.chappy.actions.MessageActionHandler;
import com.misaria.chappy.actions.SyncActionHandler;

public class ActionDataUtil {
    private static final String TAG = "ActionDataUtil:";

    public static void use(final String from, final Bundle data)
    {


        // An AsyncTask runs the work, so use returns at once and the handler runs later; the
        // captured bundle is read then, so changes made to it after the call can reach the
        // handler.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {

                    String dataTypeName = data.getString("data_type", "");
                    Log.v(TAG, "doInBackground: data_type->" + dataTypeName);
                    // valueOf throws for any name that matches no constant, including a missing
                    // key. The catch below only prints the trace, so such a bundle is dropped and
                    // no handler runs.
                    ExmppPktConstants.data_type dataType   = ExmppPktConstants.data_type.valueOf(dataTypeName);
                    Log.v(TAG, "doInBackground: dataType->" + dataType.toString());
                    // Any constant without a case here is ignored without logging.
                    switch (dataType) {
                        case info: {

                            Log.v(TAG, "dataType is info");
                            InfoActionHandler infoActionHandler = new InfoActionHandler();
                            infoActionHandler.handle_action(from, data);
                        }
                        break;
                        case msg: {

                            Log.v(TAG, "dataType is msg");
                            MessageActionHandler messageActionHandler = new MessageActionHandler();
                            messageActionHandler.handle_action(from, data);
                        }
                        break;

                        case company_action: {

                            CompanyActionHandler companyActionHandler = new CompanyActionHandler();
                            companyActionHandler.handle_action(from, data);
                        }
                        break;

                        case sync: {

                            SyncActionHandler syncActionHandler = new SyncActionHandler();
                            syncActionHandler.handle_action(from, data);
                        }
                        break;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();

    }

}
