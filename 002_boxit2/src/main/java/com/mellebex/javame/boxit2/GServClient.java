/*
 * Sends the collected key/value parameters to a game server as one HTTP POST and hands the reply's
 * key/value pairs to the listener. send opens the connection and sets the headers. It then calls
 * writeParams twice over the same table: the first pass only sums the body size for
 * Content-Length, and the second writes the bytes. It checks the HTTP status, then a three-digit
 * ASCII status at the start of the body, and only then lets readPairs parse the rest. The key and
 * value buffers and the pairs Vector are reused on every call, so the Vector given to
 * parseResponse is emptied and refilled by the next send.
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

public final class GServClient
{
	public GServClient(MIDlet midlet)
	{
		this.midlet = midlet;
		this.params = new Hashtable();
		this.pairs = new Vector();
		this.keyBuffer = new StringBuffer();
		this.valueBuffer = new StringBuffer();
	}
	
	public void setListener(BoxItMidlet listener)
	{
		this.listener = listener;
	}
	
	public void addParam(String key, String value)
	{
		if (this.params != null)
		{
			this.params.put(key, value);
		}
	}

	public void addIntParam(String key, int value)
	{
		if (this.params != null)
		{
			this.params.put(key, Integer.toString(value));
		}
	}

	public void addByteParam(String key, byte value)
	{
		if (this.params != null)
		{
			this.params.put(key, (new Byte(value)).toString());
		}
	}

	/**
	 * Mode 0 only measures and returns the body size; mode 1 writes each entry to output and
	 * returns 0. Both passes walk the same Hashtable, so nothing may change params between them or
	 * the sent length will not match the body.
	 */
	private int writeParams(byte writeMode) throws Exception
	{
		int size = 0;
		Enumeration e = this.params.keys();
		while (e.hasMoreElements())
		{
			keyBuffer.delete(0, keyBuffer.length());
			keyBuffer.append((String) e.nextElement());

			valueBuffer.delete(0, valueBuffer.length());
			valueBuffer.append(this.params.get(keyBuffer.toString()));

			switch(writeMode)
			{
				case 0:
				{
					// Each entry costs key + value + 1 for '=' + 4 for the int length, so key "id"
					// with value "42" adds 2 + 2 + 1 + 4 = 9.
					size += keyBuffer.length()
							+ valueBuffer.length()
							+ "=".length() + 4;
				}
				break;

				case 1:
				{
					// Each entry is sent as key bytes, an '=' byte, a 4-byte big-endian value
					// length, then the value bytes; there is no separator between entries.
					this.output.write(keyBuffer.toString().getBytes());
					this.output.writeByte('=');
					this.output.writeInt(valueBuffer.length());
					this.output.write(valueBuffer.toString().getBytes());
				}
				break;
			}
		}

		return size;
	}

	private int getLength2() throws Exception
	{
		// ContentConnection.getLength gives -1 when the server sends no length, which makes
		// readPairs read until end of stream.
		return (int) ((ContentConnection) connection).getLength();
	}

	private int readResponseCode() throws Exception
	{
		return connection.getResponseCode();
	}

	/**
	 * Parses the body after the status digits as repeated key '=' length value records, using
	 * state to know which part the next byte belongs to. The loop stops at the content length
	 * (counting the 3 status bytes), or at end of stream when the length is unknown. A record cut
	 * off by either limit is dropped.
	 */
	private Vector readPairs(int length) throws Exception
	{
		// quick, and ugly parser of gserv response
		int c;

		// states:
		// 0 - readKey (ends with '=')
		// 1 - readLength (32 bits, int)
		// 2 - readValue

		int state = 0;
		int valueLength = 0;
		int readus = 0;

		pairs.removeAllElements();
		keyBuffer.delete(0, keyBuffer.length());
		// the 3 status code bytes are already consumed
		for(int offset = 3; length <= 0 || offset < length; ++offset)
		{
			c = this.input.read();
			
			if(c == -1)
				break;

			switch(state)
			{
				case 0:
				{
					if((char) c == '=')
					{
						state = 1;
						valueBuffer.delete(0, valueBuffer.length());
						valueLength = 0;
						readus = 0;
					}
					else
					{
						keyBuffer.append((char) c);
					}
				}
				break;

				case 1:
				{
					++readus;

					// The four length bytes are combined big-endian: 00 00 01 02 gives (1 << 8) |
					// 2 = 258.
					valueLength <<= 8;
					valueLength |= (c & 0xff);

					if(readus == 4)
					{
						state = 2;
						readus = 0;
						// An empty value ends the pair here, so the next byte starts the next key.
						if(valueLength == 0)
						{
							state = 0;
							pairs.addElement(new KeyValue(keyBuffer.toString(),
									valueBuffer.toString()));
							keyBuffer.delete(0, keyBuffer.length());
						}
					}
				}
				break;

				case 2:
				{
					// readus counts value bytes, so for key "ab" with length 2 and bytes 'x','y',
					// the pair (ab, xy) is added after the second byte and state returns to 0.
					if(readus < valueLength)
					{
						valueBuffer.append((char)c);
					}

					++readus;
					
					if(readus >= valueLength)
					{
						state = 0;
						pairs.addElement(new KeyValue(keyBuffer.toString(),
								valueBuffer.toString()));
						keyBuffer.delete(0, keyBuffer.length());
					}
				}
				break;
			}
		}

		return this.pairs;
	}

	public boolean send(byte callType)
	{
		int length = 0;
		boolean suc = true;
		int code = 0;

		try
		{
			// The third argument asks for no timeout exceptions, and POST must be set before any
			// body is written.
			this.connection = (HttpConnection) Connector.open(
					"http://game-server.example/GServ/serv",
					Connector.READ_WRITE, false);
			this.connection.setRequestMethod(HttpConnection.POST);
			if(midlet.getAppProperty("MicroEdition-Profile") != null)
			{
				
				this.connection.setRequestProperty("User-Agent", 
					"Profile/" + midlet.getAppProperty("MicroEdition-Profile") +
					" Configuration/CLDC-1.0");
			}
			else
			{
				
				this.connection.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0"
					+ " Configuration/CLDC-1.0");
			}
			this.connection.setRequestProperty("Content-Language", "en-US");
			
			// The listener is told about the call before any body is written, so it is notified
			// even when the request later fails.
			if(listener != null)
			{
				listener.sendAnalytics(callType);
			}
			length = writeParams((byte) 0);
			// The header has to be set before the output stream is opened and written, which is
			// why the measuring pass runs first.
			this.connection.setRequestProperty("Content-Length",
					Integer.toString(length));
			this.output = new DataOutputStream(((OutputConnection) this.connection).openOutputStream());

			writeParams((byte) 1);
			// Clearing here means each send carries only the parameters added since the last call,
			// even if the reply later fails.
			if(this.params != null)
				this.params.clear();

			// Asking for the response code is what completes the request, so the body written
			// above is sent at this point.
			code = readResponseCode();

			if(code != 200)
			{
				throw new Exception("Connection failed. HTTP response code: "
						+ code);
			}
			
			input = ((InputConnection)connection).openInputStream();
			
			{
				final byte[] buffer = new byte[3];
				// readFully throws if fewer than 3 bytes arrive, which send treats as a failure.
				new DataInputStream(input).readFully(buffer, 0, 3);
				
				String s = new String(buffer);
				// The three bytes are read as decimal text, for example "200" gives 200; non-digit
				// bytes make parseInt throw.
				code = Integer.parseInt(s);
			}

			if(code != 200)
			{
				throw new Exception("Connection failed. GServ responds code: "
						+ code);
			}
			else
			{
				// The pairs passed here are only valid until the next send, because readPairs
				// reuses the same Vector.
				if(listener != null)
					listener.parseResponse(callType, readPairs(getLength2()));
			}
		}
		catch(Exception e)
		{
			// Any failure, from connecting through parsing, is reported only by the false result.
			suc = false;
			e.printStackTrace();
		}
		finally
		{
			// Each resource is closed on its own and then nulled, so one failed close does not
			// stop the others and the next send starts with fresh fields.
			if(this.output != null)
			{
				try
				{
					this.output.close();
				}
				catch(Exception e)
				{
				}

				this.output = null;
			}
			if(this.input != null)
			{
				try
				{
					this.input.close();
				}
				catch(Exception e)
				{
				}

				this.input = null;
			}
			if(this.connection != null)
			{
				try
				{
					this.connection.close();
				}
				catch(Exception e)
				{
				}

				this.connection = null;
			}
		}

		return suc;
	}

	private Hashtable params;
	private Vector pairs;
	private StringBuffer keyBuffer;
	private StringBuffer valueBuffer;

	private DataOutputStream output;
	private InputStream input;

	private MIDlet midlet;
	private HttpConnection connection;
	private BoxItMidlet listener;
}
