/*
 * Formats and parses dates through one SimpleDateFormat per thread, each created on that thread's
 * first call. The wrapper's inherited calendar field carries the time zone and leniency, and each
 * format or parse copies them onto the calling thread's formatter.
 */
package com.belnovia.common;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A SimpleDateFormat that may be shared between threads: each thread formats and parses with its
 * own copy.
 */
public class ThreadSafeSimpleDateFormat extends DateFormat {

	private final ThreadLocal<SimpleDateFormat> mFormat;

	public ThreadSafeSimpleDateFormat(String pattern) {
		this(pattern, null, null);
	}

	public ThreadSafeSimpleDateFormat(String pattern, TimeZone timeZone) {
		this(pattern, timeZone, null);
	}

	/** A null locale is the device's own. */
	public ThreadSafeSimpleDateFormat(final String pattern, final TimeZone timeZone, final Locale locale) {
		// The supplier runs once per thread, on its first get.
		mFormat = ThreadLocal.withInitial(() -> {
			SimpleDateFormat format = (locale == null) ? new SimpleDateFormat(pattern) : new SimpleDateFormat(pattern, locale);
			if (timeZone != null)
				format.setTimeZone(timeZone);
			return format;
		});
		// Cloned so the wrapper does not share the constructing thread's calendar; DateFormat's
		// setTimeZone and setLenient change this field.
		calendar = (Calendar) mFormat.get().getCalendar().clone();
		numberFormat = mFormat.get().getNumberFormat();
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		return local().format(date, toAppendTo, fieldPosition);
	}

	@Override
	public Date parse(String source, ParsePosition pos) {
		return local().parse(source, pos);
	}

	private SimpleDateFormat local() {
		SimpleDateFormat format = mFormat.get();
		// Copied on every call, so a setTimeZone made after construction reaches formatters that
		// other threads already hold.
		format.setTimeZone(calendar.getTimeZone());
		format.setLenient(calendar.isLenient());
		return format;
	}
}
