package com.quavilor.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.RandomAccessFile;

/**
 * timeit stores a hit count and a total time per line number in a binary file, 8 bytes a line:
 * the count, then the total in milliseconds, each a 4-byte int. main
 * scans a source file to its class declaration and opening brace.
 */
public class Profiler
{
  //int is 4 bytes, and we need a count and a total collected
  static int m_totalTime = 0;
  static long m_startTime = System.currentTimeMillis();
  
  static File profileFile = new File("c:\\aaa\\profile.out");
  static File fileToProfile = new File("d:\\projects\\webmt\\ipac\\ui\\com\\epixtech\\jsp\\searchjsp.java");
  
  public static void main(String[] args) throws Exception
  {
    //read the file to profile
    BufferedReader inFile = new BufferedReader(new FileReader("d:/projects/webmt/ipac/ui/com/epixtech/jsp/searchjsp.java"));
    //creating new file just keeps us from over writing the original
    BufferedWriter outFile = new BufferedWriter(new FileWriter("d:/projects/webmt/ipac/ui/com/epixtech/jsp/searchjspz.java"));
    
    //look for the class name
    String curline = "";
    boolean foundClass = false;
    while(!foundClass)
    {
      // Assumes a class declaration exists. At end of file readLine gives null and trim throws.
      curline = inFile.readLine().trim();
      //could have comments before the class def...
      //so dont count on startWith for good logic
      if (!curline.startsWith("//")
        && (curline.indexOf(" class ") > 0))
        foundClass = true;
    }
    
    //now find the opening {
    boolean foundOpeningBrace = false;
    // Looks for a brace anywhere in the trimmed line, also a line holding only "{".
    if (curline.indexOf("{") >= 0)
        foundOpeningBrace = true;

    while (!foundOpeningBrace)
    {
      curline = inFile.readLine().trim();
      if (curline.indexOf("{") >= 0)
        foundOpeningBrace = true;
    }

    inFile.close();
    outFile.flush();
    outFile.close();
  }
  
  
  public static void timeit(long lineNbr) throws Exception
  {
    // Milliseconds since the previous call, or since class load for the first call, cut to int.
    int curTimeSinceLastCall = (int) (System.currentTimeMillis() - m_startTime);
    try (RandomAccessFile profileRAF = new RandomAccessFile(profileFile, "rw"))
    {
      // For line 3, the count is read at byte 24 and the total at byte 28. readInt throws
      // EOFException if the file is shorter.
      profileRAF.seek(lineNbr * 8);
      int curTimesExecuted = profileRAF.readInt();
      profileRAF.seek(lineNbr * 8);
      profileRAF.writeInt(curTimesExecuted + 1);
      profileRAF.seek(lineNbr * 8 + 4);
      int curTotalTime = profileRAF.readInt();
      profileRAF.seek(lineNbr * 8 + 4);
      profileRAF.writeInt(curTotalTime + curTimeSinceLastCall);
    }
    
    m_startTime = System.currentTimeMillis();
  }
}
