import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

// Plays the server's side of shared/protocol.md on 127.0.0.1 for the tests
class Peer
{
	ServerSocket server;
	Socket socket;
	DataInputStream in;
	OutputStream out;
	String strLogon;	// what the client sent during the logon

	Peer() throws IOException
	{
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	}

	// GSJC.main logged on to a new peer, its first heartbeat read (the Writer is listening then)
	static Peer session(int nEncrypted, String... strParams) throws Exception
	{
		Peer peer = new Peer();
		String[] strArgs = new String[5 + strParams.length];
		String[] strLogon = { "host=127.0.0.1", "port=" + peer.server.getLocalPort(), "user=bob", "password=pw", "domain=D" };
		System.arraycopy(strLogon, 0, strArgs, 0, 5);
		System.arraycopy(strParams, 0, strArgs, 5, strParams.length);
		GSJC.main(strArgs);
		peer.accept();
		peer.strLogon = peer.logon(nEncrypted);
		assertArrayEquals(new byte[] { 0, (byte)0x90, 0, 0 }, java.util.Arrays.copyOf(peer.record(), 4));
		settled();
		return peer;
	}

	// A standalone GSJC with these parameters, displayed in a frame of its own
	static GSJC show(String... strParams) throws Exception
	{
		GSJC gsjc = new GSJC();
		gsjc.bStandAlone = true;
		for (String strParam : strParams)
			gsjc.putParameter(strParam.split("=")[0], strParam.split("=")[1]);
		Frame frame = new Frame();
		frame.add(gsjc);
		gsjc.init();
		frame.setSize(680, 480);
		frame.setVisible(true);
		settled();
		return gsjc;
	}

	// Waits until the console has been laid out and its font fitted
	static void settled() throws Exception
	{
		waitFor(() -> console().getWidth() > 0);
		java.awt.EventQueue.invokeAndWait(() -> {});	// the resize that began has ended
	}

	static Console console()
	{
		return (Console)GSJC.thisInstance.getComponent(0);
	}

	void accept() throws IOException
	{
		socket = server.accept();
		socket.setSoTimeout(10000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	// Sends the prompts, reads the user, password, domain and heartbeat lines, sends the parameter packet
	String logon(int nEncrypted) throws IOException
	{
		out.write("Hello\r\nLogin:\r\nPassword:\r\nDomain:".getBytes());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int nLines = 0; nLines < 4; )
		{
			int c = in.readUnsignedByte();
			bos.write(c);
			if (c == '\n')
				nLines++;
		}
		byte[] byPacket = new byte[16];
		byPacket[1] = 16;
		byPacket[13] = (byte)nEncrypted;
		out.write(byPacket);
		return new String(bos.toByteArray(), "ISO-8859-1");
	}

	// The next input record, its DD 14 00 header checked
	byte[] record() throws IOException
	{
		byte[] byHeader = new byte[3];
		in.readFully(byHeader);
		assertArrayEquals(new byte[] { (byte)0xDD, 0x14, 0 }, byHeader);
		byte[] byRecord = new byte[20];
		in.readFully(byRecord);
		return byRecord;
	}

	// Bytes as given, each int one byte
	void send(int... nBytes) throws IOException
	{
		for (int n : nBytes)
			out.write(n);
		out.flush();
	}

	void sendText(String strText, int nLength) throws IOException
	{
		out.write(java.util.Arrays.copyOf(strText.getBytes("ISO-8859-1"), nLength));
		out.flush();
	}

	void close() throws IOException
	{
		socket.close();
		server.close();
		for (Frame frame : Frame.getFrames())
			frame.dispose();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
