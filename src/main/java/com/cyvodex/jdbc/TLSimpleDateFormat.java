/*
 * Adds nothing to SimpleDateFormat, whose instances are not thread-safe; that is the reason for
 * the own-instance-or-lock rule.
 */
package com.cyvodex.jdbc;

import java.text.SimpleDateFormat;

/**
 * A SimpleDateFormat; every user makes its own instance or shares one under a lock.
 */
@SuppressWarnings("serial")
class TLSimpleDateFormat extends SimpleDateFormat {

	TLSimpleDateFormat(String pattern) {
		super(pattern);
	}
}
