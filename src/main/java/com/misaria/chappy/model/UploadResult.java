/*
 * Gson-read upload response; get_url starts as an empty string, not null.
 */
package com.misaria.chappy.model;

import com.google.gson.annotations.SerializedName;

public class UploadResult {

  @SerializedName("get_url")
  public String get_url = "";
}
