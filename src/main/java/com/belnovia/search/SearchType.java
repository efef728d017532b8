package com.belnovia.search;

/**
 * Which lookup the next search is for, kept while the search dialog is open so the screen that
 * receives the result knows which field to fill. The value is the kind of lookup: 0 airline,
 * 1 airport (departure, FIDS filter, airport search), 2 airport (arrival, profile airport),
 * 3 airport (Airports screen), 4 home region. The id is the view that started the search.
 */
public class SearchType {
	private static int mValue = 0;
	private static int mId = 0;

	public static void setValue(int value) {
		mValue = value;
	}

	public static int getValue() {
		return mValue;
	}

	public static void setId(int id) {
		mId = id;
	}

	public static int getId() {
		return mId;
	}
}
