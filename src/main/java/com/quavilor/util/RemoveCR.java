/*
 * Interactive console tool that asks on standard input for an input path and an output path,
 * answering Q to quit, and then copies the input line by line. Because readLine drops each line's
 * terminator, whether CR, LF or CRLF, the output holds all lines joined with no separators.
 */
package com.quavilor.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;

public class RemoveCR
{
  public static void main(String[] args)
  {
    String inFile = "";
    String outFile = "";
    String curLine = null;

    System.out.println("\nThis utility will remove Carriage Returns from a file.\n\n");
    
    try
    {
      BufferedReader keyboardInput = new BufferedReader( new InputStreamReader( System.in ) );

      System.out.println("\nEnter INPUT file to process or Q to quit:");
      inFile = keyboardInput.readLine().trim();
      if (inFile.equalsIgnoreCase("Q"))
      {
        return;
      }

      System.out.println("\nEnter OUTPUT file or Q to quit:");
      outFile = keyboardInput.readLine().trim();
      if (outFile.equalsIgnoreCase("Q"))
      {
        return;
      }
          
      System.out.println("Removing <CR> from file: " + inFile);
      BufferedReader inData = new BufferedReader(new FileReader(inFile));
      BufferedWriter outData = new BufferedWriter(new FileWriter(outFile));
      
      while ((curLine = inData.readLine()) != null)
      {
        // Writes only the line's text; the terminator removed by readLine is not written back.
        outData.write(curLine, 0, curLine.length());
      }

      outData.flush();
    }
    catch(Exception e)
    {
      // Any failure, including an unreadable file or closed input, is printed, and "Done!" still
      // follows.
      System.out.println("Exception: " + e);
    }
    System.out.println("Done!");
  }
}
