/*
 * Posts game data to the server named by the GServer-URL application property and passes the reply
 * to a GameMidlet listener. post lets the listener add parameters, then runs writeParams once to
 * size the body and once to write it. It checks the HTTP code and a three-digit status that opens
 * the body, and readResponse splits the rest into KeyValuePair records for parseScores. The
 * connection, streams, table and buffers are shared fields, so one post must finish before the
 * next starts.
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

public final class HttpPoster
{
	private Hashtable params;
	private GameMidlet listener;
	private HttpConnection connection;
	private DataOutputStream output;
	private InputStream input;
	private MIDlet midlet;
	private Vector responseFields;
	private StringBuffer keyBuffer;
	private StringBuffer valueBuffer;

	public HttpPoster(MIDlet midlet)
	{
		listener = null;
		this.midlet = midlet;
		params = new Hashtable();
		this.responseFields = new Vector();
		keyBuffer = new StringBuffer();
		valueBuffer = new StringBuffer();
	}
	
	public final void setListener(GameMidlet listener)
	{
		this.listener = listener;
	}
	
	public final void putParam(String key, String value)
	{
		if (params != null) params.put(key, value);
	}
	
	public final void putIntParam(String key, int value)
	{
		if (params != null) params.put(key, Integer.toString(value));
	}

	public final void putByteParam(String key, byte value)
	{
		if (params != null) params.put(key, new Byte(value).toString());
  }
	
	// command 0 computes the body length, command 1 writes the body
	private int writeParams(byte command) throws Exception
	{
		Object o;
		int length = 0;
		// Each record is the key, '=', the value length as a 4-byte big-endian int, then the
		// value; key "id" with value "42" adds 2 + 2 + 1 + 4 = 9 in pass 0.
		for (Enumeration e = params.keys(); e.hasMoreElements(); )
		{
			keyBuffer.delete(0, keyBuffer.length());
			o = e.nextElement();
			keyBuffer.append((String)o);
			valueBuffer.delete(0, valueBuffer.length());
			o = params.get(keyBuffer.toString());
			valueBuffer.append(o);
			switch (command)
			{
				case 0:
					length += keyBuffer.length() + valueBuffer.length() + "=".length() + 4;
					break;
				case 1:
					output.write(keyBuffer.toString().getBytes());
					output.writeByte('=');
					output.writeInt(valueBuffer.length());
					output.write(valueBuffer.toString().getBytes());
					break;
			}
		}
		return length;
	}
		
	/**
	 * getLength gives -1 when the server sends no length, and readResponse then reads until the
	 * end of the stream.
	 */
	private int getContentLength() throws Exception
	{
		return (int)((ContentConnection)connection).getLength();
	}
	
	private int getResponseCode() throws Exception
	{
		return connection.getResponseCode();
	}
	
	// Parses records of the form key=<4-byte length><value>
	private Vector readResponse(int contentLength) throws Exception
	{
		// Starts at 3 because post has already read the three status digits at the front of the
		// body.
		int readLength = 3;
		int state = 0;
		int bytesRead = 0;
		int length = 0;
		int c;
		boolean ok = true;
		responseFields.removeAllElements();
		keyBuffer.delete(0, keyBuffer.length());
		
		while ((contentLength <= 0 || readLength < contentLength) && ok)
		{
			if ((c = input.read()) == -1) ok = false;
			else
			{
				char ch = (char)c;
				readLength++;
				// State 0 gathers key chars up to '=', state 1 folds four bytes into the length,
				// and state 2 takes that many value chars; "s=", 00 00 00 02, "ab" yields key s
				// with value ab.
				switch (state)
				{
					case 0:
						if (ch == '=')
						{
							length = 0;
							bytesRead = 0;
							valueBuffer.delete(0, valueBuffer.length());
							state = 1;
						}
						else keyBuffer.append(ch);
						break;
					case 1:
						length = (length << 8) | c;
						if (++bytesRead == 4)
						{
							state++;
							bytesRead = 0;
						}
						// An empty value has no byte of its own: its record ends with the length.
						if (state == 1 || length > 0) break;
					// A zero length falls through with bytesRead reset, so the test below gives 1
					// >= 0 and the empty pair is stored without consuming a byte.
					case 2:
						if (bytesRead < length) valueBuffer.append(ch);
						if (++bytesRead >= length)
						{
							responseFields.addElement(new KeyValuePair(keyBuffer.toString(), valueBuffer.toString()));
							state = 0;
							keyBuffer.delete(0, keyBuffer.length());
						}
						break;
				}
			}
		}
		// The same Vector is cleared on the next call, so callers must read it before posting
		// again.
		return responseFields;
	}
	
	/**
	 * Returns true only when both status checks pass and the reply is parsed; any exception is
	 * printed and gives false.
	 */
	public final boolean post(byte command)
	{
		boolean success = true;
		int length, responseCode;
		try
		{
			connection =
				(HttpConnection)Connector.open(midlet.getAppProperty("GServer-URL"), Connector.READ_WRITE, false);
			connection.setRequestMethod("POST");
			if (midlet.getAppProperty("MicroEdition-Profile") != null)
				connection.setRequestProperty("User-Agent",
					"Profile/" + midlet.getAppProperty("MicroEdition-Profile") + " Configuration/CLDC-1.0");
			else
				connection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			connection.setRequestProperty("Content-Language", "en-US");
			if (listener != null)
				listener.putRequestParams(command);
			// Content-Length must be set before openOutputStream, since HttpConnection ignores
			// request property changes once the output stream is open.
			length = writeParams((byte)0);
			connection.setRequestProperty("Content-Length", Integer.toString(length));
			output = new DataOutputStream(((OutputConnection)connection).openOutputStream());
			writeParams((byte)1);
			if (params != null) params.clear();
			if ((responseCode = getResponseCode()) != HttpConnection.HTTP_OK)
			{
        throw new Exception("Connection failed. HTTP response code: " + responseCode);
			}
			input = ((InputConnection)connection).openInputStream();
			// The body must start with three ASCII digits equal to 200; non-digits make parseInt
			// throw, which also gives false.
			byte[] buf = new byte[3];
			new DataInputStream(input).readFully(buf);
			if ((responseCode = Integer.parseInt(new String(buf))) != HttpConnection.HTTP_OK)
			{
        throw new Exception("Connection failed. GServ responds code: " + responseCode);
			}
			if (listener != null)
				listener.parseScores(command, readResponse(getContentLength()));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			success = false;
		}
		finally
		{
			// Each resource is closed even after a failure, with close errors ignored, and its
			// field is nulled for the next post.
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (Exception e){ }
				output = null;
			}
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception e){ }
				input = null;
			}
			if (connection != null)
			{
				try
				{
					connection.close();
				}
				catch (Exception e){ }
				connection = null;
			}
		}
		return success;
	}
	
}
