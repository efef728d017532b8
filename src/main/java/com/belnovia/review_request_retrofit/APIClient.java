package com.belnovia.review_request_retrofit;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit client of the review service that receives the written feedback from the rating
 * dialog. One Retrofit instance is built on first use and shared.
 */
public class APIClient {

	/**
	 * Base address of the review service. getClient() takes no Context, so the address is kept
	 * here rather than in a string resource; it points at the local replacement server.
	 */
	public static final String BASE_URL = "http://127.0.0.1:8765/review/";

	private static Retrofit retrofit = null;

	public static synchronized Retrofit getClient() {
		if (retrofit == null) {
			retrofit = new Retrofit.Builder()
					.baseUrl(BASE_URL)
					.addConverterFactory(GsonConverterFactory.create())
					.build();
		}
		return retrofit;
	}

	public interface APIInterface {
		/**
		 * Posts the review fields (the feedback text under "text") as a JSON object.
		 */
		@POST("reviews")
		Call<Object> postReview(@Body HashMap<String, String> params);
	}
}
