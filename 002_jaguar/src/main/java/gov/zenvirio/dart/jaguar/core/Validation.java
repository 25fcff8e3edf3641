/*
 * Holds anchored regex Patterns for input checks, built from shared pieces: an optional sign, a
 * digit and an exponent. A real is a signed number in one of four forms, such as "-1.5e3", ".5",
 * "3E2" or "42", or NaN, Inf or Infinity in any case.
 */
package gov.zenvirio.dart.jaguar.core;

import java.util.regex.Pattern;

/**
 *	Class that does not actually do validation, but does contain constants
 *	for regex to do validation.
 */									     
public class Validation {
	
	//Regex matching utilitities
	private static final String s = "([+-]?)";
	private static final String d = "([0-9])";

	private static final String e = "([eE]"+s+d+"+)";

	private static final	String NaN = "([nN][aA][nN])";

	private static final String Inf = "([iI][nN][fF]([iI][nN][iI][tT][yY])?)";

	private static final String integer = s+d+"+";

	private static final String real =  s+"(("+d+"+\\."+d+"*"+e+"?)|("+d+"*\\."+d+"+"+e+"?)|("+d+"+"+e+")|("+d+"+))|"+NaN+"|"+Inf;

	private static final	String string = ".+";
	
	public static final Pattern paternInteger = Pattern.compile("^"+integer+"$");
	public static final Pattern paternReal = Pattern.compile("^"+real+"$");
	public static final Pattern paternString = Pattern.compile("^"+string+"$");
	public static final Pattern paternQuotedString = Pattern.compile("^('.+')|(\".+\")$");
	
}
