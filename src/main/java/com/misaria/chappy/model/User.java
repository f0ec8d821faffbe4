/*
 * Gson model of a user, each field bound to the JSON key in its annotation; ContactProvider fills
 * id, mobile, jabber_id and is_registered from XML.
 */
package com.misaria.chappy.model;

import com.google.gson.annotations.SerializedName;

public class User {
  @SerializedName("name")
  public String name;

  @SerializedName("mobile")
  public String mobile;

  @SerializedName("id")
  public String id;


  @SerializedName("jabber_id")
  public String jabber_id;


  @SerializedName("otp")
  public String otp;

  @SerializedName("registered")
  public boolean is_registered = false;

  @SerializedName("app_user_id")
  public String app_user_id;

  @SerializedName("auth_token")
  public String auth_token;


}
