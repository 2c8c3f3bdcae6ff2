/*
 * Keeps up to 15 messages read from a stream in a static table indexed by each message's own id
 * byte, plus a map of raw byte payloads keyed by a byte. describe() builds the display text from
 * the title, an extra string when state is 2, and the details.
 */
package dorvaTor;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class Message
{
	private byte id;
	public byte state; // 2=new
	private String details = "";
	public String title = "";

	public static Message[] messages = new Message[15];

	private static Hashtable payloads = new Hashtable();

	public final String describe()
	{
		String full = title;

		if (state == 2)
			full += Screen.getString(116);

		full += "：\n" + details;

		return full;
	}

	public static Message get(byte id)
	{
		return messages[id];
	}

	public static Message read(DataInputStream dis)
	{
		try
		{
			Message message = new Message();
			message.id = dis.readByte();
			message.title = MainCanvas.readString(dis);
			message.details = MainCanvas.readString(dis);

			// An id outside 0..14 throws here, which the catch turns into a null return. A
			// repeated id replaces the earlier message.
			messages[message.id] = message;
			return message;
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static void clearStates()
	{
		for (int i = 0; i < 15; i++)
		{
			if (messages[i] != null)
				messages[i].state = 0;
		}
	}

	public static byte[] getPayload(byte id)
	{
		return (byte[]) payloads.get(new Byte(id));
	}

	public static void readPayload(DataInputStream dis)
	{
		try
		{
			byte key = dis.readByte();
			// The length is a signed byte, so a value above 127 reads as negative and the
			// allocation throws. Nothing is stored in that case.
			byte[] data = new byte[dis.readByte()];
			dis.read(data);
			payloads.put(new Byte(key), data);
		}
		catch (Exception e)
		{
		}
	}

	public Message()
	{
	}
}
