/*
 * Holds one problem found during a conversion: a severity level, a message and an optional detail.
 * All fields are final, and the two-argument constructor leaves the detail null.
 */
package com.sytalin.dataimport.core.iapi.convert;

import com.sytalin.core.api.problems.Problem;

public class ConversionProblem {

	private final Problem.Level level;

	private final String message;

	private final String detail;

	public ConversionProblem(Problem.Level level, String message, String detail) {
		this.level = level;
		this.message = message;
		this.detail = detail;
	}
	public ConversionProblem(Problem.Level level, String message) {
		this(level, message, null);
	}
	public Problem.Level getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Leaves out the detail, so a problem prints as its level, then ": ", then its message.
		return level.toString() + ": " + message;
	}

	public String getDetail()
	{
		return detail;
	}
	
	
}
