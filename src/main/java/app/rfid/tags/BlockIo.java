/*
 * Moves even-length byte ranges between the host and a tag's user memory through a mailbox
 * exchange: a 6-byte header (command, word address, word count) at user offset 0, a 2-byte reply
 * at user offset 6, and a data area from user offset 8. A read of the EPC bank is issued after
 * each header, and the reply is then polled until it echoes the expected sequence byte. readBytes
 * repeats this cycle for chunks of up to 400 bytes, while writeBytes sends one header and then
 * streams the data. Tag calls are retried after short sleeps, and the last failure is rethrown.
 */
package app.rfid.tags;

import java.util.Arrays;

import rfid.RfidException;
import rfid.Tag;
import rfid.TagHandle;

public class BlockIo
{
	public static byte[] readChunk(TagHandle dev, Tag tag, short address, short size) throws RfidException {
		// The address is relative to the data area, which starts 8 past user offset 0, just after
		// the header and reply slots.
		return dev.readTagData(tag, (short) Tag.BankType.USER.getId(), (short) (8 + address), size);
	}

	public static byte[] readTagReply(TagHandle dev, Tag tag)
			throws RfidException {
		// Byte 0 of the reply is compared with the command sequence, and byte 1 is the completion
		// code checked by the polling loops.
		return dev.readTagData(tag, (short) Tag.BankType.USER.getId(), (short) 6, (short) 2);

	}

	public static void requestStatus(TagHandle dev, Tag tag)
			throws RfidException {
		// The returned bytes are discarded; both transfer methods call this after writing the
		// header and before polling the reply.
		dev.readTagData(tag, (short) Tag.BankType.EPC.getId(), (short) 62, (short) 4);

	}

	public static void writeChunk(TagHandle dev, Tag tag, short address,
			short size, byte[] data) throws RfidException {
		dev.writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) (8 + address), size, data);
	}

	public static void writeHeader(TagHandle dev, Tag tag, short command,
			short address, short size) throws RfidException {
		byte[] header = new byte[6];

		// Each field is stored big-endian, high byte first.
		header[0] = (byte) (command >> 8);
		header[1] = (byte) (command & 0xFF);
		header[2] = (byte) (address >> 8);
		header[3] = (byte) (address & 0xFF);
		header[4] = (byte) (size >> 8);
		header[5] = (byte) (size & 0xFF);

		dev.writeTagData(tag, (short) Tag.BankType.USER.getId(), (short) 0, (short) 6, header);
	}

	public static byte[] readBytes(TagHandle dev, Tag tag, short address,
			short size) throws Exception {
		byte[] buffer = new byte[size];
		short flags;
		byte sequence;
		byte controlByte;

		// Odd values are rejected because the header carries the address and size as word counts
		// (value / 2).
		if (address % 2 != 0 || size % 2 != 0) {
			throw new Exception("Access at byte level not allowed");
		}

		// The command sequence starts opposite to the tag's current control byte.
		for (short i = 1;; i++) {
			try {
				// Only reply byte 0 is used here, to choose the starting sequence value.
				controlByte = readTagReply(dev, tag)[0];
				if (controlByte == 0x00) {
					sequence = 1;
				} else {
					sequence = 0;
				}
				break;
			} catch (Exception e) {
				// Up to 10 attempts, 10 ms apart; the tenth failure is rethrown.
				if (i >= 10) {
					throw e;
				} else {
					Thread.sleep(10);
				}
			}
		}

		for (short readSize = 0; readSize < size;) {
			// With size 1000 the chunks are 400, 400 and 200 bytes, each with its own header,
			// status request and reply poll.
			short chunkSize = (short) Math.min(size - readSize, 400);
			// The sequence goes in the high byte and 0x0012 in the low byte. The sequence is
			// incremented right after, so the reply check compares against sequence - 1.
			flags = (short) (sequence << 8 | 0x0012);
			sequence++;

			for (short i = 1;; i++) {
				try {
					writeHeader(dev, tag, flags, (short) (address / 2),
							(short) (chunkSize / 2));
					break;
				} catch (Exception e) {
					if (i >= 10) {
						throw e;
					} else {
						Thread.sleep(10);
					}
				}
			}

			for (short i = 1;; i++) {
				try {
					requestStatus(dev, tag);
					break;
				} catch (Exception e) {
					if (i >= 10) {
						throw e;
					} else {
						Thread.sleep(10);
					}
				}
			}

			// The wait grows with chunk size: for 400 bytes it is 7 * (100 + 1) + 100 = 807 ms.
			Thread.sleep(7 * (chunkSize / 4 + 1) + 100);
			short i;
			for (i = 0;;) {
				try {
					byte[] tag_ctrl = readTagReply(
							dev, tag);
					controlByte = tag_ctrl[1];
					byte tag_flags = tag_ctrl[0];
					// A mismatched reply and a thrown exception both use up the same 5 attempts,
					// spaced 100 ms apart. A matching reply ends with 0xAC, or with 0xFC, which is
					// rejected below.
					if ((tag_flags == sequence - 1)
							&& (controlByte == (byte) 0xAC || controlByte == (byte) 0xFC)) {
						break;
					}
					i++;
					if (i >= 5) {
						throw new Exception("Tag reply time out");
					} else {
						Thread.sleep(100);
					}
				} catch (Exception e) {
					i++;
					if (i >= 5) {
						throw e;
					}
					Thread.sleep(100);
				}
			}
			if (controlByte == (byte) 0xFC)
				throw new Exception("Tag replied NACK");

			// The chunk is fetched in reads of up to 16 words. The offset within the chunk is
			// chunkSize - numWords * 2, so a 200-byte chunk is read at 0, 32, ... 160, and then 8
			// bytes at 192.
			for (short numWords = (short) (chunkSize / 2); numWords > 0;) {
				short wordAmount = (short) Math.min(numWords, 16);
				for (i = 0;;) {
					try {
						byte[] data = readChunk(
								dev, tag, (short) (chunkSize - numWords * 2),
								(short) (wordAmount * 2));
						// readChunk offsets restart at 0 for every chunk, but the buffer position
						// adds readSize so the chunks land one after another.
						System.arraycopy(data, 0, buffer, readSize + chunkSize
								- numWords * 2, data.length);
						break;
					} catch (Exception e) {
						i++;
						if (i >= 10) {
							throw e;
						}
						Thread.sleep(10);
					}
				}
				numWords -= wordAmount;
			}
			readSize += chunkSize;
			// The next header names the following tag region, while the data-area offsets start
			// again from 0.
			address += chunkSize;
		}

		return buffer;
	}

	public static void writeBytes(TagHandle dev, Tag tag, short address,
			short size, byte[] data) throws Exception {
		short flags;
		byte sequence;
		byte controlByte;

		if (address % 2 != 0 || size % 2 != 0) {
			throw new Exception("Access at byte level not allowed");
		}

		// The command sequence starts opposite to the tag's current control byte.
		for (short i = 1;; i++) {
			try {
				controlByte = readTagReply(dev, tag)[0];
				if (controlByte == 0x00) {
					sequence = 1;
				} else {
					sequence = 0;
				}
				break;
			} catch (Exception e) {
				if (i >= 10) {
					throw e;
				} else {
					Thread.sleep(10);
				}
			}
		}

		// One header covers the whole write. The low byte 0x0013 differs from the read command,
		// and because the sequence is not incremented, the reply must echo it unchanged.
		flags = (short) (sequence << 8 | 0x0013);

		for (short i = 1;; i++) {
			try {
				writeHeader(dev, tag, flags, (short) (address / 2),
						(short) (size / 2));
				break;
			} catch (Exception e) {
				if (i >= 10) {
					throw e;
				} else {
					Thread.sleep(10);
				}
			}
		}

		// One retry budget is shared by all chunks.
		short writeRetries = 0;
		// Data goes out 3 words (6 bytes) at a time; size 14 is written as 6, 6 and 2 bytes at
		// data offsets 0, 6 and 12.
		for (int numWords = size / 2; numWords > 0;) {
			int wordAmount = Math.min(numWords, 3);
			byte[] chunkData = Arrays.copyOfRange(data, (size - numWords * 2),
					(size - numWords * 2) + wordAmount * 2);

			for (;;) {
				try {
					writeChunk(dev, tag,
							(short) (size - numWords * 2),
							(short) (wordAmount * 2), chunkData);
					break;
				} catch (Exception e) {
					writeRetries++;
					if (writeRetries >= 10) {
						throw e;
					} else {
						Thread.sleep(10);
					}
				}
			}

			numWords -= wordAmount;
		}

		for (short i = 1;; i++) {
			try {
				requestStatus(dev, tag);
				break;
			} catch (Exception e) {
				if (i >= 10) {
					throw e;
				} else {
					Thread.sleep(10);
				}
			}
		}

		// The wait is a fixed 400 ms whatever the size, unlike the size-based delay in readBytes.
		Thread.sleep(400);
		byte tag_flags;
		short i;
		for (i = 0;;) {
			try {
				byte[] tag_ctrl = readTagReply(dev, tag);
				controlByte = tag_ctrl[1];
				tag_flags = tag_ctrl[0];
				if ((tag_flags == sequence)
						&& (controlByte == (byte) 0xAC || controlByte == (byte) 0xFC)) {
					break;
				}
				i++;
				if (i >= 5) {
					throw new Exception("Tag reply time out");
				} else {
					Thread.sleep(100);
				}
			} catch (Exception e) {
				i++;
				if (i >= 5) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		// The loop above exits only with 0xAC or 0xFC, so reaching here with 0xFC means the tag
		// refused the write.
		if (controlByte == (byte) 0xFC)
			throw new Exception("Tag replied NACK");
	}
}
