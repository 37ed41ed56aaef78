package fennevio.lib.daemon;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One command for the daemon: its code, then the ints and strings written to it, in order. On the
 * socket it goes as the code, the data's length and the data; an int is 4 bytes, big-endian, and a
 * string its UTF-8 length and bytes.
 */
public final class ClientCommand
{
	private final int code;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	public ClientCommand(int code)
	{
		this.code = code;
	}

	public final void writeInt(int value)
	{
		data.write(value >>> 24);
		data.write(value >>> 16);
		data.write(value >>> 8);
		data.write(value);
	}

	public final void writeString(String value)
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		writeInt(bytes.length);
		data.write(bytes, 0, bytes.length);
	}

	final void writeTo(DataOutputStream out) throws IOException
	{
		out.writeInt(code);
		out.writeInt(data.size());
		data.writeTo(out);
		out.flush();
	}

	static ClientCommand readFrom(DataInputStream in) throws IOException
	{
		ClientCommand command = new ClientCommand(in.readInt());
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		command.data.write(bytes, 0, bytes.length);
		return command;
	}

	@Override
	public final String toString()
	{
		return String.format("%s { code: %d, size: %d }", super.toString(), code, data.size());
	}
}
