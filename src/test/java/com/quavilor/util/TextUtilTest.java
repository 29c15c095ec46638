/*
 * Checks HTML entity encoding and decoding, search-term highlighting with wildcard truncation, and
 * the cleaning and type detection of book numbers.
 */
package com.quavilor.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextUtilTest
{
	/**
	 * Markers that highlight wraps around each hit, used to build the expected strings.
	 */
	private static final String S = "|$$#^#$$|", E = "|$$#*#$$|";

	@Test
	public void htmlEncoderRoundTrip()
	{
		String text = "A \u0391 & > < \n +";
		// Non-ASCII letters pass through unencoded; a newline becomes <br />, which decode turns
		// back into a newline.
		assertEquals( "A \u0391 &amp; &gt; &lt; <br /> +", HtmlEncoder.encode( text ) );
		assertEquals( "\u0391+", HtmlEncoder.decode( "&#x391;&#x2B;" ) );
		assertEquals( text, HtmlEncoder.decode( HtmlEncoder.encode( text ) ) );
		assertEquals( "a\n", HtmlEncoder.decode( HtmlEncoder.encode( "a\n" ) ) );
		// The valid surrogate pair is kept, while the lone trailing low surrogate is dropped.
		assertEquals( "x\uD83D\uDE00y", HtmlEncoder.encode( "x\uD83D\uDE00y\uDE00" ) );
	}

	@Test
	public void highlightMarksTermsAndTruncations()
	{
		// Matching ignores case and leaves the surrounding punctuation outside the markers.
		assertEquals( "(" + S + "Banana" + E + "), " + S + "bananas" + E + ".",
			TermHighlight.highlight( "(Banana), bananas.", "banana ban*", "", "eng" ) );
		assertEquals( S + "banana" + E + " split", TermHighlight.highlight( "banana split", "*nana", "", "eng" ) );
		assertEquals( "the " + S + "cat" + E, TermHighlight.highlight( "the cat", "the cat", "", "eng" ) );
		// A term with stars at both ends marks the whole containing word, whereas highlightOld
		// below marks only the matched part.
		assertEquals( S + "intermittent" + E, TermHighlight.highlight( "intermittent", "*mitt*", "", "eng" ) );
		// each wildcard term keeps its own truncation: "*nas" must end the word
		assertEquals( "bananasplit", TermHighlight.highlight( "bananasplit", "xyz* *nas", "", "eng" ) );
	}

	@Test
	public void highlightOldMarksNearbyRepeats()
	{
		assertEquals( S + "strawberry" + E + " a " + S + "strawberry" + E,
			TermHighlight.highlightOld( "strawberry a strawberry", "strawberry", "", "eng" ) );
		assertEquals( "go " + S + "elephants" + E + " " + S + "elephants" + E + " go",
			TermHighlight.highlightOld( "go elephants elephants go", "elephants", "", "eng" ) );
		assertEquals( "inter" + S + "mitt" + E + "ent", TermHighlight.highlightOld( "intermittent", "*mitt*", "", "eng" ) );
	}

	@Test
	public void bookNumbersAreCleanedByType()
	{
		BookNumber b = new BookNumber();
		// Hyphens, spaces and the trailing ' x' are dropped and a lowercase check x is uppercased;
		// a Z in the last position gives an empty string.
		assertEquals( "0306406152", b.clean_isbn( " 0-306-40615-2 x" ) );
		assertEquals( "043942089X", b.clean_isbn( "0-439-42089-x" ) );
		assertEquals( "", b.clean_isbn( "030640615Z" ) );
		assertEquals( "", b.clean_issn( "0378595Z" ) );
		// normalizeAny returns the detected type and keeps the cleaned number for
		// getNormalizedNumber.
		assertEquals( BookNumber.CONST_ISSN, b.normalizeAny( "0378-5955" ) );
		assertEquals( "03785955", b.getNormalizedNumber() );
		assertEquals( BookNumber.CONST_ISBN, b.normalizeAny( "0306406152" ) );
		BookNumber bad = new BookNumber( "12-Z", null, BookNumber.CONST_ISBN );
		assertFalse( bad.normalize() );
		assertEquals( "12-Z", bad.getNormalizedNumber() );
	}
}
