/*
 * Builds a one-question DNS query in a byte buffer, sends it over UDP to port 53 and parses the
 * reply into header fields and parallel record arrays. Callers go through setMessage, then
 * sendMessage, then receiveMessage, and then read the results through the getters or printMessage.
 * The query and the reply share the q_msg buffer. Parsing moves through the reply using the pos
 * field, which outDNSdomain sets to the last byte of each name it reads.
 */
package com.quavilor.util;

import java.awt.TextArea;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DNSRequest 
{
  //Datagram package buffer
  static final int msglen=1024;
  /**
   * Holds the outgoing query and is then overwritten by the received reply, so setMessage must run
   * again before the next sendMessage.
   */
  byte[] q_msg = new byte[msglen];
  int q_msg_len; //query message len - how much of q_msg is actually used
  DatagramSocket dgs;
  //actual position in message buffer - used for retrieving answers
  int pos;
  /**
   * Kept between 4096 and 32767, so its hex form always has four digits and toByte yields exactly
   * two bytes.
   */
  int query_id;
  //Header field values
  int f_QR; //Query or response
  int f_opcode = 0; //Standard query, inverse or status
  int f_AA; //Authoritative answer
  int f_TC; //Truncated
  int f_RD = 1;
  int f_RA;
  int f_rcode;
  //Query
  int q_num;

  //Resource records
  int aRR_num; //answer num
  int aaRR_num; //authority records num
  int aadRR_num; //additional records num
  /**
   * Count of records actually parsed; getMessage lowers it when the reply runs short, and every
   * indexed getter checks against it.
   */
  int RR_total; //total num of answers
  String RR_dnames[]; 
  String RR_rdata[];
  int RR_type[];
  int RR_dlength[];
  int RR_mxpref[];
  int id;

  //Opcodes and query types
  static final int OP_ST_QUERY = 0x0;
  static final int OP_IN_QUERY = 1;
  static final int OP_SER_STATUS = 2;
  public static final int QT_A = 1;
  static final int QT_NS = 2;
  static final int QT_CNAME = 5;
  public static final int QT_PTR = 12;
  public static final int QT_HINFO = 13;
  public static final int QT_MX = 15;
  public static final int QT_TXT = 16;
  
  /**
   * Template copied into each query; setMessage overwrites the first two id bytes with query_id.
   */
  static final byte[] header = { 0x0, 0x2, //id = 2
			   0x1, 0x0, //recursion desired
			   0x0, 0x1, //no. of questions = 1
			   0x0, 0x0, //no. RRs in answer= 0
			   0x0, 0x0, //no. RRs in authority= 0
			   0x0, 0x0 // no. RRs in additional= 0
			 };
  //Static header length
  static final int head_len=12;
  /**
   * Static, so each constructor call changes debug output for every instance.
   */
  static boolean debug=true;

  int query_type;
  
  //Constructor
  public DNSRequest(boolean deb, int timeo)
  {
    try
    {
      dgs = new DatagramSocket();
      // The timeout makes receive throw once it expires, and receiveMessage turns that into -1.
      dgs.setSoTimeout(timeo);
    } catch (Exception e) { };
    // Random start in 4096..32766, so separate instances are unlikely to share ids.
    query_id=4096+(int)(28671*Math.random());
    debug=deb;
  }
  
  public DNSRequest(boolean deb)
  {
    try
    {
      dgs = new DatagramSocket();
      dgs.setSoTimeout(1000);
    } catch (Exception e) { };
    query_id=4096+(int)(28671*Math.random());
    debug=deb;
  }

  public DNSRequest()
  {
     this(false);
  }

  public String getAnswer(int i)
  {
    if ((i>=0) && (i<RR_total))
      return RR_rdata[i];
    else
      return null;
  }

  public int getAnswersTotal()
  {
    return RR_total;
  }

  public String getDomainName(int i)
  {

    if ((i>=0) && (i<RR_total))
      return RR_dnames[i];
    else
      return null;
  }

  public int getMXPreference(int i)
  {
    // Returns -1 for any record that is not MX, including A or NS records at a valid index.
    if ((i<RR_total) && (RR_type[i] == QT_MX))
      return RR_mxpref[i];
    else
      return -1;
  }

  public int getNumberOfAdditionalRec()
  {
    return aadRR_num;
  }

  public int getNumberOfAnswers()
  {
    return aRR_num;
  }

  public int getNumberOfAuthorityRec()
  {
    return aaRR_num;
  }

  public int getReturnCode()
  {
    return f_rcode;
  }

  public int getType(int i)
  {
    if ((i>=0) && (i<RR_total))
      return RR_type[i];
    else
      return -1;
  }

  //Parse the message from buf, store info and return 0
  private int getMessage(byte[] buf, int buf_len)
  {
    // Too short for a header: the counts are zeroed so the getters see no records, but the flag
    // fields keep their earlier values.
    if (buf_len<head_len)
    {
      aRR_num=0;
      aaRR_num=0;
      aadRR_num=0;
      RR_total=0;
      return 0;
    }
    
    // Header bit fields are read with bit 0 as the most significant bit. Example: byte 2 = 0x81
    // gives QR=1, opcode=0, RD=1.
    id=Bytes2Int(buf[0], buf[1]);
    f_QR = fromByte(buf[2], 0, 1);
    f_opcode = fromByte(buf[2], 1, 4);
    f_AA = fromByte(buf[2], 5, 1);
    f_TC = fromByte(buf[2], 6, 1);
    f_RD = fromByte(buf[2], 7, 1);

    f_RA = fromByte(buf[3], 0, 1);
    f_rcode = fromByte(buf[3], 4, 4);

    q_num = Bytes2Int(buf[4], buf[5]);

    aRR_num = Bytes2Int(buf[6], buf[7]);
    aaRR_num = Bytes2Int(buf[8], buf[9]);
    aadRR_num = Bytes2Int(buf[10], buf[11]);

    // Answer, authority and additional records are parsed as one sequence. printMessage later uses
    // aRR_num and aaRR_num to find the section boundaries.
    RR_total=aRR_num+aaRR_num+aadRR_num;
    if (RR_total>0)
    {
      RR_dnames=new String[RR_total];
      RR_type=new int[RR_total];
      RR_rdata=new String[RR_total];
      RR_dlength=new int[RR_total];
      RR_mxpref=new int[RR_total];
      // Skips the question name, leaving pos on its terminating zero. The += 4 then puts pos on
      // the last byte of the question's type and class, so each record's name starts at pos+1.
      outDNSdomain(buf, head_len, buf_len, 0, -1);
      pos+=4; //move past type and class
      for(int j=0; j< RR_total; j++)
      {
        //skip to the next record
        RR_dnames[j] = outDNSdomain(buf, pos+1, buf_len, 0, -1);
        // At least the ten fixed bytes (type, class, TTL, data length) must follow the name.
        // Otherwise parsing stops and only the complete records so far are kept.
        if ((RR_dnames[j]==null) || (pos+10>=buf_len)) { 
		RR_total=j;
		break; 
	}
        if(debug) Log.msg('i', "DNSRequest", "", "Position just after dom. name: "+pos);
        RR_type[j] = Bytes2Int(buf[pos+1], buf[pos+2]);
        RR_dlength[j] = Bytes2Int(buf[pos+9], buf[pos+10]);
        if(RR_type[j] == 1)
        { //A record
          if (pos+14>=buf_len) {
            RR_total=j;
            break;
          }
          RR_rdata[j]=new String(Byte2Int(buf[pos+11])+"."+Byte2Int(buf[pos+12])
	    +"."+Byte2Int(buf[pos+13])+"."+Byte2Int(buf[pos+14]));
	  // Leaves pos on the last rdata byte, ready for the next record's name at pos+1.
	  pos+=14;
	}
	else if(RR_type[j] == QT_MX)
	{ // Pref
	  if (pos+12>=buf_len) {
	    RR_total=j;
	    break;
	  }
	  RR_mxpref[j]=Bytes2Int(buf[pos+11], buf[pos+12]);
	  // Moves the name start past the two preference bytes. outDNSdomain resets pos itself, so
	  // only the argument pos+11 is affected.
	  pos+=2;
          RR_rdata[j]=outDNSdomain(buf, pos+11, buf_len, RR_type[j], RR_dlength[j]);
	} else {
          RR_rdata[j]=outDNSdomain(buf, pos+11, buf_len, RR_type[j], RR_dlength[j]);
	}
        if (RR_rdata[j]==null) {
	  // Advances over the fixed fields and the declared data length instead of relying on a name
	  // end.
	  pos+=10+RR_dlength[j]; 
	}
	if(debug) Log.msg('i', "DNSRequest", "", "After retrieving RR - pos: "+pos+" type: "+RR_type[j]+" length: "+RR_dlength[j]);
      }//for
    }//if

    return 0;
  }

  //Set query message for qu to query type qt and return the length of the message
  public int setMessage(String qu, int qt)
  {
    int iter;
    int qdlen;
    String inQueryDomain;
    StringBuffer br;
    
    // Wraps from 32767 back to 4096 so the id stays four hex digits.
    query_id=query_id==32767?4096:query_id+1; //produce different query id

    if((qt==QT_PTR) && (qu.indexOf("in-addr.arpa")==-1))
    { //Turn a.b.c.d -> d.c.b.a.in-addr.arpa
      br = new StringBuffer();
      int lastbound=qu.length()-1;
      while(lastbound>=0)
      {
        int prevbound=qu.lastIndexOf(".", lastbound);
	br.append(qu.substring(prevbound+1, lastbound+1)+".");
	lastbound=prevbound-1;
      }
      inQueryDomain=new String(br.toString()+"in-addr.arpa");
    }
    else
      inQueryDomain=new String(qu);

    //Insert question
    //Copy header
    for(iter=0;iter<head_len; iter++)
      q_msg[iter]=header[iter];
    //set id
    byte[] bt = new byte[2];
    // Integer.toHexString gives lowercase digits; for example, 4097 becomes "1001" and is stored
    // as 0x10, 0x01.
    toByte(Integer.toHexString(query_id), bt, 0);
    q_msg[0] = bt[0];
    q_msg[1] = bt[1];
    qdlen=toDNSdomain(q_msg, head_len, inQueryDomain.length(), inQueryDomain.getBytes());

    //setup RR query type
    int pos=head_len+qdlen;

    // Only the low byte of qt is written, so types must be below 256; class is fixed at 1
    // (Internet).
    q_msg[pos]=0x0;
    //query type
    q_msg[pos+1]=(byte)qt;
    //setup class
    q_msg[pos+2]=0x0;
    q_msg[pos+3]=0x1;

    q_msg_len=pos+4;

    return q_msg_len;
  }

  /**
   * O may be a TextArea, FileOutputStream or PrintStream; append ignores any other type. Returns
   * -1 only if a write throws IOException.
   */
  public int printMessage(Object O)
  {
    try
    {
    append(O, "HEADER: \n");
    append(O, "  opcode = ");
    if(f_opcode==0)
      append(O, "QUERY");
    else if(f_opcode==OP_SER_STATUS)
      append(O, "SERVER STATUS REQUEST");
    else if(f_opcode==OP_IN_QUERY)
      append(O, "INVERSE QUERY");
    append(O, ", id = "+id);
    append(O, ", rcode = ");
    if(f_rcode==0)
      append(O, "NOERROR\n");
    else if(f_rcode==3)
      append(O, "NAME_ERROR\n");
    else if(f_rcode==2)
      append(O, "SERVFAIL\n");
    else
      append(O, f_rcode+"\n");
    
    append(O, "  header flags: ");
    if(f_QR==1)
      append(O, "response");
    else
      append(O, "query");
    if(f_TC==1)
      append(O, ", truncated");
    if(f_AA==0)
      append(O, ", non-authoritative answer");
    else
      append(O, ", authoritative answer");
    if(f_RD==1)
      append(O, ", want recursion");
    if(f_RA==1)
      append(O, ", recursion available\n");
    else
      append(O, ", recursion is not available\n");
    append(O, "  questions = 1, answers = "+aRR_num+", authority records = "+aaRR_num+", additional = "+aadRR_num+"\n");

    for(int iter=0; iter<RR_total; iter++)
    {
      // Prints a section heading when the index reaches the first record of a non-empty section.
      if((iter==0) && (aRR_num>0))
        append(O, "ANSWERS: \n");
      else if ((iter==aRR_num) && (aaRR_num>0))
	append(O, "AUTHORITY RECORDS: \n");
      else if ((iter==(aRR_num+aaRR_num)) && (aadRR_num>0))
        append(O, "ADDITIONAL RECORDS: \n");

      if(RR_dnames[iter].length()>0)
        append(O, " -> "+RR_dnames[iter]+"\n");
      else
        append(O, " -> (root)\n");
      if(RR_type[iter]==QT_A)
        append(O, "    internet address = ");
      else if(RR_type[iter]==QT_CNAME)
	append(O, "    canonical name = ");
      else if(RR_type[iter]==QT_PTR)
	append(O, "    name = ");
      else if(RR_type[iter]==QT_NS)
	append(O, "    nameserver = ");
      else if(RR_type[iter]==6)
	append(O, "    origin = ");
      else if(RR_type[iter]==QT_HINFO)
        append(O, "    host information  CPU = ");
      else if(RR_type[iter]==QT_MX)
	append(O, "   preference = "+RR_mxpref[iter]+", mail exchanger = ");
      else if(RR_type[iter]==QT_TXT)
	append(O, "   text = ");
      else 
        append(O, "    type ("+RR_type[iter]+") = ");
      append(O, RR_rdata[iter]+"\n");
    }
    append(O, "\n");

    } catch (IOException e) { return -1; }
    return 0;
  }

  //Receive an answer; returns 0 if it matches the last query, otherwise its id,
  //-1 on timeout and -2 on other I/O errors
  public int receiveMessage()
  {
    // Receives into q_msg, replacing the sent query.
    DatagramPacket dp = new DatagramPacket(q_msg, msglen);
    try
    {
      dgs.receive(dp);
      int rid=Bytes2Int(dp.getData()[0], dp.getData()[1]);
      // A reply with another id, such as a late answer to an earlier query, is returned unparsed
      // so the caller can call again.
      if (rid==query_id)
      {
        if(debug) printString(tohexString(dp.getData(), dp.getLength(), 0), 1, 4);
        getMessage(dp.getData(), dp.getLength());
        rid=0;
      }
      // Returns 0 for the matching reply, otherwise the foreign id.
      return rid;
    } catch (InterruptedIOException e) { return -1; }
      catch (IOException e) { return -2; }
  }
  
  //Send a message to target hst, port 53
  public int sendMessage(String hst)
  {
    InetAddress addr;
    DatagramPacket ds;
    try
    {
      addr = InetAddress.getByName(hst); 
      // Sends only the q_msg_len bytes set by setMessage.
      ds = new DatagramPacket(q_msg, q_msg_len, addr, 53);
      dgs.send(ds);
    } catch (UnknownHostException e) { return -1; }
      catch (IOException e) { return -2; }

    return 0;
  }

  private int Byte2Int(byte b)
  {
    if(b<0)
      return b+256;
    else
      return b;
  }

  /**
   * Combines two bytes big-endian and unsigned; for example, 0x01, 0x02 gives 256 + 2 = 258.
   */
  private int Bytes2Int(byte b0, byte b1) 
  {
    int res=0;
    if((b0==0) && (b1==0))
      return 0;
    else if(b1!=0)
      res=Byte2Int(b1);
    if(b0!=0)
      return res+fromByte(b0, 0, 8, true);
    else
      return res;
  }

  private void append(Object obj, String str) throws IOException
  {
    if(obj instanceof TextArea)
      ((TextArea)obj).append(str);
    else if(obj instanceof FileOutputStream)
      ((FileOutputStream)obj).write(str.getBytes());
    else if(obj instanceof PrintStream)
      ((PrintStream)obj).print(str);
  }

  /**
   * Pads the byte to eight binary digits, takes posB bits starting at posA (0 = most significant)
   * and returns their value, multiplied by 256 when neg is true. Example: 0xC0 with posA=2, posB=6
   * gives 0.
   */
  private int fromByte(byte B0, int posA, int posB, boolean neg)
  {
    int num=Byte2Int(B0);
    int mult=( neg==true )?256:1;
    String s=Integer.toBinaryString(num);
    int iter=7;
    while (s.length()<8)
    {
      s='0'+s;
      --iter;
    }
    s=s.substring(posA, posA+posB);
    //the number will be composed of posB digits
    //the leftmost digit will have a coef. of 2^(posB-1)
    //then going to right, 2^(posB-2), 2^(posB-3), ...
    int res=0, exp=1;
    iter=s.length()-1;
    while (iter>=0)
    {
      if (s.charAt(iter)=='1')
        res+=exp*mult;
      exp*=2;
      --iter;
    }
    return res;
  }

  private int fromByte(byte B0, int posA, int posB)
  {
    return fromByte(B0, posA, posB, false);
  }

  /**
   * Returns '-' for values above 15.
   */
  private char halfBytetoHex(int val)
  {
    if(val<=9)
      return (char)('0'+val);
    else if(val<=15)
      return (char)('A'+val-10);
    else
      return (char)('-');
  }

  /**
   * Maps one hex digit to its value; toByte feeds it the lowercase digits from
   * Integer.toHexString.
   */
  private byte hextoByte(char ch)
  {
    if((ch<='9') && (ch>='0'))
      return (byte)(ch-'0');
    else if((ch>='a') || (ch<='f'))
      return (byte)(ch-'a'+10);
    else if((ch>='A') || (ch<='F'))
      return (byte)(ch-'A'+10);
    else
      return 0;
  }

  /**
   * Decodes a name of length-prefixed labels starting at pos, adding a dot after each label. For
   * HINFO (13) it puts "; OS = " after the first string; for TXT (16) it joins strings without
   * separators. qt_len, when not negative, stops the loop after that many rdata bytes unless a
   * pointer has been followed.
   */
  private String outDNSdomain(byte[] msg, int pos, int len, int qt, int qt_len)
  {
    int iter=pos, iter2;
    StringBuffer strbuf = new StringBuffer();
    int bytes_done=0;
    int jumps=0;
    this.pos=0;
    try
    {
      // this.pos > 0 means a pointer was followed, and after that only the zero byte ends the
      // name.
      while((iter<len) && (msg[iter]!=0x0) && ((bytes_done<qt_len) || (qt_len<0) || (this.pos>0)))
      {
	// The two top bits set (11) mark a compression pointer. Its 14-bit offset is the low six bits
	// times 256 plus the next byte, so 0xC0 0x0C jumps to offset 12, the question name.
	if (fromByte(msg[iter], 0, 2)==3)
	{ //compression pointer
	  // Caps the number of jumps so pointers that loop back cannot run forever.
	  if (++jumps>len)
	    break;
	  if (this.pos==0)
	  { //remember where the record continues
	    // Only the first jump is remembered, since the record continues after the first pointer.
	    this.pos=iter+1;
	  }
	  iter=fromByte(msg[iter], 2, 6, true)+Byte2Int(msg[iter+1]);
	  bytes_done++;
	}

	for(iter2=iter+1; iter2<iter+Byte2Int(msg[iter])+1; iter2++)
          strbuf.append((char)msg[iter2]);
	if((qt==13) && (iter==pos))
	  strbuf.append("; OS = ");
	else if (!((qt==16) || (qt==13)))
          strbuf.append(".");
	// Counts each label's length byte plus its characters against the rdata length.
	if ((this.pos==0) && (qt_len>=0))
	  bytes_done+=iter2-iter;
        iter=iter2;
      }
    }
    catch (Exception e) { Log.msg('i', "DNSRequest", "", "Error outDnsdomain: "+e.getMessage()); }
    if (iter>=msg.length) {
      Log.msg('i', "DNSRequest", "", "Returning null strbuf.length = "+strbuf.length()+" "+strbuf.toString());
      return null;
    }
    // With no jump, pos ends on the last byte read: the final rdata byte when the length ran out,
    // otherwise the zero byte. After a jump, pos stays on the pointer's second byte.
    if ((bytes_done>=qt_len) && (this.pos==0) && (qt_len>=0)) this.pos=iter-1;
    else
    {
      if (this.pos==0) this.pos=iter;
    }
    return strbuf.toString();
  }

  private void printString(String s, int spacelen, int loclen) //print with numbers for debugging
  { 
    //loclen is number of bytes per line
    int iter;
    int iter2;
    // loclen bytes per line, each shown as two hex characters, with the line led by its byte
    // offset.
    for(iter=0; iter<s.length()-loclen*2; iter+=loclen*2)
    {
      System.out.print(iter/2+": ");
      for(iter2=0; iter2<loclen*2; iter2+=2)
        if(iter+iter2+2<s.length())
          System.out.print(s.substring(iter+iter2, iter+iter2+2)+" ");
      Log.msg('i', "DNSRequest", "", "");
    }
  }

  private byte[] toByte(String hex, byte[] tmp, int pos)
  {
    int iter;
    for(iter=0; iter<(hex.length()+1)/2; iter++)
    {
      // Each byte is formed from two hex digits, high digit first.
      tmp[iter+pos]=(byte)(16*(hextoByte(hex.charAt(2*iter))));
      if(iter!=(hex.length()-1))
        tmp[iter+pos]=(byte)(tmp[iter+pos]+hextoByte(hex.charAt(2*iter+1)));
    }
    return tmp;
  }

  /**
   * Encodes a dotted name into length-prefixed labels by walking backwards and replacing each dot
   * with the length of the label after it. Example: "ab.c" becomes 2 'a' 'b' 1 'c' 0 and returns
   * 6.
   */
  private int toDNSdomain(byte[] buf, int pos,  int buf_len, byte[] sbuf)
  { //returns number of bytes written
    if(buf_len>0 && sbuf[buf_len-1]=='.') buf_len--; //a fully qualified name's root dot adds no label
    int prev=buf_len-1;
    int iter=buf_len-1;
    while(iter>-1)
    {
      if(sbuf[iter]!='.')
        buf[pos+iter+1]=sbuf[iter];
      if((sbuf[iter]=='.') && (iter!=(buf_len-1)))
      {
        buf[pos+iter+1]=(byte)(prev-iter);
        prev=iter-1;
      }
      --iter;
    }
    // iter is -1 here, so this stores the length of the first label.
    buf[pos]=(byte)(prev-iter);
    //insert zero byte to eod
    buf[pos+buf_len+1]=0x0;
    //This function returns 2 bytes more than the length of the name - ending zero byte and first length byte
    return buf_len+2;
  }
  
  //Convert the byte array to hex string
  private String tohexString(byte[] msg, int len, int pos)
  {
    int iter;
    int newb;
    StringBuffer sb = new StringBuffer(len*2);
    for(iter=0; iter<len; iter++)
    {
      //First find the char representation for first half-byte,
      if(msg[iter+pos]<0)
        newb=msg[iter+pos]+256;
      else
        newb=msg[iter+pos];
      // Example: byte 0xAB gives newb 171, written as 'A' (171/16 = 10) and 'B' (171 - 160 = 11).
      sb.insert(2*iter, halfBytetoHex(newb/16));
      sb.insert(2*iter+1, halfBytetoHex(newb-16*(newb/16)));
    }
    return sb.toString();
  }

  private String tohexString(byte[] msg, int len)
  {
    return tohexString(msg, len, 0);
  }
  
   //Convert whole byte array to hex string
  private String tohexString(byte[] msg)
  {
    return tohexString(msg, msg.length, 0);
  }

}
