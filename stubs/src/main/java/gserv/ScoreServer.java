package gserv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the box games' score server, which is not rebuilt. It runs on loopback and keeps
 * the scores in memory for as long as it runs.
 *
 * Request: a POST whose body is records of key '=' u32-BE length value. mode 0 submits a score
 * (n = name, s0 = score, id = the player id if the game has one); mode 1 asks for the count best.
 * Reply: "200", then records of the same form: mode 0 answers id (the player id, issued on the
 * first submit) and place (the 0-based rank of the score among those kept); mode 1 answers
 * name=score records, best first. Each leaderboard (ll) keeps its own scores.
 */
public final class ScoreServer implements HttpHandler
{
	private final Map<String, List<Entry>> boards = new HashMap<String, List<Entry>>();
	private final Set<String> players = new HashSet<String>();
	private HttpServer server;
	
	private static final class Entry
	{
		final String name;
		final long score;
		
		Entry(String name, long score)
		{
			this.name = name;
			this.score = score;
		}
	}
	
	/** Starts serving every path on 127.0.0.1 at port (0 picks a free one). */
	public ScoreServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}
	
	public int port()
	{
		return server.getAddress().getPort();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	public void handle(HttpExchange exchange) throws IOException
	{
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		int status = 200;
		try
		{
			Map<String, String> params = parse(exchange.getRequestBody());
			reply.write("200".getBytes("ISO-8859-1"));
			answer(params, reply);
		}
		catch (Exception e)
		{
			status = 400;
			reply.reset();
			reply.write(String.valueOf(e).getBytes("ISO-8859-1"));
		}
		exchange.sendResponseHeaders(status, reply.size());
		OutputStream out = exchange.getResponseBody();
		reply.writeTo(out);
		out.close();
	}
	
	private synchronized void answer(Map<String, String> params, ByteArrayOutputStream reply) throws IOException
	{
		List<Entry> board = boards.get(params.get("ll"));
		if (board == null)
		{
			board = new ArrayList<Entry>();
			boards.put(params.get("ll"), board);
		}
		String mode = params.get("mode");
		if ("0".equals(mode))
		{
			String id = params.get("id");
			if (!players.contains(id))
			{
				id = Integer.toString(players.size() + 1);
				players.add(id);
			}
			String name = params.get("n");
			long score = Long.parseLong(params.get("s0"));
			int place = 0;
			while (place < board.size() && board.get(place).score >= score)
			{
				place++;
			}
			board.add(place, new Entry(name == null || name.length() == 0 ? "?" : name, score));
			System.out.println("score server: " + name + " (id " + id + ") scored " + score + ", place " + place);
			record(reply, "id", id);
			record(reply, "place", Integer.toString(place));
		}
		else if ("1".equals(mode))
		{
			int count = Math.min(Integer.parseInt(params.get("count")), board.size());
			for (int i = 0; i < count; i++)
			{
				record(reply, board.get(i).name, Long.toString(board.get(i).score));
			}
		}
		else
		{
			throw new IllegalArgumentException("mode " + mode);
		}
	}
	
	private static Map<String, String> parse(InputStream body) throws IOException
	{
		DataInputStream in = new DataInputStream(body);
		Map<String, String> params = new HashMap<String, String>();
		StringBuilder key = new StringBuilder();
		int c;
		while ((c = in.read()) != -1)
		{
			if (c != '=')
			{
				key.append((char) c);
				continue;
			}
			byte[] value = new byte[in.readInt()];
			in.readFully(value);
			params.put(key.toString(), new String(value, "ISO-8859-1"));
			key.setLength(0);
		}
		return params;
	}
	
	private static void record(ByteArrayOutputStream out, String key, String value) throws IOException
	{
		byte[] bytes = value.getBytes("ISO-8859-1");
		out.write(key.getBytes("ISO-8859-1"));
		out.write('=');
		out.write(bytes.length >>> 24);
		out.write(bytes.length >>> 16);
		out.write(bytes.length >>> 8);
		out.write(bytes.length);
		out.write(bytes);
	}
	
	/** Runs the stand-in: java gserv.ScoreServer [port] */
	public static void main(String[] args) throws IOException
	{
		ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("score server: listening on http://127.0.0.1:" + server.port() + "/");
	}
}
