/*
 * Stateless static helpers: a short label for a message time relative to today, showing and hiding
 * a blocking progress dialog, and a blocking HTTP GET that reads a whole response from
 * APP_CONFIG.BASE_URL plus a path. The fetch blocks on the network, so it has to run off the main
 * thread.
 */
package com.misaria.chappy.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.misaria.chappy.config.APP_CONFIG;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class ApplicationUtil {
    private static final String TAG = "AppplicationUtil:";


    public static String getDateTime(Date date)
    {
        // A time of zero since the epoch counts as no date and gives an empty label.
        if (date.getTime() == 0){
            return "";
        }
        Date todayDate = new Date();
        // getTimezoneOffset gives the minutes behind UTC, so the negation gives the minutes ahead.
        // Adding that in milliseconds before dividing by 86,400,000 counts local calendar days;
        // UTC+5:30, for example, adds 330 minutes, which is 19,800,000 ms.
        long todayDateTimeZoneOffset = -1*todayDate.getTimezoneOffset();
        long givenDateTimeZoneOffset = -1*date.getTimezoneOffset();
        long dateDayCount = (date.getTime() + 60*givenDateTimeZoneOffset*1000)/(1000L*60*60*24);
        long todayDayCount = (todayDate.getTime() + (60*todayDateTimeZoneOffset*1000))/(1000L*60*60*24);

        // Characters 11 to 16 of Date.toString give "HH:mm". The previous day gets "Yesterday " in
        // front, and older dates use characters 4 to 16, which are the month, the day and the
        // time.
        if (dateDayCount == todayDayCount){
            //today
            return date.toString().substring(11,16);
        }
        else if (dateDayCount == todayDayCount - 1)
        {
            //yesterday
            return "Yesterday "+date.toString().substring(11,16);
        }
        else
        {
            //other date
            return date.toString().substring(4,16);
        }
    }

    public static String date2show(Date date){
        long milliseconds=date.getTime();
        TimeZone tz = TimeZone.getDefault();
        GregorianCalendar cal=new GregorianCalendar(tz,Locale.US);
        cal.setTimeInMillis(milliseconds);
        StringBuilder dt=new StringBuilder();
        int hour=cal.get(Calendar.HOUR_OF_DAY);
        int day=cal.get(Calendar.DAY_OF_MONTH)+1;
        String dts="";
        SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yyyy");


        return null;
    }

    /**
     * Shows an indeterminate dialog titled with Msg; keep the returned dialog so it can be passed
     * to hideProgress.
     */
    public static ProgressDialog showProgress(Activity activity,String Msg)
    {
        Log.d(TAG,"showProgress: msg:"+Msg);
        return ProgressDialog.show(activity, Msg,
                "Please wait...", true);
    }

    /**
     * Accepts null, dismisses the dialog only while it is showing, and logs any exception from
     * dismissing instead of throwing it.
     */
    public static void hideProgress(ProgressDialog mDialog)
    {
        try{
            Log.d(TAG,"hideProgress: mDialog is null->"+(mDialog == null));
        if (mDialog != null)
        {
            Log.d(TAG,"hideProgress: mDialog.isShowing()->"+(mDialog.isShowing()));
            if (mDialog.isShowing())
            {
                mDialog.dismiss();
            }
            Log.d(TAG,"hideProgress: mDialog.isShowing()->"+(mDialog.isShowing()));
        }
        }
        catch (Exception e)
        {
            Log.e(e.getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * Returns the body with line breaks removed, because readLine strips them and the lines are
     * appended directly. On any failure, including the 5-second connect or read timeouts, it
     * returns an empty string.
     */
    public static String getJsonFromServer(String url)
    {
        String jsonResultString="";
        try {
            String fullUrl = APP_CONFIG.BASE_URL + url;
            URL jsonUrl = new URL(fullUrl);
            URLConnection connection = jsonUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder jsonResultBuilder = new StringBuilder();
            String responseLine="";
            while ((responseLine = inputStream.readLine()) != null) {
                jsonResultBuilder.append(responseLine);
            }
            inputStream.close();
            jsonResultString = jsonResultBuilder.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return jsonResultString;
    }


}
