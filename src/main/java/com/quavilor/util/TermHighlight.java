/*
 * Marks search terms inside plain text by wrapping each matching word, or the matching part of a
 * word, in a pair of literal start and end marker strings. highlight splits the data on spaces and
 * tests each word first against the plain query terms and then against the wildcard terms.
 * Characters from a punctuation list, read from a system property, decide where a match may begin
 * and end, and findFirstPunctuation locates where wildcard matches stop. highlightOld instead
 * searches the whole text for every term framed by every pair of punctuation characters, using the
 * private replace helper. Both return text beginning with "$html$" unchanged and ignore stop
 * words, and main times 100 runs of each on a sample string.
 */
package com.quavilor.util;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class TermHighlight 
{
	/**
	 * Stop lists are comma-delimited with a comma at each end, so the lookup of ","+word+","
	 * matches whole entries only: "an" is found, but "and" is not found inside it.
	 */
	private static final String stopWordsENG=",a,an,and,are,as,at,be,but,by,for,from,had,have,her,his,in,is,it,not,of,on,or,that,the,this,to,was,which,with,you,";
	private static final String stopWordsSPA=",el,la,los,las,a,al,de,del,uno,unos,un,dos,cada,y,o,pero,si,en,entre,con,sin,por,para,";
	// wildcard characters; '?' and '*' are also hard coded in the procedures below
	private static final String wild="?*";
	
	/**
	 * Returns the words rejoined by single spaces, so runs of spaces in data collapse to one and
	 * outer spaces are dropped; on any exception the space-padded input is returned instead.
	 */
	public static String highlight(String data,String term,String attribute,String language)
	{
		if(data.trim().startsWith("$html$"))
			return data;
			
		// Every character of this string counts as a delimiter; the default also holds space, '?'
		// and '*', which is why wildcards are exempted when the term is cleaned below.
		String punc=System.getProperty("quavilor.punctuation","[]$!.@#%^&*()-+=';:,?/\\\" ");
		
		// highlight markers
		String fontStart="|$$#^#$$|";
		String fontEnd="|$$#*#$$|";
		// A property quavilor.stop.words.<language> in the same comma-wrapped format overrides the
		// built-in lists; any language other than eng or spa falls back to English.
		String stopWords=System.getProperty("quavilor.stop.words."+language,"");
		if(stopWords.equals(""))
		{
			if(language.equalsIgnoreCase("eng"))
				stopWords=stopWordsENG;
			else if(language.equalsIgnoreCase("spa"))
				stopWords=stopWordsSPA;
			else
				stopWords=stopWordsENG;
		}

		// The padding does not change the tokens below, since StringTokenizer skips the extra
		// spaces, but it does show in the value returned from the catch block.
		data=" "+data+" ";

		char[] cA=term.toCharArray();
		// Non-wildcard punctuation in the term becomes a space, so "rock-roll" splits into the two
		// terms "rock" and "roll".
		for(int p=0;p<cA.length;p++)
		{
			if(punc.indexOf(cA[p])!=-1 && wild.indexOf(cA[p])==-1)
				cA[p]=' ';
		}
		String newTerm=new String(cA);
		// Each doubled wildcard pair is handed to StringEx.replace with its single character, e.g.
		// "ban**" is passed with "**" and "*".
		for(int i=0;i<wild.length();i++) // handle double chars here
		{
			String doubleC=new String(new char[] { wild.charAt(i),wild.charAt(i) });
			String singleC=new String(new char[] { wild.charAt(i) });
			
			newTerm=StringEx.replace(newTerm,doubleC,singleC);	
		}
		StringBuffer buffer = new StringBuffer();
		StringTokenizer stTerm = new StringTokenizer(newTerm, " ");
		ArrayList termList=new ArrayList();
		ArrayList wildList=new ArrayList();
		
		while (stTerm.hasMoreTokens())
		{
			// Terms are lowercased here and compared against a lowercased copy of each word, so
			// matching ignores case while the word's own casing is what gets wrapped.
			String tmp=stTerm.nextToken().toLowerCase();
			if(stopWords.indexOf(","+tmp+",")==-1)
			{
				termList.add(tmp);
				// if the term has a wild card char, handle it in a special place;
				for(int w=0;w<wild.length();w++)
				{
					// A token holding any wildcard leaves termList and goes only to wildList; a
					// lone "?" or "*" is dropped entirely.
					if(tmp.indexOf(wild.charAt(w))!=-1)
					{
						if(tmp.length()>1)
							wildList.add(tmp);							
						
						termList.remove(tmp);						
						
					}
				}
			}
		} // end list building
			
		String[] termArray=(String[])termList.toArray(new String[termList.size()]);
		String[] wildArray=(String[])wildList.toArray(new String[wildList.size()]);
		// Data words are split on spaces alone, so attached punctuation stays in the word and the
		// branches below decide whether it bounds a match.
		StringTokenizer stData = new StringTokenizer(data, " ");
		boolean found;
		boolean leftTrunk;
		boolean rightTrunk;
		String word;
		String wordLower;
		String termLower;
		String wildLower;
		int pos;
		int closePos;
		int subPos;
		char c;
		try
		{
			while (stData.hasMoreTokens())
			{
				word=stData.nextToken();
				wordLower=word.toLowerCase();
				found=false;
				// Plain terms are tried in query order and the first that marks the word wins;
				// only the first occurrence of a term inside the word is examined.
				for(int t=0;t<termArray.length;t++)
				{
					termLower=termArray[t];
					pos=wordLower.indexOf(termLower);
					if(pos!=-1)
					{
						if(word.length()==termArray[t].length()) // just the word
						{
							word=fontStart+word+fontEnd;

							found=true;
							
						}
						else if(pos==0 && word.length()>termArray[t].length()) // need to check last char
						{
							// The term starts the word, so the next char must be punctuation:
							// "banana)." gives marker+"banana"+marker+").", while "bananas" fails
							// and no later branch is tried for this term.
							c=word.charAt(termArray[t].length());

							if(punc.indexOf(c)!=-1)
							{
								word=fontStart+word.substring(0,termArray[t].length())+fontEnd+word.substring(termArray[t].length());
								found=true;
							}
						}
						else if(word.length()>=termArray[t].length()+1) // handle other trimming
						{	
							// Reached only with pos above 0, since pos 0 was settled by the
							// branches above; the char before the term must be punctuation.
							c=word.charAt(pos-1);
                         
							if(punc.indexOf(c)!=-1)
							{
								if(word.length()==termArray[t].length()+1) // just one delimited side trimmed off
								{
									word=word.substring(0,pos)+fontStart+word.substring(pos,pos+termArray[t].length())+fontEnd+word.substring(pos+termArray[t].length());									
									found=true;
								}
								else // two delimiters
								{
									// The term ends the word, e.g. "(2:21).--Banana": pos is 9,
									// char 8 is '-', and 9+6 reaches the length 15, so only the
									// tail "Banana" is wrapped.
									if(pos+termArray[t].length()>=word.length())
									{
										word=word.substring(0,pos)+fontStart+word.substring(pos,pos+termArray[t].length())+fontEnd;
										found=true;
									}
									else
									{
										// The term sits mid-word and the char after it must also
										// be punctuation: "(Banana)." gives "(" + marked "Banana"
										// + ").".
										c=word.charAt(pos+termArray[t].length());
										if(punc.indexOf(c)!=-1)
										{
											word=word.substring(0,pos)+fontStart+word.substring(pos,pos+termArray[t].length())+fontEnd+word.substring(pos+termArray[t].length());
											found=true;
										}
									}
								}
							}							
						}
					}
					if(found)
						break;
				}
				// Wildcard terms are tried only when no plain term marked the word.
				if(!found)
				{
					for(int t=0;t<wildArray.length;t++)
					{
						// truncation flags are set again for each wildcard term
						leftTrunk=false;
						rightTrunk=false;
						wildLower=wildArray[t];
						
						// A leading or trailing '?' or '*' is stripped and recorded as a flag;
						// both characters are treated alike, letting the marking extend past the
						// literal text on that side.
						if((wildLower.charAt(0)=='?' || wildLower.charAt(0)=='*') && (wildLower.charAt(wildLower.length()-1)=='?' || wildLower.charAt(wildLower.length()-1)=='*'))							
						{
							wildLower=wildLower.substring(1,wildLower.length()-1); // remove left and right trunk chars
							leftTrunk=true;
							rightTrunk=true;
						}
						else if(wildLower.charAt(0)=='?' || wildLower.charAt(0)=='*')
						{
							wildLower=wildLower.substring(1); // remove left trunk char
							leftTrunk=true;
							
						}
						else if(wildLower.charAt(wildLower.length()-1)=='?' || wildLower.charAt(wildLower.length()-1)=='*')
						{
							wildLower=wildLower.substring(0,wildLower.length()-1); // remove right trunk char
							rightTrunk=true;
						}	
						
						// A wildcard inside the term is not stripped and is searched for
						// literally.
						pos=wordLower.indexOf(wildLower);
						
						if(pos!=-1)
						{
							// A match at the word start with right truncation is marked from index
							// 0 to findFirstPunctuation, e.g. "kany*" on "kanyoka)" marks
							// "kanyoka".
							if(pos==0 && rightTrunk)
							{
								// highlight up to the first punctuation mark of the word
								closePos=findFirstPunctuation(word,punc);
								if(closePos==-1)
									word=fontStart+word+fontEnd;
								else
									word=fontStart+word.substring(0,closePos)+fontEnd+word.substring(closePos); // leave the word with the punc mark.
								
								found=true;
							}
							else if(pos>0 && rightTrunk && !leftTrunk)
							{	
								// Right truncation only, mid-word: the char before the match must
								// be punctuation, then marking runs from after the prefix
								// punctuation to the suffix punctuation or word end, e.g. "ban*"
								// on "(banana)" marks "banana".
								c=word.charAt(pos-1);
								
								if(punc.indexOf(c)!=-1)
								{
									closePos=findFirstPunctuation(word.substring(0,pos),punc);
									subPos=findFirstPunctuation(word.substring(pos),punc);
									if(subPos==-1)
										subPos=word.length()-pos;

									if(closePos==-1)
									{
										word=fontStart+word.substring(0,pos+subPos)+fontEnd+word.substring(pos+subPos);								
									}
									else
									{
										word=word.substring(0,closePos+1)+fontStart+word.substring(closePos+1,pos+subPos)+fontEnd+word.substring(pos+subPos);
									}
									found=true;
								}
							}
							else if(leftTrunk && !rightTrunk)
							{
								// The word keeps its casing while wildLower is lowercase, so
								// "Banana" for "*banana" skips this test and is marked by the else
								// branch with closePos -1, starting at index 0.
								if(word.equals(wildLower))
								{
									word=fontStart+word+fontEnd;
									found=true;
								}
								else
								{
									// A match that ends the word needs no punctuation after it.
									if(pos+wildLower.length()==word.length() || punc.indexOf(word.charAt(pos+wildLower.length()))!=-1)
									{
										// For "*nana" on "banana,": pos is 2, ',' follows,
										// closePos 6 is past pos, so "banana" is marked from the
										// word start.
										closePos=findFirstPunctuation(word,punc);
										
										if(closePos>pos)
										{
											word=fontStart+word.substring(0,closePos)+fontEnd+word.substring(closePos);										
										}
										else
										{									
											word=word.substring(0,closePos+1)+fontStart+word.substring(closePos+1,pos+wildLower.length())+fontEnd+word.substring(pos+wildLower.length());
										}
										found=true;
									}
								}
							}
							else if(leftTrunk && rightTrunk)
							{
								// Reached only with pos above 0 and without a delimiter check,
								// e.g. "*nan*" on "(banana)": pos 3, prefix "(ban" gives closePos
								// 0, suffix "nana)" gives subPos 4, marking "banana".
								closePos=findFirstPunctuation(word.substring(0,pos),punc);
								subPos=findFirstPunctuation(word.substring(pos),punc);
								
								if(subPos==-1)
									subPos=word.length()-pos; // assume continues to the end

								if(closePos==-1)
								{
									word=fontStart+word.substring(0,pos+subPos)+fontEnd+word.substring(pos+subPos);								
								}
								else
								{									
									word=word.substring(0,closePos+1)+fontStart+word.substring(closePos+1,pos+subPos)+fontEnd+word.substring(pos+subPos);
								}
								
								found=true;
							}							
						}
						if(found)
							break;
					}
				}
				buffer.append(word+" ");
				
			}
			
		}
		catch(Exception e)
		{
			System.out.println("Error ("+e.getMessage()+") in term highlighting. Term="+term+", Data="+data);
			e.printStackTrace();
			return data;
		}
		
		return buffer.toString().trim();
	}
		
	/**
	 * Returns the index of the first character of punc, taken in punc's order, that occurs in
	 * word, or -1; this is not always the leftmost punctuation: with the default list "ab(c.d"
	 * gives 4 because '.' is listed before '('.
	 */
	private static int findFirstPunctuation(String word,String punc)
	{
		int pos;
		for(int i=0;i<punc.length();i++)
		{
			pos=word.indexOf(punc.charAt(i));
			if(pos!=-1)
				return pos;
		}
		return -1;
	}
	
	/**
	 * Scans the whole text rather than words: for every ordered pair of punctuation chars and
	 * every term it wraps each case-insensitive occurrence of start+term+end, leaving the
	 * delimiters outside the markers.
	 */
	public static String highlightOld(String data,String term,String attributes,String language)
	{
		if(data.trim().startsWith("$html$"))
			return data;
		
		String punc=System.getProperty("quavilor.punctuation","[]$!.@#%^&*()-+=';:,?/\\\" ");
		String fontStart="|$$#^#$$|";
		String fontEnd="|$$#*#$$|";
		String stopWords=System.getProperty("quavilor.stop.words."+language,"");
		if(stopWords.equals(""))
		{
			if(language.equalsIgnoreCase("eng"))
				stopWords=stopWordsENG;
			else if(language.equalsIgnoreCase("spa"))
				stopWords=stopWordsSPA;
			else
				stopWords=stopWordsENG;
		}
		
		// Here the padding matters: space is in punc, so it supplies a delimiter before the first
		// word and after the last.
		data=" "+data+" ";

		// strip punctuation from the term, except spaces and wildcards
		for(int p=0;p<punc.length();p++)
		{	
			char[] c={punc.charAt(p)};
			if(c[0] != ' ' && c[0] != '?' && c[0] != '*') term = StringEx.replace(term,new String(c),"");
		}
		
		ArrayList aWords=new ArrayList();
		StringTokenizer st = new StringTokenizer(term, " ");
		while (st.hasMoreTokens())
		{
			aWords.add(st.nextToken());
		}
		String word="";
		char startChar;
		char endChar;

		int tLeft;
		int tRight;
		String replace;
		// The default 25-character list gives 625 delimiter pairs, each running a full search of
		// the data for every term.
		for(int i=0;i<punc.length();i++)
		{
			for(int j=0;j<punc.length();j++)
			{
				for(int k=0;k<aWords.size();k++)
				{
					word=(String)aWords.get(k);
					
					// Stop words and one-character terms are skipped, which also drops a lone
					// wildcard.
					if((stopWords.indexOf(","+word.toLowerCase()+",")<0 && word.length()>1))
					{
						startChar=punc.charAt(i);
						endChar=punc.charAt(j);
	
						// tLeft and tRight are the delimiter chars kept outside the markers: 1
						// leaves the framing punctuation unmarked, 0 means that side has no
						// delimiter in the search text.
						tRight=1;
						tLeft=1;
						replace=startChar+word+endChar;
						
						if((word.charAt(0)=='?' || word.charAt(0)=='*') && (word.charAt(word.length()-1)=='?' || word.charAt(word.length()-1)=='*'))							
						{
							replace=word.substring(1,word.length()-1);
							tLeft=0;
							tRight=0;
							// the same for every punctuation pair, and the marked text still
							// holds it, so it is marked on the first pair only
							if(i>0 || j>0)
								continue;
						}
						else if(word.charAt(0)=='?' || word.charAt(0)=='*')
						{
							// Left wildcard: the search text is the term minus its first char plus
							// endChar, so "*nana" matches inside " banana " and only "nana" is
							// marked.
							replace=word.substring(1)+endChar;
							tLeft=0;							
						}
						else if(word.charAt(word.length()-1)=='?' || word.charAt(word.length()-1)=='*')
						{
							replace=startChar+word.substring(0,word.length()-1);
							tRight=0;
						}	

						data=replace(data,replace,fontStart,fontEnd,tLeft,tRight);
					}
				}
			}
		}
		
		return data.trim();
	}
	
	/**
	 * Runs each method 100 times on a sample track list with the term "banana", printing elapsed
	 * milliseconds and the last result; the one-second sleep separates the two timings.
	 */
	public static void main(String[] args)
	{
		String data="Dibwe diambula kabanda (3:02).--Lutuku & a bene kanyoka (2:48).-- Ebu bwale kemai (2:22).--Katumbo (1:42).--Seya wa mama ndalamba (2:21).--Banana (2:01).--Twai tshinaminai (1:01).--Missa Luba: Kyrie (2:03); Gloria (2:39); Credo (4:06); Sanctus (1:36); Benedictus (:52); Agnus Dei (1:52).";
		String term="banana";
		String attributes="style=\"background-color: #FFFF80\"";
		String language="eng";
		String highlighted="";
		
		long start=System.currentTimeMillis();
		for(int i=0;i<100;i++)
		{
			highlighted=highlight(data,term,attributes,language);
		}
		System.out.println("New Time: "+(System.currentTimeMillis()-start)+" ms");
		System.out.println(highlighted);
		
		try
		{
			Thread.sleep(1000);
		}
		catch(Exception e){}
		
		start=System.currentTimeMillis();
		for(int i=0;i<100;i++)
		{
			highlighted=highlightOld(data,term,attributes,language);
		}
		System.out.println("Old Time: "+(System.currentTimeMillis()-start)+" ms");

		System.out.println(highlighted);
	}
	
	
	/**
	 * Inserts startTag after truncateLeft chars and endTag before truncateRight chars of every
	 * case-insensitive occurrence of find; any null string argument returns sInput unchanged.
	 */
	private static String replace(String sInput,String find,String startTag, String endTag,int truncateLeft,int truncateRight)
	{
		if((sInput == null) || (find == null) || (startTag == null) || (endTag == null)) return sInput;
		
		String sUpperInput = sInput.toUpperCase();
		String sUpperFind = find.toUpperCase();
		
		int start = 0;
		int pos = sUpperInput.indexOf(sUpperFind, start);
		
		while(pos >= 0)
		{
			// With " Banana Banana ", find " banana " and both truncations 1, the hit at 0 becomes
			// " "+startTag+"Banana"+endTag+" Banana "; with 9-char tags the next search starts at
			// 0+8-1+18=25.
			sInput = sInput.substring(0, pos+truncateLeft) + startTag + sInput.substring(pos+truncateLeft, pos+find.length()-truncateRight) + endTag + sInput.substring(pos+find.length()-truncateRight);
			sUpperInput = sInput.toUpperCase();
			// the next search starts at the delimiter kept after the end tag, which may begin a repeat
			start = pos + find.length() - truncateRight + startTag.length() + endTag.length();
			pos = sUpperInput.indexOf(sUpperFind, start);
		}
		
		return sInput;
	}
}
