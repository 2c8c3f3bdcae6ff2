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
			Message mail = new Message();
			mail.id = dis.readByte();
			mail.title = MainCanvas.readString(dis);
			mail.details = MainCanvas.readString(dis);

			messages[mail.id] = mail;
			return mail;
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
			byte[] d = new byte[dis.readByte()];
			dis.read(d);
			payloads.put(new Byte(key), d);
		}
		catch (Exception e)
		{
		}
	}

	public Message()
	{
	}
}
