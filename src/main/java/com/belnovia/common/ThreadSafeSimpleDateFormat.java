package com.belnovia.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that may be shared between threads: each thread formats and parses with its
 * own copy.
 */
public class ThreadSafeSimpleDateFormat {

	private final ThreadLocal<SimpleDateFormat> mFormat;

	public ThreadSafeSimpleDateFormat(String pattern) {
		this(pattern, null);
	}

	public ThreadSafeSimpleDateFormat(final String pattern, final TimeZone timeZone) {
		mFormat = ThreadLocal.withInitial(() -> {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			if (timeZone != null)
				format.setTimeZone(timeZone);
			return format;
		});
	}

	public String format(Date date) {
		return mFormat.get().format(date);
	}

	public Date parse(String source) throws ParseException {
		return mFormat.get().parse(source);
	}
}
