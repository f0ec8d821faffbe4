/*
 * Routes a company action bundle by its action_type string. The only recognised value, msg, hands
 * the sender and bundle to a new MessageActionHandler. A missing or unknown type makes valueOf
 * throw IllegalArgumentException.
 */
package com.misaria.chappy.actions;

import android.os.Bundle;

public class CompanyActionHandler
{

    private static final String TAG = "CompanyAction:";

    public void handle_action(String from, Bundle data)
    {
        COMPANY_ACTION_TYPE action_type = COMPANY_ACTION_TYPE.valueOf(data.getString("action_type", ""));
        switch (action_type)
        {
            case msg:
            {
                msg(from, data);
                break;
            }
        }
    }

    private void msg(String from, Bundle data)
    {
        MessageActionHandler messageActionHandler = new MessageActionHandler();
        messageActionHandler.new_message(from, data);
    }

    private enum COMPANY_ACTION_TYPE
    {
        msg
    }


}
