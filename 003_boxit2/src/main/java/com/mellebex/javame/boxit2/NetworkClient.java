/*
 * Posts queued name/value parameters to the server named by an application property and parses the
 * reply into KeyValuePair fields. The put methods, and GameMidlet.putRequestParams during post,
 * fill params. post then measures and writes the parameters in a length-prefixed binary form,
 * checks the HTTP status and a three-digit status prefix in the body, and passes the fields to
 * GameMidlet.parseScores. keyBuffer, valueBuffer and responseFields are reused, so the Vector
 * given to parseScores is emptied by the next post. post blocks on the network and closes
 * everything it opened before returning.
 */
package com.mellebex.javame.boxit2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

public final class NetworkClient {
   private GameMidlet engine = null;
   private Hashtable params;
   private HttpConnection connection;
   private MIDlet midlet;
   private DataOutputStream outputStream;
   private InputStream inputStream;
   private Vector responseFields;
   private StringBuffer keyBuffer;
   private StringBuffer valueBuffer;

   public NetworkClient(MIDlet midlet) {
      this.midlet = midlet;
      this.params = new Hashtable();
      this.responseFields = new Vector();
      this.keyBuffer = new StringBuffer();
      this.valueBuffer = new StringBuffer();
   }

   public final void setEngine(GameMidlet engine) {
      this.engine = engine;
   }

   public final void putParam(String name, String value) {
      if(this.params != null) {
         this.params.put(name, value);
      }

   }

   public final void putIntParam(String name, int value) {
      if(this.params != null) {
         this.params.put(name, Integer.toString(value));
      }

   }

   /**
    * Byte.toString gives the signed decimal form, so -1 is sent as "-1".
    */
   public final void putByteParam(String name, byte value) {
      if(this.params != null) {
         this.params.put(name, new Byte(value).toString());
      }

   }

   /**
    * Mode 0 only counts and mode 1 only writes, so both passes must see the same entries for
    * Content-Length to match the body. Each field is the key, '=', a 4-byte big-endian value
    * length, then the value. Key "id" with value "42" counts 2 + 2 + 1 + 4 = 9. Counts are in
    * characters while getBytes uses the default encoding, so they agree only when each character
    * is one byte. Any other mode returns 0 and writes nothing.
    */
   private int encodeParams(byte mode) throws Exception {
      Enumeration enumeration = this.params.keys();
      int total = 0;

      while(enumeration.hasMoreElements()) {
         this.keyBuffer.delete(0, this.keyBuffer.length());
         this.keyBuffer.append((String)enumeration.nextElement());
         this.valueBuffer.delete(0, this.valueBuffer.length());
         this.valueBuffer.append(this.params.get(this.keyBuffer.toString()));
         switch(mode) {
         case 0:
            total += this.keyBuffer.length() + this.valueBuffer.length() + "=".length() + 4;
            break;
         case 1:
            this.outputStream.write(this.keyBuffer.toString().getBytes());
            this.outputStream.writeByte(61);
            this.outputStream.writeInt(this.valueBuffer.length());
            this.outputStream.write(this.valueBuffer.toString().getBytes());
         }
      }

      return total;
   }

   /**
    * ContentConnection.getLength returns -1 when the length is unknown, and readResponse then
    * reads until the stream ends.
    */
   private int getContentLength() throws Exception {
      return (int)((ContentConnection)this.connection).getLength();
   }

   private int getResponseCode() throws Exception {
      return this.connection.getResponseCode();
   }

   // Fields arrive as key '=' followed by a 4-byte length and the value; counting starts at 3
   // because the 3-byte status header has already been read.
   private Vector readResponse(int limit) throws Exception {
      // State 0 gathers key characters until '=', state 1 builds the 4-byte big-endian length, and
      // state 2 gathers the value. Example: bytes "a=", 0, 0, 0, 2, "hi" yield the field a = "hi".
      int state = 0;
      int length = 0;
      int count = 0;
      this.responseFields.removeAllElements();
      this.keyBuffer.delete(0, this.keyBuffer.length());
      int read;
      int pos = 3;

      // limit is the whole content length, and pos counts the header already read, so reading
      // stops at the body's end even if the stream stays open. A limit of zero or less reads until
      // end of stream.
      while((limit <= 0 || pos < limit) && (read = this.inputStream.read()) != -1) {
         char ch = (char)read;
         switch(state) {
         case 0:
            if(ch == 61) {
               this.valueBuffer.delete(0, this.valueBuffer.length());
               count = 0;
               length = 0;
               state = 1;
            } else {
               this.keyBuffer.append(ch);
            }
            break;
         case 1:
            length = length << 8 | read;
            ++count;
            if(count == 4) {
               count = 0;
               state = 2;
            }
            // An empty value has no byte of its own: its field ends with the length.
            if(state == 1 || length > 0) {
               break;
            }
         case 2:
            if(count < length) {
               this.valueBuffer.append(ch);
            }

            ++count;
            // Each byte becomes one char. The field is stored, and the key buffer reset, once
            // count reaches the declared length.
            if(count >= length) {
               this.responseFields.addElement(new KeyValuePair(this.keyBuffer.toString(), this.valueBuffer.toString()));
               state = 0;
               this.keyBuffer.delete(0, this.keyBuffer.length());
            }
         }

         ++pos;
      }

      return this.responseFields;
   }

   /**
    * Returns false on any exception, a non-200 HTTP status or a body prefix other than 200, and
    * true otherwise.
    */
   public final boolean post(byte mode) {
      boolean result = true;

      try {
         // The URL comes from the GServer-URL application
         // property.
         this.connection = (HttpConnection)Connector.open(this.midlet.getAppProperty("GServer-URL"), Connector.READ_WRITE, false);
         this.connection.setRequestMethod("POST");
         if(this.midlet.getAppProperty("MicroEdition-Profile") != null) {
            this.connection.setRequestProperty("User-Agent", new StringBuffer().append("Profile/").append(this.midlet.getAppProperty("MicroEdition-Profile")).append(" Configuration/CLDC-1.0").toString());
         } else {
            this.connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
         }

         this.connection.setRequestProperty("Content-Language", "en-US");
         if(this.engine != null) {
            // putRequestParams runs before measuring, so anything it adds is both counted and
            // sent.
            this.engine.putRequestParams(mode);
         }

         // Parameters are counted in a first pass so the Content-Length header can be set before
         // the body is written.
         int totalLength = this.encodeParams((byte)0);
         this.connection.setRequestProperty("Content-Length", Integer.toString(totalLength));
         this.outputStream = new DataOutputStream(((OutputConnection)this.connection).openOutputStream());
         this.encodeParams((byte)1);
         // Cleared once written, so parameters don't carry into the next post. If an earlier step
         // throws, they stay queued.
         if(this.params != null) {
            this.params.clear();
         }

         int statusCode;
         if((statusCode = this.getResponseCode()) != HttpConnection.HTTP_OK) {
            throw new Exception(new StringBuffer().append("Connection failed. HTTP response code: ").append(statusCode).toString());
         }

         this.inputStream = ((InputConnection)this.connection).openInputStream();
         byte[] header = new byte[3];
         new DataInputStream(this.inputStream).readFully(header);
         // Integer.parseInt throws on a non-numeric prefix, and the catch turns that into a false
         // result.
         if((statusCode = Integer.parseInt(new String(header))) != HttpConnection.HTTP_OK) {
            throw new Exception(new StringBuffer().append("Connection failed. GServ responds code: ").append(statusCode).toString());
         }

         if(this.engine != null) {
            this.engine.parseScores(mode, this.readResponse(this.getContentLength()));
         }
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } finally {
         // Each resource is closed and cleared separately, so one failing close doesn't skip the
         // others. The next post then starts with null fields.
         if(this.outputStream != null) {
            try {
               this.outputStream.close();
            } catch (Exception ignored) {
            }

            this.outputStream = null;
         }

         if(this.inputStream != null) {
            try {
               this.inputStream.close();
            } catch (Exception ignored) {
            }

            this.inputStream = null;
         }

         if(this.connection != null) {
            try {
               this.connection.close();
            } catch (Exception ignored) {
            }

            this.connection = null;
         }

      }

      return result;
   }
}
