package com.belnovia.common;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that may be shared between threads: each thread formats and parses with its
 * own copy.
 */
public class ThreadSafeSimpleDateFormat extends DateFormat {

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
		calendar = mFormat.get().getCalendar();
		numberFormat = mFormat.get().getNumberFormat();
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return mFormat.get().format(date, toAppendTo, fieldPosition);
	}

	@Override
	public Date parse(String source, ParsePosition pos) {
		return mFormat.get().parse(source, pos);
	}
}
