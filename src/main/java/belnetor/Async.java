/*
 * Drives a serial-line dialogue with a GPS receiver and logs the packets it returns to a binary
 * file. run opens the trace stream and parses the command line, then clears the line and
 * dispatches to one command: a port check, identification, a request/record download, or a timed
 * capture of asynchronous events. Each exchange builds a DLE-framed, byte-stuffed packet in buffer
 * and writes it through pcom. Replies pass through a byte state machine into inbuffer, where the
 * checksum sets CHKSUM, and read_data ACKs or NAKs them when its caller asks. Failures set bits in
 * the shared p_error_code mask, which show_err_msg decodes at the end. Most commands open and
 * close the port around each exchange, but async with a nonzero mask leaves it open for the
 * logging loop that follows.
 */
package belnetor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Async {

 /**
  * Version strings printed in the banner and in the help text.
  */
 static final String VERSION = "1.20";
 static final String JVERSION = "0.3";
 private static final boolean TRACE_IO = true;
 /**
  * Trace output goes to this file in the working directory, which FileOutputStream replaces on
  * each run.
  */
 private static final String TRACE_FILE = "trace.txt";

 static final int screenWidth = 31; 
 /**
  * Command codes set by parse_args and dispatched in run; CHECK is the only one that skips the
  * initial line clearing and the position and date display.
  */
 static final int CHECK = 1;
 static final int IDENT = 2;
 static final int ASYNC = 3;
 static final int REQST = 4;
 static final int RINEX = 5;
 static final int DOPPLER = 6;

 /**
  * Arguments without a command identify the GPS.
  */
 static final int DEF_COMMAND = IDENT;
 /**
  * 0xFFFF sets all sixteen bits of the event mask; a -a or -r option replaces it.
  */
 static final int DEF_FLAG = 0xFFFF;
 static final int DEF_FLAG_REQUEST = 1;
 
 /**
  * Default log time in seconds, stored by parse_args in a double holder.
  */
 static final int DEF_LOG_TIME = 30;
 static final int DEF_VERBOSE_LEVEL = 1;

 static final String DEF_PORT = "COM1";

 static final double M_PI =  3.141592653589793238462643; 

 

 /**
  * Size of both buffer and inbuffer; read_packet gives up when an incoming frame fills it.
  */
 static final int MAXBUF = 512;
 /* Max receivable/sendable size */


 /* Comm data encapsulation protocol */
 static final byte EOD =	12;	/* 0x0C Garmin-specified  */
 /**
  * A frame starts with DLE and ends with DLE ETX, and any DLE inside it is sent twice; ACK and NAK
  * are the ids of acknowledgement packets.
  */
 static final byte DLE = 16;
 static final byte ETX = 3;
 static final byte ACK = 6;
 static final byte NAK = 21;

 /* State-machine protocol definition */

 static final int DAT_ST =	0;
 /**
  * States of read_packet: inside data, just after a DLE, and after a closing DLE ETX.
  */
 static final int DLE_ST =	1;
 static final int ETX_ST =	2;


 /**
  * log_packets_async stops after this many failed reads in total during one capture.
  */
 static final int MAX_FAILED = 50;
 /* Max failed packet reads */



 /* Error codes */

 static final int E_ABRIR =				0;  
 /**
  * Each code is a bit position in p_error_code, so code n sets bit 1<<n; E_TIMEOUT (9) and
  * E_EXPECTED_PACKET (11) together give 0xA00.
  */
 static final int E_SETUP =	    			1;
 static final int E_GETCOMM =  			  	2;
 static final int E_SETCOMM =  			   	3;
 static final int E_GETTIME =   		     	4;
 static final int E_SETTIME =   		     	5;
 static final int E_PURGE =      			6;
 static final int E_CERRAR =     			7;
 static final int E_READ =      			8;
 static final int E_TIMEOUT =     			9; 
 static final int E_EXPECTED_ACK =			10;
 static final int E_EXPECTED_PACKET =			11;
 static final int E_WRITE =				16;
 static final int E_WRITE_SHORT =			17;
 static final int E_CREATE_FILE =			20;
 static final int E_CLOSE_FILE =			21;
 static final int E_WRITE_FILE =			22;
 static final int E_ORDEN =				31;

 /**
  * Counts bytes received by read_char; log_packets_async resets it before a capture to report
  * throughput.
  */
 long CHARS_READ;

 class D_POS {
   double  lon, lat;
 }

 /**
  * Result of the last check_packet: true when the received bytes, checksum included, sum to zero
  * modulo 256.
  */
 boolean CHKSUM = false;

 /**
  * When true, send_packet waits for the GPS to acknowledge; setting it false affects only the next
  * send_packet, which sets it back to true.
  */
 boolean ACK_PACKETS = true;

 /**
  * Kept between calls, so after a frame ends read_packet stays in ETX_ST and drops bytes until the
  * next DLE opens a frame.
  */
 int rx_state = DAT_ST;

 /**
  * buffer holds the outgoing frame built by build_packet; inbuffer holds the last received packet
  * with framing and stuffing removed: id, size, data bytes, then checksum.
  */
 byte  buffer[] = new byte[MAXBUF], inbuffer[] = new byte[MAXBUF];

 /**
  * Gives two lowercase hex digits for the unsigned value of the byte: -1 gives ff, and 5 gives 05
  * once the leading zero is added.
  */
 static String hex(byte b) {
   int unsignedByte = unsignedByte(b);
   if(unsignedByte >= 16) return (Integer.toHexString(unsignedByte));
   else return ("0"+(Integer.toHexString(unsignedByte)));
 }

 /**
  * Maps a signed byte to 0..255: -1 becomes 255, and non-negative values stay as they are.
  */
 static short unsignedByte(byte b) {
   if(b>=0) return b;
   return ((short)(b+256));
 }

 /**
  * Reads eight bytes stored least significant first at in[offset..offset+7] and reverses them into
  * dBuf, because DataInputStream expects the most significant byte first, then decodes an IEEE 754
  * double; NaN is returned only if the stream throws.
  */
 static double toDouble(byte[] in, int offset) {
 
   byte[] dBuf = new byte[8];

   try {
     dBuf[0] = in[7+offset];
     dBuf[1] = in[6+offset];
     dBuf[2] = in[5+offset];
     dBuf[3] = in[4+offset];
     dBuf[4] = in[3+offset];
     dBuf[5] = in[2+offset];
     dBuf[6] = in[1+offset];
     dBuf[7] = in[0+offset];

     return (new DataInputStream(new ByteArrayInputStream(dBuf))).readDouble();

   } catch (IOException e) {
      
   }

   return Double.NaN;
 }


  String  PORT;  /* Puerto por el que va todo */

  /**
   * Set by -q and -V; level 0 still prints the banner but skips progress and results.
   */
  int verbose;	 /* 0 -> q, 1 -> normal, 2 -> V  */


  /**
   * Creates a new pcom for the named port, first with the javax.comm-based class and, if that
   * class cannot be loaded, with the plain one; an IOException from either sets E_ABRIR and
   * returns false without assigning pcom.
   */
  boolean open_port(String ComPort) {
    try {
      try {
         pcom= new GpsCommSerial(ComPort,TRACE);
      } catch (NoClassDefFoundError e) {
        System.out.println("No javax.comm package - switching to file-based serial access. You should set serial port parameters to 9600,n,8,1 manually.");
        pcom= new GpsSerial(ComPort,TRACE);
      }
      return true;
    } catch (IOException e) { 
      e.printStackTrace(TRACE);
      /* Print error description */
      set_error(E_ABRIR);
      return false;
    }
  }

  /**
   * pcom must already be open; an IOException while closing sets E_CERRAR and returns false.
   */
  boolean close_port() {
    try {
      pcom.GPS_Serial_Close();
      TRACE.print("Port closed\n---------------------------------\n");
      TRACE.flush();
      return true;
    } catch (IOException e) {   
      set_error(E_CERRAR);
      return false;
    }
  }

  /**
   * Current port handle, replaced on each open_port; nearly every method below reads or writes
   * through it and assumes it is open.
   */
  GpsSerial pcom;

 
  /**
   * Reads and discards the waiting bytes and returns how many it dropped; it needs fd to be a
   * GpsCommSerial to ask whether bytes are ready, and with any other type the cast fails and
   * nothing is discarded.
   */
  int purge_comm(GpsSerial fd) {
    int i = 0;
    TRACE.print("Purging comm port: ");
    try {
      while(((GpsCommSerial)fd).GPS_Serial_Chars_Ready()) {
       int res = fd.read();
       if(res == -1) break;
        ++i;
        TRACE.print(hex((byte)res)+" ");
      }
    } catch(IOException e) {
      e.printStackTrace(TRACE);
    } catch(ClassCastException e) {
      TRACE.print("This serial access method cannot purge comm port");      
    }
    TRACE.print(":: "+i+" chars purged\n"); 
    TRACE.flush();
    return i;
  }

  /**
   * Dumps the first n bytes of inbuffer to the trace as hex; show_out does the same for buffer.
   */
  void show_in(int n)
     {
      TRACE.print("IN : ");
      for(int k=0;k<n;k++) TRACE.print(hex(inbuffer[k])+" ");
      TRACE.println();
      TRACE.flush();
     }

  void show_out(int n)
    {
     TRACE.print("OUT: ");
     for(int k=0;k<n;k++) TRACE.print(hex(buffer[k])+" ");
     TRACE.println();
     TRACE.flush();
    }

  /**
   * Sleeps msec milliseconds; an interrupt just ends the sleep early.
   */
  void pausa(long msec) {
    try {  
      Thread.sleep(msec);
    } catch (InterruptedException e){}
  }


  /**
   * Reads one byte into x and returns 1. A -1 from the port counts as a timeout (E_TIMEOUT) and
   * returns 0, and an IOException sets E_READ, closes the port and returns 0.
   */
  int read_char(ByteHolder x) {
    try {
       
      int intX = pcom.read();
      if(intX == -1) {
        set_error(E_TIMEOUT);
        TRACE.print("TIMEOUT esperando caracter\n");
        TRACE.flush();
        return 0;
      }
      x.value=(byte) intX;
      ++CHARS_READ;
       
      return 1;
    } catch(IOException e) {
      e.printStackTrace(TRACE);
      set_error(E_READ);
      close_port();
      return 0;
    }
  }

  /**
   * Assembles one frame into inbuffer and returns its length, stripping the DLE framing and
   * stuffing: the bytes DLE FE 00 02 DLE ETX store FE 00 02 and return 3. It returns 0 on a read
   * failure or when MAXBUF bytes arrive without an end, leaving rx_state where it stopped.
   */
  int read_packet() {
    ByteHolder Holder = new ByteHolder();
    int buf_ptr = 0;
    while(true) {
      if(read_char(Holder)==0) return 0;
      switch(rx_state) {
        case DAT_ST:
          if(Holder.value == DLE){rx_state=DLE_ST;
                                }
          else { inbuffer[buf_ptr++] = Holder.value; 
               }
          break;
        case DLE_ST:
          // A DLE followed by ETX ends the frame; any other byte after a DLE is stored, which
          // keeps the second byte of a doubled DLE and the first byte after the opening DLE.
          if(Holder.value == ETX){rx_state = ETX_ST; return buf_ptr;}
          inbuffer[buf_ptr++] = Holder.value; rx_state = DAT_ST;
          break;
        case ETX_ST:
          // Bytes between frames are ignored until a DLE opens the next one.
          if (Holder.value == DLE){rx_state = DLE_ST;} 
            break;
      }
      if(buf_ptr==MAXBUF) {
        return 0;	/* Coropion de datos: no recibiremos nada...
                                                      Posteriormente, read_data detectará el error*/
      }
    }
  }

  /**
   * Adds the n bytes with byte wraparound. The sender makes the checksum the negated sum of the
   * other bytes, so a good packet totals 0: FE 00 02 sums to 0x100, which wraps to 0.
   */
  void check_packet(int n) {

    byte chksum=0; /* Para verificar que la cadena recibida es correcta */

    for(int k=0;k<n;k++) { chksum+=inbuffer[k]; }
    CHKSUM = (chksum==0);
    if(CHKSUM){TRACE.print("CHKSUM OK\n");}
              else{TRACE.print("BAD CHKSUM\n"); }
    TRACE.flush();
  }

  /**
   * Reads one packet and returns its length with the checksum included, or 0 after setting
   * E_EXPECTED_PACKET. With answer true it ACKs or NAKs according to the checksum, and after a NAK
   * it returns the retransmission instead, recursing until a packet is good or a read fails.
   */
  int read_data(boolean answer) {

    int  nb;

    if((nb = read_packet())==0) { set_error(E_EXPECTED_PACKET);
      return(0); 
    }
    show_in(nb); check_packet(nb);
  
    if(answer) {
      byte id = inbuffer[0];
      send_ack(id,CHKSUM); /* ACK, NAK */
      if(!CHKSUM) nb = read_data(true); /* Bad packet: read it again after the NAK */
    }
    return nb;
  }

  /**
   * Frames data into buffer and returns the frame length. data[0] is the id and data[1] the number
   * of data bytes, so L+2 bytes are copied, each DLE is doubled, and the checksum is the negated
   * byte sum. For {FE,00} the sum is -2, so the checksum is 02 and buffer becomes DLE FE 00 02 DLE
   * ETX, length 6.
   */
  int build_packet(byte[] data) {

  /* data[1] -> Packet size */
  /* data[0] -> Packet ID */

    short chk= 0;	   /* Checksum: sum of all bytes, later reduced to a byte with changed sign */

    /* Comienzo del paquete */

    int cont = 0;
    buffer[cont++] = DLE;

    /* Checksum */

    int L = data[1];
    for(int k=0;k<L+2;k++)
      { chk+= data[k]; 
        buffer[cont++]=data[k];
        if(data[k]==DLE) buffer[cont++]=DLE; 
      }

    chk = (short)-chk;

    buffer[cont++]=(byte) chk;
    // The checksum byte is stuffed too, because a checksum of 0x10 would otherwise look like a
    // frame marker.
    if((byte)chk==DLE) buffer[cont++]=DLE;
    /* Final del packet. Return size */
    buffer[cont++]=DLE; buffer[cont++]=ETX;

    return cont;
  }

  /**
   * Sends {ACK or NAK, size 2, id, 0} through build_packet and pcom.write directly rather than
   * send_packet, so it waits for no reply. Returns the frame length, or 0 after a write error,
   * which also closes the port.
   */
  int send_ack(byte id, boolean ok) {
     byte data[] = new byte[4];
     data[0]= ok ? ACK : NAK;	/* Primero byte de control */
     data[1]= 2;		/* Segundo byte de datos (tamaño) */
     data[2]= id;              /* Tercero: ID paquete */
     data[3]= 0;
     if(ok)
     TRACE.println("Received correct packet ID "+hex(id)+" -> ACK sent back ");
            else 
     TRACE.println("Received bad packet ID "+hex(id)+" -> NAK sent back ");
     TRACE.flush();
     int nbytes=build_packet(data); /* Paquete listo */
     int n = -1;
     try {
       pcom.write(buffer, 0, nbytes);
       n = nbytes;
     } catch (IOException e) { e.printStackTrace(TRACE); }
     if (n == -1)
     { set_error(E_WRITE);  /* ERROR writing COM: print error and return */
       close_port();
       return 0; /* Return error to call app */
     }

     show_out(nbytes);
     return n;
  }

  /**
   * Waits 50 ms, reads the GPS reply and returns its first byte, ACK (6) or NAK (21), or 0 with
   * E_EXPECTED_ACK when no frame arrives.
   */
  int read_ack(byte id) {

    long WAIT_FOR_ACK = 50L;
    pausa(WAIT_FOR_ACK); /* Espera para algunos */

    int bytesRead = read_packet();
    if (bytesRead==0) 
    { set_error(E_EXPECTED_ACK);
      return(0); 
    }
    check_packet(bytesRead);
    show_in(bytesRead);
    return inbuffer[0];
  }
 
  /**
   * Builds and writes the packet, then waits for the acknowledgement if ACK_PACKETS is set.
   * Returns 0 on any failure; otherwise it returns the ACK id 6 when acknowledged, or the frame
   * length after a NAK led to one resend whose reply is not read, or when no acknowledgement was
   * awaited.
   */
  int send_packet(byte[] data)
    {
      byte id=data[0];
      int r, nbytes=build_packet(data);
      try {
        pcom.write(buffer, 0, nbytes);

      } catch(IOException e) {  set_error(E_WRITE); 
                                close_port();
                                return(0); } /* Se cierra en caso de error */
      show_out(nbytes);
 
      if(ACK_PACKETS) {
        if ((r = read_ack(id)) == 0) { return(0);}
        if (r==NAK) {
          TRACE.print("Packet ID "+hex(id)+"  NAK by GPS. Sending it again\n");
          TRACE.flush();
          try {
          	r = -1;
            pcom.write(buffer, 0, nbytes); // again
            r = nbytes;
          } catch(IOException e) {  e.printStackTrace(TRACE); } 
          if (r == -1)
          { set_error(E_WRITE);  /* ERROR writing COM: print error and return */
            close_port();
			return(0); 
          }
          show_out(r); }
          else 
          { TRACE.print("Packet ID "+hex(id)+" ACK by GPS\n");
            TRACE.flush();
          }
      } else { ACK_PACKETS = true; return nbytes; }
      return r; /* Devuelve estado read_ack si error ACK, n si OK */
    }


  /**
   * Mask of error bits built up by set_error; run creates it before the first exchange, and
   * log_packets_async clears it after each good read.
   */
  LongHolder p_error_code;


  /**
   * ORs in bit n, so E_WRITE (16) adds 0x10000; nothing here clears a bit.
   */
  void set_error(int n)
  {
    p_error_code.value |= (1L<<n);
    TRACE.print("Error# "+n+" -> Error Code "+p_error_code.value+"\n");
  }


 
 /**
  * Little-endian 16-bit value at off: bytes 34 12 give 0x1234 = 4660. The sum is kept in a short,
  * so results above 32767 wrap to negative values.
  */
 short get_int(byte[] ptr, int off) {
     short x = unsignedByte(ptr[off]);
     x+= 256 * unsignedByte(ptr[off+1]);
     return x;
 }



 /**
  * Little-endian 32-bit value at off; int arithmetic wraps, so a top byte of 0x80 or more gives
  * the negative int with the same bits.
  */
 int get_long(byte[] ptr, int off) {
     int x = unsignedByte(ptr[off]);
     x+= 256 * unsignedByte(ptr[off+1]);
     x+= 65536 * unsignedByte(ptr[off+2]);
     x+= 16777216 * unsignedByte(ptr[off+3]);
     return x;
 }


  /**
   * Checks that the port can be opened and closed, printing each success; a failure leaves its
   * error bit for show_err_msg.
   */
  void check_port()
  {
   if(open_port(PORT)){
    System.out.println("Opening port "+PORT);
    if(close_port()) System.out.println("Closing port "+PORT);
   };
  }


 

  /**
   * Sends the product request, id FE (-2) with no data, and reads the acknowledged reply. Bytes
   * 2-3 hold the product number and 4-5 the firmware version in hundredths (250 prints 2.5),
   * followed by a description whose length leaves out the last two bytes, the checksum and the one
   * before it. run logs the reply, which stays in inbuffer.
   */
  void ident()
  {
   int bptr = 2;
   byte[] PROD_ID = {-2,0};

   if(!open_port(PORT)) return; 
   if ( send_packet(PROD_ID) == 0) { close_port(); return;}
   int buflen; 
   if((buflen=read_data(true))==0) { close_port(); return;}
   if(!close_port()) return; 

   int prod=get_int(inbuffer,bptr); bptr +=2;
   int ver= get_int(inbuffer,bptr);       bptr +=2;

   System.out.println("Product ID: "+prod+" (\""+(new String(inbuffer,bptr,buflen-bptr-2)) +"\"). Firmware "+ ver/100.0);
  }  

  /**
   * Requests the position (id 0x0A, data 2). When p is set and verbose is on, it decodes doubles
   * at offsets 2 and 10 and converts radians to degrees by 360/(2π), so π/4 prints 45. The reply
   * stays in inbuffer either way.
   */
  boolean get_pos(boolean p)
  {

    double lat, lon;

    byte[] SEND_POS =  {0xa,2,2,0};

    if(!open_port(PORT)) return false;
    if ( send_packet(SEND_POS) == 0) { close_port(); return false;}
    if(read_data(true)==0) { close_port(); return false;}

    if((p) && (verbose >=1)) 
      {
       double TOP_LIM=2*M_PI;

       /* Radians -> degrees */
       lat= toDouble(inbuffer,2); 
       lat*=360.0f/TOP_LIM;
       lon= toDouble(inbuffer,10);
       lon*=360.0f/TOP_LIM;
       System.out.println("Position  : Lat "+lat+"  long "+lon);
      }

    close_port();

    return true;
  }  



  /**
   * Julian date from a civil date and time, counting January and February as months 13 and 14 of
   * the year before. For 6 January 1980 at 0h: year 1979 and month 13 give floor(365.25*1979) =
   * 722829 and floor(30.6001*14) = 428, and adding 6 and 1720981.5 gives 2444244.5, the epoch
   * gps_time subtracts.
   */
  double julday(int year, int month, int day, int hour, int min, double sec)
    { double jd;
	
     if (month <= 2)
     {
      year = year-1;
      month += 12;
     }

     jd=(Math.floor(365.25*(year))+Math.floor(30.6001*(month+1))+day+(hour+(min+sec/60)/60)/24
        +1720981.5);
	
     return(jd);
   }

    /**
     * Splits the days since that epoch into a week number, returned through week, and seconds of
     * week, then adds 13 s, rolling into the next week past 604800. For julday 2444253.0: 8.5 days
     * gives week 1, and (8.5-7)*86400 = 129600 plus 13 gives 129613.
     */
    double gps_time(double julday, IntHolder week)
    {
	    /* Jd at start of gps time jan 6 1980*/
	    double days_gps=julday-2444244.5;
	    int wn=(int) Math.floor(days_gps/7);
	    double tow= (days_gps - wn*7)*86400 ; 
        tow+=13; /* By hand delay accounting*/
        if(tow>=604800)
        {
        tow-=604800;
        wn++;
        }
       week.value=wn;
	   return(tow);
    }


  /**
   * Field layout for the time reply that get_date decodes.
   */
  class UTC {
   byte month, day; 
   short year, hour;
   byte  min, sec;
  }

  /**
   * Requests the time (id 10, data 5). When printing, it reads month and day as single bytes, year
   * and hour as 16-bit values, and minutes and seconds as single bytes, then converts them through
   * julday and gps_time. The last printed figure is (week-521)*7, so week 1000 gives 3353.
   */
  boolean get_date(boolean p)
    {
     UTC utc = new UTC();
   
     byte[] SEND_TIME = {10,2,5,0};  /* Send Time */
     IntHolder week = new IntHolder();
     double tow, jd;
     if(!open_port(PORT)) return false;
     if (send_packet(SEND_TIME) == 0) { close_port(); return false;}
     if(read_data(true)==0) { close_port(); return false;}
     if((p) && (verbose > 0)) 
      {
       utc.month= inbuffer[2]; 
       utc.day=inbuffer[3];
       utc.year=get_int(inbuffer,4);
       utc.hour=get_int(inbuffer,6);
       utc.min=inbuffer[8]; 
       utc.sec=inbuffer[9];

       jd=julday(utc.year, utc.month, utc.day, utc.hour, utc.min, utc.sec);
       tow=gps_time(jd,week);

       System.out.print("Civil Date: ");
       System.out.print(utc.day+"/"+utc.month+"/"+utc.year+" ");
       System.out.println(utc.hour+":"+utc.min+":"+utc.sec);
       System.out.print("GPS Time  : ");
       System.out.println("GPS Week "+week.value+" ToW "+ (int) Math.rint(tow)+" sec. Garmin Weekdays "+(week.value-521)*7);
      } 
     close_port();
     return true;
    }    


 /**
  * Sends command 0x1C carrying the mask low byte first: 0x0028 gives bytes 28 00. A nonzero mask
  * opens the port, sends with acknowledgement, reads the next two packets without answering them,
  * and leaves the port open for the logging loop. A zero mask uses the port already open, sends
  * without waiting for an ACK, waits 600 ms, discards what arrived and closes the port.
  */
 boolean async(final int flag_async)
 {  
    byte  orden[]={0x1C,2,0,0};

    orden[2]=(byte)(flag_async%256);
    orden[3]=(byte)(flag_async/256); 
    /* 2 byte de datos ( desgloseable en 2 de un byte) */
    
   if(flag_async !=0)
     {	      
      if(!open_port(PORT)) return false;
 
      if (send_packet(orden)== 0) { close_port(); return false;}
      if(read_data(false)==0) { close_port(); return false;}
      if(read_data(false)==0) { close_port(); return false;}
      
     } else

     {
      ACK_PACKETS=false;
      if (send_packet(orden)== 0) { close_port(); return false;}
      pausa(600);  purge_comm(pcom);
      if(!close_port()) return false;
     }
    return true;
 }

 /**
  * Same steps as async(0), but it opens the port itself first, so it can run when no port is open.
  */
 boolean clear_line()
 { 
   byte  disable[] = {0x1C,2,0,0};
   TRACE.print("Clearing line\n");
   if(!open_port(PORT)) return false;   
	ACK_PACKETS=false;
   if (send_packet(disable)== 0) { close_port(); return false;}
	pausa(600);  purge_comm(pcom);
   if(!close_port()) return false;
   return true;
 }
 

  /**
   * Writes the current inbuffer packet as id, size and that many data bytes, leaving out the
   * checksum; a write error only sets E_WRITE_FILE.
   */
  void write_packet(FileOutputStream dest) {
    try {
      dest.write(inbuffer,0,inbuffer[1]+2); // Packet size + 2 header bytes
      dest.flush();
    } catch(IOException e) { e.printStackTrace(TRACE); set_error(E_WRITE_FILE); } 
  }



 /**
  * Turns on all events and reads packets for up to MAX_WAIT seconds, counting those with id 0x33.
  * Each one whose 16-bit value at offset 18 is 3 or more is written to f_bin, and the loop also
  * ends once five have been written. Afterwards it resets the timeout and calls async(0), which
  * disables events and closes the port.
  */
 void log_packets_0x33(FileOutputStream f_bin) {
    long  nread, rec=0, ok=0;

    double 	dt, MAX_WAIT  = 10.0;  /* Max time waiting for a 3D fix in seconds */

    if (verbose != 0)
    { System.out.print("-----------------------------------------------------------------\n");	
	 System.out.print("Waiting for a 3D fix  ("+ MAX_WAIT+" secs at most)\n"); 
    }

     Date start;
     start = new Date(); 

     double current = start.getTime()/1000; 

     if(!async(0xFFFF)) return;
     // 5000 ms read timeout while waiting for fixes; it is set back to 100 after the loop.
     pcom.setTimeout(5000);

     do { 
        nread = read_data(false);
        Date event = new Date();
        current = event.getTime()/1000;
        // getTime()/1000 is long division before the conversion to double, so dt moves in
        // whole-second steps.
        dt = current - start.getTime()/1000;
           
        // continue in a do-while jumps to the loop test, so the time limit still applies to
        // skipped packets.
        if((nread==0) || (!CHKSUM)) continue;

        if(inbuffer[0]!=0x33) continue;
        rec++;
    
        nread = get_int(inbuffer,18); /* Fix type */
         
        if(nread >=3) /* 3D fix */
         { 
          write_packet(f_bin); ok++;
         }
      
  	    if (verbose != 0)
	      System.out.print(dt+" s: "+rec + " rcvd, "+ok+" 3D\r"); 
       }
    
     while((dt < MAX_WAIT) && (ok<5)); /* Quit after 5 records with a 3D fix */

	 pcom.setTimeout(100);
	 async(0);  /* Disable async events */
     
    if (verbose != 0)
    {
      System.out.print("                                                             \r");
      System.out.print(dt+" secs: "+ rec+" packets with 0x33 ID received. "+ ok + " with a 3D fix\n");
	   }

   if(dt >= MAX_WAIT)
      {System.out.print("-----------------------------------------------------------------\n");
       System.out.print(MAX_WAIT+" seconds waiting for 0x33 records with a 3D fix\n");
       System.out.print("Does your GPS screen show a 3D fix?\n");
       System.out.print("You probably won't get a proper RINEX file under these circustances\n");
       System.out.print("Lets give it a try, just in case your GPS doesn't sent out 0x33 records\n");
      }
  }



 /* Reads asynchronous events and writes raw packets in a file, for further processing */


  void log_packets_async(int flag, double T_LOG, FileOutputStream f_bin)
     {
      // Enables the events in flag and writes each packet with a correct checksum to f_bin until
      // T_LOG seconds pass or MAX_FAILED reads fail in total. Each good read clears p_error_code,
      // so at the end it holds only the errors since the last good packet.
      double dt; long nread;
      long cont=0; int failed=0;

      if(verbose!=0)
      System.out.print("-----------------------------------------------------------------\n");
	
      Date start = new Date(); 
      double current = start.getTime()/1000;
      
      // On success async leaves the port open for the reads below; on failure nothing is logged.
      if(!async(flag)) return;

      CHARS_READ = 0;  

	  pcom.setTimeout(1000);


      do {
          
          // Event packets are read without sending ACKs.
          nread=read_data(false);
          
          Date event = new Date();
          current = event.getTime()/1000;    
          
          dt = current - start.getTime()/1000; 
 
          if (nread == 0) 
              { failed++; }
          else { p_error_code.value=0L;
                 if(CHKSUM) {
                   write_packet(f_bin);
                   cont++;
                 }
               }

	       if (verbose != 0)
		       System.out.print(T_LOG-dt+" s: "+cont + "+ " + failed + "-. 0x" 
            +hex(inbuffer[0])+" \r");
         } while((dt < T_LOG) &&  
                     (failed < MAX_FAILED));

	pcom.setTimeout(100);
     

     if(verbose !=0)
     {
       System.out.print("                                                                           \r");
       // Throughput counts 1024 bits per Kbit: 30000 chars in 30 s gives 30000*8/(1024*30) ≈ 7.8.
       System.out.print("Comm Stats: Chars "+CHARS_READ+" ("+ CHARS_READ*8.0 / (1024.0 * dt) +" Kbit/s): "
                        +cont+" OK records. "+failed+" failed reads\n");
       if(failed >=  MAX_FAILED) System.out.print("Too many failed packets. Clossing connection now\n");
     }

     // 0xA00 means only E_TIMEOUT and E_EXPECTED_PACKET are set, so every read after the last good
     // packet timed out. The port is then closed and clear_line reopens it to send the zero mask;
     // otherwise async(0) disables events on the port that is still open.
     if (p_error_code.value == 0xA00) { close_port(); clear_line(); } else async(0);
      

     if(verbose !=0)
      System.out.print("-----------------------------------------------------------------\n");

     return;
   }    


  /**
   * Sends command 10 with the 16-bit request type and writes the acknowledged reply. If its id is
   * 0x1b, the expected count comes from bytes 2-3, and acknowledged packets are read and written
   * until one has id 0x0C. That last packet is written but not counted: three records plus the
   * 0x0C packet give k = 4, returned as 3.
   */
  long log_packets_request(int flag_request, FileOutputStream dest)
  {  
     long nrecords, k;

     byte  orden[] = {10,2,7,0};

    /* Request type encoded in 2 bytes, low byte first */

    orden[2]=(byte) (flag_request%256);
    orden[3]=(byte) (flag_request/256); 

    if(!open_port(PORT)) return 0;  
    if (send_packet(orden)== 0) { close_port(); return 0;}
    if(read_data(true)==0) {close_port(); return 0;}

    if(verbose !=0) System.out.print("-----------------------------------------------------------------\n"); 

     // The first reply is logged whether or not more records follow.
     write_packet(dest); 

    if(inbuffer[0] == 0x1b)
      nrecords = get_int(inbuffer,2);
    else 
      { close_port(); 
      if(verbose!=0) { System.out.print("One record received\n");
	    System.out.print("-----------------------------------------------------------------\n"); }
        return 1;
      }

    k=0;
    pausa(80L);

    do 
     {
     pausa(20L);
     
     if (read_data(true)==0)
	{
         close_port(); return 0; 
	}
     if(verbose !=0) 
     {
      System.out.print("Records   : "+nrecords+" expected. "+k+" rcvd  \r");
     }
 
      write_packet(dest);
      k++;

      } 
     while (inbuffer[0]!=0xC); /* Until end of data record */
    
    k = k-1; 

    if(verbose !=0)
     {
      System.out.print("Records   : "+nrecords+" expected. "+k+" actually received\n");
      System.out.print("-----------------------------------------------------------------\n");
      }

    close_port();

    return k; 
 
   } 



  /**
   * True when bit pos of x is set.
   */
  boolean check_bit(long x, int pos)
  {
   long mask = (1<<pos);
   return ((x & mask)!= 0);
  }


  /**
   * Prints one message for each error bit set in n. Timeouts are reported only together with
   * E_EXPECTED_ACK or E_EXPECTED_PACKET, so 0xA00 prints the packet timeout and the advice line.
   * With n = 0 it prints only at verbose level 2.
   */
  void show_err_msg(long n)
    {
     if (n==0)	{ if(verbose==2) System.out.print("No comm errors during process\n"); return;}

     System.out.print("Serial Comm Error "+n+" -> 0x"+Long.toHexString(n)+": ");

     if (check_bit(n,E_ABRIR)) 			System.out.print("Can't open serial port\nPossibly being used by another aplication\n");
     if (check_bit(n,E_SETUP)) 			System.out.print("Error in SETUP COMM port\n");
     if (check_bit(n,E_GETCOMM))			System.out.print("Error in  GetComm\n");
     if (check_bit(n,E_SETCOMM))			System.out.print("Error in  SetComm\n");
     if (check_bit(n,E_GETTIME)) 			System.out.print("Error in  GetTimeOuts\n");
     if (check_bit(n,E_SETTIME)) 			System.out.print("Error in  SetTimeOuts\n");
     if (check_bit(n,E_PURGE)) 			System.out.print("Error purging COM port\n");
     if (check_bit(n,E_CERRAR)) 			System.out.print("Error closing COM port: maybe it is already closed\n");
     if (check_bit(n,E_READ)) 			System.out.print("Hardware Error reading COMM port\n");
     if ((check_bit(n,E_TIMEOUT)) && (check_bit(n,E_EXPECTED_ACK))) 
                 { 	System.out.print("TIMEOUT waiting for ACK\n");
                     	System.out.print("GPS doesn't answer in "+PORT+": Is it on and in GRMN/GRMN mode?\n"); 
		} 
     if ((check_bit(n,E_TIMEOUT)) && (check_bit(n,E_EXPECTED_PACKET)))
                 { System.out.print("TIMEOUT waiting for a PACKET\n");
		 	System.out.print("GPS doesn't answer in "+PORT+": Is it on and in GRMN/GRMN mode?\n");
		}

     if (check_bit(n,E_WRITE)) 			System.out.print("Hardware Error when sending data to COM port\n");
 
     if (check_bit(n,E_WRITE_SHORT)) 		System.out.print("Short Write in COM port\n");


     if (check_bit(n,E_CREATE_FILE))  		System.out.print("Cannot create output file\n");

     if (check_bit(n,E_CLOSE_FILE))  		System.out.print("Cannot close output file\n");

     if (check_bit(n,E_WRITE_FILE))  		System.out.print("Cannot write output file\n");

     if (check_bit(n,E_ORDEN))      		System.out.print("Command not recognized; You should not be seeing this\n");
    }
 

 /**
  * Builds the usage text in one buffer and prints it at once.
  */
 void print_help() {
   StringBuffer help = new StringBuffer(2048);

   help.append("  -----------------------------------------------------------------\n");
   help.append("  * Async Software to log raw GPS data from some Garmin handhelds *\n"); 	    
   help.append("  * Version "+VERSION+"    Copyright 2000,2001   Robin Example Developer *\n");
   help.append("  * Java port ver. "+JVERSION+"    (c) 2002       java.porter@mail.example *\n");
   help.append("  -----------------------------------------------------------------\n");
   help.append("  Usage:\n");
   help.append("    async or async -h: shows this help\n");
   help.append("    async command [options]\n\n");
   help.append("------------------- ASYNC COMMANDS ------------------------------\n\n");
   help.append("    async -c : only checks port availability\n");
   help.append("    async -i : only tries to get the GPS ID (default)\n");
   help.append("    async -a 0xnnnn : Enable async events with hex mask nnnn\n");
   help.append("    async -r 0xnnnn : Sends request type nnnn.\n");
   help.append("    async -rinex : by enabling only those records relevant to the\n");
   help.append("                   generation of a RINEX file you avoid missing\n");
   help.append("                   observations (that can happen when there are too\n");
   help.append("                   many async events coming). Use this option when you\n");
   help.append("                   plan to generate a RINEX file from the collected data\n");
   help.append("    async +doppler: if you're using the latest version (1.2 or newer) of\n");
   help.append("                    async you can get Doppler shift data in addition to\n");
   help.append("                    pseudoranges and phase using this flag instead of -rinex.\n");
   help.append("                    Be warned that since there is now more data coming from\n");
   help.append("                    the serial port you might start missing some observations.\n");
   help.append("-------------------- ASYNC OPTIONS   ---------------------------------------\n\n");
   help.append("    async -p port_name : Selects serial comm port (comx, ttySx)\n\n");
   help.append("                         Default is com1 (Win) or ttyS0 (Linux)\n\n");
   help.append("    async -t ttt : Sets log time to ttt seconds. Default 30 sec.\n");
   help.append("    async -o filename : Save received packets in filename\n");
   help.append("                        By default the output goes to week_second.g12\n\n");
   help.append("  ---------------------------------------------------------------------------\n\n");
   help.append("    The usual procedure would be to find an unused comm port using\n\n");
   help.append("      async -p com1 -c  or async -p com2 -c (ttyS0,ttyS1 in Linux)\n\n");
   help.append("    Once you find the port, connect your GPS and check if the program sees it\n\n");
   help.append("       async -p comN -i\n\n");
   help.append("    If your GPS is identified you can start logging data using the\n");
   help.append("      async -a -r -rinex or +doppler commands.\n");
   help.append("  ----------------------------------------------------------------------------\n");

   System.out.print(help);
 }


 /**
  * Fills PORT, verbose and the holders from the arguments, starting from the defaults; returns
  * false with no arguments or -h, after printing the help. Options later on the line override
  * earlier ones, and unknown ones are reported and skipped.
  */
 boolean parse_args(String[] argv, IntHolder command, DoubleHolder log_time, IntHolder flag, StringHolder fich) 
   {
    int k=0;

    GregorianCalendar gmt = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    if (argv.length == 0) { print_help(); return false; }

    PORT=DEF_PORT;
    command.value=DEF_COMMAND;
    log_time.value=DEF_LOG_TIME;
    flag.value=DEF_FLAG;
    verbose=DEF_VERBOSE_LEVEL;

    Date tt = new Date(); 
    long gps_time;

    gmt.setTime(tt);

    /* Week day + full hours + minutes + secs */

    gps_time = gmt.get(GregorianCalendar.SECOND)+
	     60* (gmt.get(GregorianCalendar.MINUTE)+
	     60* (gmt.get(GregorianCalendar.HOUR_OF_DAY)+
	     24*(gmt.get(GregorianCalendar.DAY_OF_WEEK)-1/*-1 zero based*/)));

    // The default file name is the seconds since the start of the GMT week, with Sunday as day 0
    // because DAY_OF_WEEK gives Sunday 1: Monday 01:02:03 gives 3+60*(2+60*(1+24*1)) = 90123, so
    // 90123.g12.
    fich.value=gps_time+".g12";

    while(k<argv.length)
    {
     // Options that take a value read argv[k+1] and advance two places, so a value must follow
     // them.
     if(argv[k].compareTo("-p")==0) { PORT=argv[k+1]; k+=2; continue;}
     if(argv[k].compareTo("-h")==0) { print_help(); return false;}
     if(argv[k].compareTo("-i")==0) { command.value=IDENT; k++; continue;}
     if(argv[k].compareTo("-rinex")==0) { command.value=RINEX; k++; continue;}
     if(argv[k].compareTo("+doppler")==0) { command.value=DOPPLER; k++; continue;}
     if(argv[k].compareTo("-c")==0) { command.value=CHECK; k++; continue;}
     // The mask text drops its first two characters, the 0x prefix, and parses the rest as hex:
     // 0x0028 gives 40.
     if(argv[k].compareTo("-a")==0) { command.value=ASYNC; flag.value=Integer.parseInt(argv[k+1].substring(2), 16);k+=2; continue;}
     if(argv[k].compareTo("-r")==0) { command.value=REQST; flag.value=Integer.parseInt(argv[k+1].substring(2), 16);k+=2; continue;}
     if(argv[k].compareTo("-q")==0) { verbose=0; k++;continue;}
     if(argv[k].compareTo("-V")==0) { verbose=2; k++;continue; }

     if(argv[k].compareTo("-t")==0) { log_time.value=Integer.parseInt(argv[k+1]); k+=2; continue;}
     if(argv[k].compareTo("-o")==0) { fich.value=argv[k+1]; k+=2; continue;}
     System.out.println("Unknown Option "+argv[k]);
     k++; 
    }

    System.out.print("-----------------------------------------------------------------\n");
    System.out.print("* Async Software to log raw GPS data from some Garmin handhelds *\n"); 	    
    System.out.print("* Version "+VERSION+".   Copyright 2000,2001   Robin Example Developer *\n");
    System.out.print("* Java port ver. "+JVERSION+"    (c) 2002       java.porter@mail.example *\n");
    System.out.print("-----------------------------------------------------------------\n");


     if (verbose == 2)
        System.out.println("GPS Time "+gps_time+". GMT "+" "+(gmt.get(GregorianCalendar.MONTH)+1)+" "+

                  gmt.get(GregorianCalendar.DAY_OF_MONTH)+" "+gmt.get(GregorianCalendar.HOUR_OF_DAY)+":"+gmt.get(GregorianCalendar.MINUTE)+":"+gmt.get(GregorianCalendar.SECOND)
		  +" "+gmt.get(GregorianCalendar.YEAR));


     if(verbose !=0)
      { System.out.print("Serial port: "+PORT+". Command: ");
	switch (command.value)
	{case CHECK: System.out.print("Check Comm Port\n"); break;
	 case IDENT: System.out.print("GPS Identification.\n");break;
         case ASYNC: System.out.print("Log async events (mask 0x"+Integer.toHexString(flag.value)+")\nLog-time "+log_time.value+" sec. ");
                        System.out.print("Output binary file "+fich.value+"\n"); break;
         case  REQST: System.out.print("Request records (type 0x"+Integer.toHexString(flag.value)+").\n"); 	 
                         System.out.print("Output binary file "+fich.value+"\n"); break;
         case  RINEX: System.out.print("Log async events for Rinex.\nLog-time "+log_time.value+" sec. ");  		  
                         System.out.print("Output binary file "+fich.value+"\n"); break;
         case DOPPLER: System.out.print("Log for Rinex (+Doppler).\nLog-time "+log_time.value+" sec. ");  		  
                         System.out.print("Output binary file "+fich.value+"\n"); break;
        }
       System.out.print("-----------------------------------------------------------------\n");
      }

     return true; 
    }    


 /**
  * Mutable boxes that let methods hand back extra values through their arguments.
  */
 static class ByteHolder {
      public byte value;
   }

  static class IntHolder {
      public int value;
   }

  static class LongHolder {
      public long value;
   }

  static class DoubleHolder {
      public double value;
   }

  static class StringHolder {
      public String value;
   }



 /**
  * Stream for all diagnostic output; run creates it first, and any method that writes to it needs
  * it set.
  */
 PrintStream TRACE;

 /**
  * Returns 1 on a normal run and also when the trace file cannot be created, -2 when there are no
  * arguments or -h asks for help, and 0 when clearing the line fails.
  */
 public int run(String[] args) {

   StringHolder fich = new StringHolder(); 
   IntHolder command = new IntHolder();
   DoubleHolder log_time = new DoubleHolder();
   IntHolder flag = new IntHolder();

   try { 
    // Autoflush sends lines to the file as they are written, alongside the explicit flush calls.
    TRACE = new PrintStream(new FileOutputStream(TRACE_FILE), /*autoflush*/true);
   } catch(FileNotFoundException e) {
     e.printStackTrace();
     return (1);
   }

   if(!parse_args(args, command, log_time, flag, fich)) { TRACE.close(); return -2; }

   // The mask must exist before clear_line, since set_error updates it.
   p_error_code = new LongHolder(); p_error_code.value =0L;
   // Every command except CHECK first disables events and purges the line, then prints the
   // position and date.
   if (command.value != CHECK)  
   { if(!clear_line()) { show_err_msg(p_error_code.value); TRACE.close(); return(0); }
      get_pos(true);
      get_date(true);
	}

   FileOutputStream fd;

   switch(command.value) {
                case CHECK: check_port();break;
                case IDENT: ident(); break;
                // Each logging command first writes the identification, position and date replies,
                // since each write_packet saves what the call before it left in inbuffer, then the
                // event packets. RINEX enables mask 0x20 and DOPPLER adds 0x08, and both wait for
                // 3D-fix 0x33 records first.
                case RINEX: try {
                             fd = new FileOutputStream(fich.value);
                             ident();write_packet(fd);
			     get_pos(false);  write_packet(fd);
                             get_date(false); write_packet(fd);
			     log_packets_0x33(fd);
                             log_packets_async(0x20,log_time.value,fd);
                             fd.close();	
			   } catch (FileNotFoundException e){ 
		              TRACE.println("Cannot create file "+fich.value+", "+e.getMessage());
				      set_error(E_CREATE_FILE);
                   } catch (IOException e){
					  TRACE.println("Cannot close file "+fich.value+", "+e.getMessage());
					  set_error(E_CLOSE_FILE);
                   }break;
                case DOPPLER: try {
	                   fd = new FileOutputStream(fich.value);
                           ident();write_packet(fd);
	                   get_pos(false); write_packet(fd);
                           get_date(false);write_packet(fd);
	                   log_packets_0x33(fd); 
	                   log_packets_async(0x20|0x8,log_time.value,fd); //Add doppler
	                   fd.close();
	                  } catch (FileNotFoundException e){ 
                              TRACE.println("Cannot create file "+fich.value+", "+e.getMessage());
				      set_error(E_CREATE_FILE);
                            } catch (IOException e){
				   TRACE.println("Cannot close file "+fich.value+", "+e.getMessage());
	                  	   set_error(E_CLOSE_FILE);
                            }break;
                case REQST: try {
	     			    fd = new FileOutputStream(fich.value);			 
                                    log_packets_request(flag.value,fd);
                                    fd.close();
                                  } catch (FileNotFoundException e){ 
	 			       TRACE.println("Cannot create file "+fich.value+", "+e.getMessage());
                                       set_error(E_CREATE_FILE);
			            } catch (IOException e){
			               TRACE.println("Cannot close file "+fich.value+", "+e.getMessage());
			               set_error(E_CLOSE_FILE);
                                    } break;
                // No file is written for a zero mask, and async(0) closes the port after sending.
                case ASYNC:   if (flag.value==0) { if(open_port(PORT)) async(flag.value); break;}  // mask 0 only disables async events, on a port opened for it
	                      try {
        		             fd = new FileOutputStream(fich.value);
	                             ident();write_packet(fd);
			             get_pos(false);  write_packet(fd);
                                     get_date(false); write_packet(fd);
				     log_packets_async(flag.value,log_time.value, fd);
 	                             fd.close();
	                            } catch (FileNotFoundException e){ 
        	                        TRACE.println("Cannot create file "+fich.value+", "+e.getMessage());
                       		          set_error(E_CREATE_FILE);
				    } catch (IOException e){
				        TRACE.println("Cannot close file "+fich.value+", "+e.getMessage());
				        set_error(E_CLOSE_FILE);
                                    }break;
                default:   set_error(E_ORDEN); System.out.println("Unknown command");
         	 }

	show_err_msg(p_error_code.value); /* Prints communication errors unless no error when it prints nothing */ 

    TRACE.close();

    return 1;
  }

 }
