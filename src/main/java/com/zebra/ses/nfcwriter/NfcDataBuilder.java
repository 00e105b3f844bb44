/*
 * Builds the binary profile held in data, either by encoding a provisioning XML document against
 * loaded definition files, or by loading raw file bytes or the "50"-plus-Base64 text the barcodes
 * carry. loadDefinitions must run before buildFromXml: it parses each .dsd file into a ConfigModel
 * keyed by type, with its encodings, value lists and characteristic tree. encodeCharacteristic
 * then walks the provisioning XML recursively, writing codes and values from those models. Built
 * profiles start with an 8-byte header whose bytes 2 and 3 hold the total length; the definition
 * map is guarded by the object's lock.
 */
package com.zebra.ses.nfcwriter;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NfcDataBuilder
{
	private byte[]                              data        = null;
	private LinkedHashMap<String, ConfigModel>  definitions = new LinkedHashMap<>();

	private void writeByte(ByteArrayOutputStream output, byte b)
	{
		output.write(b);
	}

	/**
	 * Little-endian: the low byte goes first, so 0x0800 is written as 00 08.
	 */
	private void writeShort(ByteArrayOutputStream output, int data)
	{
		writeByte(output, (byte)(data & 0xff));
		writeByte(output, (byte)((data >> 8) & 0xff));
	}

	/**
	 * Four bytes, low half first and each half little-endian: 300 becomes 2C 01 00 00.
	 */
	private void writeInt(ByteArrayOutputStream output, int data)
	{
		writeShort(output, data & 0xffff);
		writeShort(output, (data >> 16) & 0xffff);
	}

	/**
	 * UTF-8 bytes with no length prefix, followed by a zero terminator; an empty string writes
	 * only the zero byte.
	 */
	private void writeString(ByteArrayOutputStream output, String str) throws UnsupportedEncodingException
	{
		byte[] data = str.getBytes("UTF-8");

		for (int i = 0; i < data.length; i++)
			writeByte(output, data[i]);

		writeByte(output, (byte) 0x00);
	}

	/**
	 * Bitwise CRC-16 with the reflected 0xA001 polynomial and a zero start value, shifting right
	 * once per bit of each input byte.
	 */
	private int computeCrc16(byte[] data)
	{
		int i = 0, len, crc16;

		len = data.length;
		crc16 = 0x0000;
		while (len-- > 0)
		{
			crc16 ^= data[i++];
			for (int k = 0; k < 8; k++)
			{
				if ((crc16 & 0x0001) == 1)
					crc16 = (crc16 >> 1) ^ 0xA001;
				else
					crc16 = crc16 >> 1;
			}
		}
		return crc16;
	}

	/**
	 * Rebuilds the definition map from .dsd files, searching external storage under stagenow/dsd,
	 * then the system directory, then the app's dsd assets. Returns false on any read or parse
	 * error, leaving the types loaded before the failure in the map.
	 */
	public boolean loadDefinitions(Context context)
	{
		boolean loadFromAssets = false;

		synchronized (this)
		{
			definitions.clear();
			File dsdDirectory = new File(Environment.getExternalStorageDirectory(), "stagenow/dsd");

			if (!dsdDirectory.exists())
			{
				dsdDirectory = new File("/system/etc/mx/cspmgr/dsd");
				if (!dsdDirectory.exists())
					loadFromAssets = true;
			}

			// Only regular files ending in .dsd, in any letter case, are taken from directories;
			// the assets listing is not filtered, and any name without ".dsd" makes the substring
			// below throw and loading return false.
			FilenameFilter dsdFileFilter = new FilenameFilter()
			{
				@Override
				public boolean accept(File file, String s)
				{
					if (new File(file, s).isDirectory())
						return false;

					if (!s.toLowerCase().endsWith(".dsd"))
						return false;

					return true;
				}
			};

			InputStream dsd = null;

			try
			{
				String[] dsdFiles;
				if (loadFromAssets)
					dsdFiles = context.getAssets().list("dsd");
				else
					dsdFiles = dsdDirectory.list(dsdFileFilter);

				XmlPullParserFactory factory     = XmlPullParserFactory.newInstance();

				for (String dsdFile : dsdFiles)
				{
					String type = dsdFile.substring(0, dsdFile.lastIndexOf(".dsd"));
					ConfigModel configModel      = new ConfigModel();
					// node tracks the innermost open characteristic while parsing, starting at the
					// model's root.
					ConfigModel.ConfigNode node  = configModel.root;

					definitions.put(type, configModel);
					configModel.name = type;
					// Checksum of the type name, written by encodeCharacteristic at the head of
					// each top-level characteristic of this type.
					configModel.crc = computeCrc16(type.getBytes());

					XmlPullParser parser = factory.newPullParser();

					if (loadFromAssets)
						dsd = context.getAssets().open("dsd/" + dsdFile);
					else
						dsd = new FileInputStream(new File(dsdDirectory, dsdFile));

					parser.setInput(dsd, null);

					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT)
					{
						if (eventType == XmlPullParser.START_TAG)
						{
							if (parser.getName().equals("wap-semanticsdoc"))
								configModel.dsdVersion = parser.getAttributeValue(null, "version");

							if (parser.getName().equals("encode"))
							{
								ConfigModel.Parameter parameter = new ConfigModel.Parameter();

								parameter.name  = parser.getAttributeValue(null,"name");
								parameter.code  = Integer.valueOf(parser.getAttributeValue(null, "code"));
								parameter.codeSize = Integer.valueOf(parser.getAttributeValue(null, "codesize"));
								// A missing datasize means zero value bytes for integer
								// parameters; a missing code or codesize makes valueOf throw and
								// ends loading with false.
								parameter.dataSize = parser.getAttributeValue(null, "datasize") == null ? 0 : Integer.valueOf(parser.getAttributeValue(null,"datasize"));
								parameter.method = parser.getAttributeValue(null,"method");
								configModel.parameters.put(parameter.name, parameter);
							}

							if (parser.getName().equals("list"))
							{
								// The inner loop consumes events up to the closing list tag,
								// mapping each item's display text to its code; a later item with
								// the same text replaces an earlier one.
								HashMap<String, ConfigModel.Setting> list = new HashMap<>();
								configModel.lists.put(parser.getAttributeValue(null, "name"), list);

								while (eventType != XmlPullParser.END_DOCUMENT)
								{
									if (eventType == XmlPullParser.START_TAG)
									{
										if (parser.getName().equals("item"))
										{
											ConfigModel.Setting item = new ConfigModel.Setting();

											item.code = parser.getAttributeValue(null, "code");
											item.text = parser.getAttributeValue(null, "text");
											list.put(item.text, item);
										}
									}

									if (eventType == XmlPullParser.END_TAG)
									{
										if (parser.getName().equals("list"))
											break;
									}

									eventType = parser.next();
								}
							}

							if (parser.getName().equals("characteristic"))
							{
								ConfigModel.ConfigNode child = new ConfigModel.ConfigNode();
								child.name = parser.getAttributeValue(null, "type");
								child.parent = node;

								// A null node makes this characteristic the model's root; others
								// nest under the current node keyed by type, so siblings of the
								// same type replace each other.
								if (node == null)
									configModel.root = child;
								else
									node.children.put(child.name, child);

								node = child;
							}

							if (parser.getName().equals("parm"))
							{
								ConfigModel.Attribute parm = new ConfigModel.Attribute();

								parm.name = parser.getAttributeValue(null, "name");
								parm.encoderef = parser.getAttributeValue(null, "encoderef");

								node.attributes.put(parm.name, parm);
							}
						}

						if (eventType == XmlPullParser.END_TAG)
						{
							// Closing a characteristic returns to its parent, keeping node in step
							// with the XML nesting for later parm entries.
							if (parser.getName().equals("characteristic"))
								node = node.parent;
						}

						eventType = parser.next();
					}

					dsd.close();
				}
			} catch (Exception e)
			{
				e.printStackTrace();
				try { if (dsd != null) dsd.close(); } catch (Exception closeException) { }
				return false;
			}
		}

		return true;
	}

	/**
	 * Takes the file bytes as they are, with no header check; data is replaced before reading, so
	 * a failed read still leaves a new array in data.
	 */
	public boolean loadProvisioningFile(String wsf)
	{
		File wsfFile = new File(wsf);

		try
		{
			data = new byte[(int) wsfFile.length()];
			FileInputStream fileInputStream = new FileInputStream(wsfFile);
			fileInputStream.read(data);
			fileInputStream.close();

		}catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Reverses the barcode payload: drops the "50" prefix, Base64-decodes the rest and puts back
	 * the 8-byte header with the length patched in. An array shorter than two bytes throws before
	 * the try block.
	 */
	public boolean loadEncodedData(byte[] provisioningData)
	{
		if ((provisioningData[0] != 0x35) || (provisioningData[1] != 0x30)) // data must start with "50"
			return false;

		try
		{
			byte[]                decoded = Base64.decode(provisioningData, 2, provisioningData.length - 2, Base64.DEFAULT);
			ByteArrayOutputStream output  = new ByteArrayOutputStream();

			// Header; bytes 2 and 3 receive the total length below
			writeShort(output, 0x0800);
			writeShort(output, 0x0000);
			writeByte(output,  (byte) 0x0b);
			writeByte(output,  (byte) 0x0c);
			writeByte(output,  (byte) 0x0d);
			writeByte(output,  (byte) 0x0e);

			output.write(decoded);
			output.flush();
			output.close();

			data = output.toByteArray();

			// The length is stored high byte first, unlike writeShort: 300 bytes gives 0x01 then
			// 0x2C; only the low 16 bits of the length fit.
			data[2] = (byte)((data.length >> 8) & 0xff);
			data[3] = (byte)(data.length & 0xff);
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}

	public byte [] getData()
	{
		return data;
	}

	public synchronized boolean hasDefinitions()
	{
		return !definitions.isEmpty();
	}

	/**
	 * Encodes one characteristic whose start tag the parser is on, consuming events up to its end
	 * tag. Returns true there, false if the document ends first or any type, parm or value lookup
	 * fails. Nested characteristics recurse and consume their own end tags, so the end tag seen
	 * here closes this one.
	 */
	private boolean encodeCharacteristic(ConfigModel configModel, ConfigModel.ConfigNode node, XmlPullParser parser, ByteArrayOutputStream output) throws IOException, XmlPullParserException
	{
		if (configModel == null)
			return false;

		if (node.parent == null) // Only at the very root item
		{
			writeShort(output, configModel.crc); // Write out the checksum of the type name
			String version = parser.getAttributeValue(null, "version");

			if (version == null)
				version = configModel.dsdVersion;

			// Version "8.3" writes bytes 8 then 3; with no minor part, minor is 0. A null version
			// from both sources makes split throw.
			String[] versionInfo = version.split("\\.");
			int major = 0;
			int minor = 0;

			if ((versionInfo.length >= 1) && (versionInfo[0] != null))
				major = Integer.parseInt(versionInfo[0]);

			if ((versionInfo.length >= 2) && (versionInfo[1] != null))
			minor = Integer.parseInt(versionInfo[1]);

			writeByte(output, (byte)major);
			writeByte(output, (byte)minor);
		}

		int eventType = parser.next();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("characteristic"))
				return true;

			if (eventType == XmlPullParser.START_TAG  && parser.getName().equals("characteristic"))
			{
				String sectionName = parser.getAttributeValue(null, "type");
				ConfigModel.ConfigNode childNode = node.children.get(sectionName);

				if (childNode == null)
				{
					Log.e("NFCWriter-NFCData", "Characteristic '" + sectionName + "' does not exist");
					return false;
				}

				if (!encodeCharacteristic(configModel, childNode, parser, output))
					return false;
			}

			if ((eventType == XmlPullParser.START_TAG) && parser.getName().equals("parm"))
			{
				String key = parser.getAttributeValue(null, "name");
				String value = parser.getAttributeValue(null, "value");
				ConfigModel.Attribute attribute = node.attributes.get(key);
				// A parm needs both an attribute of that name on this node and an encoding of the
				// same name in the model.
				ConfigModel.Parameter parameter = configModel.parameters.get(key);

				if ((attribute == null) || (parameter == null))
				{
					Log.e("NFCWriter-NFCData", "Parm '" + key + "' does not exist");
					return false;
				}

				int          codeSize    = parameter.codeSize;
				int          code        = parameter.code;
				int          dataSize    = parameter.dataSize;
				final String method      = parameter.method;

				// The code goes out low byte first in codeSize bytes: code 0x0102 with codeSize 2
				// writes 02 01.
				while (codeSize-- != 0)
				{
					writeByte(output, (byte)(code & 0xff));
					code = code >> 8;
				}

				if (method.equals("string"))
					writeString(output, value);

				if (method.equals("integer"))
				{
					boolean invalidCharacters = false;

					// Any non-digit, a minus sign included, sends the value through the
					// attribute's encoderef list, which maps display text to a numeric code. An
					// empty value passes this check and then fails in valueOf.
					for (char character : value.toCharArray())
					{
						if (!Character.isDigit(character))
						{
							invalidCharacters = true;
							break;
						}
					}

					if (invalidCharacters)
					{
						if (attribute.encoderef == null)
						{
							Log.e("NFCWriter-NFCData", "Cant encode '" + value + "'");
							return false;
						}

						HashMap<String, ConfigModel.Setting> list = configModel.lists.get(attribute.encoderef);

						if (list == null)
						{
							Log.e("NFCWriter-NFCData", "Cant encode '" + value + "'");
							return false;
						}

						ConfigModel.Setting setting = list.get(value);

						if (setting == null)
						{
							Log.e("NFCWriter-NFCData", "Cant encode '" + value + "'");
							return false;
						}
						else
							value = setting.code;
					}

					int data = Integer.valueOf(value);

					// dataSize bytes of the number, low byte first; with dataSize 0 nothing
					// follows the code.
					while (dataSize-- != 0)
					{
						writeByte(output, (byte)(data & 0xff));
						data = data >> 8;
					}
				}

				if (method.equals("boolean"))
				{
					// "1" or "true" in any case gives 1; every other value, such as "yes", gives
					// 0.
					if (value.equals("1") || value.toLowerCase().equals("true"))
						writeByte(output, (byte)0x01);
					else
						writeByte(output, (byte)0x00);
				}

				if (method.equals("binary"))
				{
					byte[] data = value.getBytes("UTF-8");
					// Binary values carry a 4-byte little-endian length before their UTF-8 bytes,
					// unlike strings, which end in a zero byte.
					writeInt(output, data.length);

					for (int i = 0; i < data.length; i++)
						writeByte(output, data[i]);
				}
			}

			eventType = parser.next();
		}

		// Reached only when the document ends before this characteristic's end tag.
		return false;
	}


	/**
	 * Encodes a provisioning XML file into data; on failure it returns false with the previous
	 * data untouched, as data is set only at the end. Holding the lock keeps loadDefinitions from
	 * changing the definitions mid-encode.
	 */
	public boolean buildFromXml(String xmlFilePath)
	{
		XmlPullParserFactory factory;

		synchronized (this)
		{
			File xmlFile = new File(xmlFilePath);

			if (!xmlFile.exists() || !xmlFile.canRead())
				return false;

			ByteArrayOutputStream output  = new ByteArrayOutputStream();

			// Header; bytes 2 and 3 receive the total length below
			writeShort(output, 0x0800);
			writeShort(output, 0x0000);
			writeByte(output,  (byte) 0x0b);
			writeByte(output,  (byte) 0x0c);
			writeByte(output,  (byte) 0x0d);
			writeByte(output,  (byte) 0x0e);

			// A single zero byte follows the header, before the first characteristic.
			writeByte(output, (byte) 0x00);

			FileInputStream wsf = null;

			try
			{
				factory = XmlPullParserFactory.newInstance();
				XmlPullParser parser = factory.newPullParser();
				wsf = new FileInputStream(new File(xmlFilePath));
				parser.setInput(wsf, null);

				int eventType = parser.getEventType();
				boolean failed = false;
				while (eventType != XmlPullParser.END_DOCUMENT && !failed)
				{
					if (eventType == XmlPullParser.START_TAG)
					{
						if (parser.getName().equals("wap-provisioningdoc"))
						{
							while (eventType != XmlPullParser.END_DOCUMENT)
							{
								if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals("wap-provisioningdoc"))
									break;

								// Each top-level characteristic must name a loaded definition
								// type; it is written as a zero short followed by its encoding.
								if (eventType == XmlPullParser.START_TAG  && parser.getName().equals("characteristic"))
								{
									String type = parser.getAttributeValue(null, "type");
									ConfigModel config = definitions.get(type);

									if (config == null)
									{
										Log.e("NFCWriter-NFCData", "Characteristic '" + parser.getAttributeValue(null, "type") + "' does not exist");
										failed = true;
										break;
									}

									writeShort(output, 0);
									if (!encodeCharacteristic(config, config.root, parser, output))
									{
										failed = true;
										break;
									}
								}

								eventType = parser.next();
							}
						}
					}

					eventType = parser.next();
				}

				wsf.close();

				output.flush();
				output.close();

				if (failed)
					return false;

			} catch (Exception e)
			{
				e.printStackTrace();
				try { if (wsf != null) wsf.close(); } catch (Exception closeException) { }
				return false;
			}

			data = output.toByteArray();
			data[2] = (byte)((data.length >> 8) & 0xff);
			data[3] = (byte)(data.length & 0xff);
		}

		return true;
	}

	/**
	 * Writes data as it stands to fileName; with nothing loaded or built, the write throws and
	 * false is returned.
	 */
	public boolean saveToFile(String fileName)
	{
		FileOutputStream fileOutputStream = null;

		try
		{
			fileOutputStream = new FileOutputStream(fileName);
			fileOutputStream.write(data);
			fileOutputStream.close();
			fileOutputStream.flush();
		} catch (Exception e)
		{
			e.printStackTrace();
			try { if (fileOutputStream != null) fileOutputStream.close(); } catch (Exception closeException) { }
			return false;
		}

		return true;
	}
}
