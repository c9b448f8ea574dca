package com.sytalin.dataimport.core.iapi.convert;

/**
 * Thrown when a data link or its matrix cannot be converted. It is unchecked, so converters may
 * throw it from methods that do not declare it.
 */
public class ConversionException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message the message shown to the user
	 */
	public ConversionException(String message)
	{
		super(message);
	}

	/**
	 * @param message the message shown to the user
	 * @param cause the failure that stopped the conversion
	 */
	public ConversionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
