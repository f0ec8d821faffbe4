package com.misaria.chappy.service;

import com.misaria.chappy.model.UploadResult;
import com.misaria.chappy.model.User;

import org.json.JSONObject;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

/**
 * Methods return values directly, so each call blocks its thread until the response arrives.
 */
public interface ApiService {
  @POST("/digits/signup")
  User registerUserDigitsTOken(@Body JSONObject jsonObject);

  /**
   * Builds the upload path from four separate segments.
   */
  @PUT("/{path_prefix}/{user_dir}/{rand_dir}/{file_name}")
  UploadResult uploadFile(@Path("path_prefix") String path_prefix, @Path("user_dir") String user_dir, @Path("rand_dir") String rand_dir, @Path("file_name") String file_name, @Body TypedFile file);


  /**
   * Overload taking one path value in place of four segments. Its slashes are sent as they are.
   */
  @PUT("/{put_url}")
  UploadResult uploadFile(@Path(value = "put_url", encode = false) String put_url, @Body TypedFile file);


}
