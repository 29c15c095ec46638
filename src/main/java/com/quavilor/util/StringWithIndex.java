package com.quavilor.util;

/**
 * Pairs a string with a cursor, index. The cursor is never range-checked: moveIndex can push it
 * below 0 or past the end, after which the substring-based methods throw
 * StringIndexOutOfBoundsException.
 */
public class StringWithIndex{

	private String string = "";
	private int    index = 0;

	/**
	 * <code>StringWithIndex</code> constructor.
	 */
	public StringWithIndex(){
	}

	/**
	 * <code>StringWithIndex</code> constructor.
	 *
	 * @param newString string to construct. 
	 */
	public StringWithIndex(String newString){
		string = newString;
	}

	/**
	 * The <code>getFirstSection</code> method returns the string before the current index.
	 * 
	 * @return the left portion of the string before the current index.
	 */
	public String getFirstSection(){
		// index must lie between 0 and the length.
		return(string.substring(0,index));
	}

	/**
	 * The <code>getIndex</code> method returns the position of the internal seek pointer.
	 * 
	 * @return the position of the internal seek pointer.
	 */
	public int getIndex(){
		return(index);
	}

	/**
	 * The <code>getSecondSection</code> method returns the string past the current position of the internal seek pointer.
	 * 
	 * @return the right portion of the string past the current position of the internal seek pointer.
	 */
	public String getSecondSection(){
		return(string.substring(index, string.length()));
	}

	/**
	 * The <code>getString</code> method returns the internal string object.
	 * 
	 * @return the internal string object.
	 */
	public String getString(){
		return(string);
	}

	/**
	 * The <code>setString</code> method sets the string object in place of the internal string object.
	 * 
	 * @param newString string to use.
	 */
	public void setString(String newString){
		string = newString;
	}

	/**
	 * The <code>backChunk</code> method returns the last piece of {n} characters of the string from the current index.
	 * 
	 * @param size size of the substring to work with.
	 * @return the last piece of {n} characters of the string from the current index.
	 */
	public String backChunk(int size){
		// size must not exceed index; otherwise substring throws and the cursor stays put.
		String chunk = string.substring(index - size, index);
		index -= size;
		return(chunk);
	}

	/**
	 * The <code>countSubstrings</code> method counts the number of desired sub string found in the string.
	 * 
	 * @param substring sub string to find.
	 * @return the	number of desired sub string found in the string.
	 */
	public int countSubstrings(String substring){
		int count = 0;
		// Counts on a fresh copy, so this object's cursor is not moved. Its cursor starts one
		// before the string, as matches are sought from one past it, so an occurrence at
		// position 0 counts; overlapping ones count too: "aaaa" with "aa" gives 3.
		StringWithIndex indexedString = new StringWithIndex(this.getString());
		indexedString.moveIndex(-1);
		while(indexedString.hasMoreIndexes(substring)){
			indexedString.nextIndexOf(substring);
			count++;
		}
		return(count);
	}

	/**
	 * The <code>grabToLastIndex</code> method returns the substring of last occurence of the substring specified (after to starting offset of the current index for the occurence of the substring).
	 * 
	 * @param substring sub string to find.
	 * @return the substring of last occurence of the substring specified (after to starting offset of the current index for the occurence of the substring).
	 */
	public String grabToLastIndex(String substring){
		// Searches backwards from index + 1, so the match found starts no later than one past the
		// cursor. When nothing is found at or after the cursor it returns "" with the cursor unchanged.
		int temp = string.lastIndexOf(substring, index + 1);
		String chunk = "";
		if(temp >= index){
			chunk = string.substring(index, temp);
			index = temp;
		} // end of if
		return(chunk);
	}

	/**
	 * The <code>grabToNextIndex</code> method returns the substring of next occurence of the substring specified (after to starting offset of the current index for the occurence of the substring).
	 * 
	 * @param substring sub string to find.
	 * @return the substring of next occurence of the substring specified (after to starting offset of the current index for the occurence of the substring).
	 */
	public String grabToNextIndex(String substring){
		// Searching from index + 1 skips a match at the cursor itself, so repeated calls step
		// through successive matches. The cursor lands on the match, which is left out of the
		// chunk: cursor 1 on "a,b,c" gives ",b" and moves to 3. No match returns "" with the
		// cursor unchanged.
		int temp = string.indexOf(substring, index + 1);
		String chunk = "";
		if(temp > -1){
			chunk = string.substring(index, temp);
			index = temp;
		}
		return(chunk);
	}

	/**
	 * The <code>hasMoreIndexes</code> method returns whether or not another occurence of the sub string exists after the current seek pointer.
	 * 
	 * @param substring sub string to find.
	 * @return true if another occurence of the sub string exists after the current seek pointer.
	 */
	public boolean hasMoreIndexes(String substring){
		// An empty substring is never found, as in nextIndexOf.
		if(substring == null || substring.equals("")){return(false);}
		if(index + 1 <= string.length()){
			// Searches from index + 1, as nextIndexOf does.
			int temp = string.indexOf(substring, index + 1);
			if(temp > -1){
				return(true);
			}
		}
		return(false);
	}

	/**
	 * The <code>indexOf</code> method proxy <code>String.indexOf</code> with the internal string object.
	 * 
	 * @param substring sub string to find.
	 * @return value resulting from the search.
	 */
	public int indexOf(String substring){
		return(string.indexOf(substring));
	}
	/**
	 * The <code>indexOf</code> method proxy <code>String.indexOf</code> with the internal string object and a starting offset.
	 * 
	 * @param substring sub string to find.
	 * @param startPos position within the internal string to start the search.
	 * @return value resulting from the search.
	 */
	public int indexOf(String substring, int startPos){
		return(string.indexOf(substring, startPos));
	}

	/**
	 * The <code>lastIndexOf</code> method proxy <code>String.lastIndexOf</code> with the internal string object.
	 * 
	 * @param substring sub string to find.
	 * @return value resulting from the search.
	 */
	public int lastIndexOf(String substring){
		return(string.lastIndexOf(substring));
	}


	/**
	 * The <code>length</code> method returns the size of the internal string object.
	 * 
	 * @return the size of the internal string object.
	 */
	public int length(){
		return(string.length());
	}

	/**
	 * The <code>moveIndex</code> method moves the current seek pointer of the string by the amount specified.
	 * 
	 * @param distance number of characters to move the seek pointer.
	 */
	public void moveIndex(int distance){
		index += distance;
	}

	/**
	 * The <code>nextChunk</code> method returns the next {n} characters from the string from the current index specifed.
	 * 
	 * @param size number of characters to get.
	 * @return the next {n} characters from the string from the current index specifed.
	 */
	public String nextChunk(int size){
		// index + size must not exceed the length; on failure substring throws before the cursor
		// moves.
		String chunk = string.substring(index, index + size);
		index += size;
		return(chunk);
	}

	/**
	 * The <code>nextIndexOf</code> method finds the next point of the sub string specified.<br>
	 * Also advances the current seek pointer per method signature.
	 * 
	 * @param substring substring to find.
	 * @return the next point of the sub string specified.
	 */
	public int  nextIndexOf(String substring){
		// Check the string and substring variables
		if(string == null || string.equals("")){return(-1);}
		// Null or empty inputs return -1 and leave the cursor where it is.
		if(substring == null || substring.equals("")){return(-1);}
		int temp = string.indexOf(substring, index + 1);
		if(temp > -1){index = temp;}
		return(temp);
	}

	/**
	 * The <code>remainingLength</code> method returns the amount of the characters located after the current seek pointer to the end of the string.
	 * 
	 * @return the amount of the characters located after the current seek pointer to the end of the string.
	 */
	public int remainingLength(){
		// Negative once the cursor has been moved past the end.
		return(string.length() - index);
	}

	/**
	 * The <code>resetIndex</code> method sets the current seek pointer to zero (0);
	 */
	public void resetIndex(){
		index = 0;
	}

	/**
	 * The <code>substring</code> method returns the substring of the string per parameter specifications.<br>
	 * The starting position is included in the result, the ending position is not.
	 * 
	 * @param begin starting position within the string.
	 * @param end ending position within the string.
	 * @return the substring desired.
	 */
	public String substring(int begin, int end){
		return(string.substring(begin, end));
	}

	/**
	 * The <code>substring</code> method returns the substring of the string per parameter specifications.<br>
	 * The starting position is included in the result.
	 * 
	 * @param begin starting position within the string.
	 * @return the substring desired.
	 */
	public String substring(int begin){
		return(string.substring(begin));
	}
}
