// Part of the local replacement server for the app's web services (see StubServer).
package com.belnovia.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The review post of the rating dialog (review_request_retrofit.APIClient): POST
 * /review/reviews with a JSON object holding "text". Each review is kept with its receipt time.
 */
public final class ReviewService {
	private final List<Map<String, Object>> reviews = new ArrayList<Map<String, Object>>();

	/** The reviews received so far (copies). */
	public synchronized List<Map<String, Object>> reviews() {
		List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> r : reviews) {
			copy.add(new LinkedHashMap<String, Object>(r));
		}
		return copy;
	}

	void handle(StubServer.Exchange x) throws Exception {
		if (!x.path.endsWith("/reviews") || !x.method().equals("POST")) {
			reply(x, 404, error(404, "NOT_FOUND", "POST the review to /review/reviews."));
			return;
		}
		Map<String, Object> review;
		try {
			review = Json.parseObject(x.bodyText());
		} catch (IllegalArgumentException e) {
			reply(x, 400, error(201, "INVALID_FIELD", "The body is not a JSON object."));
			return;
		}
		Object text = review.get("text");
		if (!(text instanceof String) || ((String) text).trim().isEmpty()) {
			reply(x, 400, error(200, "MISSING_FIELD", "text is required."));
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		synchronized (this) {
			Map<String, Object> kept = new LinkedHashMap<String, Object>(review);
			kept.put("ReceivedUtc", x.now.toString());
			reviews.add(kept);
			answer.put("Success", Boolean.TRUE);
			answer.put("ReviewId", Long.valueOf(reviews.size()));
		}
		reply(x, 200, answer);
	}

	private static Map<String, Object> error(int code, String reason, String detail) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("Success", Boolean.FALSE);
		m.put("Code", Long.valueOf(code));
		m.put("Reason", reason);
		m.put("DetailedInformation", detail);
		return m;
	}

	private static void reply(StubServer.Exchange x, int status, Map<String, Object> body) throws Exception {
		x.sendText(status, "application/json; charset=utf-8", Json.write(body));
	}
}
